/*
 * Shows the announcements sent to every user in a pull-to-refresh list. onCreate binds the
 * annotated views, fills the list from the notices cached under "OFFLINE_PUSH", hides the unread
 * marker on Yingyu_Fragment's static instance, then requests RequestPath.GET_NOTICES. A successful
 * reply is parsed into the shared notices list with Gson, cached again and rebound through
 * setDatas. Both reply paths post REFRESH_COMPLETE to mHandler, which stops the spinner, and a
 * swipe runs the same request. The static activityInstance points at the live screen from onCreate
 * until onDestroy.
 */
package com.priratia.yingyu.module.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.Notice;
import com.priratia.yingyu.module.yingyu.Yingyu_Fragment;
import com.priratia.yingyu.tool.adapter.CommonAdapter;
import com.priratia.yingyu.tool.adapter.ViewHolder;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.StringUtil;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台向所有用户推发送的公告
 * 
 */

public class PushActivity extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "PushActivity";
	public static PushActivity activityInstance = null;
	@ViewInject(R.id.back_btn)
	ImageView back_btn;
	@ViewInject(R.id.push_head_title)
	TextView head_title;
	@ViewInject(R.id.push_list)
	private ListView listView;
	@ViewInject(R.id.push_swipe_layout)
	private SwipeRefreshLayout swipeRefreshLayout;

	List<Notice> notices = new ArrayList<Notice>();
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push);
		ViewUtils.inject(this);
		context = this;
		ViewUtils.inject(this);
		activityInstance = this;
		setUpView();
		initView();
		cacheData();
		// Assumes Yingyu_Fragment.activityInstance is already set; only its unread view is
		// null-checked.
		if (Yingyu_Fragment.activityInstance.push_unread_msg_number != null)
			Yingyu_Fragment.activityInstance.push_unread_msg_number
					.setVisibility(View.INVISIBLE);

		getPush();
	}

	private void getPush() {
		// Creates the client with a 5000 ms timeout.
		HttpUtils utils = new HttpUtils(5000);
		utils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_NOTICES,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String msg) {
						LogUtils.d("获取公告失败" + msg);
						mHandler.sendEmptyMessage(REFRESH_COMPLETE);
					}

					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						// The spinner is stopped before parsing, so it also stops when the body
						// turns out not to be valid JSON.
						mHandler.sendEmptyMessage(REFRESH_COMPLETE);
						LogUtils.d("获取公告成功" + msg.result);
						try {
							JSONObject object = new JSONObject(msg.result);
							String block = object.getString("data");
							// A "data" value of "0" leaves the list, the cache and the adapter as
							// they were.
							if (!"0".equals(block)) {
								notices = new Gson()
										.fromJson(
												block,
												new TypeToken<List<Notice>>() {
												}.getType());
								// Keeps the raw JSON array so that cacheData can show it the next
								// time the screen opens, before the network replies.
								ACache.get(PushActivity.this.context).put(
										"OFFLINE_PUSH", block);// 缓存数据
								setDatas();
							}
						} catch (JSONException e) {
							// Reached when the body is not JSON or has no "data" key; the
							// previously shown list stays.
							e.printStackTrace();
						}
					}
				});
	}

	// 从本地缓存提取数据
	private void cacheData() {
		String block = ACache.get(context).getAsString("OFFLINE_PUSH");
		// A null or blank cache entry means nothing has been stored yet, so the list stays empty
		// until the request returns.
		if (StringUtil.isNotBlank(block)) {
			LogUtils.d("得到的离线数据是" + block);
			notices = new Gson().fromJson(block,
					new TypeToken<List<Notice>>() {
					}.getType());
			setDatas();
		} else
			LogUtils.d("离线数据为空" + block);
	}

	private void setDatas() {
		// 先将最后一条公告缓存
		Notice n = notices.get(notices.size() - 1);
		ACache.get(context).put("PUSH_FIRST", n);
		listView.setAdapter(new CommonAdapter<Notice>(context, notices,
				R.layout.row_received_message) {

			@Override
			public void convert(ViewHolder helper, Notice item) {
				LogUtils.d("cccc" + item.getCreatetime());
				helper.setText(R.id.tv_chatcontent, item.getContent());
				// Drops the first five characters of the timestamp, so a value shaped like
				// "YYYY-MM-DD hh:mm" shows as "MM-DD hh:mm".
				helper.setText(R.id.timestamp,
						item.getCreatetime().substring(5));
			}
		});
		// Passing size() rather than size() - 1 still lands on the final row, since the selection
		// is clamped to the list.
		listView.setSelection(notices.size());// 滚到最后一行
	}

	private void setUpView() {
		head_title.setText("营语公告");
	}

	private void initView() {
		back_btn.setOnClickListener(this);
		// 设置刷新时动画的颜色，可以设置4个
		swipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		swipeRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Broadcasts this action on exit so that any receiver registered for it can react.
		sendBroadcast(new Intent("com.update.userinfo.message"));
		activityInstance = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			PushActivity.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public ListView getListView() {
		return listView;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onRefresh() {
		getPush();
	}

	private static final int REFRESH_COMPLETE = 784;
	/**
	 * Turns REFRESH_COMPLETE messages from both request callbacks into the end of the refresh
	 * animation; any other message code is ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case REFRESH_COMPLETE:
				swipeRefreshLayout.setRefreshing(false);
				break;

			}
		};
	};

}
