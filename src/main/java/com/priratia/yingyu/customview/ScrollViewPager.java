/*
 * ViewPager subclass that adds no behavior of its own and only passes the inflation constructor
 * through.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** ViewPager of the image browser. */
public class ScrollViewPager extends ViewPager {

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
