/*
 * ListView with a profile-style header that stretches on pull-down and a footer that grows on
 * pull-up, turning these gestures into refresh and load-more callbacks. onScroll records whether
 * the list is at its top or bottom edge. onTouchEvent reads those flags, fixes one direction per
 * gesture, and resizes the background image or the footer margin as the finger moves. On release
 * it may start refresh or load-more, then a Scroller stepped by computeScroll eases the size back.
 * Taps on the portrait or background, located once after first layout, go to the same listener.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * Acts as its own scroll listener and forwards every callback to the caller's listener, so the
 * border flags stay current whatever the caller installs.
 */
public class ZoneListView extends ListView implements AbsListView.OnScrollListener {

    /** 上拉加载更多的偏移量 */
    private static final int PULL_LOAD_MORE_DELTA = 50;
    /** 下拉刷新的偏移量 */
    private static final int PULL_REFRESH_DELTA = 180;
    /** 下拉时拖动的阻力因子。越大越不容易拖动 */
    private static final float OFFSET_RADIO = 1.8f;
    /** 滑动归位的持续时间 */
    private static final int SCROLL_DURATION = 400;
    /** 滑动归位底部栏 */
    private static final int SCROLLBACK_FOOTER = 1;
    /** 滑动归位顶部图片 */
    private static final int SCROLLBACK_HEADER = 0;

    private Scroller mScroller; // 用于滑动归位
    private IXListViewListener mListViewListener;

    private ZoneListViewHeader mHeaderView; // 顶部自定义视图
    private AutoAdjustImageView mBackgroundImg; // 会根据滑动移动的背景图，尺寸自动适应
    /**
     * Resting height of the background image, captured once after first layout. Pull distance is
     * added to it and rebounds return to it. It stays 0 until that layout.
     */
    private int mBackgroundHeight; // 背景图Header的高度
    private XListViewFooter mFooterView; // 底部自定义视图

    private boolean mEnablePullRefresh = true; // 是否可以 下拉刷新
    private boolean mPullRefreshing; // 是否正在 下拉刷新

    private boolean mEnablePullLoad; // 是否可以 上拉加载
    private boolean mPullLoading; // 是否正在 上拉加载
    /**
     * Guards setAdapter so the footer is added only once, even if the adapter is replaced.
     */
    private boolean mIsFooterSet; // 底部自定义视图是否已经装载

    private int mScrollBack; // 滑动归位类别。下拉刷新归位或上拉加载归位
    private int mLastY; // 上一次触摸事件的Y坐标值
    private int mDownY; // 按下Down事件时的Y坐标值
    private int mTouchSlop; // 用于确定滑动的移动距离

    private AbsListView.OnScrollListener outerOnScrollListener;
    private boolean isOnTopBorder; // 是否在头部边缘
    private boolean isOnBottomBorder; // 是否在底部边缘

    private boolean isFirstMoveRecord; // 该次手势中是否初步记录移动方向和偏移量
    private boolean isFirstMoveDown; // 该次手势中第一次移动是否是向下移动
    private boolean isSlideDownReady; // 是否适合下拉动作的发生（顶部第一个view可见）

    private boolean isPressedPortrait; // 是否按住了头像
    private boolean isPressedBackground; // 是否按住了背景
    private ImageView mPortraitImg; // 头像ImageView实例对象
    private Rect mPortraitRect = new Rect(); // 头像Rect类实例对象
    private Rect mBackgroundRect = new Rect(); // 背景Rect类实例对象


    public ZoneListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        // 定义mTouchSlop，判断滑动距离
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Rebounds ease out. The superclass registration that follows bypasses the overridden
        // setOnScrollListener, which only stores the outer listener.
        mScroller = new Scroller(context, new DecelerateInterpolator());

        // 催生回调方法以附加自定制行为
        super.setOnScrollListener(this);

        // 添加一个空隙视图，Header从此开始（必须&最好首先添加）
        LinearLayout hiddenHeader = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        View noUse = new View(context);
        hiddenHeader.addView(noUse, lp);
        addHeaderView(hiddenHeader);

        // 添加自定义Header组件
        mHeaderView = new ZoneListViewHeader(context);
        mHeaderView.setFocusable(false);
        addHeaderView(mHeaderView);

        // 获取头像，背景图ImageView的实例对象
        mPortraitImg = mHeaderView.getUserPortraitView();
        // The cast requires the header layout's background view to be an AutoAdjustImageView;
        // otherwise construction fails with a ClassCastException.
        mBackgroundImg = (AutoAdjustImageView) mHeaderView.getZoneBackgroundView();
        // 注册回调，当视图绘制完成后，获取相关头像、背景图等相关位置信息，必须
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 获取头像Rect实例对象
                mPortraitImg.getLocalVisibleRect(mPortraitRect);
                // The visible rect starts in the portrait's own coordinates and is shifted by its
                // offset in its parent plus the parent's offset. Example: a fully visible 80x80
                // portrait at (20, 200) in a parent at (0, 40) becomes (20, 240)-(100, 320).
                int left = mPortraitImg.getLeft();
                int top = mPortraitImg.getTop();
                View parent = (View) mPortraitImg.getParent();
                int pLeft = parent.getLeft();
                int pTop = parent.getTop();
                // 必须与mBackgroundRect.offset保持一致
                mPortraitRect.offset(left + pLeft, top + pTop);
                // 获取背景图Rect实例对象
                mBackgroundImg.getLocalVisibleRect(mBackgroundRect);
                mBackgroundRect.offset(mBackgroundImg.getLeft(), mBackgroundImg.getTop());
                // Taken from the visible rect, so this is the on-screen height at first layout.
                // The listener then removes itself, so later layouts, including those caused by
                // pulling, never overwrite it.
                mBackgroundHeight = mBackgroundRect.height();

                // 清除回调侦听，只获取一次实例即可，必须
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // 添加自定义Footer组件
        mFooterView = new XListViewFooter(context);
        mFooterView.setFocusable(false);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 催生外部OnScrollListener
        if (outerOnScrollListener != null) {
            outerOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // 检测是否处于第一个视图的边缘
        isOnTopBorder = (firstVisibleItem == 0);
        // True when the last item, footer included, is on screen. This also holds when every row
        // fits without scrolling.
        isOnBottomBorder = (firstVisibleItem + visibleItemCount == totalItemCount);

        if (outerOnScrollListener != null) {
            outerOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 添加底部自定义组件，必须在设置Adapter之前添加
        if (!mIsFooterSet) {
            mIsFooterSet = true;
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }

    /**
     * 设置 是否允许下拉刷新 功能（默认允许）
     *
     * @param enable
     */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    /**
     * 设置 是否允许上拉加载 功能
     *
     * @param enable
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!mEnablePullLoad) { // 如果不允许上拉加载更多，隐藏FooterView
            mFooterView.hide();
            mFooterView.setOnClickListener(null);
        } else { // 重置FooterView，并添加Listener
            // Clearing mPullLoading here ends any load in progress without stopLoadMore, so the
            // footer shows its normal state again.
            mPullLoading = false;
            mFooterView.show();
            mFooterView.setState(XListViewFooter.STATE_NORMAL); // 普通状态
            mFooterView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /**
     * 停止 刷新顶部 动作，隐藏下拉刷新进度条
     */
    public void stopRefresh() {
        // Only the progress bar is hidden, because the header height is already reset when the
        // finger lifts.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderView.hideRefreshProgress();
        }
    }

    /**
     * 停止 刷新底部 动作，恢复FooterView显示样式
     */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterView.setState(XListViewFooter.STATE_NORMAL); // 普通状态
        }
    }

    /**
     * 开始执行刷新方法，并显示进度条
     */
    private void startRefresh() {
        // The flag is set before the callback, so a listener that finishes at once and calls
        // stopRefresh inside onRefresh still clears it.
        mPullRefreshing = true;
        mHeaderView.showRefreshProgress();

        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    /**
     * 开始执行加载更多方法，FooterView显示加载中样式
     */
    private void startLoadMore() {
        // The flag is set first, as in startRefresh. A footer click also lands here.
        mPullLoading = true;
        mFooterView.setState(XListViewFooter.STATE_LOADING); // 加载中状态

        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Both flags are checked on every event, so once loading starts, events go only to super
        // until stopRefresh or stopLoadMore clears them.
        boolean isInLoading = mPullRefreshing || mPullLoading;

        // 当视图正在刷新或加载时，不处理下拉、上拉等操作，以避免Header和Footer遗留
        if (!isInLoading) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (isOnTopBorder) {
                        isSlideDownReady = true;
                    }
                    // 当在头像中按下时
                    // The rects hold the header's place at first layout, so they only count while
                    // the list has not scrolled.
                    if (isOnTopBorder && mPortraitRect.contains(x, y)) {
                        // Because of the else-if, a press inside the portrait wins over the
                        // background where the two rects overlap.
                        isPressedPortrait = true;
                    } else if (isOnTopBorder && mBackgroundRect.contains(x, y)) {
                        isPressedBackground = true;
                    }

                    mLastY = y;
                    mDownY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaY = y - mLastY;
                    mLastY = y;
                    float distanceWithDown = y - mDownY;

                    // 如果该次手势中没有记录移动方向和偏移量，并且移动距离大于最小滑动距离
                    if (!isFirstMoveRecord && Math.abs(distanceWithDown) > mTouchSlop) {
                        // The first move past the touch slop fixes the direction for the whole
                        // gesture. Example: with a slop of 16, moves of 10 and then 20 px down
                        // record a downward pull at the second event.
                        isFirstMoveRecord = true;
                        if (distanceWithDown > 0) {
                            isFirstMoveDown = true;
                        }
                    }

                    if (isFirstMoveRecord) {
                        if (isSlideDownReady && isFirstMoveDown) { // 如果该手势下拉
                            // 处理下拉
                            if (distanceWithDown > 0) {
                                // Header growth is the finger distance divided by 1.8, so a 90 px
                                // pull adds 50 px to the image. If the finger returns above its
                                // start, the image keeps its last height.
                                updateHeaderHeight(distanceWithDown / OFFSET_RADIO);
                            }
                            return true; // 下拉过程中不交给ListView处理
                        } else if (isOnBottomBorder) { // 如果处于底部
                            // A finger moving up (negative delta) grows the margin; once the
                            // margin is positive, moving down shrinks it. Example: a step of -18
                            // px adds 10 px. Unlike the pull-down branch, these events still reach
                            // super.
                            if (mFooterView.getBottomMargin() > 0 || deltaY < 0) {
                                updateFooterHeight(-deltaY / OFFSET_RADIO);
                            }
                        }
                    }
                    break;
                // A second finger going down or up neither ends nor restarts the gesture.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                // Every action other than down, move and the pointer changes lands here, so both
                // ACTION_UP and ACTION_CANCEL end the gesture and reset the flags below.
                default:
                    if (isFirstMoveRecord) {
                        if (isSlideDownReady && isFirstMoveDown) {
                            // 如果有下拉动作，并且下拉距离足够
                            if (mEnablePullRefresh && y - mDownY > PULL_REFRESH_DELTA) {
                                // The threshold is measured on raw finger travel, not on header
                                // growth. A 200 px pull passes 180 while the image has grown by
                                // only 111 px.
                                startRefresh();
                            }
                            // 松开手后进行回弹
                            resetHeaderHeight();
                        } else if (isOnBottomBorder) {
                            // 如果处于底部并且有上拉动作
                            if (mEnablePullLoad
                                    && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                                // The footer margin must exceed 50, which takes about 90 px of
                                // upward travel at the 1.8 damping.
                                startLoadMore();
                            }
                            resetFooterHeight();
                        }
                    } else if (isPressedPortrait && mPortraitRect.contains(x, y)) { // 未发生滑动，且按下或抬起时在头像框内
                        // 点击了头像
                        if (null != mListViewListener) {
                            // A tap counts only when no move passed the slop and the finger went
                            // down and came up inside the same rect.
                            mListViewListener.onClickPortrait();
                        }

                    } else if (isPressedBackground && mBackgroundRect.contains(x, y)) { // 未发生滑动，且按下或抬起时在背景内
                        // 点击了背景
                        if (null != mListViewListener) {
                            mListViewListener.onClickBackground();
                        }
                    }

                    // 标记复位
                    mLastY = 0;
                    mDownY = 0;
                    isFirstMoveDown = false;
                    isFirstMoveRecord = false;
                    isSlideDownReady = false;
                    isPressedBackground = false;
                    isPressedPortrait = false;
                    break;
            }
        }

        // All events except pull-down moves also reach the list's own handling.
        return super.onTouchEvent(event);
    }

    /**
     * 修改 顶部自定义视图 高度值（即背景图高度）
     *
     * @param delta
     */
    private void updateHeaderHeight(float delta) {
        ViewGroup.LayoutParams params = mBackgroundImg.getLayoutParams();
        // Setting the height through setSpecifiedLayoutParams permanently switches off the image's
        // ratio sizing, so the pulled height is not recomputed from the width.
        params.height = mBackgroundHeight + (int) delta;
        mBackgroundImg.setSpecifiedLayoutParams(params);
    }

    /**
     * 重置 顶部自定义视图 高度值
     */
    private void resetHeaderHeight() {
        int nowBgHeight = mBackgroundImg.getHeight();

        // 如果背景显示的比原始的大，则进行回弹效果显示
        if (nowBgHeight > mBackgroundHeight) {
            mScrollBack = SCROLLBACK_HEADER;
            // The Scroller's Y runs from the current height to the resting one. Example: 300 back
            // to 200 gives a start of 300 and a delta of -100 over 400 ms.
            mScroller.startScroll(0, nowBgHeight, 0, mBackgroundHeight - nowBgHeight,
                    SCROLL_DURATION);
            invalidate();
        }
    }

    /**
     * 修改 底部自定义视图 高度值
     *
     * @param delta 增加 或 减少 的量
     */
    private void updateFooterHeight(float delta) {
        // delta is truncated to int before adding, so damped steps under 1 px add nothing.
        int height = mFooterView.getBottomMargin() + (int) delta;
        if (mEnablePullLoad && !mPullLoading) {
            if (height > PULL_LOAD_MORE_DELTA) { // height大于指定上拉加载阈值
                mFooterView.setState(XListViewFooter.STATE_READY); // 准备状态
            } else {
                mFooterView.setState(XListViewFooter.STATE_NORMAL); // 普通状态
            }
        }
        mFooterView.setBottomMargin(height);
    }

    /**
     * 重置 底部自定义视图 高度值
     */
    private void resetFooterHeight() {
        int bottomMargin = mFooterView.getBottomMargin();
        // 如果显示的比原始的大，则进行回弹效果显示
        if (bottomMargin > 0) {
            mScrollBack = SCROLLBACK_FOOTER;
            mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    /**
     * Overrides View.computeScroll, which is called during drawing. Each call applies the
     * Scroller's current Y as a height or margin and posts another invalidate, so the rebound
     * advances frame by frame until the Scroller finishes.
     */
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            if (mScrollBack == SCROLLBACK_HEADER) { // 回弹头部（背景图）
                ViewGroup.LayoutParams params = mBackgroundImg.getLayoutParams();
                params.height = mScroller.getCurrY();
                mBackgroundImg.setSpecifiedLayoutParams(params);
            } else { // 回弹底部（LoadMore）
                mFooterView.setBottomMargin(mScroller.getCurrY());
            }
            postInvalidate();
        }
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        outerOnScrollListener = l;
    }

    /**
     * 获得顶部Header组件实例对象，用于外部对组件的操作和设置
     */
    public ZoneListViewHeader getHeader() {
        return mHeaderView;
    }

    /**
     * 下拉刷新和上拉加载的监听器
     */
    public interface IXListViewListener {
        /**
         * After onRefresh or onLoadMore, the list ignores pull and tap gestures until stopRefresh
         * or stopLoadMore is called.
         */
        public void onRefresh(); // 下拉刷新动作回调

        public void onLoadMore(); // 上拉加载更多动作回调

        public void onClickPortrait(); // 点击头像回调

        public void onClickBackground(); // 点击背景图回调
    }

}
