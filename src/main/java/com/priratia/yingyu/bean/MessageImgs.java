package com.priratia.yingyu.bean;

import java.io.Serializable;

/** One image of a circle post; path is relative to RequestPath.IP. */
public class MessageImgs implements Serializable {

	private static final long serialVersionUID = 1L;

	private String path;

	public String getPath() {
		return path;
	}
}
