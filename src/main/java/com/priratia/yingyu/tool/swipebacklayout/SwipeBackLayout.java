/*
 * Wraps an Activity's decor content so that a drag from the left edge slides it right, and
 * finishes the Activity once the content has fully left the screen. attachToActivity must run
 * before any drag, since it sets the Activity and the content view the callbacks use. DragCallback
 * stores the offset in mContentLeft, which onLayout applies, and the dragged fraction in
 * mScrollPercent, which decides what happens on release. computeScroll keeps settle animations
 * moving each frame.
 */
package com.priratia.yingyu.tool.swipebacklayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 包住Activity的内容，从左边缘向右滑动关闭Activity
 */
public class SwipeBackLayout extends FrameLayout {
	/** 松手时滑过这个比例就关闭 */
	private static final float SCROLL_THRESHOLD = 0.3f;

	private Activity mActivity;
	private View mContentView;
	private final ViewDragHelper mDragHelper;
	private boolean mEnable = true;
	private float mScrollPercent;
	private int mContentLeft;

	public SwipeBackLayout(Context context) {
		super(context);
		mDragHelper = ViewDragHelper.create(this, new DragCallback());
		// Only drags that begin at the left edge are tracked.
		mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}

	/** 滑动返回是否生效 */
	public void setEnableGesture(boolean enable) {
		mEnable = enable;
	}

	/** 把Activity的内容移到本布局里 */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		// This is 0 when the theme sets no window background, which leaves the moved content
		// without one.
		int background = a.getResourceId(0, 0);
		a.recycle();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
		decorChild.setBackgroundResource(background);
		// The decor's first child moves under this layout, which then takes its place in the
		// decor.
		decor.removeView(decorChild);
		addView(decorChild);
		mContentView = decorChild;
		decor.addView(this);
	}

	/** 把内容滑出屏幕并关闭Activity */
	public void scrollToFinishActivity() {
		mDragHelper.smoothSlideViewTo(mContentView, getWidth(), 0);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mEnable)
			return false;
		return mDragHelper.shouldInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnable)
			return false;
		mDragHelper.processTouchEvent(event);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mContentView != null)
			mContentView.layout(mContentLeft, 0, mContentLeft + mContentView.getMeasuredWidth(),
					mContentView.getMeasuredHeight());
	}

	@Override
	public void computeScroll() {
		if (mDragHelper.continueSettling(true))
			ViewCompat.postInvalidateOnAnimation(this);
	}

	private class DragCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Touches never capture the content directly; capture starts only from
			// onEdgeDragStarted.
			return false;
		}

		@Override
		public void onEdgeDragStarted(int edgeFlags, int pointerId) {
			if (mContentView != null) {
				Utils.convertActivityToTranslucent(mActivity);
				mDragHelper.captureChildView(mContentView, pointerId);
			}
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return 1;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return Math.min(child.getWidth(), Math.max(left, 0));
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			mContentLeft = left;
			// A left of 324 on content 1080 px wide gives 0.3. Reaching 1 finishes the Activity
			// with no closing animation.
			mScrollPercent = Math.abs((float) left / mContentView.getWidth());
			invalidate();
			if (mScrollPercent >= 1 && !mActivity.isFinishing()) {
				mActivity.finish();
				mActivity.overridePendingTransition(0, 0);
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// Any rightward fling, or a drag past 30 percent such as 400 of 1080, slides the
			// content off; otherwise it snaps back to 0.
			int left = xvel > 0 || mScrollPercent > SCROLL_THRESHOLD ? releasedChild.getWidth() : 0;
			mDragHelper.settleCapturedViewAt(left, 0);
			invalidate();
		}
	}
}
