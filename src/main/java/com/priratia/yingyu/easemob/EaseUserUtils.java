/*
 * Fills a name view and an avatar view for a chat account. A cached User is shown at once.
 * Otherwise the account text and default avatar are shown, then fetched from the server, cached
 * and applied. The name view's tag records the account the row was last asked to show, which lets
 * the async reply skip rows that have since been reused.
 */
package com.priratia.yingyu.easemob;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.UserUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按聊天账号显示用户的昵称和头像
 */
public class EaseUserUtils {

	/**
	 * 本地缓存有就直接显示，没有先显示账号和默认头像，再从服务器获取并缓存
	 */
	public static void setUserInfo(final Context context, final String username, final TextView nameView,
			final ImageView avatarView) {
		// The tag must be set before any early return so a later async reply can compare against
		// it.
		nameView.setTag(username);
		User user = (User) ACache.get(context).getAsObject(username);
		if (user != null) {
			show(context, user, nameView, avatarView);
			return;
		}
		nameView.setText(username);
		avatarView.setImageResource(R.drawable.default_avatar);
		// The account is appended straight to the path, followed by the signed-in user's id.
		new HttpUtils().send(HttpRequest.HttpMethod.GET, RequestPath.GET_USER_INFOB_BY_P + username + "&id="
				+ UserUtil.getUser(context).id, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String data = new JSONObject(responseInfo.result).getString("data");
					// A data value of "0" means no user; the placeholder name and default avatar
					// then stay.
					User u = "0".equals(data) ? null : JSONUtil.fromJson(data, User.class);
					if (u != null) {
						// The cache key is the returned phone, so later lookups hit only when it
						// equals the requested account.
						ACache.get(context).put(u.phone, u);
						// 控件已被复用显示别人时不再设置
						if (username.equals(nameView.getTag())) {
							show(context, u, nameView, avatarView);
						}
					}
				} catch (JSONException e) {
					// A malformed reply leaves the placeholder in place.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				// Failure only logs; the row keeps the account text and default avatar.
				LogUtils.d("获取用户信息失败" + s);
			}
		});
	}

	private static void show(Context context, User user, TextView nameView, ImageView avatarView) {
		nameView.setText(UserUtil.getUserName(user));
		ToolImage.initImageLoader(context).displayImage(RequestPath.IP + user.pic, avatarView,
				ToolImage.getRaidoOptions(R.drawable.default_avatar));
	}
}
