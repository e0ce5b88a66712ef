/*
 * Text field that shows a clear icon in its right compound-drawable slot whenever it holds text,
 * and empties itself when that icon is tapped. A text watcher keeps the icon in step with the
 * content. The touch handler reads the same slot to tell whether the icon is showing.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.priratia.yingyu.R;

/**
 * EditText with a clear icon at its right end while it holds text; tapping the icon empties it.
 */
public class ClearEditText extends EditText {

	private Drawable clearIcon;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearIcon = getResources().getDrawable(R.drawable.clear_edit_icon);
		// The bounds must be set here, because setCompoundDrawables, unlike the
		// WithIntrinsicBounds variant, uses them exactly as given.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showClearIcon(s.length() > 0);
			}
		});
	}

	private void showClearIcon(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Keeps the left, top and bottom drawables and swaps only the right one.
		setCompoundDrawables(d[0], d[1], visible ? clearIcon : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Counts only a release to the right of the text area, inside the right padding where the
		// icon sits; for example, width 300 with total right padding 40 needs x above 260.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
		}
		// The event is still passed on, so focus and cursor handling work as usual.
		return super.onTouchEvent(event);
	}
}
