/*
 * Pages through images one per page, loading each when the pager creates it and removing it when
 * the pager discards it. type decides whether the last path is shown.
 */
package com.priratia.yingyu.module.yingyucircle.activity;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priratia.yingyu.tool.ToolImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 图片浏览的每页一张图。type 0 显示全部地址；type 1 的列表末尾多一项（不显示）
 */
public class ImageBrowserAdapter extends PagerAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private List<String> paths;
	private int type;

	public ImageBrowserAdapter(Context context, ImageLoader imageLoader, List<String> paths, int type) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.paths = paths;
		this.type = type;
	}

	@Override
	public int getCount() {
		// With type 1 and four paths, three pages show and the last path is never reached; any
		// type other than 0 acts like 1.
		return type == 0 ? paths.size() : paths.size() - 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image is requested when the page is created, so only pages the pager keeps alive
		// load.
		imageLoader.displayImage(paths.get(position), imageView, ToolImage.getFadeOptions());
		// The ImageView itself is returned as the page key, which isViewFromObject compares by
		// identity.
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing discarded pages keeps only the pager's retained pages in the container.
		container.removeView((View) object);
	}
}
