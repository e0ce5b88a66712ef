/*
 * Lets the user edit a company name and description and save them to the server. onCreate loads
 * the user from UserUtil and fills both fields. Submitting sends a GET request with the trimmed,
 * URL-encoded values while a progress dialog is shown. On success the response's "data" is either
 * "0" for failure or the updated user as JSON. That user is cached under "USER_INFO_ACACHE", a
 * "com.update.userinfo" broadcast tells open screens to refresh, and the activity finishes.
 */
package com.priratia.yingyu.module.personal.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyActivity extends Activity implements View.OnClickListener {

    @ViewInject(R.id.company_name)
    private EditText company_name;
    @ViewInject(R.id.company_jianjie)
    private EditText company_jianjie;
    @ViewInject(R.id.company_tijiao)
    private TextView company_tijiao;
    @ViewInject(R.id.company_fanhui)
    private TextView company_fanhui;

    private CustomProgress customProgress;
    private Context context;
    private User user;
    String compangname, companydesc;

    /**
     * Used only to store the user returned by a successful save.
     */
    private ACache aCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);
        ViewUtils.inject(this);
        context = this;
        aCache = ACache.get(context);

        company_tijiao.setOnClickListener(this);
        company_fanhui.setOnClickListener(this);
        // setString dereferences this user, so UserUtil.getUser must return a non-null user here.
        user = UserUtil.getUser(this);
        setString();
    }

    private void setString() {

        // Blank values are shown as empty fields, so the hint text takes their place.
        company_name.setText(StringUtil.isBlank(user.companyname) ? "" : user.companyname);
        company_jianjie.setText(StringUtil.isBlank(user.companydesc) ? "" : user.companydesc);

    }

    public void showProgress() {
        // Each call replaces the stored dialog, so dismissProgress closes only the most recent
        // one.
        customProgress = CustomProgress.show(context, "正在保存...");
    }

    public void dismissProgress() {
        if (customProgress != null) {
            customProgress.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.company_fanhui:
                finish();
                break;
            case R.id.company_tijiao:
                // Saving is refused only when both trimmed fields are empty. A name of "  " with a
                // description of "abc" passes and sends an empty name.
                if ("".equals(company_name.getText().toString().trim()) && "".equals(company_jianjie.getText().toString().trim())) {
                    ShowToast.showToast(context, "至少有一项");
                } else {
                    showProgress();
                    // The user id is appended directly after SAVE_UPDATE_USER, and both values go
                    // through Uri.encode. A name such as "A&B" is sent as "A%26B", so it cannot
                    // split the query string.
                    new HttpUtils().send(HttpRequest.HttpMethod.GET, RequestPath.SAVE_UPDATE_USER + user.id + "&companyname=" + Uri.encode(company_name.getText().toString().trim()) + "&companydesc=" + Uri.encode(company_jianjie.getText().toString().trim()), new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException e, String s) {
                            LogUtils.d("保存失败" + s);
                            // The dialog is closed before the toast on both outcomes, so it never
                            // stays open after a reply.
                            dismissProgress();
                            ShowToast.showToast(context, "保存失败");

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> msg) {
                            dismissProgress();
                            LogUtils.d("保存成功" + msg.result);
                            try {
                                // "data" doubles as a status: the string "0" means the save
                                // failed, and anything else is parsed as the saved User.
                                String data = new JSONObject(msg.result).getString("data");
                                if ("0".equals(data)) {
                                    ShowToast.showToast(context, "保存失败");
                                } else {
                                    ShowToast.showToast(context, "保存成功");
                                    User u = JSONUtil.fromJson(data, User.class);
                                    // The user built from the response is stored under this key.
                                    aCache.put("USER_INFO_ACACHE", u);
                                    setString();
                                    // 发布广播 通知其他页面刷新用户信息
                                    sendBroadcast(new Intent("com.update.userinfo"));
                                    finish();
                                }
                            } catch (JSONException e) {
                                // A reply without valid JSON or a "data" field ends here. The
                                // dialog is already closed, no toast appears, and the activity
                                // stays open.
                                e.printStackTrace();
                            }
                        }
                    });

                }
                break;

            default:
                break;
        }
    }
}
