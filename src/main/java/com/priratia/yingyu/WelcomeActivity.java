/*
 * Splash screen that waits one second and then picks an entry path. With auto-login on, a network
 * connection and a cached user, it logs into the chat service first. Only after that succeeds does
 * it call the app's HTTP login, cache the returned user and open MainActivity. Every failure ends
 * in LoginActivity: a missing cached user, a chat login error, or a chat login still pending after
 * five seconds all send message 1234 to the handler, while a failed or rejected HTTP login opens
 * it directly. The chat callback and the five-second watchdog share isHuanxinSuccess.
 */
package com.priratia.yingyu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.tool.ToolPhone;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.NetStatusUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.UserUtil;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.util.NetUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	/**
	 * Set by the chat login callbacks and read by the watchdog runnable; while it is false the
	 * watchdog redirects to the login screen.
	 */
	private boolean isHuanxinSuccess = false;

	private Context context;
	private ACache aCache;
	private User user;
	private boolean isfirst;
	private String muserName;
    private String muserPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before content is set, so this has to stay ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.welcome_view);
		context = this;
		aCache = ACache.get(context);
		user = UserUtil.getUser(this);
		// 注册一个监听连接状态的listener
		EMChatManager.getInstance().addConnectionListener(
				new MyConnectionListener());

		// The one-second delay keeps the splash layout visible before any redirect.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				LogUtils.d("welcome 开始"+ShareUtils.getloginSharePreBoolean(context, "AUTO_LOGIN"));
				if (ShareUtils.getloginSharePreBoolean(context,
						"AUTO_LOGIN")) {
					if (NetStatusUtil.getStatus(context)) {
						
						if (user != null) {
							LogUtils.d("本地缓存用户");
							// The cached phone and password are the credentials for both the chat
							// login and the later HTTP login.
							muserName = user.phone;
							muserPassword = user.pwd;
								loginHuanxin();
					          }else{
					        	// With auto-login on but no cached user, the handler's failure
					        	// path sends the user to the login screen.
					        	handler.sendEmptyMessage(1234);  
					          }			

					} else {
						// The first button closes the splash and the second opens Wi-Fi settings;
						// neither button re-runs this check.
						ToolAlert.networkFailDialog(context,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();

									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										ToolPhone
												.toWIFISettingActivity(context);
									}
								});
					}
				} else {
					finish();
					startActivity(new Intent(getApplicationContext(),
							LoginActivity.class)); 
				}

			}
		}, 1000);

	}

	/**
	 * 连接监听
	 */

	private class MyConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected(final int error) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// Disconnect codes -1023 and -1014 are excluded; for any other code it only
					// queries network availability.
					if (error != -1023 && error != -1014) {
						NetUtils.hasNetwork(WelcomeActivity.this);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(context);
		super.onPause();
	}

	/**
	 * Sends a GET with a 5000 ms timeout, using the phone as given and the password URL-encoded.
	 */
	private void loginThead() {
		LogUtils.d("登陆服务器！");
		HttpUtils httpUtils = new HttpUtils(5000);
		httpUtils.send(
				HttpRequest.HttpMethod.GET,
				RequestPath.USER_LOGIN + 
						"?phone=" + muserName + "&pwd="
								+ Uri.encode(muserPassword),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						
						LogUtils.d("登陆失败" + msg);
						finish();
						startActivity(new Intent(getApplicationContext(),
								LoginActivity.class)); 
						ShowToast.showToast(context, "登陆失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						LogUtils.d("请求成功" + msg.result);
						try {
							JSONObject jsobj = new JSONObject(msg.result);
							String data = jsobj.getString("data");
							// A "data" value of exactly "0" counts as rejected credentials; any
							// other string is parsed as a User JSON object.
							if ("0".equals(data)) {

								ShowToast.showToast(context, "登陆失败");
								AppUtils.startAct(context, LoginActivity.class);
								finish();
							} else {

								ShowToast.showToast(context, "登陆成功");
								User u = JSONUtil.fromJson(data, User.class);
								setAlis(u);
								// Storing AUTO_LOGIN as true makes the next launch take the
								// auto-login path again, and the cached user is reused there.
								aCache.put("USER_INFO_ACACHE", u);
								ShareUtils.putSharePre(context,
										"AUTO_LOGIN", true);
								ShareUtils.putSharePre(context,
										"USER_CODE_ID", u.id);
								AppUtils.startAct(context, MainActivity.class);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							AppUtils.startAct(context, LoginActivity.class);
							finish();
						}
					}

					// Registers the user's phone as the push alias; response code 0 is logged as
					// success and any other code shows a toast.
					private void setAlis(User u) {
						if (u != null) {
							JPushInterface.setAlias(context, u.phone,
									new TagAliasCallback() {
										@Override
										public void gotResult(
												int responseCode,
												String alias,
												Set<String> tags) {
											if (responseCode == 0) {
												LogUtils.d("注册成功极光--别名"
														+ alias);
											} else {
												ShowToast.showToast(context,
														"推送服务启动失败");
											}
										}
									});
						}
					}
				});
		LogUtils.d("请求信息是" + RequestPath.USER_LOGIN + "phone=" + muserName);
	}
	/**
	 * 判断登陆环信
	 */
	Runnable ishuanxinLogin = new Runnable() {
		@Override
		public void run() {
			// Watchdog scheduled by loginHuanxin; both chat callbacks remove it, so it acts only
			// if neither callback has run within five seconds.
			if (!isHuanxinSuccess) {
				LogUtils.d("handler 环信登陆失败");
				handler.sendEmptyMessage(1234);
			} else {
				LogUtils.d("handler 环信登陆成功");
			}
		}
	};
	/**
	 * 登陆环信
	 */
	private void loginHuanxin() {
		
    	// The watchdog is posted before login is called, so even a login that never calls back
    	// ends after 5000 ms.
    	handler.postDelayed(ishuanxinLogin, 5000);
		LogUtils.d("登陆聊天服务器！");
		EMChatManager.getInstance().login(muserName, muserPassword,
				new EMCallBack() {
					public void onSuccess() {
						isHuanxinSuccess = true;
						// Work is moved onto the UI thread so that removing the watchdog, loading
						// groups and conversations, and starting the HTTP login all happen on the
						// main thread.
						runOnUiThread(new Runnable() {
							public void run() {
								handler.removeCallbacks(ishuanxinLogin);
								// 加载所有本地群和会话
								EMGroupManager.getInstance().loadAllGroups();
								EMChatManager.getInstance()
										.loadAllConversations();
								LogUtils.d("登陆聊天服务器成功！");
								// The HTTP login runs only after the chat login succeeds.
								loginThead();
							}
						});
					}

					public void onProgress(int progress, String status) {
					}

					public void onError(int code, String message) {
						isHuanxinSuccess = false;
						handler.removeCallbacks(ishuanxinLogin);
						handler.sendEmptyMessage(1234);
						LogUtils.d("登陆聊天服务器失败！");
					}
				});
	}

	/**
	 * Message 1234 is the shared failure exit: it shows a toast, closes the splash and opens
	 * LoginActivity.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1234:
				ShowToast.showToast(context, "登陆服务器失败或者身份信息过期，请尝试重新登陆");
				finish();
				startActivity(new Intent(getApplicationContext(),
						LoginActivity.class));
				break;
			default:
				break;
			}
		}
	};
}
