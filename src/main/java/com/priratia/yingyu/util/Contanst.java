/*
 * Holds shared string constants: storage folder names, the base path on the SD card,
 * SharedPreferences keys, broadcast action names and the ACache key for the cached user. Every
 * member is public static final, so callers read them directly. The folder constants start with
 * "/" and are meant to be joined onto SDPATH, as PaperStringUtil does. SDPATH is the only value
 * computed at run time. It calls SDCardUtils when the class is first loaded, so the SD card path
 * is fixed for the life of the process.
 */
package com.priratia.yingyu.util;

/**常量
 * @ClassName: Contanst  
 * @Description: 直接引用静态的就行
 *
 */
public class Contanst {
	// 存储路径
	public static final String PROJECT_ROOT = "YINGYU";
	public static final String SHAREROOT = "YINGYU";
	public static final String NEWSPAPER_IMAGE_DIRECTORY = "/image";
	public static final String NEWSPAPER_VOICE_DIRECTORY = "/voice";
	public static final String NEWSPAPER_BG_DIRECTORY = "/bg";
	public static final String NEWSPAPER_TEMP_DIRECTORY = "/temp";
	public static final String NEWSPAPER_ROOT_DIRECTORY = "/newspaper";
	/**
	 * Ends with "/", so joining it with a suffix that starts with "/" gives a double slash. For
	 * example, SDPATH + "/newspaper" gives ".../YINGYU//newspaper".
	 */
	public static final String SDPATH = SDCardUtils.getSDCardPath()+"/"+SHAREROOT+"/";
	
	
	
	
	public static final String SERVICE_A_URL = "http://www.baidu.com";	
	public static final String SHARE_SOUND_STATUS = "SOUND_CUE";	
	public static final String SHARE_VIBRA_STATUS = "VIBRA_CUE";
	public static final String SHARE_CHAT_FiRST_POSITION = "CHAT_FIRST_POS";
	public static final String SHARE_PORT = "PROTNUM";
	public static final String SHARE_HOST = "HOST";
	public static final String SHARE_USERNAME = "USER_NAME";
	public static final String SHARE_USERAGE = "USER_AGE";
	public static final String SHARE_USERGENDER = "USER_GENDER";
	public static final String SHARE_USER_SOUND = "SHARE_USER_SOUND";
	public static final String SHARE_USER_CODE = "USER_CODE_ID";
	public static final String SHARE_RECEIVER_NEW_MSG = "RECEIVER_NEW_MESSAGE";
	public static final String SHARE_LOGIN_USERNAME = "LOGIN_USERNAME";
	public static final String SHARE_LOGIN_PASSWORD = "LOGIN_PASSWORD";
	public static final String SHARE_GROUP_RECEIVER_STATE = "SHARE_GROUP_RECEIVER_STATE";
	
	//中间内容的背景
	public static final String CHAT_BG_ID = "CHAT_BG_ID";
	public static final String AUTO_LOGIN = "AUTO_LOGIN";
	public static final String ISFIRST = "IS_FIRST";
	// 用户信息
	public static final String ACTION_UPDATEINFO = "com.update.userinfo";
	public static final String ACTION_UPDATE_MESSAGE = "com.update.userinfo.message";
	public static final String ACTION_UPDATECONTACT = "com.update.userinfo.contact";
    public static final String ACTION_UPDATE_GROUPINFOP = "com.update.group.info";//群信息发生改变
	public static final String ACTION_UPDATEPINGJIA = "com.update.pingjia";
	public static final String ACTION_UPDATEPINGJIA_NUM = "com.update.pingjia.delete";
    public static final String ACTION_TO_YINGYUQUAN = "com.to.yingyuquan";
	/**
	 * Key under which UserUtil stores and reads the logged-in User object in ACache.
	 */
	public static final String ACACHE_USER = "USER_INFO_ACACHE";

	

}
