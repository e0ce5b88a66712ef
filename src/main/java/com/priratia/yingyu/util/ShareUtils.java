/*
 * Reads and writes app settings in one private preferences file opened by name on every call. Each
 * write commits synchronously, so a read that follows sees the new value.
 */
package com.priratia.yingyu.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 所有设置存在同一个SharedPreferences里
 */
public class ShareUtils {
	private static final String NAME = "yingyu_config";

	/**
	 * Every method opens the file through here, so all keys share one store.
	 */
	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void putSharePre(Context context, String key, boolean value) {
		// commit() writes to disk before returning; its success flag is not checked.
		sp(context).edit().putBoolean(key, value).commit();
	}

	public static void putSharePre(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	public static boolean getSharePreBoolean(Context context, String key) {
		// A key that was never written reads as false.
		return sp(context).getBoolean(key, false);
	}

	public static boolean getSharePreBoolean(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}

	/** 没有时返回"" */
	public static String getSharePreStr(Context context, String key) {
		return sp(context).getString(key, "");
	}

	/** 自动登录标志，与putSharePre写的是同一处 */
	public static boolean getloginSharePreBoolean(Context context, String key) {
		// Delegates to the false default, so an unset flag reads as not logged in.
		return getSharePreBoolean(context, key);
	}
}
