/*
 * Tests the services tab against the test server. It signs in, launches MainActivity and waits for
 * the grid to fill. It then checks that the cell icon reaches the image loader's memory cache and
 * that the list is stored in ACache under OFFLINE_SERVICE. Next it shows a second Service_Fragment
 * in a bare FragmentActivity, which must read that stored list. Finally it taps a cell and follows
 * the Intent into WebViewActivity. The mainScreen field is shared with the @After hook, which
 * tears the activity down.
 */
package com.priratia.yingyu.module.service;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.RequestPath;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Kept as a field so closeMain can destroy the activity even when an assertion fails; it stays
     * null if the test fails before the build.
     */
    private ActivityController<MainActivity> mainScreen;

    @After
    public void closeMain() {
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    /**
     * Scans every fragment attached to the support fragment manager and returns the first of the
     * requested type. It throws AssertionError instead of returning null, so a missing tab fails
     * the test here with the type's name.
     */
    public static <T extends Fragment> T tab(FragmentActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Builds cell i afresh from the adapter, with a null convertView, so the text comes from the
     * adapter's data rather than from whatever is drawn.
     */
    private static String name(GridView grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.menu_item_context)).getText().toString();
    }

    /** The services tab shows the server's modules, keeps them for offline, and a tap opens the page. */
    @Test
    public void modulesShownCachedAndOpened() {
        server();
        Context app = RuntimeEnvironment.getApplication();
        signIn(app);
        // Without this, the wait on the icon below could pass on a bitmap cached by a previous
        // test rather than one loaded in this run.
        ToolImage.initImageLoader(app).clearMemoryCache(); // kept by earlier tests
        // setup() runs create, start, resume and visible. The controller is stored so that
        // closeMain can tear the activity down.
        MainActivity main = (mainScreen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        final GridView grid = tab(main, Service_Fragment.class).getView().findViewById(R.id.menu_view);
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals("活动报名", name(grid, 0));
        String icon = RequestPath.IP + "/files/seed/placeholder.png"; // the server's icon, loaded for the grid
        idleUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(icon, ImageLoader.getInstance().getMemoryCache()).isEmpty());
        // Checks for a name other than the first cell's, to show that the whole list was stored
        // and not just one entry.
        assertTrue(ACache.get(app).getAsString("OFFLINE_SERVICE").contains("创业课程"));

        // a new tab shows the kept list at once, before the server answers
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Service_Fragment offline = new Service_Fragment();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line
        // without idling.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, offline).commitNow();
        GridView kept = offline.getView().findViewById(R.id.menu_view);
        // Read without any wait, so cell 2 must come from the ACache copy while the new fragment's
        // own request is still outstanding.
        assertEquals("办公场地", name(kept, 2));

        // The click goes to the menu_item view inside cell 1, not to the grid's item-click path,
        // because that child view carries the click handler.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.menu_item).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The started Intent is replayed into a real WebViewActivity. Its WebView is the first
        // child of the content frame, and the last loaded URL must be the link of module 1.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.example.com/courses", shadowOf(web).getLastLoadedUrl());
    }
}
