/*
 * Formats times, distances and voice lengths as Chinese display text, and builds the newspaper
 * folder paths from the Contanst roots.
 */
package com.priratia.yingyu.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PaperStringUtil {
	/**
	 * 显示时间，多久之前
	 * 
	 * @return
	 */
	public static String getTimeBefore(long milliSeconds) {
		// If the given time is in the future, timeago is negative, no branch matches and the
		// method returns "刚刚".
		long timeago = System.currentTimeMillis() - milliSeconds;
		// 单位是秒
		long onesecond = 1000;
		// 一年
		long oneyear = 365 * (86400 * onesecond);
		// 1个月
		long onemonth = 30 * (86400 * onesecond);
		// 单位是天
		long oneday = 86400 * onesecond;
		// 单位是小时
		long onehour = 3600 * onesecond;
		// 单位是分钟
		long oneminte = 60 * onesecond;
		if (timeago >= oneyear) {
			return timeago / oneyear + "年前";
		} else if (timeago >= onemonth) {
			return timeago / onemonth + "个月前";
		} else if (timeago >= oneday) {
			return timeago / oneday + "天前";
		} else if (timeago >= onehour) {
			return timeago / onehour + "小时前";
		} else if (timeago >= oneminte) {
			return timeago / oneminte + "分钟前";
		}
		return "刚刚";
	}

	/**
	 * 距离换算
	 * 
	 * @param distanceInM
	 * @return
	 */
	public static String getStyledDistance(float distanceInM) {
		// The value is rounded to whole metres first. 999.6 rounds to 1000 and takes the kilometre
		// branch.
		int distance = Math.round(distanceInM);
		String distanceStr;
		if (distance >= 1000) {
			// clear zero
			float distanceInKM = distance / 1000f;
			String distanceInKMStr = String.valueOf(distanceInKM);
			int pointIndex = distanceInKMStr.indexOf(".");
			// Keeps one decimal place by truncating, not rounding. 1234 m gives "1.234", then
			// "1.2千米"; 2000 m gives "2.0", then "2千米"; 1050 m gives "1.05", whose first decimal is
			// '0', so the result is "1千米".
			if (distanceInKMStr.charAt(pointIndex + 1) == '0') {
				distanceInKMStr = distanceInKMStr.substring(0, pointIndex);
			} else {
				distanceInKMStr = distanceInKMStr.substring(0, pointIndex + 2);
			}
			distanceStr = distanceInKMStr + "千米";
		} else {
			distanceStr = distance + "米";
		}
		return distanceStr;
	}

	/**
	 * 时间换算
	 * 
	 * @param timeInSec
	 * @return
	 */
	public static String getStyledVoiceTime(int timeInSec) {
		String timeStr;
		if (timeInSec < 60) {
			timeStr = timeInSec + "\"";
		} else if (timeInSec < 3600) {
			int min = timeInSec / 60;
			int sec = timeInSec % 60;
			timeStr = min + "'" + sec + "\"";
		} else {
			int hour = timeInSec / 3600;
			// Hours, minutes and seconds are split with integer division. 3725 s gives 1h2'5", and
			// 125 s gives 2'5".
			int min = timeInSec % (3600) / 60;
			int sec = timeInSec % 60;
			timeStr = hour + "h" + min + "'" + sec + "\"";
		}
		return timeStr;
	}

	/**
	 * 刷新时间格式换算
	 * 
	 * @param time
	 * @return
	 */
	public static String getStyledRefreshTime(long time) {
		SimpleDateFormat format;
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		return format.format(new Date(time));
	}

	/**
	 * 报纸根目录
	 * 
	 * @return
	 */
	public static String getNewspaperRootDirectory() {
		// Each newspaper subfolder below is this root plus a constant, so changing SDPATH or the
		// root name moves all of them.
		return Contanst.SDPATH + Contanst.NEWSPAPER_ROOT_DIRECTORY;
	}

	/**
	 * 报纸制图目录
	 * 
	 * @return
	 */
	public static String getNewspaperImageDirectory() {

		return getNewspaperRootDirectory() + Contanst.NEWSPAPER_IMAGE_DIRECTORY;
	}

	/**
	 * 报纸录音目录
	 * 
	 * @return
	 */
	public static String getNewspaperVoiceDirectory() {
		return getNewspaperRootDirectory() + Contanst.NEWSPAPER_VOICE_DIRECTORY;
	}

	/**
	 * 报纸临时目录
	 * 
	 * @return
	 */
	public static String getNewspaperTempDirectory() {
		return getNewspaperRootDirectory() + Contanst.NEWSPAPER_TEMP_DIRECTORY;
	}

}
