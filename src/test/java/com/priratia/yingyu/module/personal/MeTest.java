package com.priratia.yingyu.module.personal;

import static com.priratia.yingyu.TestSupport.call;
import static com.priratia.yingyu.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.TestSupport;
import com.priratia.yingyu.WelcomeActivity;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.personal.activity.CompanyActivity;
import com.priratia.yingyu.module.personal.activity.MyPhotoActivity;
import com.priratia.yingyu.module.personal.activity.PersonalInfoActivity;
import com.priratia.yingyu.module.personal.activity.SettingActivity;
import com.priratia.yingyu.module.service.ServiceTest;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.UserUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The "我" tab, my profile and my company. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    private ActivityController<MainActivity> mainScreen;

    @After
    public void closeMain() {
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static android.view.View meTab(MainActivity main) {
        return ServiceTest.tab(main, Personal_Fragment.class).getView();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shows(ImageView v, int drawable) {
        return v.getDrawable().getConstantState().equals(v.getContext().getDrawable(drawable).getConstantState());
    }

    private MainActivity signedInMain() {
        TestSupport.server();
        TestSupport.signIn(app);
        return (mainScreen = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /** The tab shows my name (the real name when there is no nickname), phone and gender, and opens its four entries. */
    @Test
    public void meTabShowsMeAndOpensEntries() throws Exception {
        TestSupport.server();
        User me = TestSupport.signIn(app);
        ACache.get(app).put("USER_INFO_ACACHE", JSONUtil.fromJson(
                call("user/update/?id=" + me.id + "&name=" + enc("王小明") + "&gender=" + enc("女")), User.class));
        MainActivity main = (mainScreen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        android.view.View tab = meTab(main);
        assertEquals("王小明", ((TextView) tab.findViewById(R.id.username_text)).getText().toString());
        assertEquals("手机号:" + me.phone, ((TextView) tab.findViewById(R.id.user_code_text)).getText().toString());
        assertTrue(shows((ImageView) tab.findViewById(R.id.user_gender), R.drawable.girl_icon));

        int[] rows = {R.id.my_info, R.id.my_photo, R.id.my_commpay, R.id.my_setting};
        Class<?>[] screens = {PersonalInfoActivity.class, MyPhotoActivity.class, CompanyActivity.class, SettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 1) assertEquals(me.id, ((User) next.getSerializableExtra("USER_ID")).id);
        }
    }

    /** Each text row and the gender are saved on the server; the cache holds the full record; the tab redraws; the next start signs in. */
    @Test
    public void profileEditsSavedAndShownEverywhere() throws Exception {
        MainActivity main = signedInMain();
        String pwd = UserUtil.getUser(app).pwd;
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        int[] rows = {R.id.my_username, R.id.my_realname, R.id.my_diqu, R.id.my_gexing};
        int[] shown = {R.id.m_username, R.id.m_realusername, R.id.m_diqu, R.id.m_gexing};
        String[] values = {"小 明", "王小明", "北京 海淀", "天天向上 & 100%"};
        for (int i = 0; i < rows.length; i++) {
            info.findViewById(rows[i]).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.alert_edittext)).setText(values[i]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            int id = shown[i];
            String v = values[i];
            idleUntil(() -> text(info, id).equals(v));
        }
        info.findViewById(R.id.my_xingbie).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil(() -> "女".equals(UserUtil.getUser(app).gender));

        User server = JSONUtil.fromJson(call("user/getUserInfo?id=" + UserUtil.getUser(app).id), User.class);
        assertEquals("小 明", server.nickname);
        assertEquals("北京 海淀", server.region);
        assertEquals("天天向上 & 100%", server.signature);
        assertEquals("女", server.gender);
        assertEquals(pwd, UserUtil.getUser(app).pwd);
        android.view.View tab = meTab(main);
        assertEquals("小 明", ((TextView) tab.findViewById(R.id.username_text)).getText().toString());
        assertTrue(shows((ImageView) tab.findViewById(R.id.user_gender), R.drawable.girl_icon));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    private static File jpeg(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Plays the crop app on the picture uri and waits for the upload; returns the cropped file. */
    private File cropAndUpload(PersonalInfoActivity info, Uri picture) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picture, crop.intent.getData());
        File out = jpeg(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        String before = UserUtil.getUser(app).pic;
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idleUntil(() -> UserUtil.getUser(app).pic != null && !UserUtil.getUser(app).pic.equals(before));
        return out;
    }

    private void assertServedAndShown(File cropped) throws Exception {
        String url = RequestPath.IP + UserUtil.getUser(app).pic;
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), readAll(in));
        }
        idleUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private void choose(int item) {
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_items)).getChildAt(item).performClick();
    }

    /** A new avatar from the camera, then from the gallery, is cropped, uploaded and shown. */
    @Test
    public void avatarFromCameraAndGalleryUploaded() throws Exception {
        signedInMain();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();

        info.findViewById(R.id.user_head_img).performClick();
        choose(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(photo.getPath());
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertServedAndShown(cropAndUpload(info, photo));

        info.findViewById(R.id.user_head_img).performClick();
        choose(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.fromFile(jpeg(app.getCacheDir() + "/gallery/1.jpg"));
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertServedAndShown(cropAndUpload(info, picked));
    }

    /** Company name and description are saved on the server and shown in my profile; both empty is refused. */
    @Test
    public void companySavedAndShownInProfile() throws Exception {
        TestSupport.server();
        TestSupport.signIn(app);
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        company.findViewById(R.id.company_tijiao).performClick();
        assertEquals("至少有一项", ShadowToast.getTextOfLatestToast());

        ((EditText) company.findViewById(R.id.company_name)).setText("青禾 科技");
        ((EditText) company.findViewById(R.id.company_jianjie)).setText("做农业软件");
        company.findViewById(R.id.company_tijiao).performClick();
        idleUntil(company::isFinishing);
        User server = JSONUtil.fromJson(call("user/getUserInfo?id=" + UserUtil.getUser(app).id), User.class);
        assertEquals("青禾 科技", server.companyname);
        assertEquals("做农业软件", server.companydesc);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        assertEquals("青禾 科技", text(info, R.id.my_companydesc));
    }
}
