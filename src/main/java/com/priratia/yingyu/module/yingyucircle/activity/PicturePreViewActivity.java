/*
 * Shows the image from the imgPath extra on one screen and closes when it is tapped.
 */
package com.priratia.yingyu.module.yingyucircle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.tool.ToolImage;

/**
 * 图片预览：全屏显示 imgPath 的一张图片（previewType 1 = 地址已是完整 url），点击关闭
 */
public class PicturePreViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_preview);
		ImageView imageView = (ImageView) findViewById(R.id.picture_preview_img);
		String imgPath = getIntent().getStringExtra("imgPath");
		// The extra goes to the loader as is, with the default avatar as the placeholder.
		ToolImage.initImageLoader(this).displayImage(imgPath, imageView,
				ToolImage.getFadeOptions(R.drawable.default_avatar));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the image closes the preview.
				finish();
			}
		});
	}
}
