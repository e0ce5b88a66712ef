/*
 * Holds the SwipeBackLayout for one Activity, creating it in onActivityCreate and attaching it in
 * onPostCreate, and answers view lookups through it.
 */
package com.priratia.yingyu.tool.swipebacklayout.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.priratia.yingyu.tool.swipebacklayout.SwipeBackLayout;

/**
 * Activity用它接入滑动返回：onCreate里调onActivityCreate，onPostCreate里调onPostCreate
 */
public class SwipeBackActivityHelper {
	private final Activity mActivity;
	private SwipeBackLayout mSwipeBackLayout;

	public SwipeBackActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public void onActivityCreate() {
		// Clearing the window and decor backgrounds lets the Activity below show through when the
		// content is dragged aside.
		mActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mActivity.getWindow().getDecorView().setBackgroundDrawable(null);
		mSwipeBackLayout = new SwipeBackLayout(mActivity);
	}

	public void onPostCreate() {
		mSwipeBackLayout.attachToActivity(mActivity);
	}

	public View findViewById(int id) {
		// Before onActivityCreate there is no layout, so lookups return null.
		return mSwipeBackLayout == null ? null : mSwipeBackLayout.findViewById(id);
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}
}
