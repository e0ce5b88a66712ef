/*
 * ImageView whose height follows its width. After the normal measure pass, onMeasure replaces the
 * height with the width times the hwRatio attribute. The normal measurement stands when no ratio
 * was set or once setSpecifiedLayoutParams has been called.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priratia.yingyu.R;

/**
 * 能够根据宽度进行自适应高度的ImageView。该特性依赖于自定义属性hwRatio，设定好高度与宽度的比值后，控件会根据宽度自动缩放高度。
 * 如不使用hwRatio，效果就类似于wrap_content。
 *
 */
public class AutoAdjustImageView extends ImageView {

    /** 未定义属性时的高宽比值 */
    private final float UNDEFINE_RATIO = -1;
    /** 高宽比值 */
    private float hwRatio;
    /** 是否通过LayoutParams强制设定了长宽 */
    private boolean isSpecifiedNum;

    public AutoAdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustImageView);
        // When hwRatio is absent, it stays -1 and onMeasure keeps the normal measured size.
        hwRatio = ta.getFloat(R.styleable.AutoAdjustImageView_hwRatio, UNDEFINE_RATIO);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		/* 未强制设定长宽且定义了高宽比时，按宽度计算高度 */
        if (!isSpecifiedNum && hwRatio >= 0) {
            int measuredWidth = getMeasuredWidth();
            // Example: a width of 300 with hwRatio 0.75 gives round(225.0) = 225. A ratio of
            // exactly 0 passes the check and yields a height of 0.
            int measuredHeight = Math.round(measuredWidth * hwRatio);
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    /**
     * 通过LayoutParams强制设定长或宽
     * @param params 参数对象
     */
    public void setSpecifiedLayoutParams(ViewGroup.LayoutParams params) {
        // The flag is never cleared, so after the first call the ratio is ignored for good and the
        // given layout height is used.
        isSpecifiedNum = true;
        setLayoutParams(params);
    }

}
