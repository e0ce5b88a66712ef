/*
 * Builds and shows two kinds of AlertDialog: an OK/Cancel confirmation and a network-failure
 * prompt whose positive button opens the Wi-Fi settings by default. Each short overload fills in
 * listeners and calls its full version.
 */
package com.priratia.yingyu.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.priratia.yingyu.R;

/**
 * 常用对话框
 */
public class ToolAlert {

	/** 确认对话框，取消只关闭 */
	public static void dialog(Context context, String title, String msg, DialogInterface.OnClickListener okListener) {
		// With a null cancel listener, the Cancel button only closes the dialog.
		dialog(context, title, msg, okListener, null);
	}

	public static void dialog(Context context, String title, String msg, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		// The dialog is shown at once, and nothing is returned that the caller could dismiss.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.util_ok, okListener)
				.setNegativeButton(R.string.util_cancel, cancelListener).show();
	}

	/** 网络不可用：取消或去设置网络 */
	public static void networkFailDialog(final Context context) {
		// Cancel gets no listener, so it only closes the prompt.
		networkFailDialog(context, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ToolPhone.toWIFISettingActivity(context);
			}
		});
	}

	public static void networkFailDialog(Context context, DialogInterface.OnClickListener cancelListener,
			DialogInterface.OnClickListener settingListener) {
		new AlertDialog.Builder(context).setTitle(R.string.util_net_fail_title)
				.setMessage(R.string.util_net_fail_msg)
				.setNegativeButton(R.string.util_cancel, cancelListener)
				.setPositiveButton(R.string.util_net_setting, settingListener).show();
	}
}
