/*
 * Turns timestamps into relative or formatted text and parses text back to milliseconds, using the
 * default time zone and locale.
 */
package com.priratia.yingyu.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/** 秒级时间戳 → "刚刚"、"5分钟前"、"3小时前"、"2天前"，一个月以上给日期 */
	public static String getDescriptionTimeFromTimestamp(long seconds) {
		// Difference in whole seconds; a timestamp in the future gives a negative value and falls
		// into the first case.
		long diff = System.currentTimeMillis() / 1000 - seconds;
		if (diff < 60)
			return "刚刚";
		// Integer division truncates: a diff of 150 s gives 150 / 60 = 2 minutes.
		if (diff < 3600)
			return diff / 60 + "分钟前";
		if (diff < 86400)
			return diff / 3600 + "小时前";
		// From 30 days (2,592,000 s) on, the output switches to a plain date.
		if (diff < 30 * 86400L)
			return diff / 86400 + "天前";
		// Converts seconds back to milliseconds for Date.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	/** 毫秒时间戳按格式输出，格式为空时用"yyyy-MM-dd HH:mm" */
	public static String getFormatTimeFromTimestamp(long timestamp, String pattern) {
		// Null, empty and whitespace-only patterns all fall back to the default.
		if (StringUtil.isBlank(pattern))
			pattern = "yyyy-MM-dd HH:mm";
		return new SimpleDateFormat(pattern).format(new Date(timestamp));
	}

	/** 按格式解析时间，返回毫秒；解析不了返回0 */
	public static long getStampWithString(String time, String pattern) {
		try {
			// Only ParseException is caught, so a null or malformed pattern throws out of the
			// method.
			return new SimpleDateFormat(pattern).parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
