/*
 * Settings screen that shows the app version and cache size, keeps four notification switches in
 * shared preferences, and offers actions to clear chat history, check for updates, clear the image
 * cache, open the black list and log out. A single onClick dispatches every row by view id. The
 * cache-size figure arrives asynchronously: getpkginfo reflectively asks PackageManager for
 * package stats, PkgSizeObserver posts them as message 1 to mHandler, and mHandler formats
 * cacheSize with formatFileSize into text_cache_size. customProgress is shared by the update check
 * and cache clearing, and dismissDilog closes it. onCreate must inject views before initEvent,
 * because initEvent attaches listeners to the injected fields.
 */
package com.priratia.yingyu.module.personal.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.yingyu.LoginActivity;
import com.priratia.yingyu.MainActivity;
import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.customview.CustomDialog;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.SlideSwitch;
import com.priratia.yingyu.module.contact.activity.ContactBlackListActivity;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves all clickable rows and the title bar's back button, which reaches it as
 * R.id.back_btn through appTitle.setbackClisener.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
	private Context context;
    /**
     * Holds only the most recently shown progress dialog; each show overwrites it, so dismissDilog
     * can close only the latest one.
     */
    CustomProgress customProgress;
    /**
     * Bundle key used by PkgSizeObserver to store the PackageStats and by mHandler to read them
     * back; both sides must use the same key.
     */
    private static final String ATTR_PACKAGE_STATS = "PackageStats";
	@ViewInject(R.id.apptitle)
	private AppTitle appTitle;
	// 应用版本号
	@ViewInject(R.id.app_version)
	private TextView app_version;
	// 清除缓存大小
	@ViewInject(R.id.text_cache_size)
	private TextView text_cache_size;
	// 清空聊天记录
	@ViewInject(R.id.clear_chat_)
	private RelativeLayout clear_chat_;
	// 检查更新
	@ViewInject(R.id.check_update)
	private RelativeLayout check_update;
	@ViewInject(R.id.clear_cache)
	private RelativeLayout clear_cachel;
	// 黑名单
	@ViewInject(R.id.black_list)
	private RelativeLayout blackList;
	// 退出按钮
	@ViewInject(R.id.exit_login_btn)
	private Button exitLogin;

	// 接收新消息
	@ViewInject(R.id.recevie_cue)
	private SlideSwitch recevie_cue;
	// 声音
	@ViewInject(R.id.sound_cue)
	private SlideSwitch soundCue;
	// 震动
	@ViewInject(R.id.shake_cue)
	private SlideSwitch vibrationCue;
	
	@ViewInject(R.id.user_sound_voice)
	private SlideSwitch user_sound_voice;

	private ACache aCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_setting_main_view);
		// Fills every @ViewInject field from the layout just set; it must run after setContentView
		// and before initEvent, otherwise the fields are still null.
		ViewUtils.inject(this);
		context = this;
		// Kept so that logout can clear this cache.
		aCache = ACache.get(context);
		appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
		appTitle.setTitle("设置");
		appTitle.setbackClisener(this);
		initEvent();
		// The cache label is filled only when the stats callback arrives; if the reflective call
		// fails, the label keeps its layout text.
		getpkginfo("com.priratia.yingyu");
		app_version.setText("V" + AppUtils.GetVersion(context));
	}

	private void initEvent() {
		clear_chat_.setOnClickListener(this);
		check_update.setOnClickListener(this);
		clear_cachel.setOnClickListener(this);
		blackList.setOnClickListener(this);
		exitLogin.setOnClickListener(this);

		recevie_cue.setSlideListener(receiveCueCheckLisener);
		soundCue.setSlideListener(soundCueCheckLisener);
		vibrationCue.setSlideListener(vibrationCueCheckLisener);
		user_sound_voice.setSlideListener(userSoundCheckLisener);
		// Initial switch states are read from the same preference keys the listeners write, so the
		// screen shows the last saved choice.
		recevie_cue.setState(ShareUtils.getSharePreBoolean(context, "RECEIVER_NEW_MESSAGE"));
		soundCue.setState(ShareUtils.getSharePreBoolean(context, "SOUND_CUE"));
		vibrationCue.setState(ShareUtils.getSharePreBoolean(context, "VIBRA_CUE"));
		user_sound_voice.setState(ShareUtils.getSharePreBoolean(context, "SHARE_USER_SOUND"));

	}

	/**
	 * Each listener writes true on open and false on close under one key; these keys must match
	 * the ones read in initEvent.
	 */
	SlideSwitch.SlideListener receiveCueCheckLisener = new SlideSwitch.SlideListener() {
		@Override
		public void open() {
			ShareUtils.putSharePre(context, "RECEIVER_NEW_MESSAGE", true);
		}

		@Override
		public void close() {
			ShareUtils.putSharePre(context, "RECEIVER_NEW_MESSAGE", false);
		}
	};
	SlideSwitch.SlideListener soundCueCheckLisener = new SlideSwitch.SlideListener() {
		@Override
		public void open() {
			ShareUtils.putSharePre(context, "SOUND_CUE", true);

		}

		@Override
		public void close() {
			ShareUtils.putSharePre(context, "SOUND_CUE", false);
		}
	};
	SlideSwitch.SlideListener vibrationCueCheckLisener = new SlideSwitch.SlideListener() {
		@Override
		public void open() {
			ShareUtils.putSharePre(context, "VIBRA_CUE", true);
		}

		@Override
		public void close() {
			ShareUtils.putSharePre(context, "VIBRA_CUE", false);
		}
	};
	SlideSwitch.SlideListener userSoundCheckLisener= new SlideSwitch.SlideListener() {
		@Override
		public void open() {
			ShareUtils.putSharePre(context, "SHARE_USER_SOUND", true);
		}

		@Override
		public void close() {
			ShareUtils.putSharePre(context, "SHARE_USER_SOUND", false);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.clear_chat_:
			// This local builder shadows the clear_chat_ field inside this case only.
			CustomDialog.Builder clear_chat_ = new CustomDialog.Builder(context);
			clear_chat_.setTitle(R.string.prompt);
			clear_chat_.setMessage("点击确认清空所有聊天记录");
			clear_chat_.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After all conversations are deleted, the broadcast lets other
							// screens listening for that action refresh their message state.
							EMChatManager.getInstance().deleteAllConversation();
							dialog.dismiss();
							sendBroadcast(new Intent("com.update.userinfo.message"));
						}
					});

			clear_chat_.setNegativeButton(R.string.app_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			clear_chat_.create().show();
			break;
		case R.id.check_update:
			customProgress = CustomProgress.show(context, "正在检查更新...", true);
			String appversion = AppUtils.GetVersion(context);
			LogUtils.d("本地版本号"+appversion);
				// A zero delay still defers the request until the current click handling returns;
				// the callbacks later run on the thread of the Handler created here.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						HttpUtils utils = null;
						// The argument is the connection timeout in milliseconds.
						utils = new HttpUtils(5000);
						utils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_VERSION,
								new RequestCallBack<String>() {

									@Override
									public void onFailure(HttpException arg0,
											String arg1) {
										dismissDilog();
									}

									@Override
									public void onSuccess(ResponseInfo<String> msg) {;
										dismissDilog();
										LogUtils.d("nnnn"+msg.result);
										try {
											// The response must be a JSON object with a string
											// "data" holding the server version; otherwise a
											// JSONException is printed and no dialog appears,
											// though the progress dialog is already closed.
											JSONObject json = new JSONObject(msg.result);
											String serverVersion = json.getString("data");
											//版本号，本地和服务器的得到的都是String，逐段按数字进行比较
											String localversion = AppUtils.GetVersion(context);
											// A negative result offers a download, zero shows the
											// up-to-date dialog, and a positive result (local
											// newer than server) shows a toast with the local
											// version.
											int cmp = AppUtils.compareVersion(localversion, serverVersion);
											if (cmp < 0) {
												downloadApk(serverVersion);
											} else if (cmp == 0) {
												nodownload();
											} else  if (cmp > 0) {
												
												ShowToast.showToast(context, "开发者"+localversion);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									private void nodownload() {
										CustomDialog.Builder check_update = new CustomDialog.Builder(context);
											check_update.setTitle(R.string.prompt);
											check_update.setMessage("已经是最新版本！");
											check_update.setPositiveButton(R.string.confirm,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dismissDilog();
															dialog.dismiss();
														}
													});
											check_update.create().show();
									}
									// The parameter is used only in the message text; the download
									// address opened below is fixed and does not depend on it.
									private void downloadApk(String appversion) {
										CustomDialog.Builder new_version = new CustomDialog.Builder(context);
										new_version.setTitle(R.string.prompt);
										new_version.setMessage("检测到新版本，("+appversion+")\n点击确定下载新版本");
										new_version.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														dialog.dismiss();
														// An ACTION_VIEW intent with an http URI hands the
														// download to whichever installed app handles that
														// link.
														Intent intent = new Intent();
														intent.setAction("android.intent.action.VIEW");
														Uri content_url = Uri.parse("http://download.example:8081/app/latest.apk");
														intent.setData(content_url);
														startActivity(intent);
													}
												});
										new_version.setNegativeButton(R.string.app_cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
														dialog.dismiss();
													}
												});
										new_version.create().show();
									}
									
								});			
					}
				}, 0);
            break;
		case R.id.clear_cache:
			CustomDialog.Builder clear_cache = new CustomDialog.Builder(context);
			clear_cache.setTitle(R.string.prompt);
			clear_cache.setMessage("点击确认清空缓存");
			clear_cache.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both caches are cleared synchronously on the UI thread, and the
							// progress dialog is closed a few lines later, so it shows only
							// briefly.
							customProgress = CustomProgress.show(context, "正在清空缓存...");
							ToolImage.initImageLoader(context).clearDiscCache();
							ToolImage.initImageLoader(context).clearMemoryCache();
							// Queries the size again so that the label refreshes; the new value
							// arrives later through mHandler.
							getpkginfo("com.priratia.yingyu");
							dismissDilog();
							dialog.dismiss();
						}
					});

			clear_cache.setNegativeButton(R.string.app_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					clear_cache.create().show();
			break;
		case R.id.black_list:
			AppUtils.startAct(context, ContactBlackListActivity.class);
			break;
		case R.id.exit_login_btn:
			CustomDialog.Builder builder = new CustomDialog.Builder(context);
			builder.setTitle(R.string.prompt);
			builder.setMessage(R.string.exit_app);
			// One listener serves both buttons and tells them apart by the button code it
			// receives.
			builder.setPositiveButton(R.string.confirm, dialogButtonClickListener);
			builder.setNegativeButton(R.string.cancel, dialogButtonClickListener);
			builder.create().show();
			break;
		}
	}

	//dialog确定或者取消按钮
	private DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int button) {
			switch (button) {
			case DialogInterface.BUTTON_POSITIVE: // 确认按钮
				dialog.dismiss();
				// Logout clears ACache and turns off AUTO_LOGIN so the next launch does not sign
				// in automatically. It then closes this screen and the main screen through the
				// static MainActivity.MAIN_INSTANCE, which must be set, and opens the login
				// screen.
				aCache.clear();
				ShareUtils.putSharePre(context, "AUTO_LOGIN", false);
				SettingActivity.this.finish();
				MainActivity.MAIN_INSTANCE.finish();
				AppUtils.startAct(context, LoginActivity.class);
				break;
			case DialogInterface.BUTTON_NEGATIVE: // 取消按钮
				dialog.dismiss();
				break;
			}
		}
	};
	/**
	 * The null check is needed because customProgress exists only after the update check or cache
	 * clearing has shown it.
	 */
	private void dismissDilog() {
		if(customProgress!=null){
			customProgress.dismiss();
		}
	}
	
	/**
	 * getPackageSizeInfo(String, IPackageStatsObserver) is reached by reflection, and any
	 * exception from lookup or invocation is swallowed, leaving the label unchanged.
	 */
	public void getpkginfo(String pkg) {
		PackageManager pm = getPackageManager(); 
		try {
			Method getPackageSizeInfo = pm.getClass().getMethod(
					"getPackageSizeInfo", new Class[] { String.class,
							IPackageStatsObserver.class });
			getPackageSizeInfo.invoke(pm, new Object[] { pkg,
					new PkgSizeObserver() });
		} catch (Exception e) {
			// 隐藏接口，调用失败时忽略
		}
	}
	
	
	/**
	 * Created on the main thread, so handleMessage runs there and may update text_cache_size even
	 * though the observer callback can arrive on another thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				PackageStats newPs = (PackageStats) bundle.getParcelable(ATTR_PACKAGE_STATS);
				String infoString="";
				// When the stats are null, infoString stays empty and the label falls back to
				// "0.0M"; a real size of zero shows "0B" instead.
				if (newPs != null) {
					infoString = SettingActivity.formatFileSize(newPs.cacheSize);// 缓存
				}
				text_cache_size.setText(StringUtil.isBlank(infoString)?"0.0M":infoString);
				break;
			}
		}
	};

	/**
	 * Picks the largest unit whose threshold the size reaches (1024³, 1024², 1024), divides as a
	 * float and keeps two decimals by truncating rather than rounding. For example, 1536 gives
	 * 1.5, padded to "1.5000" and cut to "1.50KB"; 1500000 gives 1.4305115, shown as "1.43MB"; 512
	 * gives "512B".
	 */
	public static String formatFileSize(long size) {
		String m_strFileSize = null;
		String resultBuffer = null;
		int subString = 0;
		if (size >= 1024 * 1024 * 1024) {
			m_strFileSize = size / (1024.0f * 1024.0f * 1024.0f) + "";
			subString = m_strFileSize.indexOf(".");
			// Appending "000" guarantees at least two digits after the point before the substring,
			// so "1.5" does not run short.
			resultBuffer = m_strFileSize + "000";
			m_strFileSize = resultBuffer.substring(0, subString + 3) + "GB";
		} else if (size >= 1024 * 1024) {
			m_strFileSize = size / (1024.0f * 1024.0f) + "";
			subString = m_strFileSize.indexOf(".");
			resultBuffer = m_strFileSize + "000";
			m_strFileSize = resultBuffer.substring(0, subString + 3) + "MB";
		} else if (size >= 1024) {
			m_strFileSize = size / (1024.0f) + "";
			subString = m_strFileSize.indexOf(".");
			resultBuffer = m_strFileSize + "000";
			m_strFileSize = resultBuffer.substring(0, subString + 3) + "KB";
		} else if (size < 1024) {
			// Whole bytes need no decimal handling, so the number is used as is.
			m_strFileSize = Long.toString(size);
			resultBuffer = m_strFileSize + "B";
			m_strFileSize = resultBuffer;
		}
		return m_strFileSize;
	}
	
	/**
	 * Forwards the stats as message 1 whatever the succeeded flag says; mHandler handles null
	 * stats by showing "0.0M".
	 */
	class PkgSizeObserver extends IPackageStatsObserver.Stub {
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			Message msg = mHandler.obtainMessage(1);
			Bundle data = new Bundle();
			data.putParcelable(ATTR_PACKAGE_STATS, pStats);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

}
