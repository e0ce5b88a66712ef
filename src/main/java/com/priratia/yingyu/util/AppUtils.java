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

	/** 是否是11位手机号 */
	public static boolean RegexMatches(String phone) {
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	public static void startAct(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}
}
