/*
 * Robolectric tests of the main screen against the in-process server. setUp starts the server and
 * signs in a fresh user. Each test builds the screen through main(), which stores its controller
 * for tearDown to destroy. Tests act as another user through TestSupport's chat and call helpers,
 * then wait with idleUntil for the app's callbacks before asserting.
 */
package com.priratia.yingyu;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.util.ShareUtils;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen of a signed-in user: tabs, version check, message notification, sign-out elsewhere, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the latest screen built; main() replaces it, so an earlier screen must be
     * destroyed by hand.
     */
    private ActivityController<MainActivity> controller;
    private User me;

    @Before
    public void setUp() {
        // Must run before signIn so the host and port properties are set before any request.
        server();
        me = signIn(app);
    }

    @After
    public void tearDown() {
        // Assumes each test called main(); every test shown does.
        controller.destroy();
    }

    private MainActivity main() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private Intent next() {
        // The start may come from a network callback, so this polls; getNext then removes it from
        // the queue.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tabsSwitchByTheRadioButtonsAndByPaging() {
        MainActivity m = main();
        ViewPager pager = m.findViewById(R.id.vp);
        int[] radios = {R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4, R.id.radio_button5};
        // Goes from the last tab to the first, so every click changes the page.
        for (int i = 4; i >= 0; i--) {
            m.findViewById(radios[i]).performClick();
            // Lets the pager and its fragments settle before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            // The selected tab must be attached, have its view and be marked visible to the user.
            assertTrue(tab.isAdded() && tab.getView() != null && tab.getUserVisibleHint());
        }
        // The other direction: paging selects the matching radio button. It starts at 1 because
        // the loop above left the pager on page 0.
        for (int i = 1; i < 5; i++) {
            pager.setCurrentItem(i);
            assertTrue(((RadioButton) m.findViewById(radios[i])).isChecked());
        }
    }

    @Test
    public void aNewerServerVersionOffersTheDownloadAnEqualOneDoesNot() {
        main();
        // Advances the main-looper clock two seconds so work delayed after start can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With the installed version equal to the server's, only this toast is expected and no
        // dialog.
        idleUntil(() -> "开发者1.0".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(versionDialog());
        // Destroyed here because tearDown destroys only the second screen.
        controller.destroy();

        // Lowers the installed versionName so the server's version is newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.1";
        main();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil(() -> versionDialog() != null);
        versionDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // The positive button opens the download as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, next().getAction());
    }

    /**
     * Returns a dialog that is still showing and whose message begins with the new-version text,
     * or null, so other dialogs do not count.
     */
    private static Dialog versionDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.custom_dialog_message);
            if (d.isShowing() && message != null && message.getText().toString().startsWith("检测到新版本")) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void aChatMessageNotifiesAsTheSettingsSayButNotForAMutedGroupAndTheTapReturnsToTheOneMainScreen() throws Exception {
        // Settings: new-message alerts on, sound on, vibration off; the mask check below expects
        // sound alone.
        ShareUtils.putSharePre(app, "RECEIVER_NEW_MESSAGE", true);
        ShareUtils.putSharePre(app, "SOUND_CUE", true);
        ShareUtils.putSharePre(app, "VIBRA_CUE", false);
        main();
        AtomicInteger refreshes = new AtomicInteger();
        // The app's refresh broadcast shows that a message was handled, so the test waits on this
        // counter.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.incrementAndGet();
            }
        }, new IntentFilter("com.update.userinfo.message"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        User other = register(newPhone(), "pw");

        chatSend(other.phone, me.phone, false, "你好");
        idleUntil(() -> refreshes.get() > 0);
        // Fetches the notification posted under id 341.
        Notification n = shadowOf(nm).getNotification(341);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The tap targets MainActivity, and singleTask launch mode makes it return to the existing
        // screen rather than open a second one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0).launchMode);

        // Cleared so the group check starts from zero notifications.
        nm.cancelAll();
        // The other user creates a group with the signed-in user as a member.
        String group = new JSONObject(call("group/createGroup?phone=" + other.phone + "&name=g&gdesc=d&users[0].phone=" + me.phone)).getString("id");
        // Sets the per-group key, prefix plus group id, that the test treats as muting the group.
        ShareUtils.putSharePre(app, "SHARE_GROUP_RECEIVER_STATE" + group, true);
        // Reset so the wait below waits for the group message itself.
        refreshes.set(0);
        chatSend(other.phone, group, true, "大家好");
        idleUntil(() -> refreshes.get() > 0);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void signedInElsewhereSignsOutToLoginOnce() throws Exception {
        MainActivity m = main();
        // Puts the screen through pause and resume before the sign-in elsewhere.
        controller.pause().resume();
        // Signs the same user in through the chat service as another device would.
        chat("login", "user=" + me.phone + "&pwd=" + me.pwd);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        // Waits and drains the looper to show that no second login screen starts.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(m.isFinishing());
        assertEquals("帐号在其他设备登陆", ShadowToast.getTextOfLatestToast());
        // Auto-login is switched off, so the next start asks for credentials.
        assertFalse(ShareUtils.getloginSharePreBoolean(app, "AUTO_LOGIN"));
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        MainActivity m = main();
        // Both presses come without advancing the clock, so the second falls within the two-second
        // window.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(m.isFinishing());
    }
}
