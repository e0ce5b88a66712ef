/*
 * Shows a short toast from any thread. It shows directly on the main thread and otherwise posts
 * the same call to a main-looper handler.
 */
package com.priratia.yingyu.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 任意线程都可调用，在主线程显示
 */
public class ShowToast {

	public static void showToast(final Context context, final String msg) {
		// Already on the main thread, showing at once avoids waiting for the post below.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		// The posted runnable captures context and msg, so the toast appears only once the main
		// thread runs it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
