/*
 * Draws a 120-degree arc inside the view's bounds and spins the target view with an endless
 * rotation animation, so the arc appears to circle.
 */
package com.priratia.yingyu.tool.avindicatorview.indicator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Render semi circle animation.
 */


public class SemiCircleSpinIndicator extends BaseIndicatorController {

    @Override
    public void draw(Canvas canvas, Paint paint) {
        RectF circleRect = new RectF(0, 0, getWidth(), getHeight());
        // The sweep runs from -60 to +60 degrees, an arc centred on the right side (0 degrees).
        // The false flag draws an open arc rather than a pie wedge.
        canvas.drawArc(circleRect, -60, 120, false, paint);
    }

    @Override
    public List<Animator> createAnimation() {
        List<Animator> animators = new ArrayList<>();
        // Rotates through 0, 180 and 360 in 600 ms, one full turn per cycle. Because 360 looks the
        // same as 0, the repeat shows no jump.
        ObjectAnimator moveAnim = ObjectAnimator.ofFloat(getTarget(), "rotation",0,180,360);
        moveAnim.setDuration(600);
        moveAnim.setRepeatCount(ValueAnimator.INFINITE);
        // The animator is started here, before it is returned.
        moveAnim.start();
        animators.add(moveAnim);
        return animators;
    }
}
