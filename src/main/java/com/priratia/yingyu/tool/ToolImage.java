/*
 * Supplies the shared Universal Image Loader and ready-made display options. initImageLoader sets
 * up the singleton on first use, so callers fetch the loader through it before every display.
 * Every option set starts with memory and disk caching and then adds a 300 ms fade-in or 20 px
 * rounded corners. Some also use one drawable for loading, empty and failed images.
 */
package com.priratia.yingyu.tool;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Universal Image Loader 的初始化和显示选项
 */
public class ToolImage {

	/** 第一次使用时初始化 */
	public static ImageLoader initImageLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		// The application context goes into the configuration, so the global loader keeps no
		// reference to the calling Activity.
		if (!loader.isInited())
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		return loader;
	}

	/** 淡入显示 */
	public static DisplayImageOptions getFadeOptions() {
		return fade().build();
	}

	/** 淡入显示，加载中、无地址、失败都显示 defaultRes */
	public static DisplayImageOptions getFadeOptions(int defaultRes) {
		return getFadeOptions(defaultRes, defaultRes, defaultRes);
	}

	public static DisplayImageOptions getFadeOptions(int loadingRes, int emptyRes, int failRes) {
		return fade().showImageOnLoading(loadingRes).showImageForEmptyUri(emptyRes).showImageOnFail(failRes)
				.build();
	}

	/** 圆角显示（头像） */
	public static DisplayImageOptions getRaidoOptions() {
		return round().build();
	}

	public static DisplayImageOptions getRaidoOptions(int defaultRes) {
		return round().showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes)
				.build();
	}

	/** 显示 drawable 资源 */
	public static void displayFromDrawable(Context context, int resId, ImageView imageView) {
		initImageLoader(context).displayImage("drawable://" + resId, imageView);
	}

	private static DisplayImageOptions.Builder fade() {
		return cached().displayer(new FadeInBitmapDisplayer(300));
	}

	private static DisplayImageOptions.Builder round() {
		return cached().displayer(new RoundedBitmapDisplayer(20));
	}

	private static DisplayImageOptions.Builder cached() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
	}
}
