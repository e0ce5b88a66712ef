/*
 * A fluent builder collects strings and listeners, then create() inflates a fixed layout into a
 * new CustomDialog and fills the title, the message and two buttons. A button whose text was never
 * set is hidden, so a one-button dialog simply skips one setter. create() only builds the dialog:
 * the caller shows it, and a button click does not dismiss it unless the listener does.
 */
package com.priratia.yingyu.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priratia.yingyu.R;

/**
 * Prompt dialog with a title, a message and up to two buttons. Button listeners get
 * DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE as "which".
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Resource ids are resolved at once through the context, so a bad id fails here rather
		 * than in create().
		 */
		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		/**
		 * Two overloads take plain text or a string resource; whichever is called last wins.
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			positiveText = context.getString(text);
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			negativeText = context.getString(text);
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			// An unset title or message leaves its TextView empty, since setText(null) shows
			// nothing.
			final CustomDialog dialog = new CustomDialog(context);
			// The content view must be set before the findViewById lookups, or they return null.
			dialog.setContentView(R.layout.custom_dialog);
			((TextView) dialog.findViewById(R.id.custom_dialog_title)).setText(title);
			((TextView) dialog.findViewById(R.id.custom_dialog_message)).setText(message);
			bind(dialog, (Button) dialog.findViewById(R.id.custom_dialog_positive), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, (Button) dialog.findViewById(R.id.custom_dialog_negative), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void bind(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Text is null only when that button's setter was never called, so the button is
			// removed from the layout.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the fixed BUTTON_POSITIVE or BUTTON_NEGATIVE value, so one listener
					// can serve both buttons.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
