/*
 * Shows the album of posts belonging to the user passed in as "USER_ID", with a profile header
 * above the list. The logged-in user comes from UserUtil in setString, and its id is compared with
 * the owner's to pick the title and to allow publishing and deleting. Loading goes through
 * getAllMessageThread, which fetches the owner's posts and caches the raw JSON. It then reverses
 * and shows them, and stops the swipe spinner through mHandler. Taps open a post's details, and
 * long presses on one's own posts offer deletion followed by a reload. A "com.update.userinfo"
 * broadcast refreshes both header and list.
 */
package com.priratia.yingyu.module.personal.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CircleMessage;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.AutoAdjustImageView;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.module.contact.sort.CharacterParser;
import com.priratia.yingyu.module.yingyucircle.activity.PublishActivity;
import com.priratia.yingyu.module.yingyucircle.activity.YingyuCircleDetailsActivity;
import com.priratia.yingyu.module.yingyucircle.adapter.NewsPaperAdapter;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.NetStatusUtil;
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

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MyPhotoActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    @ViewInject(R.id.quanzi_phto)
    private ImageView quanzi_phto;
    @ViewInject(R.id.yingyuquan_head_title)
    private TextView title;
    private TextView username, userphone;
    private ImageView userHead;
    private AutoAdjustImageView bg;
    @ViewInject(R.id.back_btn)
    private Button back;
    @ViewInject(R.id.yingyu_circle_listview)
    private ListView listView;
    /**
     * The logged-in user; it is set only by setString, which the request URLs and the delete check
     * depend on.
     */
    private User user;
    /**
     * The album owner, taken from the launching intent.
     */
    private User mUser;

    // 列表头部
    private View mHeaderView;
    private Context context;
    private CustomProgress customProgress;
    BroadcastReceiver receiver;
    /**
     * Backs the current adapter. Because the header takes list position 0, the item at position p
     * is msgs.get(p - 1).
     */
    List<CircleMessage> msgs = new ArrayList<CircleMessage>();
    private ACache aCache;
    private CharacterParser characterParser;

    @ViewInject(R.id.id_swipe_ly)
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Message code mHandler handles to turn the refresh spinner off.
     */
    private static final int REFRESH_COMPLETE = 0X110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_yingyu_circle_main_view);
        ViewUtils.inject(this);
        context = this;
        // Registered first and unregistered in onDestroy.
        initReceiver();
        // The intent must carry extras holding a User under "USER_ID", or this line fails.
        mUser = (User) getIntent().getExtras().getSerializable("USER_ID");


        quanzi_phto.setOnClickListener(this);
        back.setOnClickListener(this);


        aCache = ACache.get(context);
        // Must run before any load, because its setString call sets user, whose id the request URL
        // and the delete check read.
        initHeadView();
        autoRefres();
        getAllMessageThread();
    }

    private void cacheData() {
        // Reads the raw JSON array that getAllMessageThread stored. A non-blank value is parsed
        // and shown, otherwise the adapter is cleared.
        String cacheObject = aCache.getAsString("OFFLINE_MY_NEWSPAPER");
        if (!StringUtil.isBlank(cacheObject)) {
            LogUtils.d("得到的离线数据是" + cacheObject);
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic List<CircleMessage> type that
            // Gson needs to build the right element class.
            msgs = gson.fromJson(cacheObject, new TypeToken<List<CircleMessage>>() {
            }.getType());
            listView.setAdapter(new NewsPaperAdapter(msgs, context));
        } else {
            // A null adapter leaves the list empty apart from the header.
            listView.setAdapter(null);
            LogUtils.d("离线数据为空" + cacheObject);
        }

    }


    private void getAllMessageThread() {
        // When the network check fails, only a dialog is shown and no request is sent.
        if (NetStatusUtil.getStatus(context)) {
            LogUtils.d(RequestPath.GET_MY_MSG + "?ownerid=" + user.id + "&praiseUserid=" + mUser.id);
            // The constructor argument sets the connection timeout in milliseconds. A cache expiry
            // of 0 stops xUtils from answering this GET from its HTTP cache, so each refresh
            // reaches the server.
            new HttpUtils(5000).configCurrentHttpCacheExpiry(0).send(HttpRequest.HttpMethod.GET, RequestPath.GET_MY_MSG + "?ownerid=" + mUser.id + "&currentUserid=" + user.id, new RequestCallBack<String>() {

                        @Override
                        public void onFailure(HttpException e, String s) {
                            LogUtils.d("获取所有信息失败" + s);
                            // The spinner is stopped on failure too, so it never stays on after a
                            // failed load.
                            mHandler.sendEmptyMessage(REFRESH_COMPLETE);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            LogUtils.d("获取所有信息成功" + response.result);
                            // Sent before parsing, so the spinner stops even if the reply cannot
                            // be parsed.
                            mHandler.sendEmptyMessage(REFRESH_COMPLETE);
                            try {
                                String data = new JSONObject(response.result).getString("data");
                                Gson gson = new Gson();
                                msgs = gson.fromJson(data, new TypeToken<List<CircleMessage>>() {
                                }.getType());
                                // The unreversed JSON is cached, which is what cacheData parses
                                // later.
                                aCache.put("OFFLINE_MY_NEWSPAPER", data);
                                // The list is reversed in place, so it shows the opposite of the
                                // server's order. Both click listeners index into this reversed
                                // list.
                                Collections.reverse(msgs);
                                // A new adapter is built on each load instead of updating the old
                                // one.
                                listView.setAdapter(new NewsPaperAdapter(msgs, context));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
            );
        } else {
            ToolAlert.networkFailDialog(context);
        }
    }

    private void initHeadView() {
        mSwipeLayout.setOnRefreshListener(MyPhotoActivity.this);
        mSwipeLayout.setColorScheme(android.R.color.holo_red_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Inflated with no parent so it can be added as a ListView header.
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.zonelistview_header, null);
        username = (TextView) mHeaderView.findViewById(R.id.user_account2);
        userphone = (TextView) mHeaderView.findViewById(R.id.user_name2);
        userHead = (ImageView) mHeaderView.findViewById(R.id.head_img);
        bg = (AutoAdjustImageView) mHeaderView.findViewById(R.id.bg_img);
        // Runs before the header is added, so the header already shows names when it first
        // appears.
        setString();
        // From here on the header is position 0, and every item index is shifted by one.
        listView.addHeaderView(mHeaderView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

    }

    private void setString() {
        // These header labels are looked up on each call instead of being kept in fields.
        TextView vv = (TextView) mHeaderView.findViewById(R.id.user_account1);
        TextView vvv = (TextView) mHeaderView.findViewById(R.id.user_name1);
        user = UserUtil.getUser(context);
        if (user != null) {
            // Matching ids mean the viewer owns the album, so the generic title is used and the
            // publish button stays visible.
            if (user.id.equals(mUser.id)) {
                title.setText("我的相册");

                vv.setText(user.nickname);
                vvv.setText(user.phone);
                username.setText(user.nickname);
                userphone.setText(user.phone);
                ToolImage.initImageLoader(context).displayImage(RequestPath.IP + user.pic, userHead, ToolImage.getRaidoOptions());
            } else {
                // The title falls back from nickname to name to phone. For example, a blank
                // nickname with name "Li" gives "Li的相册".
                String userName = StringUtil.isNotBlank(mUser.nickname) ? mUser.nickname + "的相册" : StringUtil.isNotBlank(mUser.name) ? mUser.name + "的相册" : mUser.phone + "的相册";
                title.setText(userName);
                // Publishing is offered only on one's own album.
                quanzi_phto.setVisibility(View.GONE);
                vv.setText(mUser.nickname);
                vvv.setText(mUser.phone);
                username.setText(mUser.nickname);
                userphone.setText(mUser.phone);
                ToolImage.initImageLoader(context).displayImage(RequestPath.IP + mUser.pic, userHead, ToolImage.getRaidoOptions());
            }

        }
    }


    @Override
    public void onDestroy() {
        unregisterAll();
        super.onDestroy();
    }

    private void unregisterAll() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.quanzi_phto:
                startActivity(new Intent(context, PublishActivity.class));
                break;
            default:
                break;
        }
    }


    // 自动刷新
    private void autoRefres() {
        // The spinner is switched on through the view's message queue, so it runs later on the
        // main thread rather than at once.
        mSwipeLayout.post(new Runnable() {

            @Override
            public void run() {
                mSwipeLayout.setRefreshing(true);
            }
        });
        // setRefreshing does not call the refresh listener, so onRefresh is called directly to
        // start the load.
        onRefresh();
    }


    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       final int position, long id) {
            // 只能删除自己的动态
            if (position != 0 && msgs.get(position - 1).getOwnerid().equals(user.id)) {
                ToolAlert.dialog(context, "营语", "点击确定删除此条动态",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The post id is appended to DELETE_MSG_BY_ID. position is read
                                // from msgs only when the user confirms.
                                new HttpUtils().send(HttpRequest.HttpMethod.GET,
                                        RequestPath.DELETE_MSG_BY_ID + msgs.get(position - 1).getId(),
                                        new RequestCallBack<String>() {
                                            @Override
                                            public void onFailure(HttpException e, String s) {
                                                LogUtils.d("删除失败");
                                            }

                                            @Override
                                            public void onSuccess(ResponseInfo<String> msg) {
                                                LogUtils.d("删除成功");
                                                try {
                                                    // A positive count counts as deleted and triggers a
                                                    // reload with the spinner shown. Zero or a negative
                                                    // value shows nothing.
                                                    int data = Integer.parseInt(new JSONObject(msg.result).getString("data"));
                                                    if (data > 0) {
                                                        ShowToast.showToast(context,
                                                                "删除成功");
                                                        autoRefres();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
            // Returning true consumes the long press on every row, including the header, so no
            // ordinary click follows it.
            return true;
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on the header are ignored.
            if (position != 0) {
                Intent intent = new Intent(context, YingyuCircleDetailsActivity.class);
                Bundle bundle = new Bundle();
                // The tapped post goes to the details screen as a Serializable under "NEWSPAPER".
                bundle.putSerializable("NEWSPAPER", msgs.get(position - 1));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };


    /**
     * Built as a field while the activity is constructed on the main thread, so its messages are
     * handled on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 刷新结束
                case REFRESH_COMPLETE:
                    mSwipeLayout.setRefreshing(false);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 开启刷新线程
     */
    @Override
    public void onRefresh() {
        // Called both by a swipe gesture and by autoRefres.
        getAllMessageThread();
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.update.userinfo".equals(intent.getAction())) {
                    LogUtils.d("收到广播");
                    // The header is refreshed first, and that also reloads user before the list is
                    // fetched again.
                    setString();
                    autoRefres();
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.update.userinfo");
        registerReceiver(receiver, mFilter);
    }


}
