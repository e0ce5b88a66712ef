package com.priratia.yingyu.bean;

import java.io.Serializable;

/** A like on a post (theme) of the other version. */
public class CvSnsThemeZan implements Serializable {

	private static final long serialVersionUID = 1L;

	public String userId;
	public String nickname;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
