/*
 * Robolectric tests of the start screens against the in-process server. Helpers open screens with
 * a full lifecycle, type into fields, advance the main-looper clock and wait for the next started
 * screen. cache() sets up the state left by an earlier sign-in that the welcome screen acts on.
 * SmsProvider stands in for the phone's message store so the registration screen can read a code
 * from the inbox.
 */
package com.priratia.yingyu;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.ShareUtils;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: splash and auto-login, sign-in, registration and password reset, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Starts the server once and sets the host and port properties the app reads.
        server();
    }

    /** The next screen the app starts, once a callback has started it. */
    private Intent next() {
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNext removes the intent, so each call returns a later start and a later peek sees
        // null.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares only the component's class name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void advance(int seconds) {
        // Moves the main-looper clock, running any work delayed up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // A null intent gives the screen a default launch intent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private void cache(User u) {
        // Same cache key and auto-login flag the login flow writes, so the welcome screen treats
        // the user as signed in before.
        ACache.get(app).put("USER_INFO_ACACHE", u);
        ShareUtils.putSharePre(app, "AUTO_LOGIN", true);
    }

    @Test
    public void startWithoutAutoLoginOpensLogin() {
        WelcomeActivity w = open(WelcomeActivity.class, null);
        // Nothing starts at once; the login screen follows after one second.
        assertNull(shadowOf(app).peekNextStartedActivity());
        advance(1);
        assertOpens(LoginActivity.class, next());
        assertTrue(w.isFinishing());
    }

    @Test
    public void startWithAChangedPasswordOpensLoginOnce() {
        User u = register(newPhone(), "old1");
        cache(u);
        // Changes the password on the server with a fresh code, so the cached one is stale.
        call("user/getVerificationCode/?phone=" + u.phone);
        call("user/updatePwd?phone=" + u.phone + "&pwd=new1&verificationCode=" + server().sentCode(u.phone));
        open(WelcomeActivity.class, null);
        advance(1);
        assertOpens(LoginActivity.class, next());
        assertEquals("登陆服务器失败或者身份信息过期，请尝试重新登陆", ShadowToast.getTextOfLatestToast());
        // Six more seconds bring no second start, so login opens once.
        advance(6);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void startWithoutNetworkShowsTheNetworkDialog() {
        cache(register(newPhone(), "pw1"));
        // With no active network, NetStatusUtil.getStatus returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WelcomeActivity w = open(WelcomeActivity.class, null);
        advance(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button closes the app without opening another screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void signInRefusesEmptyFields() {
        // Both fields are left empty.
        open(LoginActivity.class, null).findViewById(R.id.login_btn).performClick();
        assertEquals("不允许为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInOpensMainAndCachesTheUserSoTheNextStartSignsInBySelf() {
        User u = register(newPhone(), "pw1");
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.login_account_edit, u.phone);
        type(login, R.id.login_password_edit, "pw1");
        login.findViewById(R.id.login_btn).performClick();
        assertOpens(MainActivity.class, next());
        assertTrue(login.isFinishing());
        // The cache holds the password as typed, and auto-login is on.
        assertEquals("pw1", ((User) ACache.get(app).getAsObject("USER_INFO_ACACHE")).pwd);
        assertTrue(ShareUtils.getloginSharePreBoolean(app, "AUTO_LOGIN"));

        // Cleared so the check below proves auto-login writes the id again.
        ShareUtils.putSharePre(app, "USER_CODE_ID", "");
        WelcomeActivity w = open(WelcomeActivity.class, null);
        advance(1);
        assertOpens(MainActivity.class, next());
        assertTrue(w.isFinishing());
        assertEquals(u.id, ShareUtils.getSharePreStr(app, "USER_CODE_ID"));
        assertEquals(u.id, ((User) ACache.get(app).getAsObject("USER_INFO_ACACHE")).id);
    }

    @Test
    public void signInWithAWrongPasswordStaysWithOneToast() {
        User u = register(newPhone(), "pw1");
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.login_account_edit, u.phone);
        type(login, R.id.login_password_edit, "wrong");
        login.findViewById(R.id.login_btn).performClick();
        // Waits for the failure toast, then allows six seconds for any later one.
        idleUntil(() -> "登陆服务器失败，请尝试重新登陆".equals(ShadowToast.getTextOfLatestToast()));
        advance(6);
        // Exactly one toast over the whole attempt.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void registerFillsTheSmsCodeAndReturnsToLoginFilled() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.to_regist).performClick();
        Intent toRegist = next();
        // Opened with the same intent, so the result can be passed back to the login screen below.
        RegistActivity regist = open(RegistActivity.class, toRegist);
        String phone = newPhone();
        type(regist, R.id.regist_account_edit, phone);
        Button getCode = regist.findViewById(R.id.regist_get_code);
        getCode.performClick();
        // The button disables while the countdown runs; after a second its label ends with the
        // seconds suffix.
        idleUntil(() -> !getCode.isEnabled());
        advance(1);
        assertTrue(getCode.getText().toString().endsWith(" 秒"));

        ContentValues sms = new ContentValues();
        sms.put("address", "10690000000000");
        sms.put("read", "0");
        // The code is the only run of six digits in the body.
        sms.put("body", "【营语】您的验证码是" + server().sentCode(phone) + "，10分钟内有效");
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        app.getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server().sentCode(phone), text(regist, R.id.regist_code_edit));

        // Space, ampersand and hash must be encoded in a query string, so this checks that they
        // survive.
        type(regist, R.id.regist_password_edit, "pw 2&#");
        type(regist, R.id.regist_re_password_edit, "pw 2&#");
        regist.findViewById(R.id.regist_btn).performClick();
        idleUntil(regist::isFinishing);
        ShadowActivity result = shadowOf(regist);
        // Hands the registration result to the login screen, as onActivityResult would.
        shadowOf(login).receiveResult(toRegist, result.getResultCode(), result.getResultIntent());
        assertEquals(phone, text(login, R.id.login_account_edit));
        assertEquals("pw 2&#", text(login, R.id.login_password_edit));
        // The server answers "0" to a failed login, so anything else means the account exists.
        assertNotEquals("0", call("user/login/?phone=" + phone + "&pwd=" + Uri.encode("pw 2&#")));
        // the password with reserved characters signs in, by hand and at the next start
        login.findViewById(R.id.login_btn).performClick();
        assertOpens(MainActivity.class, next());
        open(WelcomeActivity.class, null);
        advance(1);
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void registerRefusesAShortPhoneAndAWrongCode() {
        ActivityController<RegistActivity> screen = Robolectric.buildActivity(RegistActivity.class).setup();
        RegistActivity regist = screen.get();
        // an SMS change where the inbox can't be read (no SMS store here) leaves the screen as it was
        app.getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Seven digits are refused before any code is requested.
        type(regist, R.id.regist_account_edit, "1380000");
        regist.findViewById(R.id.regist_get_code).performClick();
        assertEquals("请检查手机号输入是否错误", ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        type(regist, R.id.regist_account_edit, phone);
        regist.findViewById(R.id.regist_get_code).performClick();
        idleUntil(() -> !regist.findViewById(R.id.regist_get_code).isEnabled());
        // Adds one modulo 1000000 and pads to six digits, so the code is always wrong; for example
        // 999999 becomes 000000.
        type(regist, R.id.regist_code_edit, String.format("%06d", (Integer.parseInt(server().sentCode(phone)) + 1) % 1000000));
        type(regist, R.id.regist_password_edit, "pw2");
        type(regist, R.id.regist_re_password_edit, "pw2");
        regist.findViewById(R.id.regist_btn).performClick();
        assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
        assertFalse(regist.isFinishing());
        // The login fails, so no account was created.
        assertEquals("0", call("user/login/?phone=" + phone + "&pwd=pw2"));
        screen.destroy();
        // After destroy no observer is left on the SMS URI.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
    }

    @Test
    public void forgotPasswordSavesTheNewOneAndItSignsIn() {
        User u = register(newPhone(), "old1");
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.forget_pwd).performClick();
        UpdatePwdActivity update = open(UpdatePwdActivity.class, next());
        type(update, R.id.update_account_edit, u.phone);
        update.findViewById(R.id.update_get_code).performClick();
        idleUntil(() -> !update.findViewById(R.id.update_get_code).isEnabled());
        type(update, R.id.update_code_edit, server().sentCode(u.phone));
        // Reserved characters again, now through password reset.
        type(update, R.id.update_password_edit, "new 1&#");
        type(update, R.id.update_re_password_edit, "new 1&#");
        update.findViewById(R.id.update_btn).performClick();
        // The reset finishes, shows a toast and starts login with an intent that carries the new
        // credentials.
        Intent back = next();
        assertTrue(update.isFinishing());
        assertEquals("请重新登陆", ShadowToast.getTextOfLatestToast());
        assertOpens(LoginActivity.class, back);

        // Opening login with that intent fills both fields.
        LoginActivity again = open(LoginActivity.class, back);
        assertEquals(u.phone, text(again, R.id.login_account_edit));
        assertEquals("new 1&#", text(again, R.id.login_password_edit));
        again.findViewById(R.id.login_btn).performClick();
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void forgotPasswordOfAnUnknownPhoneSaysNotRegistered() {
        UpdatePwdActivity update = open(UpdatePwdActivity.class, null);
        type(update, R.id.update_account_edit, newPhone());
        // Any code will do; the phone is unknown to the server.
        type(update, R.id.update_code_edit, "123456");
        type(update, R.id.update_password_edit, "new1");
        type(update, R.id.update_re_password_edit, "new1");
        update.findViewById(R.id.update_btn).performClick();
        idleUntil(() -> "账号未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(update.isFinishing());
    }

    /** Plays the phone's SMS store: the inbox the registration screen reads. */
    public static class SmsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts as long as the provider.
            db = SQLiteDatabase.create(null);
            // Only the columns the test writes.
            db.execSQL("create table sms (_id integer primary key, address text, read text, body text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, so every query reads the one table.
            return db.query("sms", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the uri with the new row id appended.
            return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type; the tests never ask for one.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes nothing and reports zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates nothing and reports zero rows.
            return 0;
        }
    }
}
