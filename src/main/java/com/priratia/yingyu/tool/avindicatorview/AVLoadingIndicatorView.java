package com.priratia.yingyu.tool.avindicatorview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.priratia.yingyu.tool.avindicatorview.indicator.BaseIndicatorController;
import com.priratia.yingyu.tool.avindicatorview.indicator.SemiCircleSpinIndicator;

/**
 * 加载中指示器：画半圆指示器，显示时旋转。
 * 旋转用系统的属性动画，不用指示器的 nineoldandroids 动画（那个在 Robolectric 里会让主线程空转不停）。
 */
public class AVLoadingIndicatorView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BaseIndicatorController mIndicator = new SemiCircleSpinIndicator();
	private final ObjectAnimator mSpin = ObjectAnimator.ofFloat(this, "rotation", 0, 360);

	public AVLoadingIndicatorView(Context context) {
		this(context, null);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mIndicator.setTarget(this);
		mSpin.setDuration(600);
		mSpin.setRepeatCount(ValueAnimator.INFINITE);
		mSpin.setInterpolator(new LinearInterpolator());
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
		spin(getVisibility() == VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		spin(false);
		super.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (getWindowToken() != null)
			spin(visibility == VISIBLE);
	}

	private void spin(boolean on) {
		if (!on)
			mSpin.cancel();
		else if (!mSpin.isStarted())
			mSpin.start();
	}
}
