/*
 * Focusable drop-down popup built from a fixed layout. Each addAction appends a text row with the
 * item's icon on its left. Tapping a row closes the popup, then reports the item with the index it
 * got when added.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priratia.yingyu.R;

/**
 * Popup menu of ActionItems shown under an anchor view. A tap closes it and reports the item and
 * its position (the order of addAction).
 */
public class TitlePopup extends PopupWindow {

	private Context context;
	private LinearLayout list;
	private OnItemOnClickListener itemOnClickListener;

	public TitlePopup(Context context, int width, int height) {
		// Passing true makes the popup focusable, so it takes back presses and touches outside it.
		super(LayoutInflater.from(context).inflate(R.layout.title_popup, null), width, height, true);
		this.context = context;
		list = (LinearLayout) getContentView().findViewById(R.id.title_popup_list);
		setOutsideTouchable(true);
		// a background is needed for touches outside to dismiss the popup
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addAction(final ActionItem action) {
		// Child count before addView, so positions run 0, 1, 2 in the order rows are added.
		final int position = list.getChildCount();
		TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.title_popup_item, list, false);
		item.setText(action.mTitle);
		item.setCompoundDrawablesWithIntrinsicBounds(action.mDrawable, null, null, null);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// With no listener set, a tap only closes the popup.
				if (itemOnClickListener != null) {
					itemOnClickListener.onItemClick(action, position);
				}
			}
		});
		list.addView(item);
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		this.itemOnClickListener = onItemOnClickListener;
	}

	public void show(View anchor) {
		// Places the popup below the anchor, aligned to its bottom-left corner.
		showAsDropDown(anchor);
	}

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}
}
