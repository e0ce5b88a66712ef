/*
 * Shows the current user's contact list fetched from RequestPath.GET_MY_FOCUS, sorted with
 * PinyinComparator, under a header row of shortcut entries, with a letter side bar for jumping and
 * a search box for filtering. On each view creation it first shows the JSON list cached in ACache,
 * then requests the server asynchronously; a successful reply replaces members, re-caches the raw
 * JSON, rebuilds the adapter and reapplies the current search text. A
 * "com.update.userinfo.contact" broadcast repeats the request. The fields members, searchmembers
 * and isSearchStatus are shared by the search, the adapter and the item click handler, which picks
 * its list by isSearchStatus. The scroll position saved in onPause is restored when the view is
 * shown again.
 */
package com.priratia.yingyu.module.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.MyLetterView;
import com.priratia.yingyu.customview.SearchButton;
import com.priratia.yingyu.module.contact.activity.ContactBeidaActivity;
import com.priratia.yingyu.module.contact.activity.ContactGroupChatActivity;
import com.priratia.yingyu.module.contact.activity.ContactHuaTiActivity;
import com.priratia.yingyu.module.contact.activity.ContactMyFansActivity;
import com.priratia.yingyu.module.contact.activity.SearchFriendActivity;
import com.priratia.yingyu.module.contact.adapter.AddressBookAdapter;
import com.priratia.yingyu.module.contact.sort.PinyinComparator;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.RequestPath;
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

public class Contact_Fragment extends Fragment implements View.OnClickListener,
		SearchButton.AutoSearchListener {
	/**
	 * Handed to the letter side bar in initFirstLetter and not used anywhere else here.
	 */
	@ViewInject(R.id.dialog)
	private TextView dialog;

	@ViewInject(R.id.SearchButton)
	private SearchButton searchBtn;

	@ViewInject(R.id.right_letter)
	private MyLetterView letterSideBar;

	@ViewInject(R.id.friend_list)
	private ListView listView;

	@ViewInject(R.id.found_jia)
	private ImageView found_jia;

	/**
	 * Header shortcut rows; each one is routed to onClick by its view id.
	 */
	private LinearLayout myFans;
	private LinearLayout groupChat;
	private LinearLayout beidaChuangye;
	private LinearLayout hangyehuati;

	private Context context;

	/**
	 * Full contact list; it is replaced as a whole by cacheData and by each successful network
	 * reply.
	 */
	private List<User> members = new ArrayList<User>();
	/**
	 * List the adapter actually shows after autoSearch; cleared and refilled on every call, and
	 * equal to members when the search text is empty.
	 */
	private List<User> searchmembers = new ArrayList<User>();
	/**
	 * Rebuilt for every new list; cacheData sets it on both branches, so it is non-null before any
	 * letter touch or search.
	 */
	private AddressBookAdapter adapter;

	private User user;
	private CustomProgress customProgress;

	/**
	 * Kept across onCreateView calls so the list and header survive when the fragment's view is
	 * recreated.
	 */
	private View mView;

	private View mHeaderView;

	/**
	 * True while the search box has text; tells the click handler to index into searchmembers
	 * instead of members.
	 */
	private boolean isSearchStatus = false;
	/**
	 * Scroll state saved in onPause; e.g. first visible row 5 whose top sits at -40px gives
	 * itemPosition 5, top -40, and setSelectionFromTop(5, -40) brings back the same view.
	 */
	int itemPosition;
	int top;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// A view can have only one parent, so a reused view is detached from its old container
		// before it is returned again.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_contact_main_view, null);
		} else {
			ViewGroup group = (ViewGroup) mView.getParent();
			if (group != null) {
				group.removeView(mView);
			}
		}
		// Rebinds every @ViewInject field from mView, which must happen before any of those fields
		// is used below.
		ViewUtils.inject(this, mView);
		context = getActivity();
		// getContactList reads user.id, so this must return a user.
		user = UserUtil.getUser(context);

		// The header is added before any adapter is set, because older ListView versions reject
		// addHeaderView after setAdapter. The kept view keeps its header and the receiver stays
		// registered, so both are set up only once.
		if (mHeaderView == null)
			initHeadView();
		initFirstLetter();
		if (receiver == null)
			initReceiver();

		cacheData();// 初始化完之后，显示缓存数据

		// The request is asynchronous, so the cached list stays on screen until onSuccess replaces
		// it.
		getContactList();// 获取网络数据

		return mView;
	}

	/**
	 * Reads the JSON string that getContactList stores under "OFFLINE_MY_CONTACT". With no cache
	 * it still sets an adapter over the current members, which is empty on first creation.
	 */
	private void cacheData() {

		String json = ACache.get(context).getAsString("OFFLINE_MY_CONTACT");
		if (!StringUtil.isBlank(json)) {
			// 得到的就是json字符串
			LogUtils.d("得到的离线数据是" + json);
			Gson gson = new Gson();
			members = gson.fromJson(json, new TypeToken<List<User>>() {
			}.getType());// 一定要和之前存储的时候User保持一致
			// The cache holds the unsorted server string, so sorting happens on every load.
			Collections.sort(members, new PinyinComparator());

			// 初次显示
			adapter = new AddressBookAdapter(context, members);
			listView.setAdapter(adapter);
		} else {
			adapter = new AddressBookAdapter(context, members);
			listView.setAdapter(adapter);
			LogUtils.d("离线数据为空" + json);

		}
	}

	private void getContactList() {
		LogUtils.d("获取ing" + RequestPath.GET_MY_FOCUS + user.id);
		HttpUtils httpUtils = new HttpUtils();
		// An expiry of 0 disables the xUtils GET cache, so the refetch after a broadcast reaches
		// the server instead of receiving the earlier response.
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_MY_FOCUS + user.id,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// Only logs, so the list keeps whatever cacheData showed.
						LogUtils.d("获取我关注失败" + msg);

					}

					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						LogUtils.d("获取我关注的成功" + msg.result);
						String getFocusInfo = null;
						try {
							JSONObject jsonObject = new JSONObject(msg.result);
							// "data" is read as a string; the value "0" means no list, and members
							// is then left as it was.
							getFocusInfo = jsonObject.getString("data");
							if (!"0".equals(getFocusInfo)) {
								Gson gson = new Gson();
								members = gson.fromJson(getFocusInfo,
										new TypeToken<List<User>>() {
										}.getType());
								// 这一步也是缓存
								ACache.get(context).put("OFFLINE_MY_CONTACT",
										getFocusInfo);// 这时候的存储是json字符串

								Collections.sort(members,
										new PinyinComparator());

								adapter = new AddressBookAdapter(context,
										members);
								listView.setAdapter(adapter);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Runs after the try even for "0" or a JSON error, so the adapter always
						// wraps the current members.
						adapter = new AddressBookAdapter(context, members);
						listView.setAdapter(adapter);
						autoSearch();// the new list keeps the text typed in the search box
					}

				});
	}

	private void initFirstLetter() {
		letterSideBar.setTextView(dialog);
		letterSideBar
				.setOnTouchingLetterChangedListener(new LetterListViewListener());

		listView.setSelectionFromTop(itemPosition, top);// 我在详情回来的时候把之前的位置定上
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id: found_jia opens the friend search and each header row opens its
		// own activity.
		switch (v.getId()) {
		case R.id.found_jia:
			Intent intent = new Intent(context, SearchFriendActivity.class);
			intent.putExtra("TYPE", "添加好友");
			startActivity(intent);
			break;

		case R.id.my_fans:
			AppUtils.startAct(context, ContactMyFansActivity.class);
			break;

		case R.id.group_chat:
			AppUtils.startAct(context, ContactGroupChatActivity.class);
			break;

		case R.id.beidachuangyeying:
			AppUtils.startAct(context, ContactBeidaActivity.class);
			break;

		case R.id.hanyehuati:
			AppUtils.startAct(context, ContactHuaTiActivity.class);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		itemPosition = listView.getFirstVisiblePosition();
		// getChildAt(0) is null while the list has no rows; top then keeps its previous value.
		View itemView = listView.getChildAt(0);
		if (itemView != null) {
			top = itemView.getTop();
		}
	}

	private class LetterListViewListener implements
			MyLetterView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// The adapter position does not count the header, which takes list row 0, hence the
			// +1; e.g. adapter position 3 selects list row 4. When the adapter returns -1 for a
			// letter, the list jumps to the top.
			int position = adapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				listView.setSelection(position + 1);
			} else {
				listView.setSelection(0);
			}
		}

	}

	private void initHeadView() {
		// found_jia lives in the fragment layout rather than the header, but its listener is set
		// here so that it is also bound only once.
		found_jia.setOnClickListener(this);
		mHeaderView = LayoutInflater.from(context).inflate(
				R.layout.view_addressbkkm_rec_account_item, null);
		myFans = (LinearLayout) mHeaderView.findViewById(R.id.my_fans);
		groupChat = (LinearLayout) mHeaderView.findViewById(R.id.group_chat);
		beidaChuangye = (LinearLayout) mHeaderView
				.findViewById(R.id.beidachuangyeying);
		hangyehuati = (LinearLayout) mHeaderView.findViewById(R.id.hanyehuati);
		myFans.setOnClickListener(this);
		groupChat.setOnClickListener(this);
		beidaChuangye.setOnClickListener(this);
		hangyehuati.setOnClickListener(this);
		searchBtn.setSearchListener(this);
		listView.addHeaderView(mHeaderView);
		listView.setAdapter(null);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onDestroy() {
		unregisterAll();
		super.onDestroy();
	}

	private void unregisterAll() {
		// The receiver was registered on the hosting activity, so it is unregistered from that
		// same activity.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver;

	private void initReceiver() {// 收到联系人更新广播时重新获取列表
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.update.userinfo.contact".equals(intent.getAction())) {
					LogUtils.d("收到广播");
					getContactList();// 获取网络信息

				}
			}
		};
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.update.userinfo.contact");
		// Registered once on the activity, it stays active while the fragment's view is recreated,
		// until onDestroy.
		getActivity().registerReceiver(receiver, mFilter);
	}

	@Override
	public void autoSearch() {
		searchmembers.clear();
		String searchContext = searchBtn.search_content.getText().toString();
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

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			User user;
			// position 0 is the header view
			if (isSearchStatus) {
				// The adapter is showing the filtered list, so indexes come from searchmembers;
				// e.g. tapping list row 3 opens searchmembers index 2.
				user = searchmembers.get(position - 1);
			} else {
				user = members.get(position - 1);
			}
			Intent intent = new Intent(context, PersonalOtherInfoActivity.class);
			Bundle bundle = new Bundle();
			// Passed whole under "ADDFRIENDS", which requires User to be Serializable.
			bundle.putSerializable("ADDFRIENDS", user);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

}
