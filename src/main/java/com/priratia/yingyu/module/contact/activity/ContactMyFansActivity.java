/*
 * Shows the signed-in user's fans as a pinyin-sorted list with a letter side bar, a search box and
 * pull-to-refresh. onCreate first shows the list saved under "OFFLINE_MY_FANS" in ACache, then
 * requests it from the server. Each successful reply replaces members, overwrites that cache
 * entry, rebuilds the adapter and reruns autoSearch so the typed filter still applies.
 * searchmembers holds what the adapter shows, and isSearchStatus tells item clicks which list to
 * index. The scroll spot saved in onPause is restored whenever a list is loaded.
 */
package com.priratia.yingyu.module.contact.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.MyLetterView;
import com.priratia.yingyu.customview.SearchButton;
import com.priratia.yingyu.customview.XListView;
import com.priratia.yingyu.module.contact.adapter.AddressBookAdapter;
import com.priratia.yingyu.module.contact.sort.PinyinComparator;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.util.ACache;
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

/**
 * 我的粉丝
 */
public class ContactMyFansActivity extends AppCompatActivity implements
        View.OnClickListener, XListView.IXListViewListener, SearchButton.AutoSearchListener {

    @ViewInject(R.id.fanse)
    private AppTitle appTitle;
    @ViewInject(R.id.right_letter)
    private MyLetterView letterSideBar;
    @ViewInject(R.id.dialog)
    private TextView dialog;

    private AddressBookAdapter adapter;
    @ViewInject(R.id.my_fans_xlistview)
    private XListView listView;
    private Context context;

    private SearchButton searchBtn;

    /**
     * Full fan list in pinyin order; each load replaces the whole list rather than changing it in
     * place.
     */
    private List<User> members = new ArrayList<User>();
    /**
     * Rows the adapter shows after autoSearch: either the filter hits, or a copy of members when
     * the box is empty.
     */
    private List<User> searchmembers = new ArrayList<User>();
    /**
     * True only while the search box has text; onItemClick uses it to pick searchmembers or
     * members.
     */
    private boolean isSearchStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fans_view);

        ViewUtils.inject(this);
        this.context = this;
        appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
        appTitle.setTitle("我的粉丝");
        appTitle.setbackClisener(this);
        initEvent();
        // The cache goes first so stored fans show at once; the network reply then overwrites
        // them.
        cacheData();
        getMyFansThread();
    }

    /**
     * 读取缓存中的数据
     */
    private void cacheData() {
        // 读取离线存贮中的数据，显示出来
        ACache aCache = ACache.get(context);
        String dataString = aCache.getAsString("OFFLINE_MY_FANS");
        if (!StringUtil.isBlank(dataString)) {
            LogUtils.d("得到的离线数据是" + dataString);
            Gson gson = new Gson();
            // The cached string is the raw "data" value that getMyFansThread saved, so it parses
            // to the same list type.
            members = gson.fromJson(dataString, new TypeToken<List<User>>() {
            }.getType());
            Collections.sort(members, new PinyinComparator());
            adapter = new AddressBookAdapter(context, members);
            listView.setAdapter(adapter);
            initFirstLetter();
        } else {
            LogUtils.d("离线数据为空" + dataString);
        }
    }

    /**
     * 获取我的粉丝
     */
    private void getMyFansThread() {
        HttpUtils httpUtils = new HttpUtils();
        // The user id is appended straight to the path, so UserUtil.getUser must return a
        // signed-in user here.
        httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_MY_FANS + UserUtil.getUser(context).id, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.d("获取粉丝失败" + msg);
                // Both callbacks end the pull-to-refresh animation, so a failed refresh does not
                // leave the header spinning.
                refresOk();
            }

            @Override
            public void onSuccess(ResponseInfo<String> msg) {
                refresOk();
                LogUtils.d("获取粉丝成功" + msg.result);
                try {
                    JSONObject jObject = new JSONObject(msg.result);
                    String dataString = jObject.getString("data");
                    // A "data" of "0" leaves the current list, adapter and cache untouched.
                    if (!"0".equals(dataString)) {
                        Gson gson = new Gson();
                        members = gson.fromJson(dataString, new TypeToken<List<User>>() {
                        }.getType());
                        Collections.sort(members, new PinyinComparator());
                        // 存离线存贮
                        ACache aCache = ACache.get(context);
                        // Only the raw JSON text is stored, and only after it has parsed, so
                        // cacheData reads back a list Gson could already decode.
                        aCache.put("OFFLINE_MY_FANS", dataString);
                        adapter = new AddressBookAdapter(context, members);
                        listView.setAdapter(adapter);
                        initFirstLetter();
                        autoSearch();// the new list keeps the text typed in the search box
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 初始化右边的字母Bar
     */
    private void initFirstLetter() {
        letterSideBar.setTextView(dialog);
        letterSideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());
        // Restores the scroll spot saved by onPause; both values stay 0 until the first pause, so
        // the first load starts at the top.
        listView.setSelectionFromTop(itemPosition, top);
    }

    /**
     * First visible row and its top pixel offset, kept across a pause so a reload lands at the
     * same spot.
     */
    int itemPosition;
    int top;

    @Override
    public void onPause() {
        super.onPause();
        itemPosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // An empty list has no child, so top keeps its old value.
        if (v != null) {
            top = v.getTop();
        }

    }

    /**
     * 初始化过程
     */
    private void initEvent() {
        searchBtn = (SearchButton) findViewById(R.id.SearchButton);
        searchBtn.setSearchListener(this);
        listView.setXListViewListener(this);
        // Only pull-to-refresh is used; the fan list comes in one request, which is why onLoadMore
        // does nothing.
        listView.setPullLoadEnable(false);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * ListView的监听器
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            User user;
            if (isSearchStatus) {
                // Positions run one ahead of the list index; onTouchingLetterChanged adds the same
                // shift back with position + 1.
                user = searchmembers.get(position - 1);
            } else {
                user = members.get(position - 1);
            }
            Intent intent = new Intent(context, PersonalOtherInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("ADDFRIENDS", user);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * 点击事件监听器
     */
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

    @Override
    public void onRefresh() {
        getMyFansThread();
    }

    /**
     * 刷新结束
     */
    void refresOk() {
        listView.stopRefresh();
        listView.setRefreshTime();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void autoSearch() {
        // no list loaded yet
        if (adapter == null) {
            return;
        }
        // 清空数据，搜索框里面没有数据的时候，需要所有的数据
        searchmembers.clear();
        String sString = searchBtn.search_content.getText().toString();

        // Keeps each fan whose User.toString() contains the typed text as a substring, matching
        // case exactly as typed.
        if (sString.length() > 0) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).toString().contains(sString)) {
                    searchmembers.add(members.get(i));
                }
            }
            adapter.updateDatas(searchmembers);
            isSearchStatus = true;
        } else {
            isSearchStatus = false;
            // With an empty box the adapter gets a copy of all members, so clearing searchmembers
            // on the next search cannot empty members.
            searchmembers.addAll(members);
            adapter.updateDatas(searchmembers);
        }

    }

    /**
     * 用来处理字母的监听
     */
    private class LetterListViewListener implements
            MyLetterView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // 该字母首次出现的位置
            int position = adapter.getPositionForSection(s.charAt(0));
            // A value of -1 means no fan's section starts with the touched letter, so the list
            // jumps to the top instead.
            if (position != -1) {
                listView.setSelection(position + 1);
            } else {
                listView.setSelection(0);
            }
        }
    }

}
