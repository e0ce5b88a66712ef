/*
 * Decides whether a click passes or counts as a repeat, by comparing the current time with the
 * time of the last call. Each overload keeps its own timestamp, so calls to one never affect the
 * other.
 */
package com.priratia.yingyu.util;

import com.lidroid.xutils.util.LogUtils;

public class ClickUtil {
	private static long lastClickTime;
	private static long lastClickTime1;

	/*
	 * @return boolean 两次点击间隔在500毫秒内返回 false，否则返回 true
	 */
	public static boolean iscommonDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// A click passes when the gap is zero or less, or 500 ms or more. For example, calls at
		// t=1000 and t=1300 give a gap of 300, so the second returns false. On the first call the
		// stored time is 0, so the gap is large and the call passes.
		boolean ispass = 0 < timeD && timeD < 500 ? false : true; // 如果小于，则是双击事件
		lastClickTime = time;
		return ispass;
	}
    public static boolean iscommonDoubleClick(int fime) {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime1;
        LogUtils.d("timeD:"+time+"SlipRecord");

        // Same rule with a limit chosen by the caller. With fime=800, a 600 ms gap returns false.
        boolean ispass = 0 < timeD && timeD < fime ? false : true; // 如果小于，则是双击事件
        // Stores a fresh clock reading, not time, so the stored value can be a few milliseconds
        // later than the one used for the gap.
        lastClickTime1 = System.currentTimeMillis();

        return ispass;
    }
}
