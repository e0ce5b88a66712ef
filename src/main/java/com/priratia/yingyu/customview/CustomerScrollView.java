/*
 * ScrollView subclass that adds no behavior and only passes the inflation constructor through.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** Plain ScrollView. */
public class CustomerScrollView extends ScrollView {

	public CustomerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
