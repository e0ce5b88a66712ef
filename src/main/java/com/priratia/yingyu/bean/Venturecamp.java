package com.priratia.yingyu.bean;

import java.io.Serializable;

/** A camp/class, or a hot topic whose id is a chat group id. */
public class Venturecamp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String pic;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}
}
