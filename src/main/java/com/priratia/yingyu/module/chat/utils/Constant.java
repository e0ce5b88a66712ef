/*
 * Holds shared string keys for chat list items, message attributes and intent extras, along with
 * integer codes that tell apart single, group and chat-room conversations.
 */
package com.priratia.yingyu.module.chat.utils;

public class Constant {

	public static final String ACCOUNT_REMOVED = "account_removed";
	public static final String CHAT_ROBOT = "item_robots";
	public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
	public static final String GROUP_USERNAME = "item_groups";
	public static final String CHAT_ROOM = "item_chatroom";
	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
	public static final String EXTRA_USER_ID = "userId";
	public static final String EXTRA_CHAT_TYPE = "chatType";
	/**
	 * The three chat type codes are distinct integers from 1 to 3, which lets them be compared
	 * directly.
	 */
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	public static final int CHATTYPE_CHATROOM = 3;

}
