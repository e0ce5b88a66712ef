package com.priratia.yingyu.util;

import android.content.Context;

import com.priratia.yingyu.bean.CircleMessage;
import com.priratia.yingyu.bean.User;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the logged-in user cached in ACache under Contanst.ACACHE_USER, writes company changes
 * back to that cache, and picks a display name from a User or a CircleMessage by trying fields in
 * a fixed order.
 */
public class UserUtil {
	public static User getUser(Context context) {
		ACache mAcache = ACache.get(context);
		User user = (User) mAcache.getAsObject(Contanst.ACACHE_USER);
		return user;
	}

	/**
	 * Tries nickname, then name, then phone, taking the first one StringUtil reports as not blank.
	 * The phone is returned even if it is blank too.
	 */
	public static String getUserName(User u) {
		if (StringUtil.isNotBlank(u.nickname)) {
			return u.nickname;
		} else if (StringUtil.isNotBlank(u.name))
			return u.name;
		else
			return u.phone;
	}

	/** 更新缓存用户的公司名和公司简介 */
	public static void updateUserCompany(Context context, String company, String companyInfo) {
		// Reads the whole cached object, changes two fields and writes the whole object back under
		// the same key. Edits made elsewhere to the cached user between the read and the put are
		// overwritten.
		User user = getUser(context);
		user.company = company;
		user.companyInfo = companyInfo;
		ACache.get(context).put(Contanst.ACACHE_USER, user);
	}

	/**
	 * Falls back to the phone only when the nickname is blank. Unlike getUserName, there is no
	 * name step.
	 */
	public static String getCiremessageUserName(CircleMessage c) {
		if (StringUtil.isNotBlank(c.getNickname())) {
			return c.getNickname();
		} else
			return c.getPhone();
	}

	/**
	 * 根据电话号码获取
	 * 
	 * @param username
	 * @return
	 */
	public static User getUserFromServer(String username) {
		final User uu = null;
		HttpUtils httpUtils = new HttpUtils();
		// Sends an asynchronous GET with the phone number appended to GET_USER_INFOB_BY_P. The
		// callbacks run after this method has already returned.
		httpUtils.send(HttpRequest.HttpMethod.GET,
				RequestPath.GET_USER_INFOB_BY_P + username,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						JSONObject s;
						try {
							s = new JSONObject(msg.result);
							// Reads the "data" field as a string and compares it with "0". A
							// missing field throws JSONException, which is caught and printed
							// below.
							String data = s.getString("data");
							if ("0".equals(data)) {

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
		return uu;
	}

}
