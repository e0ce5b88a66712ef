/*
 * Static factory that builds, shows and returns a loading dialog. The caller keeps the result to
 * dismiss it when the work ends. The two-argument form cannot be cancelled.
 */
package com.priratia.yingyu.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.priratia.yingyu.R;

/**
 * Modal loading dialog: a spinner with an optional message.
 */
public class CustomProgress extends Dialog {

	public CustomProgress(Context context) {
		super(context, R.style.CustomProgressDialog);
	}

	public static CustomProgress show(Context context, String message) {
		return show(context, message, false);
	}

	public static CustomProgress show(Context context, String message, boolean cancelable) {
		CustomProgress dialog = new CustomProgress(context);
		dialog.setContentView(R.layout.custom_progress);
		TextView text = (TextView) dialog.findViewById(R.id.custom_progress_message);
		// A null or empty message hides the text line, so only the spinner shows.
		if (message == null || message.length() == 0) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(message);
		}
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
