/*
 * Builds the load-more row shown under a list. The constructor inflates a layout and keeps its
 * content, progress bar and hint views. setState switches between hint text and spinner. The
 * margin and height methods resize only the content view, so callers pass pull distances to
 * setBottomMargin and a state constant to setState.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;

/**
 * Load-more footer row of XListView and ZoneListView. States are 0 normal, 1 ready (release to
 * load), 2 loading; the bottom margin grows while the list is pulled up.
 */
public class XListViewFooter extends LinearLayout {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;

	private View content;
	private View progressBar;
	private TextView hint;

	public XListViewFooter(Context context) {
		super(context);
		// Inflating with a null parent applies no layout attributes from a parent, so the wrapper
		// supplies the width and height: full width, wrap-content height.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		content = layout.findViewById(R.id.xlistview_footer_content);
		progressBar = layout.findViewById(R.id.xlistview_footer_progressbar);
		hint = (TextView) layout.findViewById(R.id.xlistview_footer_hint);
	}

	public void setState(int state) {
		// Loading shows only the spinner; every other value, including unknown ones, shows only
		// the hint.
		progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		hint.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
		// Only STATE_READY gets the release text; normal and loading both set the default text,
		// which stays hidden while loading.
		hint.setText(state == STATE_READY ? "松开载入更多" : "查看更多");
	}

	public void setBottomMargin(int height) {
		// The cast requires the content view to sit inside a LinearLayout.
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		// Negative values clamp to zero, so -15 stores a margin of 0.
		lp.bottomMargin = Math.max(height, 0);
		content.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		return ((LayoutParams) content.getLayoutParams()).bottomMargin;
	}

	public void hide() {
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		// Zero height collapses the content without removing the view; show restores WRAP_CONTENT.
		lp.height = 0;
		content.setLayoutParams(lp);
	}

	public void show() {
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		content.setLayoutParams(lp);
	}
}
