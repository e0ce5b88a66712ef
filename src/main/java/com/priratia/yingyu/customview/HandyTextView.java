package com.priratia.yingyu.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Plain TextView used by the circle rows. */
public class HandyTextView extends TextView {

	public HandyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
