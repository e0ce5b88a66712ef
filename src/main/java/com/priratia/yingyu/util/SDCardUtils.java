/*
 * Gives the absolute path of the external storage root, as the platform reports it.
 */
package com.priratia.yingyu.util;

import android.os.Environment;

public class SDCardUtils {

	/** SD卡根目录，不带结尾的"/" */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
