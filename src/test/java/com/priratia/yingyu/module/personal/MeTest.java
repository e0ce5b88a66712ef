/*
 * Robolectric tests cover the personal tab and the screens it opens: the tab's name, phone and
 * gender; profile edits saved on the server and in the cached user; avatar capture or pick, then
 * crop and upload; the two company editors; the company-information host; and the settings screen.
 * Most tests call signedIn first. It starts the server helper, signs in and can overwrite the
 * cached user with the server's answer to an update. Tests then open screens and compare what they
 * show with what onServer reads back. mainScreen holds the MainActivity controller so that
 * closeMain can tear it down after each test, and me is the signed-in user.
 */
package com.priratia.yingyu.module.personal;

import static com.priratia.yingyu.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.priratia.yingyu.LoginActivity;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.WelcomeActivity;
import com.easemob.chat.EMChatManager;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomDialog;
import com.priratia.yingyu.module.contact.activity.ContactBlackListActivity;
import com.priratia.yingyu.module.personal.activity.CompanyActivity;
import com.priratia.yingyu.module.personal.activity.CompanyEditActivity;
import com.priratia.yingyu.module.personal.activity.MyPhotoActivity;
import com.priratia.yingyu.module.personal.activity.PersonalInfoActivity;
import com.priratia.yingyu.module.personal.activity.SettingActivity;
import com.priratia.yingyu.module.personal.fragment.CompanyInfoFragmentActivity;
import com.priratia.yingyu.module.service.ServiceTest;
import com.priratia.yingyu.module.service.WebViewActivity;
import com.priratia.yingyu.module.yingyu.Yingyu_Fragment;
import com.priratia.yingyu.module.yingyucircle.activity.ImageBrowserActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.UserUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The "我" tab and what it opens: my profile, my company (and the company pages), settings. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by main(); it stays null in tests that never build the main screen, which closeMain
     * checks.
     */
    private ActivityController<MainActivity> mainScreen;
    private User me;

    @After
    public void closeMain() {
        // Runs pause, stop and destroy in that order, as a real activity would leave the screen,
        // so the main screen does not outlive the test.
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    static String enc(String s) throws Exception {
        // Encodes the value for a query string: UTF-8 bytes are percent-escaped and a space
        // becomes '+', so "a b" becomes "a+b".
        return URLEncoder.encode(s, "UTF-8");
    }

    static String text(Activity a, int id) {
        // Looks the view up under the window's decor view, so it finds any view in the activity's
        // content. OthersTest imports this helper too.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shows(ImageView v, int drawable) {
        // Compares constant states rather than the drawables themselves. A drawable from a
        // different resource has a different constant state, so equality shows the view holds the
        // named resource.
        return v.getDrawable().getConstantState().equals(v.getContext().getDrawable(drawable).getConstantState());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent i) {
        // setup() runs create, start, resume and visible in order; i may be null for screens that
        // read no extras.
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    private void signedIn(String update) throws Exception {
        server();
        me = signIn(app);
        // update is a query fragment such as "&name=...&gender=..." appended to user/update. The
        // JSON answer is parsed into a User and stored under USER_INFO_ACACHE, so screens read the
        // updated user without signing in again.
        if (update != null) ACache.get(app).put("USER_INFO_ACACHE", JSONUtil.fromJson(call("user/update/?id=" + me.id + update), User.class));
    }

    private MainActivity main() {
        // Builds and fully starts MainActivity, and keeps its controller in mainScreen so
        // closeMain can end it.
        return (mainScreen = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    private User onServer() {
        // Reads the record again from the server by phone, so assertions see what was saved and
        // not the cached copy.
        return JSONUtil.fromJson(call("user/getUserInfoByPhone?phone=" + me.phone), User.class);
    }

    /** The tab shows my name (the real name when there is no nickname), phone and gender, and opens its four entries. */
    @Test
    public void meTab() throws Exception {
        // Gender is set to "女", which the tab must show as the girl icon.
        signedIn("&name=" + enc("王小明") + "&gender=" + enc("女"));
        MainActivity main = main();
        View tab = ServiceTest.tab(main, Personal_Fragment.class).getView();
        assertEquals("王小明", text(tab, R.id.username_text));
        assertEquals("手机号:" + me.phone, text(tab, R.id.user_code_text));
        assertTrue(shows((ImageView) tab.findViewById(R.id.user_gender), R.drawable.girl_icon));
        // rows and screens are parallel arrays: a click on rows[i] must start screens[i].
        int[] rows = {R.id.my_info, R.id.my_photo, R.id.my_commpay, R.id.my_setting};
        Class<?>[] screens = {PersonalInfoActivity.class, MyPhotoActivity.class, CompanyActivity.class, SettingActivity.class};
        for (int i = 0; i < 4; i++) {
            tab.findViewById(rows[i]).performClick();
            // Reading the intent removes it from the queue, so each pass of the loop sees only the
            // start its own click caused.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the photo row, index 1, passes the user, as a Serializable under USER_ID.
            if (i == 1) assertEquals(me.id, ((User) next.getSerializableExtra("USER_ID")).id);
        }
    }

    /** Text rows and gender are saved on the server; the cache keeps the full record; the tab redraws; the next start signs in. */
    @Test
    public void profileEdits() throws Exception {
        signedIn(null);
        View tab = ServiceTest.tab(main(), Personal_Fragment.class).getView();
        PersonalInfoActivity info = open(PersonalInfoActivity.class, null);
        int[] rows = {R.id.my_username, R.id.my_realname, R.id.my_diqu, R.id.my_gexing};
        int[] shown = {R.id.m_username, R.id.m_realusername, R.id.m_diqu, R.id.m_gexing};
        // The values include spaces, '&' and '%', to check that the text reaches the server intact
        // through query encoding.
        String[] values = {"小 明", "王小明", "北京 海淀", "天天向上 & 100%"};
        for (int i = 0; i < 4; i++) {
            info.findViewById(rows[i]).performClick();
            // Each row opens an alert dialog holding alert_edittext; the latest alert dialog is
            // the one that row just opened.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.alert_edittext)).setText(values[i]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Copied into locals that are effectively final so the lambda can capture them; the
            // loop variable i is reassigned, so it can't be captured.
            int id = shown[i];
            String v = values[i];
            idleUntil(() -> text(info, id).equals(v));
        }
        info.findViewById(R.id.my_xingbie).performClick();
        // Item 1 of the gender list must save "女". The cached user reports it only once the save
        // completes, so the test waits on the cache.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil(() -> "女".equals(UserUtil.getUser(app).gender));

        User s = onServer();
        // The five fields are joined with '|' so that one assertion shows all of them when it
        // fails.
        assertEquals("小 明|王小明|北京 海淀|天天向上 & 100%|女", s.nickname + "|" + s.name + "|" + s.region + "|" + s.signature + "|" + s.gender);
        // After five saves the cached password must still equal the one used to sign in.
        assertEquals(me.pwd, UserUtil.getUser(app).pwd);
        assertEquals("小 明", text(tab, R.id.username_text));
        assertTrue(shows((ImageView) tab.findViewById(R.id.user_gender), R.drawable.girl_icon));

        // A fresh welcome screen finds the cached user. Idling the main looper for a second lets
        // its delayed work run, after which it must start MainActivity.
        WelcomeActivity welcome = open(WelcomeActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    /** With no user cached (the system emptied the app's cache), the rows open nothing instead of crashing. */
    @Test
    public void profileWithoutUser() {
        PersonalInfoActivity info = open(PersonalInfoActivity.class, null);
        info.findViewById(R.id.my_xingbie).performClick();
        info.findViewById(R.id.my_username).performClick();
        // No user was signed in for this test, so a null here means neither click opened an alert
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static File jpeg(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        // Writes a black 480×480 RGB JPEG after creating the parent folders, so that the path
        // holds a real picture the app can read.
        ImageIO.write(new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Picks a source in the sheet, plays its app giving the picture, plays the crop app; checks upload and display. */
    private void newAvatar(PersonalInfoActivity info, int source, String action) throws Exception {
        info.findViewById(R.id.user_head_img).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_items)).getChildAt(source).performClick();
        IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(action, pick.intent.getAction());
        // For the camera, the app chose the output file through EXTRA_OUTPUT. For the gallery, the
        // test makes up a file in the cache folder and returns it as the result's data.
        Uri picture = source == 0 ? pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.fromFile(new File(app.getCacheDir(), "gallery.jpg"));
        jpeg(picture.getPath());
        // A camera result carries no data intent, because the picture is already at the URI the
        // app named.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, source == 0 ? null : new Intent().setData(picture));

        IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picture, crop.intent.getData());
        // The crop's "output" extra names the file the app reads back. The test writes a JPEG
        // there and keeps it to compare with the upload.
        File out = jpeg(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        // Keeps the pic path from before the crop, so the wait below ends only on a new path.
        String before = UserUtil.getUser(app).pic;
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idleUntil(() -> UserUtil.getUser(app).pic != null && !UserUtil.getUser(app).pic.equals(before));

        String url = RequestPath.IP + UserUtil.getUser(app).pic;
        try (InputStream in = new URL(url).openStream()) {
            // The bytes served at the server base plus pic must equal the cropped file exactly,
            // which shows that this file was uploaded unchanged.
            assertArrayEquals(Files.readAllBytes(out.toPath()), in.readAllBytes());
        }
        // The picture counts as displayed once the image loader's memory cache holds a bitmap for
        // that exact URL.
        idleUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
    }

    /** A new avatar from the camera, then from the gallery, is cropped, uploaded and shown. */
    @Test
    public void avatarFromCameraAndGallery() throws Exception {
        signedIn(null);
        main();
        // External storage is reported as mounted before the camera path runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PersonalInfoActivity info = open(PersonalInfoActivity.class, null);
        newAvatar(info, 0, MediaStore.ACTION_IMAGE_CAPTURE);
        newAvatar(info, 1, Intent.ACTION_PICK);
    }

    /** Company name and description are saved on the server and shown in my profile; both empty is refused. */
    @Test
    public void company() throws Exception {
        signedIn(null);
        CompanyActivity company = open(CompanyActivity.class, null);
        // Both fields are empty at this point, so the first submit must be refused with a toast.
        company.findViewById(R.id.company_tijiao).performClick();
        assertEquals("至少有一项", ShadowToast.getTextOfLatestToast());
        ((EditText) company.findViewById(R.id.company_name)).setText("青禾 科技");
        ((EditText) company.findViewById(R.id.company_jianjie)).setText("做农业软件");
        company.findViewById(R.id.company_tijiao).performClick();
        // The screen finishes only after the save answer comes back, so the server can be checked
        // once isFinishing is true.
        idleUntil(company::isFinishing);
        // Each onServer call is a separate request; both fields come from the server, not the
        // cache.
        assertEquals("青禾 科技|做农业软件", onServer().companyname + "|" + onServer().companydesc);
        // The profile row my_companydesc is expected to show the company name, not the
        // description.
        assertEquals("青禾 科技", text(open(PersonalInfoActivity.class, null), R.id.my_companydesc));
    }

    /** The other version's editor saves company and introduction on the server and in the cached user. */
    @Test
    public void companyEdit() throws Exception {
        signedIn(null);
        CompanyEditActivity edit = open(CompanyEditActivity.class, null);
        ((EditText) edit.findViewById(R.id.company_name)).setText("青禾科技");
        ((EditText) edit.findViewById(R.id.company_jianjie)).setText("做农业软件");
        edit.findViewById(R.id.company_tijiao).performClick();
        idleUntil(edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // This editor writes the fields company and companyInfo, unlike companyname and
        // companydesc, which company() checks.
        assertEquals("青禾科技|做农业软件", onServer().company + "|" + onServer().companyInfo);
        assertEquals("青禾科技", UserUtil.getUser(app).company);
    }

    /** Registration details, partners and core staff from the company-information host; its certificate page; the plan's images. */
    @Test
    public void companyInformationAndPlan() throws Exception {
        // Only companyname is set, and the cached user passed below carries it.
        signedIn("&companyname=" + enc("青禾科技"));
        Activity a = open(CompanyInfoFragmentActivity.class, new Intent().putExtra("user", UserUtil.getUser(app)));
        // The details container turns visible once the lookup answer is shown.
        idleUntil(() -> a.findViewById(R.id.container_companyInfo).getVisibility() == View.VISIBLE);
        int[] ids = {R.id.company_name, R.id.enId, R.id.regCapital, R.id.tv_partner, R.id.tv_core};
        // Parallel to ids. Partners and core staff are joined with five spaces.
        String[] values = {"青禾科技", "110108000000001", "100万", "张三     李四", "张三     王五"};
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(a, ids[i]));
        // The latest dialog, the progress dialog, must be closed once the data is in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.btn_look).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Opens the certificate page's URL directly and checks that its body names the registered
        // company.
        try (InputStream in = new URL(page.getStringExtra(WebViewActivity.URL)).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("北京青禾科技有限公司"));
        }

        // Choosing the plan tab adds the grid later, so the test waits for the view before casting
        // it.
        a.findViewById(R.id.rb_planbook).performClick();
        idleUntil(() -> a.findViewById(R.id.gv_companyplan) != null);
        GridView plan = (GridView) a.findViewById(R.id.gv_companyplan);
        idleUntil(() -> plan.getAdapter() != null && plan.getAdapter().getCount() == 2);
        // Clicks the second image. Position 1 must reach the browser as IMAGE_POSITION, and both
        // URLs must be in IMAGE_LIST.
        plan.performItemClick(plan.getAdapter().getView(1, null, plan), 1, 1);
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(1, browse.getIntExtra("IMAGE_POSITION", -1));
        List<String> images = browse.getStringArrayListExtra("IMAGE_LIST");
        assertTrue(images.size() == 2 && images.get(1).endsWith("placeholder.png"));
        // Opening the URL and closing it again shows that it points to a file the server serves.
        new URL(images.get(1)).openStream().close();
    }

    /** Company information of a user without a company: "暂无数据！", no details, and the progress closes; a recreate keeps one page. */
    @Test
    public void companyInformationNone() throws Exception {
        signedIn(null);
        ActivityController<CompanyInfoFragmentActivity> c = Robolectric.buildActivity(CompanyInfoFragmentActivity.class, new Intent().putExtra("user", me)).setup();
        Activity a = c.get();
        // The user has no companyname, so the screen shows this toast instead of details.
        assertEquals("暂无数据！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.container_companyInfo).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        c.recreate(); // as after a rotation
        // After recreation the page container must hold exactly one child.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.container_activityCompany)).getChildCount());
    }

    /** A long company name (its Base64 runs over a line) still reaches the company-information host. */
    @Test
    public void companyInformationLongName() throws Exception {
        signedIn("&companyname=" + enc("北京青禾科技有限公司第二农业软件开发分公司"));
        open(CompanyInfoFragmentActivity.class, new Intent().putExtra("user", UserUtil.getUser(app)));
        // Waits for the host's not-found toast, which shows that a request built from the long
        // name was answered.
        idleUntil(() -> "未查询到企业信息".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, which must be the confirm dialog the
        // previous click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
    }

    /** Settings: the version; the four switches are saved and read back; a new message's notification follows the receive, sound and vibration switches. */
    @Test
    public void settingsSwitches() throws Exception {
        signedIn(null);
        main();
        SettingActivity s = settings();
        assertEquals("V1.0", text(s, R.id.app_version));
        // switches and keys are parallel arrays: tapping switches[i] flips the preference keys[i].
        int[] switches = {R.id.recevie_cue, R.id.sound_cue, R.id.shake_cue, R.id.user_sound_voice};
        String[] keys = {"RECEIVER_NEW_MESSAGE", "SOUND_CUE", "VIBRA_CUE", "SHARE_USER_SOUND"};
        for (int i = 0; i < 4; i++) {
            // The preferences start unset, so one tap must turn each one on.
            s.findViewById(switches[i]).performClick();
            assertTrue(ShareUtils.getSharePreBoolean(app, keys[i]));
        }
        SettingActivity again = settings(); // shows them on, so a tap turns each off
        for (int i = 0; i < 4; i++) {
            again.findViewById(switches[i]).performClick();
            assertFalse(ShareUtils.getSharePreBoolean(app, keys[i]));
        }
        User other = register(newPhone(), "pw1");
        // With receiving off, the message still reaches the conversation, but no notification may
        // be posted.
        chatSend(other.phone, me.phone, false, "off");
        idleUntil(() -> EMChatManager.getInstance().getConversation(other.phone).getAllMessages().size() == 1);
        // Idles the main looper so any notification work that was posted runs before the empty
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Receiving and sound are turned back on while vibration stays off, so the next
        // notification must have the sound default but not vibrate.
        again.findViewById(R.id.recevie_cue).performClick();
        again.findViewById(R.id.sound_cue).performClick();
        chatSend(other.phone, me.phone, false, "hi");
        idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        int defaults = shadowOf(nm).getAllNotifications().get(0).defaults;
        // Masks out every default bit except sound and vibrate, so only those two are compared.
        assertEquals(Notification.DEFAULT_SOUND, defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    }

    /** Settings: clearing the chat history after confirming empties the conversation list. */
    @Test
    public void settingsClearChatHistory() throws Exception {
        signedIn(null);
        ListView list = ServiceTest.tab(main(), Yingyu_Fragment.class).getView().findViewById(R.id.yingyu_xlistview);
        idleUntil(() -> list.getAdapter() != null);
        // Baseline count, since the list may already hold rows before the test sends anything.
        int empty = list.getAdapter().getCount();
        chatSend(register(newPhone(), "pw1").phone, me.phone, false, "hi");
        idleUntil(() -> list.getAdapter().getCount() == empty + 1);
        settings().findViewById(R.id.clear_chat_).performClick();
        confirm();
        idleUntil(() -> list.getAdapter().getCount() == empty);
    }

    /** Settings: check for update against the server's version (the same here); clear the image cache after confirming; the blacklist. */
    @Test
    public void settingsUpdateCacheAndBlacklist() throws Exception {
        signedIn(null);
        main();
        File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
        // Counts only files and skips those ending in .tmp.
        FileFilter image = f -> f.isFile() && !f.getName().endsWith(".tmp");
        idleUntil(() -> dir.listFiles(image).length > 0); // the tabs' pictures
        // Snapshots the files and memory keys before clearing, so each one can be checked
        // afterwards.
        File[] files = dir.listFiles(image);
        List<String> keys = new ArrayList<>(ImageLoader.getInstance().getMemoryCache().keys());
        SettingActivity s = settings();
        s.findViewById(R.id.clear_cache).performClick();
        confirm();
        // Clearing must delete every file found before and drop every memory entry that existed
        // then.
        for (File f : files) assertFalse(f.exists());
        for (String k : keys) assertNull(ImageLoader.getInstance().getMemoryCache().get(k));
        s.findViewById(R.id.check_update).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        // The installed and server versions are the same, so the dialog must say there is no
        // update.
        assertEquals("已经是最新版本！", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.custom_dialog_message));
        // Lowering the installed versionName makes the server's version newer, so the next check
        // must offer an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.1";
        s.findViewById(R.id.check_update).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.custom_dialog_message).startsWith("检测到新版本"));
        s.findViewById(R.id.black_list).performClick();
        assertEquals(ContactBlackListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /** Settings: signing out after confirming clears the cache, turns auto-login off and returns to the login screen. */
    @Test
    public void settingsSignOut() throws Exception {
        signedIn(null);
        MainActivity main = main();
        // Waits for the main screen to cache OFFLINE_SERVICE, so the test can show that signing
        // out removes it.
        idleUntil(() -> ACache.get(app).getAsString("OFFLINE_SERVICE") != null);
        SettingActivity s = settings();
        s.findViewById(R.id.exit_login_btn).performClick();
        confirm();
        assertTrue(UserUtil.getUser(app) == null && ACache.get(app).getAsString("OFFLINE_SERVICE") == null);
        assertFalse(ShareUtils.getSharePreBoolean(app, "AUTO_LOGIN"));
        // Both the settings screen and the main screen must be finishing, so back cannot return to
        // a signed-in screen.
        assertTrue(s.isFinishing() && main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
