/*
 * Fills the conversation-list rows from chat SDK conversations plus a separately synced list of
 * app users. Group rows use the locally cached group name and a fixed icon. Single-chat rows match
 * the conversation name against each user's phone to show a nickname and avatar, falling back to
 * the raw account. Every row shows the last message's digest, its time and an unread badge.
 * getMessageDigest is also used by the chat screen.
 */
package com.priratia.yingyu.module.yingyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.UserUtil;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 会话列表：群聊显示群名称，单聊显示对方昵称和头像，最后一条消息、时间和未读数
 */
public class EaseConversationAdapater extends BaseAdapter {
	private Context context;
	private List<EMConversation> conversations;
	private List<User> users = new ArrayList<User>();

	public EaseConversationAdapater(Context context, int resource, List<EMConversation> objects) {
		this.context = context;
		// The list is kept by reference, not copied.
		this.conversations = objects;
	}

	public void updateDatas(List<EMConversation> list) {
		conversations = list;
		notifyDataSetChanged();
	}

	/**
	 * Replaces the user list and redraws, so names and avatars appear once users arrive.
	 */
	public void syncUser(List<User> list) {
		users = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public EMConversation getItem(int position) {
		return conversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ease_row_chat_history, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		EMConversation conversation = conversations.get(position);
		String username = conversation.getUserName();
		if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
			EMGroup group = EMGroupManager.getInstance().getGroup(username);
			// Falls back to the group id when the group is not cached locally.
			holder.name.setText(group != null ? group.getGroupName() : username);
			holder.avatar.setImageResource(R.drawable.ease_group_icon);
		} else {
			User user = null;
			// The loop does not break, so with duplicate phones the last match wins.
			for (User u : users) {
				if (username.equals(u.phone)) {
					user = u;
				}
			}
			if (user != null) {
				holder.name.setText(UserUtil.getUserName(user));
				ToolImage.initImageLoader(context).displayImage(RequestPath.IP + user.pic, holder.avatar,
						ToolImage.getRaidoOptions(R.drawable.default_avatar));
			} else {
				// With no matching user, the account and default avatar are shown.
				holder.name.setText(username);
				holder.avatar.setImageResource(R.drawable.default_avatar);
			}
		}
		EMMessage last = conversation.getLastMessage();
		// A conversation with no messages shows an empty digest and time.
		holder.message.setText(last != null ? getMessageDigest(last) : "");
		holder.time.setText(last != null ? DateUtils.getTimestampString(new Date(last.getMsgTime())) : "");
		int unread = conversation.getUnreadMsgCount();
		// The badge is hidden at zero and shows the count otherwise.
		if (unread > 0) {
			holder.unread.setText(String.valueOf(unread));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 消息的文字摘要
	 */
	public static String getMessageDigest(EMMessage message) {
		// Text gives its body, files a fixed label, and any other type an empty string.
		if (message.getType() == EMMessage.Type.TXT) {
			return ((TextMessageBody) message.getBody()).getMessage();
		} else if (message.getType() == EMMessage.Type.FILE) {
			return "[文件]";
		}
		return "";
	}

	static class ViewHolder {
		TextView name;
		TextView message;
		TextView time;
		TextView unread;
		ImageView avatar;
	}
}
