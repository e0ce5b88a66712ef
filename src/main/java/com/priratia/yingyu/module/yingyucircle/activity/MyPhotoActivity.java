/*
 * Shows one user's album feed of posts in a pull-to-refresh list, first from a cached JSON copy
 * and then from the server, and lets the viewer like, comment, reply and delete. onCreate reads
 * the target user from the intent, requests a fresh profile, builds the list header and adapter,
 * shows cached posts and then asks for page 1; onRefresh and onLoadMore drive paging through the
 * shared page counter and the msgs list. The adapter reports taps to the inner Myflush listener,
 * which fills the shared currentReply field and then opens the reply popup or a confirm dialog;
 * the send button and the comment-delete request read that field later. Each successful list load
 * rewrites the offline cache under a key built from the target user's id, and callMe finishes any
 * album screen it knows of before opening a new one.
 */
package com.priratia.yingyu.module.yingyucircle.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CvSnsThemeComment;
import com.priratia.yingyu.bean.CvSnsThemeZan;
import com.priratia.yingyu.bean.GroupItemEntity;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.AutoAdjustImageView;
import com.priratia.yingyu.customview.XListView;
import com.priratia.yingyu.customview.ZoneListViewHeader;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.module.yingyucircle.adapter.dmccNewsPaperAdapter;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.swipebacklayout.activity.SwipeBackActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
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
 * @ClassName: MyPhotoActivity <br>
 * @Description: 我的相册 <br>
 */
@TargetApi(14)
public class MyPhotoActivity extends SwipeBackActivity implements View.OnClickListener, XListView.IXListViewListener {
    private static final int REFRESH_COMPLETE = 0X110;

    private Context context;
    private ACache aCache;
    /**
     * Backing list for the adapter: cacheData and getAllMessageThread replace it outright,
     * getLoadMoreMessageThread appends to it, and delSnsThread removes from it by adapter
     * position, so positions must match this list's order.
     */
    List<GroupItemEntity> msgs = new ArrayList<GroupItemEntity>();
    private dmccNewsPaperAdapter paperAdapter;
    // XListView
    @ViewInject(R.id.activity_yingyu_circle_listview)
    private XListView listView;

    @ViewInject(R.id.back_btn)
    private Button back;//退出按钮
    @ViewInject(R.id.yingyutop)
    private RelativeLayout   top;//顶部栏
    @ViewInject(R.id.quanzi_phto)
    private ImageView quanzi_phto;//顶部的相机图标
    /**
     * 头部
     */
    private User user;
    /**
     * The user whose album is shown; it comes from the intent extra and is later replaced by the
     * server copy in getUserInfoById. Its id builds both the cache key and the list request URLs,
     * so it must be set before any of those run.
     */
    private User otherUser;

    @ViewInject(R.id.yingyuquan_head_title)
    private TextView title;

    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy; callMe reads it
     * to decide whether to finish an existing screen first.
     */
    public static MyPhotoActivity activityInstance = null;

    /**
     * 当前回复对象
     */
    private CvSnsThemeComment currentReply;
    /**
     * 底部回复视图
     */
    private PopupWindow editWindow;
    private EditText replyEdit;
    private TextView sendBtn;
    // 头部view布局
    ZoneListViewHeader zoneHeader;

    private AutoAdjustImageView bg;

    @ViewInject(R.id.root_circle)
    private LinearLayout topLayout;
    private TextView username;
    private TextView userphone;
    /**
     * 用户头像
     */
    private ImageView userHead;

    /**
     * 页码
     */
    private int page = 1;

    /**
     * 键盘控制器
     */
    InputMethodManager inputMethodManager;

    /**
     * Listener for profile-update broadcasts; registered in initReceiver and removed in
     * unregisterAll.
     */
    BroadcastReceiver receiver;

    @ViewInject(R.id.yingyuquan_head_title)
    TextView toptop;

    GroupItemEntity pinglunGroupItemEntity;

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yingyu_circle_album);
        // Injection fills every @ViewInject field, so it must come before anything that touches
        // listView, back, top, quanzi_phto or title.
        x.view().inject(this);
        context = this;
        activityInstance = this;
        // The order matters: initIntent needs context and must set aCache and otherUser before
        // initHeadView calls setString, which reads otherUser.id; cacheData needs both aCache and
        // the adapter created in initHeadView.
        initReceiver();
        initIntent();
        initListener();
        initHeadView();
        initPinglunPop();
        // Cached posts show at once; the page-1 request below then replaces them when it answers.
        cacheData();
        getAllMessageThread();
    }

    private void cacheData() {
        // One cache entry per shown user, e.g. an id of "42" reads the key "OFFLINE_MY_THEMES42";
        // a blank value means nothing has been stored for this user yet.
        String data = aCache.getAsString("OFFLINE_MY_THEMES" + otherUser.id);
        if (!StringUtil.isBlank(data)) {
            LogUtil.d("得到的离线数据是" + data);
            Gson gson = new Gson();
            // Gson builds a new list, so msgs is reassigned and the adapter must be handed that
            // new list rather than relying on the old reference.
            msgs = gson.fromJson(data, new TypeToken<List<GroupItemEntity>>() {
            }.getType());
            paperAdapter.refreshList(msgs);
        } else {
            LogUtil.d("离线数据为空" + data);
        }

    }

    void initPinglunPop() {
        View view = LayoutInflater.from(context).inflate(R.layout.friend__replay_input, null);
        // The last argument makes the popup focusable so its EditText can take keyboard input; the
        // window spans the screen width and is only as tall as its content.
        editWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        editWindow.setBackgroundDrawable(getResources().getDrawable(R.color.white));
        // Setting a background drawable first lets outside touches dismiss the popup on older
        // Android releases, where a popup without a background ignores them.
        editWindow.setOutsideTouchable(true);
        replyEdit = (EditText) view.findViewById(R.id.reply);

        sendBtn = (TextView) view.findViewById(R.id.send_msg);

    }

    /**
     * Starts the album for the given user, passing the whole User object under the "USER_ID"
     * extra; if a screen is already recorded, it is finished first so the back stack keeps a
     * single album screen from this path.
     */
    public static void callMe(User user, Context act) {
        if (activityInstance == null) {
            Intent intent = new Intent(act, MyPhotoActivity.class);
            intent.putExtra("USER_ID", user);
            act.startActivity(intent);
        } else {
            activityInstance.finish();
            Intent intent = new Intent(act, MyPhotoActivity.class);
            intent.putExtra("USER_ID", user);
            act.startActivity(intent);
        }
    }

    /**
     * 获取消息列表
     */
    private void getAllMessageThread() {
        // The URL carries the current page and the target user, e.g. page 1 and id "42" gives
        // "?pageNo=1&userId=42"; this method is used with page already reset to 1.
        RequestParams params = new RequestParams(RequestPath.DM_GET_MEGLIST + "?pageNo=" + page + "&userId=" + otherUser.id);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("获取所有信息成功" + result);
                // Refresh indicators stop before parsing, so a malformed body still ends the
                // spinner.
                dismissRefres();
                try {
                    JSONObject object = new JSONObject(result);
                    String data = object.getString("data");
                    Gson gson = new Gson();
                    msgs = gson.fromJson(data, new TypeToken<List<GroupItemEntity>>() {
                    }.getType());
                    //缓存数据
                    aCache.put("OFFLINE_MY_THEMES" + otherUser.id, data);
                    paperAdapter.refreshList(msgs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("获取所有信息失败" + isOnCallback);
                dismissRefres();

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 刷新结束
     */
    private void dismissRefres() {
        // Guards against a response arriving when the list view is not injected.
        if (listView != null) {
            listView.refresOk();
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }


    /**
     * 初始化头部视图
     */
    private void initHeadView() {
        zoneHeader = new ZoneListViewHeader(context);
        // This activity receives pull-down and pull-up events through onRefresh and onLoadMore.
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setFooterDividersEnabled(true);
        listView.setHeaderDividersEnabled(true);
        // The header is added before setAdapter because older ListView releases reject
        // addHeaderView once an adapter is set.
        listView.addHeaderView(zoneHeader);
        // Needs zoneHeader from the line above and otherUser from initIntent.
        setString();
        listView.setOnItemClickListener(null);
        // Myflush receives the adapter's like, comment and delete actions and handles them against
        // this screen's state.
        paperAdapter = new dmccNewsPaperAdapter(msgs, context, new Myflush());
        paperAdapter.refreshList(msgs);
        listView.setAdapter(paperAdapter);
    }

    /**
     * 根据id获取用户信息
     */
    private void getUserInfoById(String userid) {
        // Asks for the target user's profile, also sending the logged-in user's id as "id".
        RequestParams params = new RequestParams(RequestPath.DM_GET_USER_INFO + "?userId=" + userid + "&id=" + UserUtil.getUser(context).id);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("获取用户信息" + result);
                try {
                    JSONObject jo = new JSONObject(result);
                    String data = jo.getString("data");
                    String code = jo.getString("resultCode");
                    String message = jo.getString("message");
                    // A resultCode of "0" means success; any other code shows the server message
                    // in a toast.
                    if (code.equals("0")) {
                        User user_ = JSON.parseObject(data, User.class);
                        // Stores the fetched profile in the app cache under its cvId, then
                        // replaces otherUser and redraws the header from it.
                        ACache.get(context).put(user_.cvId, user_);
                        otherUser = user_;
                        setString();
                    } else {
                        ShowToast.showToast(context, "获取用户信息失败-" + message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("获取本地用户失败" + isOnCallback);

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Rebuilds the header: does nothing when no user is logged in, hides all account text views,
     * and shows either the logged-in user's own name, avatar and cover or the target user's with
     * the title "<name>的相册". The camera icon is hidden in both branches.
     */
    private void setString() {
        user = UserUtil.getUser(context);
        if (user != null) {
            for (TextView t : zoneHeader.getUserAccount()) {
                t.setVisibility(View.GONE);
            }
            // Own album when the logged-in id equals the shown user's id; the own-album branch
            // leaves the title unchanged.
            if (user.id.equals(otherUser.id)) {
                quanzi_phto.setVisibility(View.GONE);
                zoneHeader.setUserName(user.name);
                ToolImage.initImageLoader(context).displayImage(RequestPath.AVATAR_URL + user.avatar, zoneHeader.getUserPortraitView(), ToolImage.getFadeOptions(R.drawable.default_avatar));
                ToolImage.initImageLoader(context).displayImage(RequestPath.COVER_URL + user.cover, zoneHeader.getZoneBackgroundView(), ToolImage.getFadeOptions(R.drawable.yyq));
            } else {
                title.setText(otherUser.name + "的相册");
                quanzi_phto.setVisibility(View.GONE);
                zoneHeader.setUserName(otherUser.name);
                ToolImage.initImageLoader(context).displayImage(RequestPath.AVATAR_URL + otherUser.avatar, zoneHeader.getUserPortraitView(), ToolImage.getFadeOptions(R.drawable.default_avatar));
                ToolImage.initImageLoader(context).displayImage(RequestPath.COVER_URL + otherUser.cover, zoneHeader.getZoneBackgroundView(), ToolImage.getFadeOptions(R.drawable.yyq));
            }
            // Tapping the portrait opens the shown user's profile page.
            zoneHeader.getUserPortraitView().setOnClickListener(headerBackClickListener);
        }

    }


    /**
     * Fetches the page already advanced by onLoadMore and appends it to msgs rather than replacing
     * it.
     */
    private void getLoadMoreMessageThread() {
        RequestParams params = new RequestParams(RequestPath.DM_GET_MEGLIST + "?pageNo=" + page + "&userId=" + otherUser.id);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("获取所有信息成功" + result);
                dismissRefres();
                try {
                    JSONObject object = new JSONObject(result);
                    String data = object.getString("data");
                    Gson gson = new Gson();
                    List<GroupItemEntity> tempmsgs = gson.fromJson(data, new TypeToken<List<GroupItemEntity>>() {
                    }.getType());
                    // A null or empty page leaves msgs unchanged and only tells the user there is
                    // nothing more.
                    if (tempmsgs != null && tempmsgs.size() > 0) {
                        msgs.addAll(tempmsgs);
                    } else {
                        ShowToast.showToast(context, "没有更多了哦~");
                    }
                    // Unlike the first-page load, this caches the whole merged list re-serialized
                    // from msgs, so cacheData can later restore every loaded page.
                    aCache.put("OFFLINE_MY_THEMES" + otherUser.id, gson.toJson(msgs));
                    paperAdapter.refreshList(msgs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("获取所有信息失败" + isOnCallback);
                // The failed page is asked for again on the next load-more.
                page -= 1;
                dismissRefres();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }


    /**
     * All three views route to onClick, which switches on the view id.
     */
    private void initListener() {
        quanzi_phto.setOnClickListener(this);
        back.setOnClickListener(this);
        top.setOnClickListener(this);
    }

    private void initIntent() {
        aCache = ACache.get(context);
        // The "USER_ID" extra holds a serialized User object, as callMe puts it; the intent must
        // carry extras or this line fails.
        otherUser = (User) getIntent().getExtras().getSerializable("USER_ID");
        // The intent's copy drives the header until this request returns a fresh profile.
        getUserInfoById(otherUser.id);
    }

    /**
     * 显示普通评论
     */
    private void showDiscuss(boolean isMainReplay, GroupItemEntity entity) {
        replyEdit.setFocusable(true);
        replyEdit.requestFocus();
        editWindow.setFocusable(true);
        editWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // This call replaces the mode set on the line above, so only the resize behaviour stays in
        // force.
        editWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Anchored at the bottom of the root layout so the input sits above the keyboard.
        editWindow.showAtLocation(topLayout, Gravity.BOTTOM, 0, 0);
        // Also assigns inputMethodManager, which the dismiss listener below relies on.
        popupInputMethodWindow();
        editWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Toggles the keyboard again to close the one opened by popupInputMethodWindow.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            }
        });

        // The listener is replaced on each call so a send uses the latest entity and mode rather
        // than those of an earlier popup.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMainReplay) {
                    //一级回复
                    currentReply.setContent(replyEdit.getEditableText().toString());
                    addPinglun(entity, currentReply);
                } else {
                    //二级回复
                    LogUtil.d("二级评论 新得到的对象是" + currentReply.toString());
                    // A reply is a new object: the logged-in user is the author, the replied
                    // comment's author becomes toNickname, and it keeps the same theme id.
                    CvSnsThemeComment cvSnsThemeComment = new CvSnsThemeComment();
                    cvSnsThemeComment.setNickname(UserUtil.getUser(context).name);
                    cvSnsThemeComment.setToNickname(currentReply.nickname);
                    cvSnsThemeComment.setContent(replyEdit.getEditableText().toString());
                    cvSnsThemeComment.setThemeId(currentReply.themeId);
                    cvSnsThemeComment.setUserId(UserUtil.getUser(context).id);
                    addPinglun2(entity, cvSnsThemeComment);
                }
                // Closing and clearing afterwards leaves an empty input for the next comment.
                editWindow.dismiss();
                replyEdit.setText("");
            }
        });

    }

    /**
     * 点赞功能
     *
     * @param type （ 1 ：点赞 2 ：取消赞 ）
     */
    public void suppotOrUnsuppot(final String type, String id) {
        RequestParams params = new RequestParams(RequestPath.DM_ZAN_TYPE_URL);
        params.addBodyParameter("userId", UserUtil.getUser(context).id);// 点赞用户id
        params.addBodyParameter("themeId", id);// 所点赞的话题id
        params.addBodyParameter("state", type);//（1：点赞 2：取消赞）
        x.http().post(params,
                new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        LogUtil.d("点赞请求成功" + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String resultcode = jsonObject.optString("resultCode");
                                // Any code other than "0" counts as failure, including a missing
                                // code, since optString then returns an empty string.
                                if (!TextUtils.equals("0", resultcode)) {
                                    if (TextUtils.equals("1", type)) {
                                        ShowToast.showToast(context, "点赞失败，请稍后重试！");
                                    } else {
                                        ShowToast.showToast(context, "取消赞失败，请稍后重试！");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (TextUtils.equals("1", type)) {
                                    ShowToast.showToast(context, "点赞失败，请稍后重试！");
                                } else {
                                    ShowToast.showToast(context, "取消赞失败，请稍后重试！");
                                }
                            }
                        } else {
                            if (TextUtils.equals("1", type)) {
                                ShowToast.showToast(context, "点赞失败，请稍后重试！");
                            } else {
                                ShowToast.showToast(context, "取消赞失败，请稍后重试！");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // A network error is only logged, with no toast.
                        LogUtil.d("点赞请求错误" + ex.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }

                });
    }


    /**
     * 添加评论
     */
    private void addPinglun(final GroupItemEntity entity, final CvSnsThemeComment currentReply) {
        RequestParams params = new RequestParams(RequestPath.DM_ADD_PINGLUN_);
        params.addBodyParameter("themeId", currentReply.themeId);
        // userId is the logged-in user, as set on the comment in showDiscussDialog.
        params.addBodyParameter("userId", currentReply.userId);
        params.addBodyParameter("nickname", UserUtil.getUser(context).name);
        params.addBodyParameter("content", currentReply.content);
        // State "1" marks a top-level comment; addPinglun2 sends "2" for a reply.
        params.addBodyParameter("state", "1");


        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("评论成功" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String resultCode = object.getString("resultCode");
                        String message = object.getString("message");
                        // On success the "data" field holds the id the server gave the new
                        // comment.
                        String rt_id = object.getString("data");
                        if (TextUtils.equals("0", resultCode)) {//返回成功
                            // Writes through the field, which is the same object the send button
                            // passed in as the parameter.
                            MyPhotoActivity.this.currentReply.setId(rt_id);
                            // The comment joins the post's list only after the server confirms,
                            // then the list redraws.
                            entity.commentList.add(MyPhotoActivity.this.currentReply);
                            paperAdapter.notifyDataSetChanged();
                        } else {
                            ShowToast.showToast(context, message);
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("评论失败" + isOnCallback);

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 二级评论
     */
    private void addPinglun2(final GroupItemEntity entity, final CvSnsThemeComment cvSnsThemeComment) {
        // Posts a reply comment with the replied user's nickname, then adds it locally once the
        // server returns its id.
        LogUtil.d("二级回复细腻" + cvSnsThemeComment.toString());
        RequestParams params = new RequestParams(RequestPath.DM_ADD_PINGLUN_);
        params.addBodyParameter("themeId", cvSnsThemeComment.themeId);
        params.addBodyParameter("userId", cvSnsThemeComment.userId);
        params.addBodyParameter("nickname", cvSnsThemeComment.nickname);
        params.addBodyParameter("toNickname", cvSnsThemeComment.toNickname);
        params.addBodyParameter("content", cvSnsThemeComment.content);
        params.addBodyParameter("state", "2");


        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("二级评论成功" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String resultCode = object.getString("resultCode");
                        String message = object.getString("message");
                        String rt_id = object.getString("data");
                        if (TextUtils.equals("0", resultCode)) {//返回成功
                            cvSnsThemeComment.setId(rt_id);
                            entity.commentList.add(cvSnsThemeComment);
                            paperAdapter.notifyDataSetChanged();
                        } else {
                            ShowToast.showToast(context, message);
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("二级评论失败" + ex);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 删除动态
     */
    private void delSnsThread(final int pos, String themeId) {
        RequestParams params = new RequestParams(RequestPath.DM_DEL_SNS);
        params.addBodyParameter("themeId", themeId);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("删除成功" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String resultCode = object.optString("resultCode");
                        // getString throws when "message" is missing, which lands in the silent
                        // catch and leaves the list unchanged.
                        String message = object.getString("message");
                        if (TextUtils.equals("0", resultCode)) {//返回成功
                            ShowToast.showToast(context, "删除成功");
                            msgs.remove(pos);
                            paperAdapter.refreshList(msgs);
                        } else {
                            ShowToast.showToast(context, message);
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("删除失败" + ex);

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 删除评论
     */
    private void delSnsComment(final GroupItemEntity groupItemEntity) {
        // The comment id comes from currentReply, which handReply sets just before showing the
        // confirm dialog.
        RequestParams params = new RequestParams(RequestPath.DM_DEL_PINGLUN);
        params.addBodyParameter("commentId", currentReply.id);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("删除评论成功" + result);
                // Any successful HTTP response removes the comment locally; the body is only
                // logged.
                List<CvSnsThemeComment> pinglus = groupItemEntity.commentList;
                Iterator<CvSnsThemeComment> chk_it = pinglus.iterator();
                while (chk_it.hasNext()) {
                    //返回如果存在列表中则删除该对象
                    CvSnsThemeComment checkWork = chk_it.next();
                    // Every entry whose id equals the deleted one is removed through the iterator,
                    // which avoids a concurrent modification error.
                    if (checkWork.getId().equals(currentReply.id)) {
                        chk_it.remove();
                    }
                }
                paperAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("删除评论失败" + ex);

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cleared so callMe starts fresh once this screen is gone.
        this.activityInstance = null;
        unregisterAll();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Skips the call when no receiver was created.
     */
    private void unregisterAll() {
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }
    }

    /**
     * 显示输入法
     */
    private void popupInputMethodWindow() {
        // Posting with zero delay runs the toggle after the current message, once the popup is on
        // screen; it also sets inputMethodManager, which stays null until the first popup opens.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                inputMethodManager = (InputMethodManager) replyEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        };
        handler.postDelayed(runnable, 0);
    }


    /**
     * 头像点击事件
     */
    View.OnClickListener headerBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PersonalOtherInfoActivity.callMe(MyPhotoActivity.this.otherUser, context);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.yingyutop:
                // Each tap bumps the counter and schedules a check 350 ms later; e.g. two taps
                // within that time make the first check see 2, scroll to the top and reset to 0,
                // so the second check sees 0 and does nothing.
                clickCount++;
                new Handler().postDelayed(tofirstPosition, 350);
                break;
            case R.id.quanzi_phto:
                //跳转到发布页面
                Intent intent = new Intent(context, PublishActivity.class);
                startActivity(intent);
                break;
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 双击到第一页
     */
    int clickCount = 0;
    /**
     * Scrolls to the top only after two or more taps and a non-empty list, then always resets the
     * tally.
     */
    Runnable tofirstPosition = new Runnable() {
        @Override
        public void run() {
            if (clickCount > 1) {
                if (msgs.size() > 0) {
                    listView.setSelection(0);
                }
            }
            clickCount = 0;
        }
    };

    /**
     * Bridges adapter actions to this screen; it sets currentReply before opening any popup or
     * dialog that later reads it. The first three callbacks do nothing here.
     */
    private class Myflush implements dmccNewsPaperAdapter.FlushListView {

        @Override
        public void getViewPosition(int position) {

        }

        @Override
        public void flush() {
        }

        @Override
        public void saveReply(CvSnsThemeComment reply) {
        }

        @Override
        public void handReply(GroupItemEntity itemEntity, CvSnsThemeComment reply) {
            //回复评论，自己的评论则删除
            currentReply = reply;
            // A tap on one's own comment asks to delete it; a tap on anyone else's opens the reply
            // input.
            if (currentReply.userId.equals(UserUtil.getUser(context).id)) {
                ToolAlert.dialog(context, "评论", "点击确定删除评论", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        delSnsComment(itemEntity);
                    }
                });
            } else {
                showDiscuss(false, itemEntity);
                // The hint is set after the popup opens and names the comment's author.
                replyEdit.setHintTextColor(getResources().getColor(R.color.darkgrey));
                replyEdit.setHint("回复:" + currentReply.nickname);
                LogUtil.d("回复的回到" + currentReply.toString());
            }
        }

        @Override
        public void delNewsPaper(final int pos, final String themeId) {
            //删除动态
            ToolAlert.dialog(context, "营语圈", "点击确定删除此条动态", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    delSnsThread(pos, themeId);
                }
            });
        }

        @Override
        public void delParise(GroupItemEntity itemEntity) {
            //取消赞
            List<CvSnsThemeZan> zans = itemEntity.zanList;
            // The unlike request goes out while the local list is edited at once.
            suppotOrUnsuppot("2", itemEntity.id);
            Iterator<CvSnsThemeZan> chk_it = zans.iterator();
            while (chk_it.hasNext()) {
                //返回如果存在列表中则删除该对象
                CvSnsThemeZan checkWork = chk_it.next();
                // Matches on the user field filled by setString, so these like handlers need
                // setString to have run with a logged-in user.
                if (checkWork.getUserId().equals(user.id)) {
                    chk_it.remove();
                }
            }
            paperAdapter.notifyDataSetChanged();
        }

        @Override
        public void showDiscussDialog(GroupItemEntity entity) {
            //显示普通评论input
            currentReply = new CvSnsThemeComment();
            currentReply.setThemeId(entity.id);
            currentReply.setUserId(UserUtil.getUser(context).id);
            currentReply.setNickname(UserUtil.getUser(context).name);
            showDiscuss(true, entity);
            // Clears a "回复:" hint left by an earlier reply.
            replyEdit.setHint("");
        }

        @Override
        public void addTrendParise(GroupItemEntity itemEntity) {
            //添加赞
            suppotOrUnsuppot("1", itemEntity.id);
            // A local like is added before the server answers, so the count updates at once.
            CvSnsThemeZan zan = new CvSnsThemeZan();
            zan.setUserId(user.id);
            zan.setNickname(user.name);
            itemEntity.zanList.add(zan);
            paperAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 注册用户信息更新广播
     */
    private void initReceiver() {
        // Refetches the shown user's profile whenever a "com.update.userinfo" broadcast arrives.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.update.userinfo".equals(intent.getAction())) {
                    LogUtil.d("收到广播");
                    getUserInfoById(otherUser.id);
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.update.userinfo");
        // Registered in onCreate and removed in onDestroy through unregisterAll.
        registerReceiver(receiver, mFilter);
    }

    @Override
    public void onRefresh() {
        // Resets paging before reloading both the profile and the first page.
        page = 1;
        getUserInfoById(otherUser.id);
        getAllMessageThread();
    }

    @Override
    public void onLoadMore() {
        // The page advances before the request; onError in getLoadMoreMessageThread steps it back.
        page += 1;
        getLoadMoreMessageThread();
    }
}
