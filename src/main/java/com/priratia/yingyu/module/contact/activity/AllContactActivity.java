/*
 * Shows every member in one alphabetical list with a letter side bar and a filter box, and each
 * row opens that person's profile. onCreate first draws the list from the JSON cached under
 * OFF_ALL_USER, then requests a fresh list for the current user. A successful reply replaces
 * members, rewrites the cache, builds a new adapter and runs the filter again. The members,
 * searchmembers and isSearchStatus fields are shared by the filter, the row click handler and the
 * side bar, and the side bar and filter do nothing until an adapter exists.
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
import com.priratia.yingyu.util.ACache;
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

/**
 * Registers itself as the SearchButton's search listener, so autoSearch is called from the search
 * box.
 */
public class AllContactActivity extends AppCompatActivity implements
		View.OnClickListener, SearchButton.AutoSearchListener {
	@ViewInject(R.id.all_students_listview)
	private ListView listView;
	@ViewInject(R.id.dialog)
	private TextView dialog;
	@ViewInject(R.id.back_btn)
	private Button back;
	@ViewInject(R.id.SearchButton)
	private SearchButton searchBtn;

	private List<Venturecamp> classes = new ArrayList<Venturecamp>();
	/**
	 * Full list in PinyinComparator order; cacheData and each successful fetch replace the whole
	 * list rather than changing it in place.
	 */
	private List<User> members = new ArrayList<User>();
	private Context context;
	private AddressBookAdapter adapter;
	private CustomProgress customProgress;
	@ViewInject(R.id.right_letter)
	private MyLetterView letterSideBar;
	/**
	 * Rows given to the adapter by autoSearch; when isSearchStatus is false it holds all members
	 * in the same order as members.
	 */
	private List<User> searchmembers = new ArrayList<User>();
	private boolean isSearchStatus = false;
	/**
	 * Scroll state saved in onPause (first visible row index and that row's top offset in pixels)
	 * and applied by initFirstLetter; both start at 0.
	 */
	int itemPosition;
	int top;

	/**
	 * Picks the list the adapter is showing, so position maps to the tapped row: with the filter
	 * showing 3 matches, position 2 is searchmembers.get(2), not members.get(2). The user is
	 * passed to the profile screen as a Serializable under ADDFRIENDS.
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
		// The cached list is drawn first so the screen has rows while the request runs; the reply
		// replaces it later.
		cacheData();
		getAllStudent();
		initFirstLetter();
	}

	private void cacheData() {
		// A blank or absent cache only logs, leaving members empty and adapter null.
		String offlineResult = ACache.get(context).getAsString("OFF_ALL_USER");
		if (!StringUtil.isBlank(offlineResult)) {
			LogUtils.d("得到的离线数据是" + offlineResult);
			Gson gson = new Gson();
			members = gson.fromJson(offlineResult,
					new TypeToken<List<User>>() {
					}.getType());
			// Sorted before the adapter is built, so rows appear in PinyinComparator order.
			Collections.sort(members, new PinyinComparator());
			adapter = new AddressBookAdapter(context, members);
			listView.setAdapter(adapter);
		} else {
			LogUtils.d("离线数据为空" + offlineResult);
		}
	}

	private void getAllStudent() {
		customProgress = CustomProgress.show(context, "");
		// 10000 ms timeout; the URL is the GET_ALL_STUDENT path with the logged-in user's id
		// appended.
		HttpUtils http = new HttpUtils(10000);
		http.send(
				HttpRequest.HttpMethod.GET,
				RequestPath.GET_ALL_STUDENT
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
							// The data value decides the outcome: the text "0" means failure,
							// anything else is parsed as a JSON list of users. A reply without a
							// data key throws JSONException, which is printed and leaves the
							// current list as it was.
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
								// The raw data text is cached so the next launch's cacheData can
								// draw it before the network answers.
								ACache.get(context).put("OFF_ALL_USER", status);
								// A new adapter over the new members list keeps row positions in
								// step with members.get in the click handler.
								adapter = new AddressBookAdapter(context,
										members);
								listView.setAdapter(adapter);
								autoSearch();// the new list keeps the text typed in the search box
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
			// Only the first character of the touched letter is used. Touching "M" asks the
			// adapter for the first row of section 'M'; -1 means no such row, and the list scrolls
			// to the top instead.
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
		// Cleared first so repeated calls don't pile up earlier matches.
		searchmembers.clear();
		// Matching is a case-sensitive substring test on each User's toString().
		String searchContext = searchBtn.search_content.getText().toString();
		// Text "li" keeps every member whose toString contains "li" and sets isSearchStatus. Empty
		// text copies all members back and clears the flag, so clicks index members again.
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
