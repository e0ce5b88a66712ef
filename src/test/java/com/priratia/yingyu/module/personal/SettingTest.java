package com.priratia.yingyu.module.personal;

import static com.priratia.yingyu.TestSupport.idleUntil;
import static com.priratia.yingyu.module.personal.MeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priratia.yingyu.LoginActivity;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.TestSupport;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.contact.activity.ContactBlackListActivity;
import com.priratia.yingyu.module.personal.activity.SettingActivity;
import com.priratia.yingyu.module.service.ServiceTest;
import com.priratia.yingyu.module.yingyu.Yingyu_Fragment;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.UserUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private User me;

    private ActivityController<MainActivity> mainScreen;

    private MainActivity main() {
        TestSupport.server();
        me = TestSupport.signIn(app);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        return mainScreen.get();
    }

    @After
    public void closeMain() {
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
    }

    /** The version; the four switches are saved and read back; a new message's notification follows sound and vibration. */
    @Test
    public void versionAndSwitches() {
        main();
        SettingActivity s = settings();
        assertEquals("V1.0", text(s, R.id.app_version));
        int[] switches = {R.id.recevie_cue, R.id.sound_cue, R.id.shake_cue, R.id.user_sound_voice};
        String[] keys = {"RECEIVER_NEW_MESSAGE", "SOUND_CUE", "VIBRA_CUE", "SHARE_USER_SOUND"};
        for (int i = 0; i < 4; i++) {
            s.findViewById(switches[i]).performClick();
            assertTrue(ShareUtils.getSharePreBoolean(app, keys[i]));
        }
        SettingActivity again = settings(); // shows them on, so a tap turns each off
        for (int i = 0; i < 4; i++) {
            again.findViewById(switches[i]).performClick();
            assertFalse(ShareUtils.getSharePreBoolean(app, keys[i]));
        }
        again.findViewById(R.id.sound_cue).performClick();

        TestSupport.chatSend(TestSupport.register(TestSupport.newPhone(), "pw1").phone, me.phone, false, "hi");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    }

    /** Clearing the chat history after confirming empties the conversation list. */
    @Test
    public void clearChatHistory() {
        MainActivity main = main();
        ListView list = ServiceTest.tab(main, Yingyu_Fragment.class).getView().findViewById(R.id.yingyu_xlistview);
        idleUntil(() -> list.getAdapter() != null);
        int empty = list.getAdapter().getCount();
        TestSupport.chatSend(TestSupport.register(TestSupport.newPhone(), "pw1").phone, me.phone, false, "hi");
        idleUntil(() -> list.getAdapter().getCount() == empty + 1);
        settings().findViewById(R.id.clear_chat_).performClick();
        confirm();
        idleUntil(() -> list.getAdapter().getCount() == empty);
    }

    /** Checking for updates compares with the server's version (the same here). */
    @Test
    public void checkForUpdate() {
        main();
        settings().findViewById(R.id.check_update).performClick();
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : (TextView) d.findViewById(R.id.custom_dialog_message);
            return m != null && "已经是最新版本！".equals(m.getText().toString());
        });
    }

    /** Clearing the image cache after confirming empties the loader's caches; the blacklist entry opens the blacklist. */
    @Test
    public void clearImageCacheAndBlacklist() {
        main();
        File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
        FileFilter image = f -> f.isFile() && !f.getName().endsWith(".tmp");
        idleUntil(() -> dir.listFiles(image).length > 0); // the tabs' pictures
        File[] files = dir.listFiles(image);
        List<String> keys = new ArrayList<>(ImageLoader.getInstance().getMemoryCache().keys());
        SettingActivity s = settings();
        s.findViewById(R.id.clear_cache).performClick();
        confirm();
        for (File f : files) assertFalse(f.exists());
        for (String k : keys) assertNull(ImageLoader.getInstance().getMemoryCache().get(k));
        s.findViewById(R.id.black_list).performClick();
        assertEquals(ContactBlackListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signing out after confirming clears the cache, turns auto-login off and returns to the login screen. */
    @Test
    public void signOut() {
        MainActivity main = main();
        idleUntil(() -> ACache.get(app).getAsString("OFFLINE_SERVICE") != null);
        SettingActivity s = settings();
        s.findViewById(R.id.exit_login_btn).performClick();
        confirm();
        assertNull(UserUtil.getUser(app));
        assertNull(ACache.get(app).getAsString("OFFLINE_SERVICE"));
        assertFalse(ShareUtils.getSharePreBoolean(app, "AUTO_LOGIN"));
        assertTrue(s.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
