/*
 * Handles sign-in. It prefills the phone, password and avatar from a cached user. On the login
 * button it first signs in to the chat server through loginHuanxin, and only when that succeeds
 * does loginThead check the same credentials against the HTTP login endpoint. A five-second
 * runnable on the shared handler shows a failure toast unless a chat callback removes it first. On
 * HTTP success the returned user is cached, the push alias is set and MainActivity starts; on any
 * HTTP failure the chat session is logged out again, so the two logins succeed or fail together.
 */
package com.priratia.yingyu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.RoundImageView;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.NetStatusUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.ShowToast;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{

	private Context context;
	@ViewInject(R.id.login_btn)
	private Button loginBtn;

	@ViewInject(R.id.to_regist)
	private TextView toRegist;
	@ViewInject(R.id.forget_pwd)
	private TextView toFrogetPwd;
	@ViewInject(R.id.login_img)
	private RoundImageView login_img;

	@ViewInject(R.id.login_account_edit)
	private EditText userAccount;
	@ViewInject(R.id.login_password_edit)
	private EditText userPassword;
	/**
	 * Trimmed input captured on each login click; loginHuanxin and loginThead both read these
	 * fields, so they must be set before loginHuanxin runs.
	 */
	private String muserName;
	private String muserPassword;
	private CustomProgress dialog; // loading提示框
	private ACache aCache;
	/**
	 * User saved under "USER_INFO_ACACHE" by the last successful login; it is null when nothing is
	 * cached.
	 */
	private User user;

	// 判断环信是否登陆成功，不成功的话，5秒后提示重新登陆
	private boolean isHuanxinSuccess = false;
	/**
	 * Posted with a five-second delay by loginHuanxin. Whether the toast appears depends on a chat
	 * callback calling removeCallbacks before the delay ends.
	 */
	Runnable ishuanxinLogin = new Runnable() {
		@Override
		public void run() {
			if (!isHuanxinSuccess) {
				LogUtils.d("handler 环信登陆失败");
				handler.sendEmptyMessage(1234);
			} else {
				LogUtils.d("handler 环信登陆成功");
			}
		}
	};
	// 提示登陆服务器失败
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1234:
				ShowToast.showToast(context, "登陆服务器失败，请尝试重新登陆");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_main_view);
		// Fills the @ViewInject fields; it must follow setContentView and come before any of those
		// fields is touched.
		ViewUtils.inject(this);
		context = this;
		aCache = ACache.get(context);
		user = (User) aCache.getAsObject("USER_INFO_ACACHE");
		if (user != null) {
			userAccount.setText(user.phone);
			userPassword.setText(user.pwd);
			ToolImage.initImageLoader(context).displayImage(RequestPath.IP + user.pic, login_img);
		}
		loginBtn.setOnClickListener(this);
		toRegist.setOnClickListener(this);
		toFrogetPwd.setOnClickListener(this);

		// Any edit to the account swaps the avatar for the default logo. afterTextChanged puts the
		// cached avatar back only when the text again equals the cached phone exactly.
		userAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ToolImage.displayFromDrawable(context, R.drawable.login_logo, login_img);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (user != null && userAccount.getText().toString().equals(user.phone)) {
					LogUtils.d("检测到原账号");
					ToolImage.initImageLoader(context).displayImage(RequestPath.IP + user.pic, login_img);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			muserName = userAccount.getText().toString().trim();
			muserPassword = userPassword.getText().toString().trim();
			// Trimming first means input made only of spaces counts as empty and is rejected.
			if (!muserName.equals("") && !muserPassword.equals("")) {
				// When the device is offline, a dialog is shown and no login request is made.
				if (NetStatusUtil.getStatus(context)) {
					// 先登陆环信
					loginHuanxin();
				} else {
					ToolAlert.networkFailDialog(context);
				}
			} else {
				ShowToast.showToast(context, "不允许为空");
			}

			break;

		case R.id.to_regist:

			Intent intent1 = new Intent(context, RegistActivity.class);
			// Request code 0; the registration screen's result is read in onActivityResult.
			startActivityForResult(intent1, 0);

			break;
		case R.id.forget_pwd:
			AppUtils.startAct(context, UpdatePwdActivity.class);
			break;
		default:
			break;
		}
	}

	private void loginThead() {
		// Five-second timeout; an expiry of 0 keeps the library from answering a repeat login from
		// its cache.
		HttpUtils httpUtils = new HttpUtils(5 * 1000);
		httpUtils.configCurrentHttpCacheExpiry(0);
		// Credentials go in the query string; only the password is URI-encoded, and the phone is
		// appended as typed.
		httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.USER_LOGIN + "?phone=" + muserName + "&pwd=" + Uri.encode(muserPassword), new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String message) {
				dismissDialog();
				LogUtils.d("登陆失败" + message);
				// 退出环信
				exitHuanxin();
				ShowToast.showToast(context, "登陆失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> msg) {
				dismissDialog();
				LogUtils.d("请求成功" + msg.result);
				try {
					JSONObject jSONObject = new JSONObject(msg.result);
					// The server's "data" field holds either the string "0" (rejected) or a user
					// JSON object. A missing field throws JSONException and ends in the catch
					// below.
					String data = jSONObject.getString("data");
					if ("0".equals(data)) {
						ShowToast.showToast(context, "登陆失败");
						// 退出环信
						exitHuanxin();
					} else {
						ShowToast.showToast(context, "登陆成功");
						// Order matters: the alias and cache use u before MainActivity starts, and
						// finish removes this screen so Back does not return to it.
						User u = JSONUtil.fromJson(data, User.class);
						setAlis(u);
						aCache.put("USER_INFO_ACACHE", u);
						ShareUtils.putSharePre(context, "AUTO_LOGIN", true);
						ShareUtils.putSharePre(context, "USER_CODE_ID", u.id);
						AppUtils.startAct(context, MainActivity.class);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					exitHuanxin();
					ShowToast.showToast(context, "登陆失败");
				}
			}

			/**
			 * 以用户手机号作为极光推送的别名进行注册
			 * 
			 * @param u
			 */
			private void setAlis(User u) {
				if (u != null) {
					// Registers the phone as the push alias. A nonzero result code only shows a
					// toast; the login already succeeded and is not undone.
					JPushInterface.setAlias(context, u.phone, new TagAliasCallback() {

						@Override
						public void gotResult(int code, String alias, Set<String> tags) {
							if (code == 0) {
								LogUtils.d("注册成功极光" + "--别名" + alias);
							} else {
								ShowToast.showToast(context, "推送服务启动失败");
							}
						}
					});
				}
			}
		});
		LogUtils.d("请求信息是" + RequestPath.USER_LOGIN + "phone=" + muserName);
	}

	/**
	 * 退出环信服务器
	 */
	private void exitHuanxin() {
		// Only success is logged; logout errors and progress are ignored.
		EMChatManager.getInstance().logout(new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
						Log.d("main", "退出聊天服务器成功");
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String message) {
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both extras must be present for either field to be filled.
		if (resultCode == RESULT_OK) {
			if (data.getExtras().getString("OKUSERNAME") != null && data.getExtras().getString("OKPASSWORD") != null) {
				userAccount.setText(data.getExtras().getString("OKUSERNAME"));
				userPassword.setText(data.getExtras().getString("OKPASSWORD"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 重启整个APP
	 */
	private void restartApplication() {
		// Relaunches the app's launch intent with CLEAR_TOP.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * 登陆环信服务器
	 */
	private void loginHuanxin() {
		// This is the only place the dialog is created; dismissDialog closes it from the HTTP
		// callbacks or the chat error path.
		dialog = CustomProgress.show(context, "正在登陆...");
		handler.postDelayed(ishuanxinLogin, 5 * 1000);
		EMChatManager.getInstance().login(muserName, muserPassword, new EMCallBack() {// 回调

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onSuccess() {
						// The rest runs on the UI thread, which cancels the timeout, loads groups
						// and conversations, and then starts the HTTP check.
						runOnUiThread(new Runnable() {
							public void run() {
								handler.removeCallbacks(ishuanxinLogin);
								EMGroupManager.getInstance().loadAllGroups();
								EMChatManager.getInstance().loadAllConversations();
								LogUtils.d("登陆聊天服务器成功！");
								loginThead();
							}
						});
					}

					@Override
					public void onError(final int code, final String message) {
						dismissDialog();
						// Cancels the pending timeout and sends 1234 at once, so the user sees the
						// failure right away and the toast does not show again five seconds later.
						handler.removeCallbacks(ishuanxinLogin);
						handler.sendEmptyMessage(1234);
						LogUtils.d("登陆聊天服务器失败！" + message);
					}
				});

	}

	// 关闭dialog
	void dismissDialog() {
		// The null check covers calls made before loginHuanxin has ever created the dialog.
		if (null != dialog) {
			dialog.dismiss();
		}
	}
}
