package com.priratia.yingyu.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A post (theme) of the other version's feed with its likes and comments. Author, text and time
 * (milliseconds) are what a feed row shows; the author's picture is under RequestPath.AVATAR_URL.
 */
public class GroupItemEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String userId;
	public String nickname;
	public String avatar;
	public String content;
	public String createTime;
	public List<CvSnsThemeComment> commentList;
	public List<CvSnsThemeZan> zanList;
}
