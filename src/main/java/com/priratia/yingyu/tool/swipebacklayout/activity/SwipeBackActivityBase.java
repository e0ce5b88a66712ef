package com.priratia.yingyu.tool.swipebacklayout.activity;

import com.priratia.yingyu.tool.swipebacklayout.SwipeBackLayout;

/**
 * @setSwipeBackEnable
 *            滑动返回是否生效
 * @getSwipeBackLayout
 *                获取SwipeBackLayout对象
 * @scrollToFinishActivity 滑动关闭Activity
 */
public interface SwipeBackActivityBase {

	/**
	 * @param enable
	 *            滑动返回是否生效
	 */
	public abstract void setSwipeBackEnable(boolean enable);


	/**
	 * 获取SwipeBackLayout对象
	 */
	public abstract SwipeBackLayout getSwipeBackLayout();

	/**
	 * 滑动关闭Activity
	 */
	public abstract void scrollToFinishActivity();
}
