/*
 * Shows another user's profile and lets the logged-in user follow, unfollow, blacklist, chat with
 * or browse that user. callMe opens the screen with a User in the "ADDFRIENDS" extra, and
 * callMeInChat first fetches that User by chat account. onCreate injects the views, wires the
 * clicks, builds the popup menu, then setWindow fills the name and number from the extra and
 * starts AsyncLocalUser to refresh the rest from the server. Each follow, unfollow and blacklist
 * action overwrites the shared customProgress, sends a GET with ownerid and refid, dismisses the
 * progress in its callback, and broadcasts "com.update.userinfo.contact" on success.
 */
package com.priratia.yingyu.module.personal.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.ActionItem;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.TitlePopup;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.yingyucircle.activity.PicturePreViewActivity;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.tool.ToolImage;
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

/**
 * 查看其他人信息
 */
public class PersonalOtherInfoActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Set to this in onCreate; every dialog, request, toast and popup in the class uses it.
	 */
	private Context context;
	/** dialog */
	private CustomProgress customProgress;
	/** 关注 */
	@ViewInject(R.id.add_focus_btn)
	private Button add_focus_btn;
	@ViewInject(R.id.send_to_chat)
	private Button to_chat;
	/** 弹出菜单 */
	@ViewInject(R.id.yingyu_head_right_btn)
	private ImageView rightBtn;
	@ViewInject(R.id.back_btn)
	private Button back;
	/** 头像  */
	@ViewInject(R.id.other_user_head_img)
	private ImageView touxiang;
	/** 标题-用户名  */
	@ViewInject(R.id.other_username_text)
	private TextView other_username;
	/** 英语号	 */
	@ViewInject(R.id.other_user_code_text)
	private TextView other_yingyuhao;
	/** 班级 */
	@ViewInject(R.id.other_class)
	private TextView other_class;
	/** 地区 */
	@ViewInject(R.id.other_diqu)
	private TextView other_diqu;
	/** 公司 */
	@ViewInject(R.id.other_company)
	private TextView other_company;
	/** 公司简介 */
	@ViewInject(R.id.other_company_desc)
	private TextView other_company_desc;
	/**
	 * 到英语圈
	 */
	@ViewInject(R.id.to_yingyuquan)
	private LinearLayout to_yingyuquan;
	/**
	 * 标题
	 */
	@ViewInject(R.id.yingyu_head_title)
	private TextView title;
	/** 用户 */
	private User user;
	
	/** 选择列表 */
	private TitlePopup titlePopup;

	/** 打开用户信息 */
	public static void callMe(User user, Context context) {
		// The key "ADDFRIENDS" must match the one setWindow reads back.
		Intent intent = new Intent(context, PersonalOtherInfoActivity.class);
		intent.putExtra("ADDFRIENDS", user);
		context.startActivity(intent);
	}

	/** 按聊天账号(手机号)从服务器取得用户后打开用户信息 */
	public static void callMeInChat(String chatName, final Context context) {
		// Cache expiry 0 keeps a cached answer from being reused. The URL appends chatName
		// directly, then "&id=" plus the logged-in user's id.
		new HttpUtils().configCurrentHttpCacheExpiry(0).send(HttpRequest.HttpMethod.GET,
				RequestPath.GET_USER_INFOB_BY_P + chatName + "&id=" + UserUtil.getUser(context).id,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String message) {
						LogUtils.d("获取用户失败" + message);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String data = new JSONObject(responseInfo.result).getString("data");
							// A data value of "0" means no user was found, so nothing opens; any
							// other value is parsed as User JSON. Network failures are only
							// logged.
							if (!"0".equals(data)) {
								callMe(JSONUtil.fromJson(data, User.class), context);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_other_info_view);
		//初始化View
		ViewUtils.inject(this);
		// The assignment comes before initPop and setWindow, which pass context on. The listener
		// wiring below needs ViewUtils.inject to have filled the @ViewInject fields first.
		this.context = this;
		//添加点击监听器
		to_chat.setOnClickListener(this);
		back.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		add_focus_btn.setOnClickListener(this);
		touxiang.setOnClickListener(this);
		to_yingyuquan.setOnClickListener(this);
		//初始化弹出菜单
		initPop();
		//给窗口设置信息
		setWindow();
	}
	
	/**
	 * 给窗口设置信息
	 */
	private void setWindow() {
		// 获取意图
		if(""!=getIntent().getExtras().get("ADDFRIENDS")
				&&null!=getIntent().getExtras().get("ADDFRIENDS")){
			// The name and number from the extra show at once. AsyncLocalUser then overwrites them
			// with server data and dismisses the progress dialog shown here, in both its success
			// and failure callbacks.
			user = (User)getIntent().getExtras().get("ADDFRIENDS");
			if(user!=null){
				other_username.setText(UserUtil.getUserName(user));
				other_yingyuhao.setText(user.phone);
				customProgress = CustomProgress.show(context, "");
				new AsyncLocalUser(user.phone).execute();
			}
		}
	}
	
	/**
	 * 初始化菜单PopupWindows
	 */
	private void initPop() {
		
		// The order of addAction sets the positions itemOnClickListener switches on: 0 is
		// blacklist and 1 is unfollow.
		titlePopup = new TitlePopup(context,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titlePopup.addAction(new ActionItem(context, "加入黑名单", R.drawable.add_black));
		titlePopup.addAction(new ActionItem(context, "取消关注", R.drawable.canal_friends));
		/**
		 * 窗体监听器
		 */
		titlePopup.setItemOnClickListener(itemOnClickListener);
	}
	
	TitlePopup.OnItemOnClickListener itemOnClickListener = new TitlePopup.OnItemOnClickListener() {
		
		@Override
		public void onItemClick(ActionItem item, int position) {
			// Each menu choice first asks for confirmation. Only the positive button sends the
			// request; the negative one just dismisses the dialog.
			switch (position) {
			case 0:
				ToolAlert.dialog(context,
						"提示",
						"是否添加到黑名单", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								addBlackList();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				break;
			case 1:
				ToolAlert.dialog(context,
						"提示",
						"是否取消关注", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								cancelFocus();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 添加到黑名单
	 */
	private void addBlackList() {
		customProgress = CustomProgress.show(context, "加入黑名单...");
		HttpUtils http = new HttpUtils();
		// Builds the query from both ids, for example ownerid=5&refid=9 when the logged-in user is
		// 5 and the shown user is 9.
		String fiFriends=RequestPath.ADD_TO_BLACKLIST+"?ownerid="+
				UserUtil.getUser(context).id+"&refid="+user.id;
		http.send(HttpRequest.HttpMethod.GET, fiFriends, 
				new RequestCallBack<String>(){
			@Override
			public void onFailure(HttpException error,
					String message) {
				LogUtils.d("加入黑名单失败" + message);
				customProgress.dismiss();
			}
			@Override
			public void onSuccess(ResponseInfo<String> msg) {
				customProgress.dismiss();
				LogUtils.d("加入黑名单成功" + msg.result);
				try {
					JSONObject jsonobj = new JSONObject(msg.result);
					String data =jsonobj.getString("data");
					// The server code "-1" is failure, "2" means already blacklisted, "1" is
					// success and also broadcasts the contact update, and anything else shows an
					// unknown-error toast. A JSON parse error prints a stack trace and shows no
					// toast.
					if ("-1".equals(data)) {
						ShowToast.showToast(context, "添加黑名单失败");
					} else if("2".equals(data)){
						ShowToast.showToast(context, "用户已经在黑名单中");
					}else if("1".equals(data)){
						sendBroadcast(new Intent("com.update.userinfo.contact"));
						ShowToast.showToast(context, "添加黑名单成功");
					}else {
						ShowToast.showToast(context, "未知错误！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 取消关注
	 */
	private void cancelFocus() {
		customProgress = CustomProgress.show(context, "取消关注...");
		HttpUtils http = new HttpUtils();
		// Same ownerid/refid query shape as addBlackList, sent to the unfollow path.
		String fiFriends=RequestPath.CANCELFOCUS+"?ownerid="+
				UserUtil.getUser(context).id+"&refid="+user.id;
		http.send(HttpRequest.HttpMethod.GET, fiFriends, 
				new RequestCallBack<String>(){
			@Override
			public void onFailure(HttpException error,
					String message) {
				LogUtils.d("取消关注失败" + message);
				customProgress.dismiss();
			}
			@Override
			public void onSuccess(ResponseInfo<String> msg) {
				customProgress.dismiss();
				LogUtils.d("取消关注成功" + msg.result);
				try {
					JSONObject jsonobj = new JSONObject(msg.result);
					String data =jsonobj.getString("data");
					// Only "0" counts as failure. Every other value, including an unexpected one,
					// is treated as success and broadcast.
					if ("0".equals(data)) {
						ShowToast.showToast(context, "取消关注失败");
					} else {
						sendBroadcast(new Intent("com.update.userinfo.contact"));
						ShowToast.showToast(context, "取消关注成功");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Dispatches on view id; the listeners for these ids are registered in onCreate.
		switch (v.getId()) {
		case R.id.back_btn://返回
			this.finish();
			break;
		case R.id.add_focus_btn:// 添加关注
			addFocusThread();
			break;
		case R.id.yingyu_head_right_btn:// 弹出菜单
			titlePopup.show(v);
			break;
		case R.id.other_user_head_img:// 查看头像
			// The preview gets an empty path when the user has no picture; otherwise the relative
			// pic path is appended to RequestPath.IP. previewType 1 is passed to
			// PicturePreViewActivity.
			String imgpath = "";
			if(StringUtil.isNotBlank(user.pic)) {
				imgpath = RequestPath.IP + user.pic;
			}
			Intent intent1 = new Intent(context,PicturePreViewActivity.class);
			intent1.putExtra("previewType", 1);
			intent1.putExtra("imgPath", imgpath);
			context.startActivity(intent1);
			break;
		case R.id.to_yingyuquan://到英语圈
			Intent intent2 = new Intent(context,MyPhotoActivity.class);
			intent2.putExtra("USER_ID", user);
			startActivity(intent2);
			break;
		case R.id.send_to_chat://发送消息
			// An existing chat screen held in ChatActivity's static instance is finished before a
			// new one opens for this user.
			if (ChatActivity.activityInstance != null) {
				ChatActivity.activityInstance.finish();
			}
			Intent intent = new Intent(context, ChatActivity.class);
			// The display name falls back to name when nickname is blank. userId is the phone
			// number, the same key callMeInChat looks users up by.
			intent.putExtra("userName", StringUtil.isBlank(user.nickname) ? user.name : user.nickname);
			intent.putExtra("userId", user.phone);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 添加关注
	 */
	private void addFocusThread() {
		customProgress = CustomProgress.show(context, "正在关注...");
		HttpUtils http = new HttpUtils();
		// Same ownerid/refid query shape as addBlackList, sent to the follow path.
		String fiFriends=RequestPath.ADD_FOCUS+"?ownerid="+
				UserUtil.getUser(context).id+"&refid="+user.id;
		http.send(HttpRequest.HttpMethod.GET, fiFriends, 
				new RequestCallBack<String>(){
			@Override
			public void onFailure(HttpException error,
					String message) {
				LogUtils.d("关注失败" + message);
				customProgress.dismiss();
			}
			@Override
			public void onSuccess(ResponseInfo<String> msg) {
				customProgress.dismiss();
				LogUtils.d("关注成功" + msg.result);
				try {
					JSONObject jsonobj = new JSONObject(msg.result);
					String data =jsonobj.getString("data");
					// Status 1 is success: it toasts, broadcasts and hides the follow button. -2
					// means already followed, 0 means retry, -1 means abnormal user data, and any
					// other number is ignored silently.
					int status = Integer.parseInt(data);
					switch (status) {
					case 1:
						ShowToast.showToast(context, "关注成功");
						sendBroadcast(new Intent("com.update.userinfo.contact"));
						add_focus_btn.setVisibility(View.GONE);
						break;
					case -2:
						ShowToast.showToast(context, "已经关注");
						break;
					case 0:
						ShowToast.showToast(context, "关注失败，请重试");
						break;
					case -1:
						ShowToast.showToast(context, "此用户信息异常");
						break;
					default:
						break;
					}
					"0".equals(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 显示进度
	 */
	public void showProgress() {
		// Replaces whatever dialog customProgress held before.
		customProgress = CustomProgress.show(context, "正在保存...");
	}


	/**
	 * 隐藏进度
	 */
	public void dismissProgress() {
		// The null check covers the case where no request has created a dialog yet.
		if (customProgress != null) {
			customProgress.dismiss();
		}
	}
	/**
	 * 从服务器获取用户更新信息
	 */
	class AsyncLocalUser extends AsyncTask<Void, Integer, Integer>{

		private String username;
		/**
		 * setWindow passes the user's phone number here, and it is used as the lookup key.
		 */
		AsyncLocalUser(String username){
			this.username = username;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// The method only queues the xUtils request and returns null. All view updates happen
			// in the callbacks below, so onPostExecute has nothing to do.
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(0)
			.send(HttpRequest.HttpMethod.GET, RequestPath.GET_USER_INFOB_BY_P + username+"&id="+UserUtil.getUser(context).id, new RequestCallBack<String>(){
				@Override
				public void onFailure(HttpException error,
						String message) {
					LogUtils.d("获取本地用户失败" + message);
					customProgress.dismiss();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					customProgress.dismiss();
					LogUtils.d("获取用户成功" + responseInfo.result);
					try {
						JSONObject json =  new JSONObject(responseInfo.result);
						String data =json.getString("data");
						User asyncuser = JSONUtil.fromJson(data, User.class);
						other_username.setText(UserUtil.getUserName(asyncuser));
						// The number label keeps the phone from the intent's user, not from the
						// refreshed asyncuser.
						other_yingyuhao.setText(user.phone);
						// A blank class shows "暂无"; region and company fields are shown as
						// received.
						other_class.setText(StringUtil.isBlank(asyncuser.classes) ? "暂无" : asyncuser.classes);
						other_diqu.setText(asyncuser.region);
						other_company.setText(asyncuser.companyname);
						other_company_desc.setText(asyncuser.companydesc);
						// The avatar loads only when pic is non-blank; otherwise the layout's
						// default image stays.
						String imgUrl = RequestPath.IP + asyncuser.pic;
						if(!StringUtil.isBlank(asyncuser.pic)){
							ToolImage.initImageLoader(context).displayImage(imgUrl, touxiang, ToolImage.getRaidoOptions());
						}
						// Focus "0" means not yet followed. It hides the popup menu, which holds
						// unfollow and blacklist, and shows the follow button. Any other value
						// hides the follow button and leaves the menu alone.
						if("0".equals(asyncuser.focus)){
							rightBtn.setVisibility(View.GONE);
							add_focus_btn.setVisibility(View.VISIBLE);
						}else{
							add_focus_btn.setVisibility(View.GONE);
						}
						LogUtils.d("同步用户信息是" + asyncuser);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
