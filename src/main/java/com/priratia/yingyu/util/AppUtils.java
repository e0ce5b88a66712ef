package com.priratia.yingyu.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppUtils {

	/** 当前版本名，如"1.0" */
	public static String GetVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Compares dotted versions part by part as numbers: below, at or above 0 as a is older than, the same as or newer than b. */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0) return d;
		}
		return 0;
	}

	/** 是否是11位手机号 */
	public static boolean RegexMatches(String phone) {
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	public static void startAct(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}
}
