/*
 * Declares one no-argument void callback, gotItClicked, for implementers to receive.
 */
package com.priratia.yingyu.customview.showtip;

public interface ShowTipsViewInterface{
	void gotItClicked();
}
