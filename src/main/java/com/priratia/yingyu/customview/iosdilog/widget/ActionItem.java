/*
 * Pairs a display title with an optional Drawable for one action entry. Both fields are public and
 * mutable, and each constructor fills them from direct values or from resource ids.
 */
package com.priratia.yingyu.customview.iosdilog.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 主要功能是用于封装需要用户需要显示的actionifon的图片以及标题
 * 
 */

public class ActionItem {

    public Drawable mDrawable;

    public String mTitle;
    
    public ActionItem(Drawable drawable, String title){
    	this.mDrawable = drawable;
    	this.mTitle = title;
    }
    public ActionItem(Context context, int titleId, int drawableId) {
        // getText returns a CharSequence. If the resource holds styled text, the cast to String
        // throws ClassCastException.
        mTitle  = (String) context.getResources().getText(titleId);
        mDrawable = context.getResources().getDrawable(drawableId);
    }
    
    /**
     * mDrawable stays null with this constructor, so consumers must handle an entry without an
     * icon.
     */
    public ActionItem(Context context, String title) {
        mTitle  = title;
    }
    
	public ActionItem(Context context, String title, int drawableId) {
        mTitle  = title;
        mDrawable = context.getResources().getDrawable(drawableId);
    }
}
