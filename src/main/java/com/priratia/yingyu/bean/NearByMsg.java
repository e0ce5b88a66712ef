/*
 * Serializable value object for one nearby message: a name, text content, a picture string and a
 * creation-time string. Each field is a plain String with a getter and setter and no checks, so
 * any field may be null.
 */
package com.priratia.yingyu.bean;

import java.io.Serializable;

public class NearByMsg implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String content;
	private String messpic;
	private String messcreated;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMesspic() {
		return messpic;
	}

	public void setMesspic(String messpic) {
		this.messpic = messpic;
	}

	public String getMesscreated() {
		return messcreated;
	}

	public void setMesscreated(String messcreated) {
		this.messcreated = messcreated;
	}

	@Override
	public String toString() {
		// Null fields print as "null".
		return "NearByMsg [name=" + name + ", content=" + content
				+ ", messpic=" + messpic + ", messcreated=" + messcreated
				+ "]";
	}

}
