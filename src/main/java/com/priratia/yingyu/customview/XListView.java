/*
 * Tracks drags itself: at the top of the list a downward pull grows the header, and at the bottom
 * an upward pull grows the footer's bottom margin, both damped by 1.8. On release, a header taller
 * than its content starts a refresh and a footer margin above 50 px starts a load. A Scroller then
 * animates each back, the header to full content height while refreshing or to zero otherwise, and
 * the footer to zero. The owner must call stopRefresh or refresOk, and stopLoadMore, when its work
 * ends; until then no new refresh or pull-up load can start.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * ListView with pull-down-to-refresh and pull-up-to-load-more. It adds exactly one header row
 * (the refresh header) before any header or item of the caller, so item n of the adapter is row
 * n + 1. The load-more footer is shown only while setPullLoadEnable(true).
 */
public class XListView extends ListView {

	private static final int PULL_LOAD_MORE_DELTA = 50; // px pulled up before release loads more
	private static final float OFFSET_RADIO = 1.8f; // drag resistance
	private static final int SCROLL_DURATION = 400;
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;

	/**
	 * -1 means no drag is in progress, so the next event starts from its own raw y.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * Tells computeScroll which view the running animation drives, header or footer.
	 */
	private int mScrollBack;
	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	private boolean mPullRefreshing;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Guards addFooterView, so repeated setAdapter calls add the footer only once.
	 */
	private boolean mIsFooterReady;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mHeaderView = new XListViewHeader(context);
		mHeaderView.setState(XListViewHeader.STATE_NORMAL);
		// Added in the constructor, so it is always the first header, before any the caller adds.
		addHeaderView(mHeaderView);
		mFooterView = new XListViewFooter(context);
		mFooterView.hide();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// the footer must be added before the adapter is set, and only once
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterView.hide();
			// Disabling also drops the click handler, so the hidden footer cannot start a load.
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears any pending load state, so the footer starts from normal.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			// Now that refreshing is false, this animates the header down to zero.
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			// Only the state resets here; the footer margin was already animated back on release.
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/** Shows the current time as the last refresh time in the header. */
	public void setRefreshTime() {
		mHeaderView.setRefreshTime();
	}

	/** Ends a refresh and records its time. */
	public void refresOk() {
		stopRefresh();
		setRefreshTime();
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void updateHeaderHeight(float delta) {
		// The delta is already damped; for example, a 90 px finger move adds 50 px.
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		if (!mPullRefreshing) {
			// Ready once the pulled height exceeds the content height; the state is left alone
			// during a refresh.
			mHeaderView.setState(mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()
					? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
		// Keeps the list pinned to its first row while the header grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = mHeaderView.getVisibleHeight();
		int contentHeight = mHeaderView.getContentHeight();
		// Nothing to animate when the header is hidden, or when refreshing at or below full
		// height, where it should rest.
		if (height == 0 || (mPullRefreshing && height <= contentHeight)) {
			return;
		}
		// while refreshing the header rests fully shown, else it hides
		int finalHeight = mPullRefreshing ? contentHeight : 0;
		mScrollBack = SCROLLBACK_HEADER;
		// Animates y from the current height to finalHeight; computeScroll copies each step to the
		// header.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// The footer pull is stored as its bottom margin; for example, margin 30 plus 27 gives 57,
		// above 50, so the footer goes to ready.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			mFooterView.setState(height > PULL_LOAD_MORE_DELTA
					? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
		}
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		// Only a pulled footer animates back; a margin of 0 needs nothing.
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// Set before the callback, so the release check cannot start a second load while this one
		// runs.
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If the down event never reached this method, the first event seen sets the start point,
		// so the first delta is zero rather than a jump.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header moves when the first row is showing and the pull is downward, or when the
			// header is already partly shown, so an upward move can shrink it.
			if (getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// Negated, so an upward move (negative deltaY) grows the margin.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Release, cancel and any other action end the drag.
		default:
			mLastY = -1;
			// Only one edge is handled per release, and the top edge is checked first.
			if (getFirstVisiblePosition() == 0) {
				if (!mPullRefreshing
						&& mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()) {
					mPullRefreshing = true;
					mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Runs even when no refresh starts, so a short pull slides back.
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == getCount() - 1) {
				if (mEnablePullLoad && !mPullLoading
						&& mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The list still gets every event, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// True while an animation runs: each frame moves the chosen view and requests another
		// frame until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				mHeaderView.setVisibleHeight(mScroller.getCurrY());
			} else {
				mFooterView.setBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	/** Pull-down refresh and pull-up load-more callbacks. */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
