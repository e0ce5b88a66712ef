/*
 * Lets the user pick contacts to add to an existing chat group. onCreate reads the group id from
 * the "GINFO" extra and loads that group's current members from the local group manager. It then
 * fetches the user's followed contacts over HTTP, and the callback sorts them, drops anyone
 * already in the group and builds the list with every row unchecked. Row taps are recorded by
 * position, and submit maps the checked positions back to cvId values. From a worker thread these
 * are added directly when the current user owns the group, or sent as invitations otherwise.
 */
package com.priratia.yingyu.module.yingyu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.priratia.yingyu.tool.swipebacklayout.activity.SwipeBackActivity;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 选择要添加到群聊的成员
 * 
 */
public class AddGroupUserActivity extends SwipeBackActivity implements
		View.OnClickListener {
	@ViewInject(R.id.back_btn)
	private Button back;
	@ViewInject(R.id.dialog)
	private TextView dialog;
	@ViewInject(R.id.create_submit)
	private TextView submit;
	@ViewInject(R.id.create_group_list)
	private ListView listView;
	// 右边首字母
	@ViewInject(R.id.right_letter)
	private MyLetterView letterSideBar;
	private CreateGroupAdapter adapter;
	private List<User> members = new ArrayList<User>();
	private List<User> searchmembers = new ArrayList<User>();
	/**
	 * Maps each row position in members to whether it is checked; initBooleanList fills keys 0 to
	 * members.size()-1, and submit reads them in that order.
	 */
	private HashMap<Integer, Boolean> booleanlist = new HashMap<Integer, Boolean>();

	private CustomProgress customProgress = null;
	private static final int REFRESH_COMPLETE = 528;
	private Context context;
	/**
	 * cvId values of users already in the group; it stays empty when no group id is given, so no
	 * contacts are filtered out.
	 */
	List<String> oldMembers = new ArrayList<String>();

	/**
	 * Collects the chosen cvIds; groupUserStrings starts as a zero-length array, so toArray
	 * returns a new array sized to this list.
	 */
	List<String> memberStrings = new ArrayList<String>();
	String[] groupUserStrings = {};
	private User user;

	/**
	 * Stays null when no group was loaded, which submit checks before sending anything.
	 */
	private EMGroup mGroup;
	/**
	 * ListView选中位置
	 */
	int itemPosition;
	/**
	 * ListView某位置距离头部位置
	 */
	int top;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group_user_view);
		x.view().inject(this);
		context = this;
		user = UserUtil.getUser(context);
		gid = getIntent().getStringExtra("GINFO");
		initEvent();
		initFirstLetter();
		// The existing members must be known before getContactList runs, because its callback
		// filters against oldMembers.
		if (StringUtil.isNotBlank(gid)) {
			mGroup = EMGroupManager.getInstance().getGroup(gid);
			oldMembers = mGroup.getMembers();
		}
		ShowToast.showToast(context, "已经在群中的成员不显示在此列表中~");
		getContactList();

	}

    /**
     * 初始化ListemView的监听事件
     */
    private void initEvent() {
        listView.setOnItemClickListener(itemClickListener);
        back.setOnClickListener(this);
        submit.setOnClickListener(this);
    }

    /**
     * ListItem点击处理事件
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The row view's tag is cast to CreateGroupAdapter.ViewHolder; toggling its checkbox
            // yields the new state that is stored below.
            CreateGroupAdapter.ViewHolder holder = (CreateGroupAdapter.ViewHolder) view.getTag();
            holder.check_del.toggle();
            // 将CheckBox的选中状况记录下来
            CreateGroupAdapter.getIsSelected().put(position, holder.check_del.isChecked());
            LogUtil.d("点击的item位置是--" + position);
            // booleanlist mirrors the checkbox for the same position, and it is the only map
            // submit reads.
            if (holder.check_del.isChecked()) {
                booleanlist.put(position, true);
            } else {
                booleanlist.put(position, false);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // 记录第一个Item
        itemPosition = listView.getFirstVisiblePosition();
        // 记录第一个Item距离ListView顶部的距离
        View view = listView.getChildAt(0);
        // getChildAt(0) is null when no rows are shown, and then the previous offset is kept.
        if (view != null) {
            top = view.getTop();
        }
    }

    /**
     * 初始化搜索的字母
     */
    private void initFirstLetter() {
        // 设置右边首字母
        letterSideBar.setTextView(dialog);
        letterSideBar
                .setOnTouchingLetterChangedListener(new LetterListViewListener());
        // 使当前选中项恢复选中前的位置
        listView.setSelectionFromTop(itemPosition, top);
    }

    /**
     * 取消ListView原有的选中状态
     */
    private void defaultCheck() {
        // Rebuilds booleanlist as all false and unchecks any position still set in the adapter's
        // selection map, which is reached through a static accessor rather than through this
        // activity instance.
        booleanlist.clear();
        for (int i = 0; i < members.size(); i++) {
            booleanlist.put(i, false);
            if (CreateGroupAdapter.getIsSelected().get(i)) {
                CreateGroupAdapter.getIsSelected().put(i, false);
            }
        }
    }

    /*
     * 刷新ListView数组
     */
    private void dataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * 监听右边字母的位置
     */
	private class LetterListViewListener implements
            MyLetterView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(String letter) {
            // Maps the first character of the touched letter to the first row of that section;
            // before contacts load the adapter is null, and that case, like a result of -1,
            // scrolls to row 0.
            int position = adapter == null ? -1 : adapter.getPositionForSection(letter.charAt(0));
            if (position != -1) {
                listView.setSelection(position);
            } else {
                listView.setSelection(0);
            }
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.create_submit:
            // With no group (a blank or missing "GINFO") there is nothing to add to.
            if (mGroup == null) {
                ShowToast.showToast(context, "添加失败！");
                break;
            }
            customProgress = CustomProgress.show(context, "正在添加新成员...");
            // Keys run from 0 to booleanlist.size()-1, matching indexes in members; with three
            // members and rows 0 and 2 checked, the cvIds of members 0 and 2 are collected. Before
            // the list loads, booleanlist is empty and nothing is collected.
            for (int i = 0; i < booleanlist.size(); i++) {
                if (booleanlist.get(i)) {
                    memberStrings.add(members.get(i).cvId);
                }
            }
            groupUserStrings = memberStrings.toArray(groupUserStrings);
            // The group calls run off the main thread; on success the selection is reset,
            // RESULT_OK goes back to the caller and the screen closes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the owner, compared by cvId, adds users directly; any other member
                    // sends invitations with no reason text.
                    if (mGroup.getOwner().equals(user.cvId)) {
                        LogUtil.d("群主加人" + mGroup.getOwner() + "---" + user.cvId);
                        try {
                            EMGroupManager.getInstance().addUsersToGroup(
                                    mGroup.getGroupId(),
                                    groupUserStrings);
                            defaultCheck();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } catch (EaseMobException e) {
                            ShowToast.showToast(context, "添加失败！");
                            // On failure a new instance of this activity is started, so the picker
                            // opens again and reloads the contacts.
                            Intent intent = new Intent(
                                    AddGroupUserActivity.this,
                                    AddGroupUserActivity.class);
                            startActivity(intent);
                            e.printStackTrace();
                        }
                    } else {
                        LogUtil.d("成员加人");
                        try {
                            EMGroupManager.getInstance().inviteUser(
                                    mGroup.getGroupId(),
                                    groupUserStrings, null);
                            defaultCheck();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } catch (EaseMobException e) {
                            ShowToast.showToast(context, "添加失败！");
                            Intent intent = new Intent(
                                    AddGroupUserActivity.this,
                                    AddGroupUserActivity.class);
                            startActivity(intent);
                            e.printStackTrace();
                        }
                    }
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

    /**
     * Group id from the "GINFO" extra, assigned in onCreate.
     */
    String gid = "";

    private void getContactList() {
        // The user id is appended directly to the path.
        RequestParams params = new RequestParams(RequestPath.DM_GET_MY_FOCUS
                + user.id);
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException arg0) {

            }

            @Override
            public void onError(Throwable arg0, boolean isOnCallback) {
                LogUtil.d("获取我关注失败" + isOnCallback);
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                LogUtil.d("获取我关注的成功" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    String data = object.getString("data");
                    // When data is the string "0", no list is built: the list keeps no adapter and
                    // booleanlist stays empty.
                    if (!"0".equals(data)) {
                        Gson gson = new Gson();
                        members = gson.fromJson(data,
                                new TypeToken<List<User>>() {
                                }.getType());
                        // Sorting happens before filtering and before the adapter is made, so row
                        // positions, booleanlist keys and the letter index all follow the sorted
                        // order.
                        Collections.sort(members, new PinyinComparator());
                        LogUtil.d("原始所有人是" + members.size() + "----"
                                + oldMembers.toString());
                        // The iterator's own remove lets contacts be dropped while members is
                        // being walked; each contact is compared against every cvId in oldMembers.
                        Iterator<User> chk_it = members.iterator();
                        while (chk_it.hasNext()) {
                            User checkWork = chk_it.next();
                            for (int i = 0; i < oldMembers.size(); i++) {
                                if (checkWork.cvId.equals(oldMembers.get(i))) {
                                    chk_it.remove();
                                }
                            }
                        }
                        LogUtil.d("筛选完以后" + members.size());
                        adapter = new CreateGroupAdapter(context, members);
                        listView.setAdapter(adapter);
                        // booleanlist has to be rebuilt after members is replaced, because its
                        // keys are positions in the new, filtered list.
                        initBooleanList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        LogUtil.d("获取ing" + RequestPath.DM_GET_MY_FOCUS + user.id);
    }

    /**
    * 根据ListView列表项来生成HashMap表
    */
    private void initBooleanList() {
        //思路：使用一个HashMap来存储员工选择项的是否勾选的结果
        //然后根据listView列表项的id来获取这些结果
        if (booleanlist != null) {
            booleanlist.clear();
        }
        //员工数量是变化的
        for (int i = 0; i < members.size(); i++) {
            booleanlist.put(i, false);
        }
    }
}
