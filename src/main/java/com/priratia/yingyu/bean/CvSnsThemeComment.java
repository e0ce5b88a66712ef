/*
 * Serializable comment or reply record. Its fields are public but also have setters, so an
 * instance can be filled field by field as well as parsed. themeId links it to its post.
 */
package com.priratia.yingyu.bean;

import java.io.Serializable;

/** A comment or reply on a post (theme) of the other version. */
public class CvSnsThemeComment implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String themeId;
	public String userId;
	public String nickname;
	public String toNickname;
	public String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setToNickname(String toNickname) {
		this.toNickname = toNickname;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
