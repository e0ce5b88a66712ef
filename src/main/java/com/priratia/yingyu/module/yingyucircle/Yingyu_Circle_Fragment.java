/*
 * Shows the circle feed under a header with the cached user's name, phone and avatar. onCreateView
 * first shows feed JSON cached under "OFFLINE_NEWSPAPER", then fetches fresh data, which replaces
 * msgs, rewrites the cache and installs a new adapter. Pull-to-refresh and the
 * "com.update.userinfo" broadcast both run the same fetch, and the broadcast also reloads the
 * header. Each fetch outcome posts REFRESH_COMPLETE to mHandler, which stops the refresh spinner.
 * Tapping a post opens its details, with the index shifted by one for the header.
 */
package com.priratia.yingyu.module.yingyucircle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CircleMessage;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.AutoAdjustImageView;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.module.yingyucircle.activity.PublishActivity;
import com.priratia.yingyu.module.yingyucircle.activity.YingyuCircleDetailsActivity;
import com.priratia.yingyu.module.yingyucircle.adapter.NewsPaperAdapter;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.NetStatusUtil;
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
 * 说说页面
 * 
 */

@TargetApi(14)
public class Yingyu_Circle_Fragment extends Fragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Kept across view recreation, so the same hierarchy and header are reused rather than
	 * inflated again.
	 */
	private View mView;
	private Context context;
	@ViewInject(R.id.yingyu_circle_listview)
	private ListView listView;// listview
	@ViewInject(R.id.quanzi_phto)
	private ImageView quanzi_phto;// 发消息
	@ViewInject(R.id.id_swipe_ly)
	private SwipeRefreshLayout mSwipeLayout;

	private View mHeaderView;// 头布局
	private TextView username, userphone;
	private ImageView userHead;
	/**
	 * Created and registered on the first onCreateView only, and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver;
	private User user; // 用户信息
	/**
	 * Reassigned by every parse of cache or network data; row clicks read it at position - 1.
	 */
	List<CircleMessage> msgs = new ArrayList<CircleMessage>();// 报纸列表
	private AutoAdjustImageView bg;
	private CustomProgress customProgress;
	private ACache aCache;

	private static final int REFRESH_COMPLETE = 0X110;
	/**
	 * Only REFRESH_COMPLETE is handled, and it ends the swipe spinner whether the fetch succeeded,
	 * failed or was skipped offline.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				mSwipeLayout.setRefreshing(false);
				break;

			}
		}
	};

	@Override
	@SuppressLint("InlinedApi")
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_yingyu_circle_main_view,
					null);
		} else {
			// A view can have only one parent, so the kept view is detached from its old container
			// before being returned again.
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		}
		ViewUtils.inject(this, mView);
		quanzi_phto.setOnClickListener(this);
		context = getActivity();
		if (receiver == null) {
			initReceiver();
		}
		aCache = ACache.get(context);
		// initHeadView must run before cacheData and getAllMessageThread. It adds the header
		// before any setAdapter call, which older ListView versions require. It also loads user,
		// whose id, when one is cached, the request URL carries.
		initHeadView();
		cacheData();
		getAllMessageThread();
		return mView;
	}

	private void initHeadView() {
		mSwipeLayout.setOnRefreshListener(this);
		// 设置下拉刷新进度条的颜色变化
		mSwipeLayout.setColorScheme(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// The header is inflated once; the guard on getHeaderViewsCount keeps repeated
		// onCreateView calls from adding it twice.
		if (mHeaderView == null) {
			mHeaderView = LayoutInflater.from(context).inflate(
					R.layout.zonelistview_header, null);
		}
		username = (TextView) mHeaderView.findViewById(R.id.user_account2);
		userphone = (TextView) mHeaderView.findViewById(R.id.user_name2);
		userHead = (ImageView) mHeaderView.findViewById(R.id.head_img);
		bg = (AutoAdjustImageView) mHeaderView.findViewById(R.id.bg_img);
		setString();
		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(mHeaderView);
		}
		listView.setOnItemClickListener(onItemClickListener);
	}

	// 加载缓存数据
	private void cacheData() {
		// Holds the raw "data" string saved by the last successful fetch; a blank value leaves the
		// list without an adapter until the network answers.
		String CacheDatas = aCache.getAsString("OFFLINE_NEWSPAPER");
		if (!StringUtil.isBlank(CacheDatas)) {
			LogUtils.d("得到的离线数据是" + CacheDatas);
			Gson gson = new Gson();
			msgs = gson.fromJson(CacheDatas,
					new TypeToken<List<CircleMessage>>() {
					}.getType());
			listView.setAdapter(new NewsPaperAdapter(msgs, context));
		} else {
			LogUtils.d("离线数据为空" + CacheDatas);
		}
	}

	/** 获取所有说说 */
	private void getAllMessageThread() {
		// When offline, a dialog is shown and the spinner is still stopped, so a pull-to-refresh
		// does not hang.
		if (NetStatusUtil.getStatus(context)) {
			// Uses a 5000 ms timeout, and cache expiry 0 forces a fresh response.
			HttpUtils httpUtils = new HttpUtils(5000);
			httpUtils.configCurrentHttpCacheExpiry(0);
			httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_ALL_MSH
					+ (user == null ? "" : user.id), new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String message) {
					LogUtils.d("获取所有信息失败" + message);
					mHandler.sendEmptyMessage(REFRESH_COMPLETE);

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					LogUtils.d("获取所有信息成功" + responseInfo.result);
					mHandler.sendEmptyMessage(REFRESH_COMPLETE);
					try {
						JSONObject obj = new JSONObject(responseInfo.result);
						String data = obj.getString("data");
						Gson gson = new Gson();
						msgs = gson.fromJson(data,
								new TypeToken<List<CircleMessage>>() {
								}.getType());
						// The cache is refreshed before display, so the next launch starts from
						// this result.
						aCache.put("OFFLINE_NEWSPAPER", data);
						listView.setAdapter(new NewsPaperAdapter(msgs, context));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			LogUtils.d(RequestPath.GET_ALL_MSH + (user == null ? "" : user.id));
		} else {
			ToolAlert.networkFailDialog(context);
			mHandler.sendEmptyMessage(REFRESH_COMPLETE);
		}

	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			// position 0 is the header view
			if (position != 0) {
				Intent intent = new Intent(context,
						YingyuCircleDetailsActivity.class);
				Bundle bundle = new Bundle();
				// Row 0 is the header, so position 3 maps to msgs index 2.
				bundle.putSerializable("NEWSPAPER", msgs.get(position - 1));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	// 加载用户个人信息
	private void setString() {
		// Reads the user stored under "USER_INFO_ACACHE"; when it is null the header keeps
		// whatever it showed before. Both pairs of name and phone views get the same values, and
		// the avatar URL is IP joined with pic.
		user = (User) aCache.getAsObject("USER_INFO_ACACHE");
		if (user != null) {
			TextView username1 = (TextView) mHeaderView
					.findViewById(R.id.user_account1);
			TextView userphone1 = (TextView) mHeaderView
					.findViewById(R.id.user_name1);

			username.setText(user.nickname);
			username1.setText(user.nickname);
			userphone.setText(user.phone);
			userphone1.setText(user.phone);
			ToolImage.initImageLoader(context).displayImage(
					RequestPath.IP + user.pic, userHead,
					ToolImage.getRaidoOptions());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quanzi_phto:
			startActivity(new Intent(getActivity(), PublishActivity.class)); // 发表说说
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() { // 下拉刷新
		// Reuses the full fetch; the handler message it posts clears the spinner.
		getAllMessageThread();
	}

	@Override
	public void onDestroy() {
		unregisterAll();
		super.onDestroy();
	}

	private void unregisterAll() {
		if (receiver != null) {
			// Skipped when no receiver was created, and it relies on getActivity still being
			// attached.
			getActivity().unregisterReceiver(receiver);
		}
	}

	private void initReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// After a profile update both the header and the feed are reloaded, since the
				// request URL carries the user id.
				if ("com.update.userinfo".equals(intent.getAction())) {
					LogUtils.d("收到广播");
					setString();
					getAllMessageThread();
				}
			}
		};
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.update.userinfo");
		getActivity().registerReceiver(receiver, mFilter);
	}
}
