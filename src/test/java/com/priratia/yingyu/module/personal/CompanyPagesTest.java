package com.priratia.yingyu.module.personal;

import static com.priratia.yingyu.TestSupport.call;
import static com.priratia.yingyu.TestSupport.idleUntil;
import static com.priratia.yingyu.module.personal.MeTest.enc;
import static com.priratia.yingyu.module.personal.MeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.TestSupport;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.personal.activity.CompanyEditActivity;
import com.priratia.yingyu.module.personal.fragment.CompanyInfoFragmentActivity;
import com.priratia.yingyu.module.service.WebViewActivity;
import com.priratia.yingyu.module.yingyucircle.activity.ImageBrowserActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.UserUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The company screens of the other version: the editor over dm/updateUser and the company information pages. */
@RunWith(RobolectricTestRunner.class)
public class CompanyPagesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    private CompanyInfoFragmentActivity open(User u) {
        return Robolectric.buildActivity(CompanyInfoFragmentActivity.class,
                new Intent(app, CompanyInfoFragmentActivity.class).putExtra("user", u)).setup().get();
    }

    /** The editor saves company and introduction on the server and in the cached user. */
    @Test
    public void companyEditSaves() {
        TestSupport.server();
        User me = TestSupport.signIn(app);
        CompanyEditActivity edit = Robolectric.buildActivity(CompanyEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.company_name)).setText("青禾科技");
        ((EditText) edit.findViewById(R.id.company_jianjie)).setText("做农业软件");
        edit.findViewById(R.id.company_tijiao).performClick();
        idleUntil(edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        User server = JSONUtil.fromJson(call("user/getUserInfo?id=" + me.id), User.class);
        assertEquals("青禾科技", server.company);
        assertEquals("做农业软件", server.companyInfo);
        assertEquals("青禾科技", UserUtil.getUser(app).company);
    }

    /** Registration details, partners and core staff from the company-information host; its certificate page; the plan's images. */
    @Test
    public void companyInformationAndPlan() throws Exception {
        TestSupport.server();
        User me = TestSupport.signIn(app);
        User u = JSONUtil.fromJson(call("user/update/?id=" + me.id + "&companyname=" + enc("青禾科技")), User.class);
        ACache.get(app).put("USER_INFO_ACACHE", u);
        CompanyInfoFragmentActivity a = open(u);
        idleUntil(() -> a.findViewById(R.id.container_companyInfo).getVisibility() == View.VISIBLE);
        assertEquals("青禾科技", text(a, R.id.company_name));
        assertEquals("110108000000001", text(a, R.id.enId));
        assertEquals("100万", text(a, R.id.regCapital));
        assertEquals("张三     李四", text(a, R.id.tv_partner));
        assertEquals("张三     王五", text(a, R.id.tv_core));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.btn_look).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(get(page.getStringExtra(WebViewActivity.URL)).contains("北京青禾科技有限公司"));

        a.findViewById(R.id.rb_planbook).performClick();
        idleUntil(() -> a.findViewById(R.id.gv_companyplan) != null);
        GridView plan = (GridView) a.findViewById(R.id.gv_companyplan);
        idleUntil(() -> plan.getAdapter() != null && plan.getAdapter().getCount() == 2);
        plan.performItemClick(plan.getAdapter().getView(1, null, plan), 1, 1);
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(1, browse.getIntExtra("IMAGE_POSITION", -1));
        List<String> images = browse.getStringArrayListExtra("IMAGE_LIST");
        assertEquals(2, images.size());
        assertTrue(images.get(1).endsWith("placeholder.png"));
        new URL(images.get(1)).openStream().close();
    }

    /** A user without a company: "暂无数据！", no details, and the progress closes. */
    @Test
    public void noCompany() {
        TestSupport.server();
        CompanyInfoFragmentActivity a = open(TestSupport.signIn(app));
        assertEquals("暂无数据！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.container_companyInfo).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
