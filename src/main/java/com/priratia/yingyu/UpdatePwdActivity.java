/*
 * Runs a forgot-password screen that resets the password of a phone number using an SMS
 * verification code. onClick reads the fields through getString, validates them and starts one of
 * two asynchronous GET requests. getCodeThread asks the server to send a code and locks the code
 * button for 60 seconds, and updatePwdThead submits the phone number, the new password and the
 * typed code. When the response carries user data, the user is cached under USER_INFO_ACACHE, this
 * screen closes and the login screen opens. The typed code is sent as entered, with no local
 * comparison.
 */
package com.priratia.yingyu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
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

public class UpdatePwdActivity extends AppCompatActivity implements View.OnClickListener {
    private Context context;
    @ViewInject(R.id.apptitle)
    private AppTitle appTitle;
    @ViewInject(R.id.update_account_edit)
    private EditText updateAccount;
    @ViewInject(R.id.update_password_edit)
    private EditText updatePassword;
    @ViewInject(R.id.update_re_password_edit)
    private EditText reupdatePassword;
    @ViewInject(R.id.update_code_edit)
    private EditText updateCode;
    @ViewInject(R.id.update_btn)
    private Button updateBtn;
    private String mupdateName;
    private String mupdatePassword;
    private String mReupdatePassword;
    private String mCode;
    /**
     * Progress dialog replaced by each request and dismissed in both of its callbacks.
     */
    private CustomProgress dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatepwd_view);
        // Must follow setContentView so the injected views used by the listener calls below exist.
        ViewUtils.inject(this);
        context = this;
        appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
        appTitle.setTitle("忘记密码");
        appTitle.setbackClisener(this);
        getCode.setOnClickListener(this);
        updateBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.update_get_code:
                ShowToast.showToast(context, "获取验证码");
                getString();
                // The trimmed number must be exactly 11 characters before AppUtils.RegexMatches
                // checks its format.
                if (mupdateName != null && !"".equals(mupdateName) && mupdateName.length() == 11) {
                    if (AppUtils.RegexMatches(mupdateName)) {
                        getCodeThread();
                    } else {
                        ShowToast.showToast(context, "手机号格式错误");
                    }
                } else {
                    ShowToast.showToast(context, "请检查手机号输入是否错误");
                }

                break;
            case R.id.update_btn:
                // getString trims every field, so a field holding only spaces fails the emptiness
                // check.
                getString();
                if (!mupdateName.equals("") && !mupdatePassword.equals("") && !mReupdatePassword.equals("") && !mCode.equals(""))//判断内容是否为空
                {
                    if (mCode.equals("")) {
                        ShowToast.showToast(context, "验证码不允许为空");
                        break;
                    }
                    // Both password fields must match exactly after trimming; the code is not
                    // compared here but passed on with the request.
                    if (mupdatePassword.equals(mReupdatePassword)) {
                        updatePwdThead();
                    } else {
                        ShowToast.showToast(context, "两次输入密码不一致");
                    }
                } else {
                    ShowToast.showToast(context, "不允许为空");
                }
                break;
        }
    }

    private void updatePwdThead() {
        dialog = CustomProgress.show(context, "正在修改密码...");
        HttpUtils utils = new HttpUtils();
        // Here the query starts with "?phone=" appended to UPDATE_PWD; only the password is
        // URI-encoded, and the phone number and code go in as typed.
        utils.send(HttpRequest.HttpMethod.GET, RequestPath.UPDATE_PWD + "?phone=" + mupdateName + "&pwd=" + Uri.encode(mupdatePassword) + "&verificationCode=" + mCode, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                dialog.dismiss();
                LogUtils.d("网络错误" + s);
            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                // Dismissed before parsing so the dialog also closes when the body is not valid
                // JSON, which is only printed.
                dialog.dismiss();
                LogUtils.d("修改密码成功" + info.result);
                try {
                    JSONObject jsonObject = new JSONObject(info.result);
                    String data = jsonObject.getString("data");
                    // data "0" is reported as a failed change and "1" as an unregistered number;
                    // any other value is parsed as a User JSON object.
                    if ("0".equals(data)) {
                        ShowToast.showToast(context, "修改密码失败");
                    } else if ("1".equals(data)) {
                        ShowToast.showToast(context, "账号未注册");
                    } else {
                        User u = JSONUtil.fromJson(data, User.class);
                        // The parsed user is stored in ACache under USER_INFO_ACACHE before the
                        // screen closes.
                        ACache.get(context).put("USER_INFO_ACACHE", u);
                        // After finishing, a toast asks the user to log in again and LoginActivity
                        // is started.
                        finish();
                        ShowToast.showToast(context, "请重新登陆");
                        AppUtils.startAct(context, LoginActivity.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getCodeThread() {
        dialog = CustomProgress.show(context, "正在向您的手机发送验证码");
        HttpUtils sendHttpUtils = new HttpUtils();
        // Requests a code for the number, which is appended directly to RequestPath.GetCode.
        sendHttpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GetCode + mupdateName, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                dialog.dismiss();
                LogUtils.d("发送验证码错误" + s);
            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                LogUtils.d("发送验证码成功" + info.result);
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(info.result);
                    String data = jsonObject.getString("data");
                    // Any 6-character data counts as a sent code and starts the lockout, but the
                    // value itself is not kept; e.g. "0" shows the failure toast instead.
                    if (data.length() == 6) {
                        // 60000 ms with 1000 ms ticks keeps the code button disabled for one
                        // minute.
                        MyCountDownTimer timer = new MyCountDownTimer(60000, 1000);
                        timer.start();
                        getCode.setEnabled(false);
                        ShowToast.showToast(context, "验证码发送成功，请注意查收");
                    } else {
                        ShowToast.showToast(context, "验证码发送失败");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies the four fields, trimmed, into the m* fields; both click branches call it first.
     */
    private void getString() {
        mupdateName = updateAccount.getText().toString().trim();
        mupdatePassword = updatePassword.getText().toString().trim();
        mReupdatePassword = reupdatePassword.getText().toString().trim();
        mCode = updateCode.getText().toString().trim();
    }

    @ViewInject(R.id.update_get_code)
    private Button getCode;

    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the code button and its label once the minute is over.
            getCode.setEnabled(true);
            getCode.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left by integer division, e.g. 30999 ms left shows "30 秒".
            getCode.setText(millisUntilFinished / 1000 + " 秒");
        }
    }
}
