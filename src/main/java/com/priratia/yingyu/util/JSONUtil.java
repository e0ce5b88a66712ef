/*
 * Parses JSON into an instance of the given class with a new Gson.
 */
package com.priratia.yingyu.util;

import com.google.gson.Gson;

public class JSONUtil {

	public static <T> T fromJson(String json, Class<T> cls) {
		return new Gson().fromJson(json, cls);
	}
}
