/*
 * Base for loading indicators that draw on a target view and animate it. setTarget must come
 * first, because the size getters read from the target.
 */
package com.priratia.yingyu.tool.avindicatorview.indicator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.nineoldandroids.animation.Animator;

import java.util.List;

/**
 * 加载指示器：画在目标View上，动画作用于目标View
 */
public abstract class BaseIndicatorController {
	private View mTarget;

	public void setTarget(View target) {
		mTarget = target;
	}

	public View getTarget() {
		return mTarget;
	}

	public int getWidth() {
		return mTarget.getWidth();
	}

	public int getHeight() {
		return mTarget.getHeight();
	}

	public abstract void draw(Canvas canvas, Paint paint);

	/** 创建（并开始）动画 */
	public abstract List<Animator> createAnimation();
}
