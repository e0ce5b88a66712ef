/*
 * Shows the user's followed contacts as a pinyin-sorted, checkable list with a letter sidebar, for
 * the group whose id arrives in the "GID" extra. onCreate injects the views, wires the click
 * listeners and the sidebar, then fetches the contacts over HTTP. The success callback replaces
 * members, sorts it, installs a CreateGroupAdapter and resets the selection map. Each row tap
 * flips that row's checkbox and records the new state under the row's position, both in the
 * adapter's static selection map and in booleanlist. Submit shows a progress dialog and starts a
 * background thread.
 */
package com.priratia.yingyu.module.chat.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.priratia.yingyu.module.contact.sort.PinyinComparator;
import com.priratia.yingyu.module.yingyu.adapter.CreateGroupAdapter;
import com.priratia.yingyu.util.RequestPath;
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

public class AddGroupUserActivity extends AppCompatActivity implements View.OnClickListener{
	
	private Context context;
	@ViewInject(R.id.right_letter)
	private MyLetterView letterSideBar;
	@ViewInject(R.id.dialog)
	private TextView dialog;
	@ViewInject(R.id.create_group_list)
	private ListView listView;
	@ViewInject(R.id.create_submit)
	private TextView submit;
	@ViewInject(R.id.back_btn)
	private Button back;
	private CreateGroupAdapter adapter;
	/**
	 * Replaced as a whole by each successful fetch; every position key in booleanlist and in the
	 * adapter's selection map is an index into this list.
	 */
	private List<User> members = new ArrayList<User>();
	private List<User> create_group_list = new ArrayList<User>();
	/**
	 * Row position to checked state; initBooleanList sets every index of the current members list
	 * to false after each load.
	 */
	private HashMap<Integer, Boolean> booleanlist = new HashMap<Integer, Boolean>();
	private User user;
	
	private static final int REFRESH_COMPLETE = 528;
	private CustomProgress customProgress = null;
	/**
	 * Saved in onPause and read only by setSelectionFromTop in initFirstLetter, which runs from
	 * onCreate, so a fresh instance restores position 0 with offset 0.
	 */
	int itemPosition;
	int top;
	private String gid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group_user_view);
		ViewUtils.inject(this);
		context = this;
		user = UserUtil.getUser(context);
		// Precondition: the launching intent must carry an extras bundle, or getExtras() returns
		// null and this line throws.
		gid = getIntent().getExtras().getString("GID");
		initEvent();
		// The sidebar is wired before any adapter exists, which is why its listener checks adapter
		// for null.
		initFirstLetter();
		getContactList();
	}
	
	private void initEvent() {
		listView.setOnItemClickListener(itemClickListener);
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Records the first visible row and its child's pixel offset from the list top; with no
		// child shown, top keeps its previous value.
		itemPosition = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(0);
		if (view != null) {
			top = view.getTop();
		}
	}
	
	private void initFirstLetter() {
		/**
		 * 初始化汉语拼音首字母弹出提示框
		 */
		letterSideBar.setTextView(dialog);
		letterSideBar
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		listView.setSelectionFromTop(itemPosition, top);
	}
	
	
	
	private class LetterListViewListener implements MyLetterView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// When the letter has a section, the list lands on that section's first position (the
			// list has no header row). When it has none (-1), the list goes back to the top.
			int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				listView.setSelection(position);
			}else{
				listView.setSelection(0);
			}
		}
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			CreateGroupAdapter.ViewHolder holder = (CreateGroupAdapter.ViewHolder) view.getTag();
			// 改变CheckBox的状态
			holder.check_del.toggle();
			// 将CheckBox的选中状况记录下来
			CreateGroupAdapter.getIsSelected().put(position,
					holder.check_del.isChecked());
			LogUtils.d("点击的item位置是--" + position);
			// booleanlist mirrors the checkbox, so tapping row 3 twice leaves 3 mapped to false
			// rather than removing the key.
			if (holder.check_del.isChecked()) {
				booleanlist.put(position, true);
			} else {
				booleanlist.put(position, false);
			}
		}
	};

	/**
	 * Resets every index to unchecked in both maps; get(i) is unboxed, so the adapter's map must
	 * already hold an entry for each index of members.
	 */
	private void defaultCheck() {
		booleanlist.clear();
		for (int i = 0; i < members.size(); i++) {
			booleanlist.put(i, false);
			if(CreateGroupAdapter.getIsSelected().get(i)) {
				CreateGroupAdapter.getIsSelected().put(i, false);
			}
		}
	}
	
	private void dataChanged() {
		adapter.notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_submit:
			customProgress = CustomProgress.show(context, "正在发出邀请...");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					
				}
			}).start();
			break;
		case R.id.back_btn:
			finish();
			break;

		default:
			break;
		}
	}
	
	private void getContactList() {
		LogUtils.d("获取ing" + RequestPath.GET_MY_FOCUS + user.id);
		HttpUtils httpUtils = new HttpUtils();
		// Sets the cache expiry to 0 so the GET is refetched each time rather than answered from
		// the xUtils response cache.
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_MY_FOCUS + user.id,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.d("获取我关注失败" + msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						try {
							JSONObject jsonObject = new JSONObject(msg.result);
							String data = jsonObject.getString("data");
								// A "data" value of "0" skips the update and leaves the list and
								// adapter as they were; a JSONException is only printed.
								if (!"0".equals(data)) {
									Gson gson = new Gson();
									members = gson.fromJson(data,
											new TypeToken<List<User>>() {
											}.getType());
									// Sorting by pinyin keeps each initial letter's rows
									// contiguous, which the sidebar's getPositionForSection lookup
									// depends on.
									Collections.sort(members,
											new PinyinComparator());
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
		if(booleanlist != null) {
			booleanlist.clear();
		}
		for (int i = 0; i < members.size(); i++) {
			booleanlist.put(i, false);
		}
	}
	
	
}
