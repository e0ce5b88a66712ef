/*
 * FragmentActivity that turns on swipe-to-close by driving SwipeBackActivityHelper from its own
 * lifecycle and exposing the helper's SwipeBackLayout.
 */
package com.priratia.yingyu.tool.swipebacklayout.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.priratia.yingyu.tool.swipebacklayout.SwipeBackLayout;
import com.priratia.yingyu.tool.swipebacklayout.Utils;

/**
 * 可从左边缘滑动关闭的Activity
 */
public class SwipeBackActivity extends FragmentActivity implements SwipeBackActivityBase {
	private SwipeBackActivityHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new SwipeBackActivityHelper(this);
		mHelper.onActivityCreate();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The layout is attached after onCreate, once the subclass has set its content view.
		mHelper.onPostCreate();
	}

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		// Views not found in the window are looked up in the swipe layout; mHelper stays null
		// until onCreate has created it.
		if (v == null && mHelper != null)
			return mHelper.findViewById(id);
		return v;
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mHelper.getSwipeBackLayout();
	}

	@Override
	public void setSwipeBackEnable(boolean enable) {
		getSwipeBackLayout().setEnableGesture(enable);
	}

	@Override
	public void scrollToFinishActivity() {
		// The window turns translucent before the slide so the previous Activity shows behind it.
		Utils.convertActivityToTranslucent(this);
		getSwipeBackLayout().scrollToFinishActivity();
	}
}
