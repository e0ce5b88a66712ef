/*
 * Read-only serializable notice. Its text and formatted creation time are filled only by
 * deserialization, since nothing here sets them.
 */
package com.priratia.yingyu.bean;

import java.io.Serializable;

/** A notice; createtime as "yyyy-MM-dd HH:mm:ss". */
public class Notice implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	private String createtime;

	public String getContent() {
		return content;
	}

	public String getCreatetime() {
		return createtime;
	}
}
