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
	private List<Animator> mAnimators;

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

	/** 开始或停止动画，第一次开始时创建 */
	public void setAnimationStatus(boolean start) {
		if (start && mAnimators == null) {
			mAnimators = createAnimation();
			return;
		}
		if (mAnimators == null)
			return;
		for (Animator animator : mAnimators) {
			if (!start)
				animator.cancel();
			else if (!animator.isRunning())
				animator.start();
		}
	}
}
