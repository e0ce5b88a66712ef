/*
 * Lists the members of one class chosen on the previous screen, sorted alphabetically, with a
 * letter side bar, a filter box and rows that open a profile. onCreate needs extras holding
 * classId and className. A blank classId shows nothing and sends no request, so adapter stays null
 * and the side bar and filter return at once. There is no offline cache: each time the screen
 * opens, the list comes only from the network reply, which replaces members and the adapter.
 */
package com.priratia.yingyu.module.contact.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.bean.Venturecamp;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.MyLetterView;
import com.priratia.yingyu.customview.SearchButton;
import com.priratia.yingyu.module.contact.adapter.AddressBookAdapter;
import com.priratia.yingyu.module.contact.sort.PinyinComparator;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AllUserByClasstActivity extends AppCompatActivity implements
		View.OnClickListener, SearchButton.AutoSearchListener {
	@ViewInject(R.id.all_students_listview)
	private ListView listView;
	@ViewInject(R.id.dialog)
	private TextView dialog;
	@ViewInject(R.id.back_btn)
	private Button back;
	@ViewInject(R.id.SearchButton)
	private SearchButton searchBtn;
	@ViewInject(R.id.by_head_title)
	private TextView by_head_title;

	private List<Venturecamp> classes = new ArrayList<Venturecamp>();
	/**
	 * Full list in PinyinComparator order, replaced as a whole by each successful fetch.
	 */
	private List<User> members = new ArrayList<User>();
	private Context context;
	private AddressBookAdapter adapter;
	private CustomProgress customProgress;
	@ViewInject(R.id.right_letter)
	private MyLetterView letterSideBar;

	/**
	 * Both are set from the launching Intent's extras: classid becomes part of the request URL and
	 * className the header title.
	 */
	String classid = "";
	String className = "";

	/**
	 * Rows handed to the adapter by autoSearch; while isSearchStatus is false it mirrors members
	 * in the same order.
	 */
	private List<User> searchmembers = new ArrayList<User>();
	private boolean isSearchStatus = false;
	/**
	 * First visible row index and its top offset in pixels, stored by onPause; both start at 0.
	 */
	int itemPosition;
	int top;

	/**
	 * Takes the row from the list the adapter currently shows, so position matches the tapped row,
	 * then passes the user to the profile screen under ADDFRIENDS.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent,
				android.view.View view, int position, long id) {
			User user = null;
			if (isSearchStatus) {
				user = searchmembers.get(position);
			} else {
				user = members.get(position);
			}
			Intent intent = new Intent(context, PersonalOtherInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("ADDFRIENDS", user);
			intent.putExtras(bundle);
			startActivity(intent);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_student_view);
		ViewUtils.inject(this);
		context = this;
		back.setOnClickListener(this);
		searchBtn.setSearchListener(this);
		listView.setOnItemClickListener(itemClickListener);
		// Called before the extras are read, so the side bar listener is set even when no list
		// ever loads.
		initFirstLetter();
		// getExtras() must be non-null: the screen has to be started with the classId and
		// className extras, as ContactBeidaActivity's row click does.
		classid = getIntent().getExtras().getString("classId");
		className = getIntent().getExtras().getString("className");

		// The title is set and the request sent only for a non-blank id.
		if (StringUtil.isNotBlank(classid)) {
			by_head_title.setText("" + className);
			getAllStudent();
		}
	}

	private void getAllStudent() {
		customProgress = CustomProgress.show(context, "");
		// 5000 ms timeout. For class id 7 and user id 42 the URL is GET_CLASS_BY_ID followed by
		// "7&currentUserid=42".
		HttpUtils http = new HttpUtils(5000);
		LogUtils.d("请求" + RequestPath.GET_CLASS_BY_ID + classid);
		http.send(
				HttpRequest.HttpMethod.GET,
				RequestPath.GET_CLASS_BY_ID + classid + "&currentUserid="
						+ UserUtil.getUser(context).id,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.d("错误" + msg);
						customProgress.dismiss();
						ShowToast.showToast(context, "获取全部成员失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						customProgress.dismiss();
						LogUtils.d("请求成功" + msg.result);
						try {
							JSONObject object = new JSONObject(msg.result);
							// The text "0" in data means failure; any other value is parsed as a
							// JSON list of users. A missing data key throws JSONException, which
							// is only printed.
							String status = object.getString("data");
							if ("0".equals(status)) {
								ShowToast.showToast(context, "获取全部成员失败");
							} else {
								Gson gson = new Gson();
								members = gson.fromJson(status,
										new TypeToken<List<User>>() {
										}.getType());
								Collections.sort(members,
										new PinyinComparator());
								// Nothing is written to the cache here, so every visit fetches the
								// list again.
								adapter = new AddressBookAdapter(context,
										members);
								listView.setAdapter(adapter);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	private void initFirstLetter() {
		letterSideBar.setTextView(dialog);
		letterSideBar
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		listView.setSelectionFromTop(itemPosition, top); // 设置选中状
	}

	@Override
	public void onPause() {
		// If no child view exists yet, top keeps its earlier value.
		super.onPause();
		itemPosition = listView.getFirstVisiblePosition(); // 取得ListView滚动后顶端可见部分表项的位置。
		View view = listView.getChildAt(0);
		if (view != null) {
			top = view.getTop(); // 取得第一个表项的顶部的位置
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}

	}

	private class LetterListViewListener implements
			MyLetterView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// no list loaded yet
			if (adapter == null) {
				return;
			}
			// Only the first character of the touched letter is looked up; -1 means no row starts
			// with it, and the list jumps to the top.
			int position = adapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				listView.setSelection(position);
			} else {
				listView.setSelection(0);
			}
		}

	}

	@Override
	public void autoSearch() {
		// no list loaded yet
		if (adapter == null) {
			return;
		}
		// Cleared on each call so results from earlier text don't remain.
		searchmembers.clear();
		String searchContext = searchBtn.search_content.getText().toString();
		// Non-empty text keeps members whose toString() contains it (case-sensitive) and sets
		// isSearchStatus. Empty text restores every member and clears the flag.
		if (searchContext.length() > 0) {
			for (int i = 0; i < members.size(); i++) {
				if (members.get(i).toString().contains(searchContext)) {
					searchmembers.add(members.get(i));
				}
			}
			adapter.updateDatas(searchmembers);
			isSearchStatus = true;
		} else {
			isSearchStatus = false;
			searchmembers.addAll(members);
			adapter.updateDatas(searchmembers);
		}
	}

}
