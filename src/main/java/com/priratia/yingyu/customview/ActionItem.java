package com.priratia.yingyu.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ActionItem {

    public Drawable mDrawable;
    public String mTitle;

    /**
     * 添加新的动作
     *
     * @param icon
     * @param title
     */
    public ActionItem(Drawable icon, String title) {

        mDrawable = icon;
        mTitle = title;
    }

    /**
     * 添加新的动作
     *
     * @param context
     * @param titleId
     * @param drawableId
     */
    public ActionItem(Context context, int titleId, int drawableId) {

        // titleId must name plain unstyled text, since getText returns a CharSequence and the cast
        // needs a String.
        mTitle = (String) context.getResources().getText(titleId);
        mDrawable = context.getResources().getDrawable(drawableId);
    }

    /**
     * 添加新的动作
     *
     * @param context
     * @param title
     */
    public ActionItem(Context context, String title) {

        // This constructor never sets mDrawable, so the item has no icon (null) and the context
        // argument goes unused.
        mTitle = title;
    }

    /**
     * 添加新的动作
     *
     * @param context
     * @param title
     * @param drawable
     */
    public ActionItem(Context context, String title, int drawable) {

        mTitle = title;
        mDrawable = context.getResources().getDrawable(drawable);
    }

}
