/*
 * Makes an Activity translucent so the one underneath shows during a swipe.
 */
package com.priratia.yingyu.tool.swipebacklayout;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;

import java.lang.reflect.Method;

public class Utils {

	/** 把Activity变成半透明，滑动时能看到下面的Activity */
	public static void convertActivityToTranslucent(Activity activity) {
		// Older versions call the hidden convertToTranslucent by reflection. The listener type is
		// found by name among Activity's nested classes, and the signature is chosen by version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			activity.setTranslucent(true);
			return;
		}
		try {
			Class<?> listener = null;
			for (Class<?> c : Activity.class.getDeclaredClasses())
				if (c.getSimpleName().contains("TranslucentConversionListener"))
					listener = c;
			Method method;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				method = Activity.class.getDeclaredMethod("convertToTranslucent", listener, ActivityOptions.class);
				method.setAccessible(true);
				method.invoke(activity, null, null);
			} else {
				method = Activity.class.getDeclaredMethod("convertToTranslucent", listener);
				method.setAccessible(true);
				method.invoke(activity, new Object[] { null });
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
