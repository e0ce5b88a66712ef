package com.priratia.yingyu.tool.avindicatorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.priratia.yingyu.tool.avindicatorview.indicator.BaseIndicatorController;
import com.priratia.yingyu.tool.avindicatorview.indicator.SemiCircleSpinIndicator;

/**
 * 加载中指示器（旋转的半圆），显示时转动
 */
public class AVLoadingIndicatorView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BaseIndicatorController mIndicator = new SemiCircleSpinIndicator();

	public AVLoadingIndicatorView(Context context) {
		this(context, null);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.FILL);
		mIndicator.setTarget(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (30 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mIndicator.draw(canvas, mPaint);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIndicator.setAnimationStatus(getVisibility() == VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mIndicator.setAnimationStatus(false);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (getWindowToken() != null)
			mIndicator.setAnimationStatus(visibility == VISIBLE);
	}
}
