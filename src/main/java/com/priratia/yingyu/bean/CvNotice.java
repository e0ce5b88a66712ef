package com.priratia.yingyu.bean;

import java.io.Serializable;

/** A notice of the other version: datetime in milliseconds, pic under RequestPath.NOTICE_URL. */
public class CvNotice implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String content;
	public String datetime;
	public String pic;
	public String linkUrl;

	public String getId() {
		return id;
	}
}
