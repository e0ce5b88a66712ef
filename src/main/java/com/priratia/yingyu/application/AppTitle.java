/*
 * Title bar view that inflates its own layout and exposes three calls: init picks whether the back
 * button shows, setTitle sets the text and setbackClisener attaches the back handler. Until init
 * runs, the button keeps whatever visibility the layout gives it.
 */
package com.priratia.yingyu.application;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;

/**
 * 标题栏：标题，BACK_TITLR 时左边有返回键（id back_btn）
 */
public class AppTitle extends RelativeLayout {

	public enum AppTitleStyle {
		/** 只有标题 */
		DEFAULT_TITLE,
		/** 返回键 + 标题 */
		BACK_TITLR
	}

	private final View backBtn;
	private final TextView titleText;

	public AppTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so this view becomes the layout's parent and the findViewById
		// calls below find both children.
		LayoutInflater.from(context).inflate(R.layout.app_title, this, true);
		backBtn = findViewById(R.id.back_btn);
		titleText = (TextView) findViewById(R.id.app_title_text);
	}

	public void init(AppTitleStyle style) {
		// GONE rather than INVISIBLE, so a hidden button takes no space in the bar.
		backBtn.setVisibility(style == AppTitleStyle.BACK_TITLR ? View.VISIBLE : View.GONE);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setbackClisener(View.OnClickListener listener) {
		backBtn.setOnClickListener(listener);
	}
}
