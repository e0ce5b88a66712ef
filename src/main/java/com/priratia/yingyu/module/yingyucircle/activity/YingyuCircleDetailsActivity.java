/*
 * Displays one circle message together with its comments, and lets the user post a new comment.
 * The message arrives as the NEWSPAPER extra and is kept as the single entry of circleMessages.
 * The adapter shows that entry along with the pingluns list. getAllPinglun fetches the comments
 * and runs on start, on pull-down refresh, after every post attempt and when a
 * "com.update.pingjia" broadcast arrives. Posting or a delete broadcast changes the stored
 * discussion count by one, pushes the message back into the adapter and broadcasts
 * "com.update.userinfo". The receiver registered in onCreate is removed in onDestroy.
 */
package com.priratia.yingyu.module.yingyucircle.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CircleMessage;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.XListView;
import com.priratia.yingyu.module.yingyucircle.adapter.NewsPaperDetailsAdapter;
import com.priratia.yingyu.util.KeyBoardUtils;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.UserUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

public class YingyuCircleDetailsActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {

	@ViewInject(R.id.yingyu_circle_details_listview)
	private XListView listView;

	@ViewInject(R.id.back_btn)
	private Button back;

	@ViewInject(R.id.pinglun_edit)
	private EditText editText;

	@ViewInject(R.id.send_pinglun)
	private TextView send;

	@ViewInject(R.id.bottom_pinglun)
	private RelativeLayout bottom_pinglun;

	NewsPaperDetailsAdapter adapter;

	private Context context;
	private CircleMessage circleMessage;

	private User user;

	/**
	 * Always holds exactly one element, the displayed message at index 0, whose discussion count
	 * the post and delete paths edit in place.
	 */
	private List<CircleMessage> circleMessages = new ArrayList<CircleMessage>();

	private List<CircleMessage> pingluns = new ArrayList<CircleMessage>();

	private CustomProgress customProgress;

	private static final int REFRESH_COMPLETE = 0x110;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_newpaper_details);
		ViewUtils.inject(this);
		context = this;
		initData();
		initEvent();
		getAllPinglun();
		initReceiver();

		super.onCreate(savedInstanceState);
	}

	private void initData() {
		circleMessage = (CircleMessage) getIntent().getExtras().get("NEWSPAPER");
		circleMessages.add(circleMessage);
		user = UserUtil.getUser(context);
		// For messages of mtype "5" the comment bar is hidden, so no comment can be sent from this
		// screen.
		if ("5".equals(circleMessage.getMtype())) {
			bottom_pinglun.setVisibility(View.GONE);
		} else {
			bottom_pinglun.setVisibility(View.VISIBLE);
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:

				break;

			default:
				break;
			}
		}
	};

	private void initEvent() {
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		listView.setXListViewListener(this);

		// Only pull-down refresh is active; onLoadMore is empty, so loading more is switched off.
		listView.setPullLoadEnable(false);
		listView.setFooterDividersEnabled(false);
		listView.setHeaderDividersEnabled(false);
		adapter = new NewsPaperDetailsAdapter(circleMessages, pingluns, context);
		listView.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 关闭
		case R.id.back_btn:
			finish();
			break;

		// 发表
		case R.id.send_pinglun:
			// Trimming makes whitespace-only input count as empty and be rejected.
			final String contextString = editText.getText().toString().trim();
			if (contextString.isEmpty()) {
				ShowToast.showToast(context, "不允许为空");
			} else {
				customProgress = CustomProgress.show(context, "发表您的评论...");
				HttpParams httpParams = new HttpParams();
				httpParams.put("content", contextString);
				// Comments are posted as messages of mtype "4" whose pid points at the displayed
				// message.
				httpParams.put("mtype", "4");
				httpParams.put("ownerid", user.id);
				httpParams.put("pid", circleMessage.getId());
				KJHttp kjHttp = new KJHttp();
				kjHttp.post(RequestPath.ADD_MESSAGE, httpParams, new HttpCallBack() {
					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						LogUtils.d("发布评论失败" + strMsg);
						ShowToast.showToast(context, "发布失败");
						// Failure also goes through refresData, so the progress dialog closes and
						// the input is cleared even when nothing was posted.
						refresData();
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						LogUtils.d("发布评论成功" + t);
						// The count is stored as a string and parsed for each change, e.g. "3"
						// becomes "4".
						int num = Integer.parseInt(circleMessages.get(0).getDiscussCount());
						circleMessages.get(0).setDiscussCount(num + 1 + "");
						adapter.updateDatas(circleMessages);
						sendBroadcast(new Intent("com.update.userinfo"));
						refresData();
					}
				});
				LogUtils.d("发布评论" + contextString);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Shared cleanup after a post attempt: it closes the progress dialog if one was shown, hides
	 * the keyboard, starts a new comment fetch and clears the input.
	 */
	private void refresData() {
		if (customProgress != null) {
			customProgress.dismiss();
		}
		KeyBoardUtils.closeKeybord(editText, context);
		getAllPinglun();
		editText.setText("");
	}

	/**
	 * 获取所有评论
	 */
	private void getAllPinglun() {
		HttpUtils httUtils = new HttpUtils();
		// A zero cache expiry makes every GET go to the server instead of reusing a cached
		// response for the same URL.
		httUtils.configCurrentHttpCacheExpiry(0l);
		httUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_PINGLUN + circleMessage.getId(), new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String message) {
				LogUtils.d("获取评价失败" + message);
				// Both callbacks call refresOk, so the XListView's refresh indicator stops whether
				// or not the fetch succeeded.
				mHandler.sendEmptyMessage(REFRESH_COMPLETE);
				refresOk();
			}

			@Override
			public void onSuccess(ResponseInfo<String> msg) {
				refresOk();
				LogUtils.d("获取评价成功" + msg.result);
				mHandler.sendEmptyMessage(REFRESH_COMPLETE);

				try {
					JSONObject object = new JSONObject(msg.result);
					String datas = object.getString("data");
					// A "data" value of "0" signals failure; anything else is parsed as a JSON
					// array of CircleMessage.
					if ("0".equals(datas)) {
						ShowToast.showToast(context, "拉取消息失败");
					} else {
						Gson gson = new Gson();
						// Replaces the field with a new list instead of filling the old one, so
						// the adapter is handed the new list explicitly.
						pingluns = gson.fromJson(datas, new TypeToken<List<CircleMessage>>() {
						}.getType());
						// The server's order is reversed before display.
						Collections.reverse(pingluns);
						adapter.updatePingjiaDatas(pingluns);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 停止下拉刷新、上拉刷新
	 */
	void refresOk() {
		listView.stopLoadMore();
		listView.stopRefresh();
	}

	@Override
	public void onRefresh() {// 下拉 刷新
		getAllPinglun();
	}

	@Override
	public void onLoadMore() {
	}

	BroadcastReceiver receiver;

	@Override
	public void onDestroy() {
		unregisterAll();
		super.onDestroy();
	}

	private void unregisterAll() {
		// receiver is set only in initReceiver, so the check skips unregistering when it was never
		// created.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if ("com.update.pingjia".equals(intent.getAction())) {
					LogUtils.d("收到广播");
					getAllPinglun();
				}

				if ("com.update.pingjia.delete".equals(intent.getAction())) {
					// A delete broadcast lowers the stored count by one, e.g. "4" becomes "3", and
					// passes the change on like a post does.
					int num = Integer.parseInt(circleMessages.get(0).getDiscussCount());
					circleMessages.get(0).setDiscussCount(num - 1 + "");
					adapter.updateDatas(circleMessages);
					sendBroadcast(new Intent("com.update.userinfo"));
				}
			}
		};

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.update.pingjia");
		mFilter.addAction("com.update.pingjia.delete");

		registerReceiver(receiver, mFilter);
	}

}
