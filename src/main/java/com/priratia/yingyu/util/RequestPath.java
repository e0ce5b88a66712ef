package com.priratia.yingyu.util;

/**
 * Builds every server endpoint as a fixed string from a host and port that can be overridden with
 * system properties. Constants ending in "=" or "?" expect the caller to append a parameter value,
 * as UserUtil does with a phone number. The others are complete paths used as they stand.
 */
public class RequestPath {
	//项目名称 baiwushiyinyu
    public static String hostName = System.getProperty("yingyu.host", "http://203.0.113.10");
    public static String portNum = System.getProperty("yingyu.port", "8080");
	public static final String IP = hostName+":"+portNum;
	public static final String ServerIp = IP+"/baiwushiyinyu/";

	
	/**
	 * The caller appends the phone number directly after "phone=".
	 */
	public static final String GetCode = ServerIp  + "user/getVerificationCode/?phone=";//验证码
	public static final String USER_REGIST = ServerIp  + "user/register/?";//注册
	public static final String USER_LOGIN = ServerIp + "user/login/";//登录
	/**
	 * The query string is left open at "id=", so the caller must supply the id, and any further
	 * parameters, in URL form.
	 */
	public static final String SAVE_UPDATE_USER=ServerIp+"user/update/?id=";//修改信息
	public static final String ADD_FRIEND=ServerIp+"user/addFriend/";//添加朋友
	public static final String GET_USER_INFOB_BY_P=ServerIp+"user/getUserInfoByPhone?phone=";//获取信息
	public static final String SET_PORTRAIT=ServerIp + "user/setPortrait";//修改头像
													
	public static final String ADD_MESSAGE=ServerIp+"message/addMessage";//发布新闻
	public static final String GET_ALL_MSH=ServerIp+"message/getAllMessages?currentUserid=";//获取所有新闻
	public static final String GET_MY_MSG=ServerIp+"message/getUserMessages";//获取我的新闻
	public static final String DELETE_MSG_BY_ID=ServerIp+"message/deleteMessageById?id=";//删除新闻
	public static final String GET_PINGLUN=ServerIp+"message/getReplyMessages?id=";//获取评论
	public static final String SEARCH_FRIENDS_BYID=ServerIp + "user/getUserInfo?id=";//获取好友信息
	public static final String SEARCH_FRIENDS=ServerIp + "user/getUsers";//搜索所有用户
	public static final String CREATE_GROUP=ServerIp + "group/createGroup";//创建群
	public static final String ADD_PRAISE=ServerIp + "praise/addPraise";//点赞
													 
	public static final String GET_ALL_CYY=ServerIp + "venturecamp/getVenturecamps?type=";//获取创业营
	public static final String GET_ALL_STUDENT=ServerIp + "venturecamp/getVenturecampUsers?currentUserid=";//查看全部同学信息
	public static final String GET_CLASS_BY_ID=ServerIp + "venturecamp/getVenturecampUsersById?id=";//根据创业营获取同学信息
	public static final String ADD_FOCUS=ServerIp + "user/addFocus";//添加关注

	public static final String GET_MY_FOCUS=ServerIp + "user/getFocus?id=";//获取我的关注
	public static final String GET_MY_FANS=ServerIp+"user/getFans?id=";//获取粉丝


	
	public static final String GET_ALL_SERVICES=ServerIp+"module/getAllModules";//乐活人生
	public static final String CANCELFOCUS=ServerIp+"user/cancelFocus";//取消关注
	public static final String UPDATE_PWD=ServerIp+"user/updatePwd";//修改密码

	public static final String ADD_TO_BLACKLIST=ServerIp+ "user/addToBlackList";//添加至黑名单
	/**
	 * GET_BLACKLIST takes an appended id. ADD_TO_BLACKLIST and REMOVE_BLACKLIST take no query
	 * string, so their parameters must be sent some other way, such as in the request body.
	 */
	public static final String GET_BLACKLIST=ServerIp+ "user/getBlackList?id=";
	public static final String REMOVE_BLACKLIST=ServerIp+"user/cancelBlackList";
	public static final String GET_NOTICES=ServerIp+"message/getNotices";

	public static final String GET_VERSION=ServerIp+"version/getVersion";
	
	// the other version's screens, on the same server (replies resultCode/message/data)
	public static final String DM_GET_MEGLIST=ServerIp+"dm/getThemes";
	public static final String DM_GET_USER_INFO=ServerIp+"dm/getUserInfo";
	public static final String DM_ZAN_TYPE_URL=ServerIp+"dm/zan";
	public static final String DM_ADD_PINGLUN_=ServerIp+"dm/addComment";
	public static final String DM_DEL_SNS=ServerIp+"dm/deleteTheme";
	public static final String DM_DEL_PINGLUN=ServerIp+"dm/deleteComment";
	public static final String DM_SAVE_UPDATE_USER=ServerIp+"dm/updateUser";
	public static final String DM_GET_CPMPANY_PLAN=ServerIp+"dm/getCompanyPlans";
	/**
	 * This resolves to the same URL as GET_MY_FOCUS.
	 */
	public static final String DM_GET_MY_FOCUS=ServerIp+"user/getFocus?id=";
	/**
	 * The caller appends the page number.
	 */
	public static final String DM_GET_ALL_NOTICES=ServerIp+"dm/getNotices?pageNo=";
	// avatar, cover and notice pictures are paths on the server, like pic
	public static final String AVATAR_URL=IP;
	public static final String COVER_URL=IP;
	public static final String NOTICE_URL=IP;

}
