/*
 * Runs a phone-number registration screen. The user asks for an SMS verification code, types it or
 * has it filled in from an arriving message, and submits phone, password and code to the server.
 * onClick validates the input gathered by getString and starts one of two asynchronous GET
 * requests. getCodeThread stores the code returned by the server in serverCode and starts a
 * 60-second countdown that keeps the code button disabled; registThead is started only after the
 * typed code matches serverCode. A ContentObserver on the SMS store, registered in init and
 * removed in onDestroy, fills the code field from a new message.
 */
package com.priratia.yingyu;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.SMSUtils;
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

public class RegistActivity extends AppCompatActivity implements View.OnClickListener {
    private Context context;
    @ViewInject(R.id.apptitle)
    private AppTitle appTitle;
    @ViewInject(R.id.regist_account_edit)
    private EditText registAccount;
    @ViewInject(R.id.regist_password_edit)
    private EditText registPassword;
    @ViewInject(R.id.regist_re_password_edit)
    private EditText reregistPassword;
    @ViewInject(R.id.regist_code_edit)
    private EditText registCode;
    @ViewInject(R.id.regist_btn)
    private Button registBtn;
    private String mRegistName;
    private String mRegistPassword;
    private String mReRegistPassword;
    private String mCode;
    /**
     * Shared progress dialog; each request replaces it when it starts and dismisses it in both its
     * success and failure callbacks.
     */
    private CustomProgress dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regidst_main_view);
        // Injection must follow setContentView so the @ViewInject fields resolve to views of this
        // layout, and init must run after it because it uses getCode and registBtn.
        ViewUtils.inject(this);
        context = this;
        appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
        appTitle.setTitle("注册");
        // Back clicks from the title bar are routed to this activity's onClick, where the back_btn
        // case finishes the screen.
        appTitle.setbackClisener(this);
        init();
    }

    private void init() {
        getCode.setOnClickListener(this);
        registBtn.setOnClickListener(this);
        // The Handler is created on the main thread in onCreate, so onChange is dispatched there
        // and may set registCode directly.
        smsContent = new SmsContent(new Handler());
        //注册监听短信数据库的变化
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
    }

    @Override
    protected void onDestroy() {
        // Removed here so the observer, an inner class holding this activity, stops receiving SMS
        // changes once the screen is destroyed.
        getContentResolver().unregisterContentObserver(smsContent);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.regist_get_code:
                ShowToast.showToast(context, "获取验证码");
                // Clearing serverCode first means a code from an earlier request cannot pass the
                // regist_btn check while a new one is pending.
                serverCode = "";
                getString();
                // The trimmed number must be exactly 11 characters before the format check runs,
                // e.g. a 10-digit entry goes to the last else branch.
                if (mRegistName != null && !"".equals(mRegistName) && mRegistName.length() == 11) {
                    if (AppUtils.RegexMatches(registAccount.getText().toString())) {
                        getCodeThread();
                    } else {
                        ShowToast.showToast(context, "手机号格式错误");
                    }
                } else {
                    ShowToast.showToast(context, "请检查手机号输入是否错误");
                }

                break;
            case R.id.regist_btn:
                // getString trims every field, so a field holding only spaces counts as empty in
                // the check below.
                getString();
                if (!mRegistName.equals("") && !mRegistPassword.equals("") && !mReRegistPassword.equals("") && !mCode.equals(""))//判断内容是否为空
                {
                    if (mCode.equals("")) {
                        ShowToast.showToast(context, "验证码不允许为空");
                        break;
                    }
                    // The typed code must equal the code the server returned to getCodeThread;
                    // while serverCode is still empty, no non-empty input can match.
                    if (!mCode.equals(serverCode)) {
                        ShowToast.showToast(context, "验证码输入错误");
                        break;
                    }
                    if (mRegistPassword.equals(mReRegistPassword)) {
                        registThead();
                    } else {
                        ShowToast.showToast(context, "两次输入密码不一致");
                    }
                } else {
                    ShowToast.showToast(context, "不允许为空");
                }

                break;
        }
    }

    private void registThead() {
        dialog = CustomProgress.show(context, "正在注册...");
        HttpUtils utils = new HttpUtils();
        // Only the password is URI-encoded; phone and code are appended as typed. send is
        // asynchronous, so the callbacks below run later.
        utils.send(HttpRequest.HttpMethod.GET, RequestPath.USER_REGIST + "phone=" + mRegistName + "&pwd=" + Uri.encode(mRegistPassword) + "&verificationCode=" + mCode, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                dialog.dismiss();
                LogUtils.d("注册失败" + s);
            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                // Dismissed before parsing so the dialog closes even if the body is not valid
                // JSON, which is only printed.
                dialog.dismiss();
                LogUtils.d("注册成功" + info.result);
                try {
                    JSONObject jsonObject = new JSONObject(info.result);
                    String data = jsonObject.getString("data");
                    // The server answers with a status string in data: "3" is reported as a
                    // permission failure, "5" as success, and any other value as an unknown error.
                    if ("3".equals(data)) {
                        ShowToast.showToast(context, "权限验证失败，请联系管理人员");
                    } else if ("5".equals(data)) {
                        ShowToast.showToast(context, "恭喜你，注册成功");
                        Intent intent = new Intent();
                        // The result intent carries the phone and password as OKUSERNAME and
                        // OKPASSWORD, together with RESULT_OK.
                        intent.putExtra("OKUSERNAME", mRegistName);
                        intent.putExtra("OKPASSWORD", mRegistPassword);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ShowToast.showToast(context, "未知错误！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs right after the request is queued, before any response arrives; the password is
        // masked as *** in this log.
        LogUtils.d("请求信息是" + RequestPath.USER_REGIST + "phone=" + mRegistName + "&pwd=***" + "&verificationCode=" + mCode);
    }

    //获取验证码
    private void getCodeThread() {
        // Requests an SMS code for mRegistName, which is appended directly to RequestPath.GetCode.
        dialog = CustomProgress.show(context, "正在向您的手机发送验证码");
        HttpUtils sendHttpUtils = new HttpUtils();
        sendHttpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GetCode + mRegistName, new RequestCallBack<String>() {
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
                    // A 6-character data value is taken as the sent code, e.g. data "482913"
                    // starts the countdown, disables the button and becomes serverCode, while "0"
                    // shows the failure toast.
                    if (data.length() == 6) {
                        // 60000 ms in total with a tick every 1000 ms keeps the code button locked
                        // for one minute.
                        MyCountDownTimer timer = new MyCountDownTimer(60000, 1000);
                        timer.start();
                        getCode.setEnabled(false);
                        serverCode = data;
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
     * Reacts to each change in the SMS store by reading the newest unread message from one fixed
     * sender address and writing the code that SMSUtils.getDynamicPassword extracts from its body
     * into registCode.
     */
    class SmsContent extends ContentObserver {
        private Cursor cursor = null;

        public SmsContent(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            //读取收件箱中指定号码的短信
            cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"_id", "address", "read", "body"}, " address=? and read=?", new String[]{"10690000000000", "0"}, "_id desc");
            if (cursor != null) {
                LogUtils.d("cursor.isBeforeFirst() " + cursor.isBeforeFirst() + " cursor.getCount()  " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("read", "1");
                    // Moves from before-first onto the first, newest row; the count check above
                    // guarantees that this row exists.
                    cursor.moveToNext();
                    int smsbodyColumn = cursor.getColumnIndex("body");
                    String smsBody = cursor.getString(smsbodyColumn);
                    LogUtils.d("smsBody = " + smsBody);
                    registCode.setText(SMSUtils.getDynamicPassword(smsBody));
                }
                // Closed after every non-null query, whether or not a row was found.
                cursor.close();
            }
        }
    }

    SmsContent smsContent;
    /**
     * Code last returned by the server; empty until getCodeThread succeeds and reset on each new
     * code request.
     */
    protected String serverCode = "";

    /**
     * Copies all four input fields, trimmed, into the m* fields; both click branches call it
     * before validating.
     */
    private void getString() {
        mRegistName = registAccount.getText().toString().trim();
        mRegistPassword = registPassword.getText().toString().trim();
        mReRegistPassword = reregistPassword.getText().toString().trim();
        mCode = registCode.getText().toString().trim();
    }

    @ViewInject(R.id.regist_get_code)
    private Button getCode;

    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables the code button after the minute so a new code can be requested.
            getCode.setEnabled(true);
            getCode.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left by integer division, e.g. 59400 ms left shows "59 秒".
            getCode.setText(millisUntilFinished / 1000 + " 秒");
        }
    }
}
