/*
 * Opens the system Wi-Fi settings screen from any context via the settings action.
 */
package com.priratia.yingyu.tool;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class ToolPhone {

	/** 打开WiFi设置界面 */
	public static void toWIFISettingActivity(Context context) {
		context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
}
