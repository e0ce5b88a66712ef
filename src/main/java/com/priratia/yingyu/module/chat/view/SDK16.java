/*
 * Wraps View.postOnAnimation, an API 16 call, so the runnable runs on the next animation frame.
 */
package com.priratia.yingyu.module.chat.view;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16
{

    public static void postOnAnimation( View v, Runnable r)
    {
        v.postOnAnimation(r);
    }
}
