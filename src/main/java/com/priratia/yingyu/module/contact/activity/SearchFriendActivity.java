/*
 * Searches the server for users matching the typed text and lists them with avatar, name and
 * phone; tapping a row opens that user's profile. autoSearch sends a GET with the text and the
 * signed-in user's id. While waiting it shows an indicator as the list's empty view. It drops any
 * reply whose text no longer matches the box, and otherwise replaces users with the sorted result.
 * Clearing the box empties the list at once, both from the text watcher and from autoSearch.
 * FriendAdapter is static and inflates rows through the static context field that onCreate sets,
 * so onCreate must run before any adapter draws.
 */
package com.priratia.yingyu.module.contact.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.SearchButton;
import com.priratia.yingyu.module.contact.sort.PinyinComparator;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.avindicatorview.AVLoadingIndicatorView;
import com.priratia.yingyu.util.NetStatusUtil;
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

public class SearchFriendActivity extends AppCompatActivity implements
        View.OnClickListener, SearchButton.AutoSearchListener {

    @ViewInject(R.id.apptitle)
    private AppTitle appTitle;

    private CustomProgress customProgress;

    @ViewInject(R.id.loading_view)
    private AVLoadingIndicatorView indicatorView;
    // 搜索到的好友
    public List<User> users = new ArrayList<>();
    /**
     * listview的控件
     */
    @ViewInject(R.id.search_chat_xlistview)
    private ListView listView;

    /**
     * Static so the static FriendAdapter can inflate rows and load images with it.
     */
    private static Context context;

    @ViewInject(R.id.SearchButton)
    private SearchButton searchBtn;

    /**
     * A single Toast reused by showToastInCenter, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all_friend_view);

        ViewUtils.inject(this);
        context = this;
        appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
        // The starting intent must carry extras with a "TYPE" string; its value is shown as the
        // title.
        type = getIntent().getExtras().getString("TYPE");
        appTitle.setTitle(type);
        appTitle.setbackClisener(this);
        searchBtn.setSearchListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context,
                        PersonalOtherInfoActivity.class);
                Bundle bundle = new Bundle();
                // Plain ListView with no header, so position indexes users directly; users is
                // whatever list the last search or clear left behind.
                bundle.putSerializable("ADDFRIENDS", users.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        goneLoading();
        searchBtn.search_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied box is handled here; non-empty text is searched only when
                // autoSearch is called through the SearchButton listener.
                if (searchBtn.search_content.getText().toString().equals("")) {
                    // 搜索框内容为空的时候
                    goneLoading();
                    users.clear();
                    // A new adapter over the emptied list, with the loading view detached, leaves
                    // a blank list rather than the indicator.
                    listView.setAdapter(new FriendAdapter(users));
                    LogUtils.d("变化后市" + searchBtn.search_content.getText().toString()
                            + "users ==>" + users.size());
                }
            }
        });
    }

    public void showToastInCenter(Context context, String msgString) {
        // toast显示在屏幕中央
        if (toast == null) {
            toast = Toast.makeText(context, msgString, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);

        } else {
            // The reused toast is changed in place, then shown again below.
            toast.setText(msgString);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    @Override
    protected void onPause() {
        // Cancelling hides any toast still on screen when the user leaves.
        if (toast != null) {
            toast.cancel();
        }
        super.onPause();
    }

    /**
     * 隐藏加载提示
     */
    private void goneLoading() {
        // With no empty view set, an empty list shows nothing; showLoading attaches the indicator
        // as that view.
        listView.setEmptyView(null);
        indicatorView.setVisibility(View.GONE);
    }

    /**
     * 显示加载动画
     */
    private void showLoading() {
        indicatorView.setVisibility(View.VISIBLE);
        // The ListView shows this indicator only while its adapter is empty and hides it once rows
        // arrive, so a search with matches needs no goneLoading call.
        listView.setEmptyView(indicatorView);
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

    /**
     * 好友列表的adapter
     */
    static class FriendAdapter extends BaseAdapter {

        /**
         * Holds the caller's list itself, not a copy, so later changes to that list show here
         * after a redraw.
         */
        private List<User> users = new ArrayList<User>();

        public FriendAdapter(List<User> users) {
            this.users = users;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index serves as the id; rows carry no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            User user = users.get(position);
            // Rows are inflated once and their views are cached in a ViewHolder tag; recycled rows
            // only rebind.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.yingyu_listview_items, null);
                viewHolder.yingyu_image = (ImageView) convertView.findViewById(R.id.yingyu_image);
                viewHolder.yingyu_name = (TextView) convertView.findViewById(R.id.yingyu_name);
                viewHolder.yingyu_phonet = (TextView) convertView.findViewById(R.id.yingyu_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A blank nickname falls back to the account name.
            viewHolder.yingyu_name.setText(StringUtil.isBlank(user.getNickname()) ? user.getName() : user.getNickname());
            viewHolder.yingyu_phonet.setText(user.getPhone());
            String image = null;
            // Relative picture paths are joined to RequestPath.IP; with no picture, a null URI is
            // passed to displayImage.
            if (user.getPic() != null) {
                image = RequestPath.IP + user.getPic();
            }
            ToolImage.initImageLoader(context).displayImage(image, viewHolder.yingyu_image, ToolImage.getRaidoOptions());
            return convertView;
        }

        class ViewHolder {
            private ImageView yingyu_image;
            private TextView yingyu_name;
            private TextView yingyu_phonet;
        }
    }

    /**
     * Title text taken from the "TYPE" extra in onCreate.
     */
    private String type = "";

    @Override
    public void autoSearch() {
        LogUtils.d("开始搜索" + NetStatusUtil.getStatus(context));
        // Empty text clears the results without a request, the same as the text watcher does.
        if (searchBtn.search_content.getText().toString().equals("")) {
            goneLoading();
            users.clear();
            listView.setAdapter(new FriendAdapter(users));
            LogUtils.d("变化后市" + searchBtn.search_content.getText().toString()
                    + "users ==>" + users.size());
        } else if (NetStatusUtil.getStatus(context)) {
            // Reached only when NetStatusUtil reports a connection; otherwise the network-failure
            // dialog opens and nothing is sent.
            showLoading();
            // Captured before sending so onSuccess can compare it with the box's text when the
            // reply arrives.
            final String condition = searchBtn.search_content.getText().toString();
            HttpUtils httpUtils = new HttpUtils().configCurrentHttpCacheExpiry(0L);
            // The response-cache expiry is set to 0 so a repeated query is not answered from the
            // cache. The condition is URL-encoded, e.g. "a b" is sent as "a%20b".
            httpUtils.send(HttpRequest.HttpMethod.GET,
                    RequestPath.SEARCH_FRIENDS + "?condition="
                            + Uri.encode(condition) + "&id="
                            + UserUtil.getUser(context).id,
                    new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            LogUtils.d("搜索失败" + msg);
                            // A failed request hides the indicator and shows a retry message; the
                            // list keeps its earlier rows.
                            goneLoading();
                            showToastInCenter(context, "搜索失败，请稍后重试");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> msg) {
                            LogUtils.d("搜索成功" + msg.result);
                            // an answer to an older text, the box has changed since
                            if (!condition.equals(searchBtn.search_content.getText().toString())) {
                                return;
                            }

                            // 解析搜索结果
                            try {
                                JSONObject jsonObject = new JSONObject(msg.result);

                                String data = jsonObject.getString("data");
                                // A blank "data" leaves the previous list and indicator as they
                                // were.
                                if (StringUtil.isNotBlank(data)) {
                                    Gson gson = new Gson();
                                    users = gson.fromJson(data,
                                            new TypeToken<List<User>>() {
                                            }.getType());
                                    // data null: no matches
                                    if (users == null) {
                                        users = new ArrayList<>();
                                    }
                                    // Results are sorted with PinyinComparator before they are
                                    // displayed.
                                    Collections.sort(users,
                                            new PinyinComparator());

                                    listView.setAdapter(new FriendAdapter(users));
                                    LogUtils.d("搜到到数据");

                                    // An empty result shows a toast and swaps in a fresh empty
                                    // adapter with the indicator detached, so the list is blank
                                    // instead of spinning.
                                    if (users.size() <= 0) {
                                        LogUtils.d("没有搜索到数据");
                                        showToastInCenter(context, "没有搜索到，请检查输入");
                                        goneLoading();
                                        users.clear();
                                        listView.setAdapter(new FriendAdapter(users));
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            ToolAlert.networkFailDialog(context);
        }
        // Logged on every branch, including an empty box or no network.
        LogUtils.d("请求信息" + RequestPath.SEARCH_FRIENDS + "?condition="
                + searchBtn.search_content.getText().toString());
    }
}
