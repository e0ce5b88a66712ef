/*
 * Shows one conversation and sends text into it, for either a single peer or a group. The intent
 * gives the chat type and the conversation name. refresh reloads the full message list from the
 * chat SDK, marks it read and scrolls to the end. refresh runs on resume, on send, on send success
 * and on each new-message event from the listener registered in onCreate and removed in onDestroy.
 * Successful sends and incoming events also broadcast an update intent.
 */
package com.priratia.yingyu.module.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.easemob.EaseUserUtils;
import com.priratia.yingyu.module.chat.activity.ShowNormalFileActivity;
import com.priratia.yingyu.module.chat.utils.Constant;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.module.yingyu.activity.GroupChatOtherInfoActivity;
import com.priratia.yingyu.module.yingyu.adapter.EaseConversationAdapater;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.UserUtil;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天界面：单聊（userId 为对方账号）或群聊（chatType 为 2，groupId 为群id）
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener, EMEventListener {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points here, so an older
	 * instance being destroyed cannot wipe a newer one.
	 */
	public static ChatActivity activityInstance = null;
	private Context context;
	private int chatType;
	/** 对方账号或群id，也是会话的名字 */
	private String toChatUsername;
	/**
	 * The current user's phone, compared with each sender to style outgoing rows.
	 */
	private String myName;
	@ViewInject(R.id.chat_title)
	private TextView title;
	@ViewInject(R.id.chat_list)
	private ListView listView;
	@ViewInject(R.id.chat_input)
	private EditText input;
	@ViewInject(R.id.back_btn)
	private View backBtn;
	@ViewInject(R.id.chat_send)
	private View sendBtn;
	@ViewInject(R.id.chat_group_info)
	private View groupInfo;
	/**
	 * refresh replaces the contents in place, so the adapter keeps reading the same list object.
	 */
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	private MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		ViewUtils.inject(this);
		context = this;
		activityInstance = this;
		myName = UserUtil.getUser(context).phone;
		// A missing extra defaults to single chat.
		chatType = getIntent().getIntExtra(Constant.EXTRA_CHAT_TYPE, Constant.CHATTYPE_SINGLE);
		if (chatType == Constant.CHATTYPE_GROUP) {
			toChatUsername = getIntent().getStringExtra("groupId");
		} else {
			toChatUsername = getIntent().getStringExtra(Constant.EXTRA_USER_ID);
		}
		// Groups later replace this title with the group name in onResume.
		title.setText(getIntent().getStringExtra("userName"));
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		if (chatType == Constant.CHATTYPE_GROUP) {
			// The group-info button is shown and wired only in group chats.
			groupInfo.setVisibility(View.VISIBLE);
			groupInfo.setOnClickListener(this);
		}
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header rows, so position indexes messages directly.
				EMMessage message = messages.get(position);
				if (message.getType() == EMMessage.Type.FILE) {
					Intent intent = new Intent(context, ShowNormalFileActivity.class);
					// File messages open a viewer with their body as an extra; taps on other types
					// do nothing.
					intent.putExtra("msgbody", (FileMessageBody) message.getBody());
					startActivity(intent);
				}
			}
		});
		// Only new-message events are subscribed; onEvent posts its work to the UI thread.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从群资料等界面返回时重新读取会话（如聊天记录已清空）
		refresh();
		// The group title is re-read on every resume, since it may have changed on the group-info
		// screen.
		if (chatType == Constant.CHATTYPE_GROUP) {
			setGroupTitle();
		}
	}

	/**
	 * 群聊标题为群名称，本地没有该群时从服务器获取
	 */
	private void setGroupTitle() {
		// The local group cache is tried first; the server is queried only when it misses.
		EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
		if (group != null) {
			title.setText(group.getGroupName());
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					// The network call runs on a worker thread. Saving the group locally lets
					// later lookups here and in the conversation list find its name.
					final EMGroup g = EMGroupManager.getInstance().getGroupFromServer(toChatUsername);
					EMGroupManager.getInstance().createOrUpdateLocalGroup(g);
					runOnUiThread(new Runnable() {
						public void run() {
							title.setText(g.getGroupName());
						}
					});
				} catch (EaseMobException e) {
					// On failure the title keeps the name passed in the intent.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 重新读取会话消息并设为已读
	 */
	private void refresh() {
		List<EMMessage> all = EMChatManager.getInstance().getConversation(toChatUsername).getAllMessages();
		EMChatManager.getInstance().getConversation(toChatUsername).markAllMessagesAsRead();
		messages.clear();
		messages.addAll(all);
		adapter.notifyDataSetChanged();
		// Selecting the last index scrolls to the newest message.
		listView.setSelection(messages.size() - 1);
	}

	private void sendText(String content) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		if (chatType == Constant.CHATTYPE_GROUP) {
			// Single chats keep the message's default chat type.
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(content));
		// The receiver is the peer account or the group id, both held in toChatUsername.
		message.setReceipt(toChatUsername);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {
						refresh();
						sendBroadcast(new Intent("com.update.userinfo.message"));
					}
				});
			}

			@Override
			public void onError(int code, String error) {
				runOnUiThread(new Runnable() {
					public void run() {
						ShowToast.showToast(context, "发送失败");
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// Reloads immediately, before the send callback fires, and again on success.
		refresh();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		runOnUiThread(new Runnable() {
			public void run() {
				refresh();
				sendBroadcast(new Intent("com.update.userinfo.message"));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.chat_send:
			String content = input.getText().toString();
			// Only a completely empty field is skipped; the field is cleared before sending.
			if (content.length() > 0) {
				input.setText("");
				sendText(content);
			}
			break;
		case R.id.chat_group_info:
			Intent intent = new Intent(context, GroupChatOtherInfoActivity.class);
			intent.putExtra("GROUP_ID", toChatUsername);
			// The group name passed on is whatever the title currently shows.
			intent.putExtra("GROUP_Name", title.getText().toString());
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops events from reaching a finished activity.
		EMChatManager.getInstance().unregisterEventListener(this);
		if (activityInstance == this) {
			activityInstance = null;
		}
		super.onDestroy();
	}

	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_chat_message, parent, false);
			}
			final EMMessage message = messages.get(position);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.chat_row_avatar);
			TextView name = (TextView) convertView.findViewById(R.id.chat_row_name);
			TextView content = (TextView) convertView.findViewById(R.id.chat_row_content);
			// Uses the row's name view as the tag holder, so late replies for recycled rows are
			// ignored.
			EaseUserUtils.setUserInfo(context, message.getFrom(), name, avatar);
			content.setText(EaseConversationAdapater.getMessageDigest(message));
			((TextView) convertView.findViewById(R.id.chat_row_time))
					.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
			// Both branches set the avatar listener, because a recycled row may still carry the
			// listener from the other branch.
			if (message.getFrom().equals(myName)) {
				// 自己发的消息
				content.setBackgroundColor(0xFFC8E6C9);
				avatar.setOnClickListener(null);
			} else {
				content.setBackgroundColor(0xFFFFFFFF);
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the sender's profile; own messages have no avatar action.
						PersonalOtherInfoActivity.callMeInChat(message.getFrom(), context);
					}
				});
			}
			return convertView;
		}
	}
}
