/*
 * Builds a choice dialog anchored at the bottom of the screen. builder() must run first, because
 * it creates the Dialog and the item container that every other method uses. Items are then
 * appended in order and show() displays the sheet. Each item keeps its index and closes the sheet
 * before calling its listener, while the cancel row only closes it.
 */
package com.priratia.yingyu.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;

/**
 * Bottom sheet of choices with a cancel button. Usage: new ActionSheetDialog(ctx).builder()
 * .addSheetItem(...)...show().
 */
public class ActionSheetDialog {

	/**
	 * Each constant carries a hex color string that addSheetItem passes to Color.parseColor.
	 */
	public enum SheetItemColor {
		Blue("#037BFF");

		private final String color;

		SheetItemColor(String color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private Context context;
	private Dialog dialog;
	/**
	 * Holds only the item rows, so its child count at add time is the next item's index.
	 */
	private LinearLayout content;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.action_sheet_dialog, null);
		content = (LinearLayout) view.findViewById(R.id.action_sheet_items);
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		view.findViewById(R.id.action_sheet_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Pins the window to the screen bottom at full width and content height.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/** Items are numbered from 0 in the order they are added; a tap closes the sheet. */
	public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
			final OnSheetItemClickListener listener) {
		// Read before addView, so the first item gets 0, the second 1, and so on; the cancel row
		// lives outside content and is not counted.
		final int which = content.getChildCount();
		TextView item = (TextView) LayoutInflater.from(context)
				.inflate(R.layout.action_sheet_item, content, false);
		item.setText(text);
		item.setTextColor(Color.parseColor(color.color));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes first, so the listener runs with the sheet already dismissed.
				dialog.dismiss();
				// The listener is called without a null check, so every item needs one.
				listener.onClick(which);
			}
		});
		content.addView(item);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
