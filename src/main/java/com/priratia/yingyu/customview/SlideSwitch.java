/*
 * Self-drawn two-state switch whose state lives in isOpen. A click flips the state and notifies
 * the listener. onDraw paints a rounded track, green or gray, with a white knob at the right or
 * left end. The default size is 50 by 28 dp unless the layout fixes another.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch. A tap toggles it and calls SlideListener.open() or close(); setState only
 * shows a state and calls nothing.
 */
public class SlideSwitch extends View {

	private boolean isOpen;
	private SlideListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable, so a tap reaches performClick, where the toggle happens.
		setClickable(true);
	}

	public void setSlideListener(SlideListener listener) {
		this.listener = listener;
	}

	public void setState(boolean isOpen) {
		this.isOpen = isOpen;
		invalidate();
	}

	@Override
	public boolean performClick() {
		// The state flips before the callback, so the listener runs after the change and with the
		// redraw already requested.
		isOpen = !isOpen;
		invalidate();
		if (listener != null) {
			if (isOpen) {
				listener.open();
			} else {
				listener.close();
			}
		}
		// super still plays the click sound and calls any OnClickListener.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps an exact size from the layout and caps the default at an AT_MOST
		// limit; at density 3 and with no limit, the switch is 150 by 84 px.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		rect.set(0, 0, w, h);
		paint.setColor(isOpen ? Color.parseColor("#4CD964") : Color.parseColor("#CCCCCC"));
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		// The knob radius is 2 px less than half the height, which leaves a rim of track color
		// around it.
		canvas.drawCircle(isOpen ? w - h / 2 : h / 2, h / 2, h / 2 - 2, paint);
	}

	public interface SlideListener {
		void open();

		void close();
	}
}
