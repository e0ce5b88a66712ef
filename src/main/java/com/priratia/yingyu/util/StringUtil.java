/*
 * Blank checks for strings and for any object through its string form.
 */
package com.priratia.yingyu.util;

public class StringUtil {

	/** null、空串或只有空白 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** 非null，且字符串形式不为空白 */
	public static boolean isNotBlank(Object o) {
		// Goes by toString(), so an Integer 0 gives "0" and is not blank.
		return o != null && !isBlank(o.toString());
	}
}
