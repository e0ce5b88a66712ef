/*
 * Draws a SemiCircleSpinIndicator with a gray anti-aliased paint on a square view and keeps it
 * animating only while the view is attached and visible. Attach, detach and setVisibility all go
 * through spin, which starts the indicator's animators once and cancels them when switched off.
 */
package com.priratia.yingyu.tool.avindicatorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.priratia.yingyu.tool.avindicatorview.indicator.BaseIndicatorController;
import com.priratia.yingyu.tool.avindicatorview.indicator.SemiCircleSpinIndicator;

import java.util.List;

/**
 * 加载中指示器：画半圆指示器，显示时用指示器的动画旋转。
 */
public class AVLoadingIndicatorView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BaseIndicatorController mIndicator = new SemiCircleSpinIndicator();
	private List<Animator> mAnimators;

	public AVLoadingIndicatorView(Context context) {
		this(context, null);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mIndicator.setTarget(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A 30 dp square, which is 60 px at density 2; resolveSize then fits it to the parent's
		// limits.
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
		// Before the view is attached there is no window token; onAttachedToWindow then starts the
		// spin if the view is visible.
		if (getWindowToken() != null)
			spin(visibility == VISIBLE);
	}

	private void spin(boolean on) {
		// Checking mAnimators stops repeated calls from starting a second animation or cancelling
		// twice.
		if (on && mAnimators == null)
			mAnimators = mIndicator.createAnimation();
		else if (!on && mAnimators != null) {
			for (Animator animator : mAnimators)
				animator.cancel();
			mAnimators = null;
		}
	}
}
