/*
 * Sets up xUtils once, when the process starts and before any activity runs.
 */
package com.priratia.yingyu.application;

import android.app.Application;

import org.xutils.x;

/**
 * 初始化xUtils 3（x.view()/x.http()要用）
 */
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
	}
}
