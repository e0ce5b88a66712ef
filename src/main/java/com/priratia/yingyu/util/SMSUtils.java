/*
 * Pulls a six-digit verification code out of a text message body with one regular expression.
 */
package com.priratia.yingyu.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSUtils {

	/** 短信内容里的6位验证码，没有时返回"" */
	public static String getDynamicPassword(String smsBody) {
		// The lookarounds reject digits on either side, so "code 123456." yields "123456" while
		// "1234567" yields nothing; only the first match is returned.
		Matcher m = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(smsBody);
		return m.find() ? m.group() : "";
	}
}
