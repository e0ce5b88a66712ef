/*
 * Builds the pull-to-refresh row shown above a list. It starts collapsed and is sized by
 * setVisibleHeight as the list is pulled. getContentHeight gives the height at which a release
 * should refresh. setState swaps the hint text and spinner, and setRefreshTime stamps the time of
 * the last refresh.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priratia.yingyu.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pull-to-refresh header row of XListView. Its visible height follows the pull; states are
 * 0 normal, 1 ready (release to refresh), 2 refreshing.
 */
public class XListViewHeader extends LinearLayout {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_REFRESHING = 2;

	private LinearLayout container;
	private View content;
	private ProgressBar progressBar;
	private TextView hint;
	private TextView time;

	public XListViewHeader(Context context) {
		super(context);
		container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		// The container starts at height 0, so the header stays invisible until setVisibleHeight
		// grows it.
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		content = container.findViewById(R.id.xlistview_header_content);
		progressBar = (ProgressBar) container.findViewById(R.id.xlistview_header_progressbar);
		hint = (TextView) container.findViewById(R.id.xlistview_header_hint);
		time = (TextView) container.findViewById(R.id.xlistview_header_time);
	}

	public void setState(int state) {
		// The spinner shows only while refreshing; the hint stays visible in every state.
		progressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_READY) {
			hint.setText("松开刷新数据");
		} else if (state == STATE_REFRESHING) {
			hint.setText("正在加载...");
		} else {
			hint.setText("下拉刷新");
		}
	}

	public void setVisibleHeight(int height) {
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		// Negative pulls clamp to zero, so -20 stores 0.
		lp.height = Math.max(height, 0);
		container.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		// Returns the layout-param height rather than the measured one: after
		// setVisibleHeight(-20) this is 0.
		return container.getLayoutParams().height;
	}

	/** Height of the header when fully shown (release past it to refresh). */
	public int getContentHeight() {
		// getHeight is 0 until the content has been laid out, so call this after the first layout
		// pass.
		return content.getHeight();
	}

	public void setRefreshTime() {
		// Formats the current local time as 24-hour hours and minutes, building a new formatter on
		// each call.
		time.setText("最近更新: " + new SimpleDateFormat("HH:mm").format(new Date()));
	}
}
