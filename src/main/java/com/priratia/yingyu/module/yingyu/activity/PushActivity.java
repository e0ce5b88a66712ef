/*
 * Shows a paged list of notices fetched over HTTP, where pull-to-refresh reloads page 1 and
 * load-more appends the next page. getPush replaces the shared notices list and caches its first
 * item, while getMorePush appends to that same list. The adapter reads notices directly, so each
 * change ends with notifyDataSetChanged. Both request paths call dismissRefres, so the list's
 * refresh and load-more indicators stop on success and on error. Tapping a row opens its link in
 * WebViewActivity, and destroying the activity sends a broadcast and clears the static instance.
 */
package com.priratia.yingyu.module.yingyu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CvNotice;
import com.priratia.yingyu.customview.XListView;
import com.priratia.yingyu.module.service.WebViewActivity;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.swipebacklayout.activity.SwipeBackActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 公告列表
 */
public class PushActivity extends SwipeBackActivity implements View.OnClickListener,XListView.IXListViewListener{
	private static final String TAG = "PushActivity";
	Context context;
	@ViewInject(R.id.back_btn)
	Button back_btn;
	@ViewInject(R.id.push_list)
	private XListView listView;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only between those two calls.
	 */
	public static PushActivity activityInstance = null;

	pushAdapter adapter;
	/**
	 * Page number appended to the notice URL. getPush resets it to 1, and onLoadMore advances it
	 * before each load-more request; a failed load-more steps it back.
	 */
	int page = 1;

	private static final int REFRESH_COMPLETE = 784;
	/**
	 * Shared by both requests and the adapter. getPush assigns a new list object here, and
	 * getMorePush adds to the current one; the adapter re-reads this field on every call, so
	 * either change shows after notifyDataSetChanged.
	 */
	List<CvNotice> notices = new ArrayList<CvNotice>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_notice);
		// Must run before initView, because back_btn and listView are only filled by the
		// @ViewInject injection; without it initView would use null fields.
		x.view().inject(this);
		this.context = this;
		activityInstance = this;
		// The adapter must exist before getPush, since its response calls
		// adapter.notifyDataSetChanged.
		initView();
		getPush();
	}

	private void initView() {
		back_btn.setOnClickListener(this);
		listView.setXListViewListener(this);
		// Shows the load-more footer, which calls onLoadMore through the listener set above.
		listView.setPullLoadEnable(true);
		listView.setFooterDividersEnabled(true);
		listView.setHeaderDividersEnabled(true);

		adapter = new pushAdapter();
		listView.setAdapter(adapter);

	}

	private void getPush() {
		page = 1;
		// The page number is appended to the base path as text, e.g. page 1 gives
		// DM_GET_ALL_NOTICES + "1".
		RequestParams params = new RequestParams(RequestPath.DM_GET_ALL_NOTICES+page);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onCancelled(Callback.CancelledException arg0) {
			}

			@Override
			public void onError(Throwable arg0, boolean isOnCallback) {
				LogUtil.e("获取公告失败"+isOnCallback);
				// Stops the refresh indicator on failure and leaves the current list unchanged.
				dismissRefres();
			}

			@Override
			public void onFinished() {
			}


			@Override
			public void onSuccess(String result) {
				LogUtil.e("获取公告成功"+result);
				dismissRefres();

				try {
					JSONObject json = new JSONObject(result);
					// getString throws JSONException when "data" is absent; the catch below only
					// prints it, so the list stays as it was.
					String jsonString = json.getString("data");
					if(StringUtil.isNotBlank(jsonString)){
						// An empty array still replaces the list, so the screen clears. getCount
						// treats a null result as zero rows.
						notices = new Gson().fromJson(jsonString, new TypeToken<List<CvNotice>>() {}.getType());
						if(notices != null && !notices.isEmpty()){
							// The first notice is cached under "OFFLINE_PUSH" only when the page
							// has at least one entry.
							ACache.get(context).put("OFFLINE_PUSH",notices.get(0));
							LogUtil.e("2离线第一个公告="+notices.get(0).getId());
						}
						adapter.notifyDataSetChanged();
						// Waits 500 ms, then scrolls back to the first row after the reload.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								listView.smoothScrollToPosition(0);
							}
						}, 500);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}



	private void getMorePush() {
		RequestParams params = new RequestParams(RequestPath.DM_GET_ALL_NOTICES+page);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onCancelled(Callback.CancelledException arg0) {
			}

			@Override
			public void onError(Throwable arg0, boolean isOnCallback) {
				LogUtil.e("获取公告失败"+isOnCallback);
				// Undoes the increment made in onLoadMore. For example, if a request for page 3
				// fails, page returns to 2, and the next load-more asks for page 3 again.
				page -= 1;
				dismissRefres();
			}

			@Override
			public void onFinished() {
			}


			@Override
			public void onSuccess(String result) {
				LogUtil.e("获取公告成功"+result);
				dismissRefres();

				try {
					JSONObject json = new JSONObject(result);
					String jsonString = json.getString("data");
					if(StringUtil.isNotBlank(jsonString)){
						List<CvNotice> morenotices = new Gson().fromJson(jsonString, new TypeToken<List<CvNotice>>() {}.getType());
						// New items are added after the existing ones. An empty next page adds
						// nothing, but the indicators were already stopped above.
						if (notices != null && morenotices != null) {
							notices.addAll(morenotices);
						}
						adapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Both indicators are stopped because this one method serves both refresh and load-more.
	 */
	private void dismissRefres() {
		if(listView!=null){
			listView.stopRefresh();
			listView.stopLoadMore();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends the action "com.update.userinfo.message" whenever this screen is destroyed.
		Intent intent = new Intent("com.update.userinfo.message");
		sendBroadcast(intent);
		activityInstance = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onRefresh() {
		getPush();
	}

	@Override
	public void onLoadMore() {
		// The page is raised before the request because getMorePush builds its URL from this
		// field.
		page += 1;
		getMorePush();
	}
	class pushAdapter extends BaseAdapter{
		public pushAdapter() {
		}
		@Override
		public int getCount() {
			// Returns 0 when the list is null or empty; otherwise returns its size.
			return notices != null&& notices.size() > 0 ? notices.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return notices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Declared final so the click listener below keeps this row's notice.
			final CvNotice mcvNotice = notices.get(position);
			ViewHolder viewHolder = null;
			// A new row inflates the layout and caches its child views in the tag; a recycled row
			// reuses them.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.notice_item_view, null);
				viewHolder.pushTime = (TextView) convertView.findViewById(R.id.timestamp);
				viewHolder.pushContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				viewHolder.pushImg = (ImageView) convertView.findViewById(R.id.push_img);
				viewHolder.push_root = (LinearLayout) convertView.findViewById(R.id.push_root);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag(); 
			}
			viewHolder.pushContent.setText(mcvNotice.content);
			// datetime is parsed as a long timestamp. When it is blank, the time view is not set.
			if(StringUtil.isNotBlank(mcvNotice.datetime)){
				viewHolder.pushTime.setText(TimeUtil.getFormatTimeFromTimestamp(Long.parseLong(mcvNotice.datetime),""));
			}

			// Visibility is set on every bind, because recycled rows may still carry the previous
			// row's state.
			if(StringUtil.isBlank(mcvNotice.pic)){
				viewHolder.pushImg.setVisibility(View.GONE);
			}else{
				viewHolder.pushImg.setVisibility(View.VISIBLE);
				//加载图像
				ToolImage.initImageLoader(context).displayImage(RequestPath.NOTICE_URL+mcvNotice.pic, viewHolder.pushImg);
			}

			// The listener is set again on each bind, so it always points at the current row's
			// notice.
			viewHolder.push_root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(StringUtil.isNotBlank(mcvNotice.linkUrl)){
						String url;
						if(mcvNotice.linkUrl.trim().startsWith("http")){
							url = mcvNotice.linkUrl;
						}else{
							url = "http://"+mcvNotice.linkUrl;
						}

						WebViewActivity.callMe(url,context);
					}
				}
			});

			return convertView;
		}
		class ViewHolder{
			TextView pushTime;
			TextView pushContent;
			ImageView pushImg;
			LinearLayout push_root;
		}

	}
}
