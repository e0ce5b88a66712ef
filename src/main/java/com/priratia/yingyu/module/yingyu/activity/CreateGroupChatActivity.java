/*
 * Lets the user pick contacts and create a group chat from them. onCreate first injects views and
 * wires listeners, then getContactList fetches the followed-user list in the background, sorts it
 * and builds the adapter. Each tap on a row flips its checkbox and records the state in
 * booleanlist under the same position as members. Submit turns the checked positions into a GET
 * query for group creation, and a returned group id opens ChatActivity in group mode.
 */
package com.priratia.yingyu.module.yingyu.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.MyLetterView;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.chat.utils.Constant;
import com.priratia.yingyu.module.contact.sort.PinyinComparator;
import com.priratia.yingyu.module.yingyu.adapter.CreateGroupAdapter;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群聊
 * 
 */
public class CreateGroupChatActivity extends AppCompatActivity implements
		View.OnClickListener {
	/**
	 * No message in this class is sent with this "what".
	 */
	private static final int REFRESH_COMPLETE = 528;
	/**
	 * Loaded once in onCreate; its id selects whose contacts are fetched, and its nickname, name,
	 * phone and id fill the creation query.
	 */
	private User user;
	private Context context;
	/**
	 * Replaced by the parsed, sorted list; its indexes are the list positions used by booleanlist
	 * and the adapter.
	 */
	private List<User> members = new ArrayList<User>();
	private List<User> searchmembers = new ArrayList<User>();

	/**
	 * initBooleanList seeds one false entry per member, so the submit loop over 0..size-1 finds a
	 * value at each index; taps then overwrite single entries.
	 */
	private HashMap<Integer, Boolean> booleanlist = new HashMap<Integer, Boolean>();// 记录哪个是被选中的

	@ViewInject(R.id.create_group_list)
	private ListView listView;
	@ViewInject(R.id.right_letter)
	private MyLetterView letterSideBar;// listview右侧栏,显示字母
	@ViewInject(R.id.dialog)
	private TextView dialog;
	@ViewInject(R.id.back_btn)
	private Button back;
	@ViewInject(R.id.create_submit)
	private TextView submit;
	
	

	/**
	 * Stays null until the contact request succeeds with data other than "0";
	 * LetterListViewListener checks for that.
	 */
	private CreateGroupAdapter adapter;
	private CustomProgress customProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_chat_view);
		ViewUtils.inject(this);
		context = this;
		user = UserUtil.getUser(context);
		initEvent();
		initFirstLetter();
		getContactList();

	}

	private void initEvent() {

		listView.setOnItemClickListener(itemClickListener);
		back.setOnClickListener(this);
		submit.setOnClickListener(this);

	}

	/**
	 * Set in onPause from the first visible row and its pixel offset; initFirstLetter passes both
	 * to setSelectionFromTop.
	 */
	int itemPosition;
	int top;

	@Override
	public void onPause() {
		super.onPause();
		itemPosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		// getChildAt(0) is null when no rows are laid out, and top then keeps its earlier value.
		if (v != null) {
			top = v.getTop();
		}

	}

	private void initFirstLetter() {
		letterSideBar.setTextView(dialog);
		letterSideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());
		listView.setSelectionFromTop(itemPosition, top);
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row's tag is the adapter's ViewHolder; the toggled state is copied into the
			// adapter's selection map and into booleanlist.
			CreateGroupAdapter.ViewHolder holder = (CreateGroupAdapter.ViewHolder) view.getTag();
			holder.check_del.toggle();
			CreateGroupAdapter.getIsSelected().put(position,
					holder.check_del.isChecked());
			LogUtils.d("点击的item位置是--" + position);
			if (holder.check_del.isChecked() == true) {
				booleanlist.put(position, true);
			} else {
				booleanlist.put(position, false);
			}

		}
	};

	/**
	 * 重置多选记录
	 */
	private void defaultCheck() {
		// Rebuilds booleanlist as all false for every member and unchecks the adapter entries that
		// are set, so the list shows no selection after a group is made.
		booleanlist.clear();
		for (int i = 0; i < members.size(); i++) {
			booleanlist.put(i, false);
			if (CreateGroupAdapter.getIsSelected().get(i)) {
				CreateGroupAdapter.getIsSelected().put(i, false);
			}
		}
	}

	/**
	 * 刷新listview的显示
	 */
	private void dataChanged() {
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_submit:
			customProgress = CustomProgress.show(context, "正在创建群组...");
			StringBuffer buffer = new StringBuffer();
			List<User> list = new ArrayList<User>();
			// Collects members at checked positions in list order; with booleanlist {0:false,
			// 1:true, 2:true} the list holds members 1 and 2.
			for (int i = 0; i < booleanlist.size(); i++) {
				if (booleanlist.get(i)) {
					list.add(members.get(i));
				}
			}
			LogUtils.d("谁是空的啊"+ buffer+ "---list---" + list);
			for (int i = 0; i < list.size(); i++) {
				// Indexed parameters per selected member; two picks give
				// "&users[0].userid=..&users[0].phone=..&users[1].userid=..&users[1].phone=..".
				buffer.append("&users[" + i + "].userid=" + list.get(i).id);
				buffer.append("&users[" + i + "].phone=" + list.get(i).phone);
				
			}
			LogUtils.d("谁是空的啊"+ list);

			
			StringBuilder sb = new StringBuilder();
			// Group name prefix falls back from nickname to name to phone; a blank nickname and
			// name "A" give "A的群聊", which Uri.encode percent-encodes.
			String gHead = StringUtil.isNotBlank(user.nickname) ? user.nickname : StringUtil.isNotBlank(user.name) ? user.name : user.phone;
			// The string starts with "?", so it is appended straight to CREATE_GROUP; description,
			// public flag and the 300-member cap are fixed values.
			sb.append("?name=").append(Uri.encode(gHead + "的群聊")).append("&phone=")
					.append(user.phone).append("&ownerId=").append(user.id)
					.append("&gdesc=").append("test").append("&gpublic=true")
					.append("&maxusers=300").append(buffer);
			String url = sb.toString();
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.CREATE_GROUP
					+ url, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String message) {
					LogUtils.d("创建群组失败" + message);
					customProgress.dismiss();
				}

				@Override
				public void onSuccess(ResponseInfo<String> msg) {
					// The progress dialog is dismissed on both outcomes, before the response is
					// parsed.
					customProgress.dismiss();
					LogUtils.d("创建群组成功" + msg.result);
					defaultCheck();

					String groupID;
					try {
						// The body is read as an object whose "data" is parsed again; getString
						// returns the JSON text even when "data" is a nested object.
						JSONObject job = new JSONObject(msg.result);
						String data = job.getString("data");
						JSONObject o = new JSONObject(data);
						groupID = o.getString("id");
						o.getString("name");

						// A blank id shows the failure toast; a JSONException is only printed,
						// with the dialog already gone.
						if (StringUtil.isNotBlank(groupID)) {
							ShowToast.showToast(context, "群聊创建成功");
							Intent intent = new Intent(context,
									ChatActivity.class);
							intent.putExtra("chatType", Constant.CHATTYPE_GROUP);
							intent.putExtra("groupId", groupID);
							startActivity(intent);
							// finish drops this picker, so Back from the chat does not return to
							// it.
							finish();
						} else {
							ShowToast.showToast(context, "群聊创建失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			LogUtils.d(RequestPath.CREATE_GROUP + url);
			break;
		case R.id.back_btn:

			finish();
			break;

		}
	}

	/**
	 * Cache expiry 0 makes each call hit the server. A "data" of "0" leaves members and the
	 * adapter unchanged. Otherwise the list is sorted before the adapter and the flags are built,
	 * so positions line up across all three.
	 */
	private void getContactList() {
		LogUtils.d("获取ing" + RequestPath.GET_MY_FOCUS + user.id);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_MY_FOCUS
				+ user.id, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String message) {
				LogUtils.d("获取我关注失败" + message);
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String data;
				try {
					JSONObject job = new JSONObject(info.result);
					data = job.getString("data");
					if (!"0".equals(data)) {
						Gson gson = new Gson();
						members = gson.fromJson(data,
								new TypeToken<List<User>>() {
								}.getType());
		                Collections.sort(members, new PinyinComparator());// 排序
						adapter = new CreateGroupAdapter(context, members);
						listView.setAdapter(adapter);
						initBooleanList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void initBooleanList() {
		if (booleanlist != null) {
			booleanlist.clear();
		}
		for (int i = 0; i < members.size(); i++) {
			booleanlist.put(i, false);
		}
	}

	private class LetterListViewListener implements
			MyLetterView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(String s) {
			// Jumps to the first row of the touched letter's section; with no adapter or no match
			// (-1) it goes to the top.
			int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				listView.setSelection(position);
			} else {
				listView.setSelection(0);
			}

		}
	}
}
