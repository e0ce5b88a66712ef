package com.priratia.yingyu.bean;

import java.io.Serializable;

/** A service tile: name, icon path (under RequestPath.IP) and the page it opens. */
public class Servicemodule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String pic;
	private String url;

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}

	public String getUrl() {
		return url;
	}
}
