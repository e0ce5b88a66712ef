/*
 * Serializable holder of one circle entry as deserialized from the server. Only the like count,
 * comment count and like status have setters, so they are the only values that can change after
 * parsing. Nothing here sets defaults, so any field the source omits stays null.
 */
package com.priratia.yingyu.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A circle post, comment or reply as the server sends it. Counts and times are strings
 * (createtime in milliseconds).
 */
public class CircleMessage implements Serializable {

	/**
	 * Fixed, so a serialized instance still reads back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String pid;
	private String ownerid;
	private String mtype;
	private String pic;
	private String phone;
	private String nickname;
	private String content;
	private String createtime;
	private String praiseCount;
	private String discussCount;
	private String praiseStatus;
	/**
	 * Stays null when the source sent no images, since no initializer or setter fills it.
	 */
	private List<MessageImgs> msgImgs;

	public String getId() {
		return id;
	}

	public String getPid() {
		return pid;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public String getMtype() {
		return mtype;
	}

	public String getPic() {
		return pic;
	}

	public String getPhone() {
		return phone;
	}

	public String getNickname() {
		return nickname;
	}

	public String getContent() {
		return content;
	}

	public String getCreatetime() {
		return createtime;
	}

	public String getPraiseCount() {
		return praiseCount;
	}

	/**
	 * Counts are strings, so a caller must parse, change and format them back, for example "4" to
	 * "5".
	 */
	public void setPraiseCount(String praiseCount) {
		this.praiseCount = praiseCount;
	}

	public String getDiscussCount() {
		return discussCount;
	}

	public void setDiscussCount(String discussCount) {
		this.discussCount = discussCount;
	}

	public String getPraiseStatus() {
		return praiseStatus;
	}

	public void setPraiseStatus(String praiseStatus) {
		this.praiseStatus = praiseStatus;
	}

	public List<MessageImgs> getMsgImgs() {
		return msgImgs;
	}
}
