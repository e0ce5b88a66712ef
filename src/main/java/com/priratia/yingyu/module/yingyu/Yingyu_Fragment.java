/*
 * Shows the chat home screen: a list of conversations from the EaseMob chat SDK, newest first,
 * with a notice header row above it. onCreateView builds the view once and runs setup on every
 * call. It then fills the list through getConversationList, which also fetches missing contact
 * profiles over HTTP through AsyncLocalUser. The pinned conversation's user name is kept in shared
 * preferences under "CHAT_FIRST_POS" and is moved to the front each time the list is rebuilt.
 * Searching, long-press actions, the refresh broadcast and pull-to-refresh all reload or filter
 * conversationList. Searching switches the list shown to searchconversationList, and
 * isSearchStatus records which one is on screen so clicks resolve against it.
 */
package com.priratia.yingyu.module.yingyu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.Notice;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.ActionItem;
import com.priratia.yingyu.customview.SearchButton;
import com.priratia.yingyu.customview.TitlePopup;
import com.priratia.yingyu.customview.XListView;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.chat.activity.PushActivity;
import com.priratia.yingyu.module.chat.utils.Constant;
import com.priratia.yingyu.module.contact.activity.SearchFriendActivity;
import com.priratia.yingyu.module.yingyu.activity.CreateGroupChatActivity;
import com.priratia.yingyu.module.yingyu.adapter.EaseConversationAdapater;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.TimeUtil;
import com.priratia.yingyu.util.UserUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.util.DateUtils;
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
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app首页沟通Fragment
 *
 */
public class Yingyu_Fragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener,
        SearchButton.AutoSearchListener {


    /**
     * Inflated once and kept across view recreation, so onCreateView must detach it from its old
     * parent before handing it back.
     */
    private View mView;

    @ViewInject(R.id.yingyu_head_title)
    private TextView title;
    @ViewInject(R.id.yingyu_head_right_btn)
    private ImageView rightBtn;
    @ViewInject(R.id.yingyu_xlistview)
    private XListView listView;
    @ViewInject(R.id.SearchButton)
    private SearchButton searchButton;
    private TitlePopup titlePopup;
    @ViewInject(R.id.root)
    private LinearLayout root;
    private EaseConversationAdapater adapater;
    BroadcastReceiver receiver;

    private Context context;
    /**
     * Static handle to the latest instance, reassigned on every onCreateView.
     */
    public static Yingyu_Fragment activityInstance = null;
    protected final int MSG_REFRESH_ADAPTER_DATA = 0;
    //联系人列表
    protected List<User> userList = new ArrayList<User>();
    /**
     * A LinkedList so the pinned conversation can be moved to the head with addFirst; updateUi
     * swaps in a new list object rather than refilling this one.
     */
    protected LinkedList<EMConversation> conversationList = new LinkedList<EMConversation>();
    // 搜索
    protected List<EMConversation> searchconversationList = new ArrayList<EMConversation>();

    /**
     * True only while a non-empty search filter is showing; click and long-press handlers read it
     * to pick which list their positions index into.
     */
    private boolean isSearchStatus = false;

    private int chatType;

    private View mHeaderView;

    /**
     * Number of one-to-one conversations whose profile is being resolved in the current pass of
     * getlocalUser.
     */
    private int sumNUm = 0;

    private int ingNum = 0;

    /**
     * Set when an AsyncLocalUser is created and cleared when ingNum reaches sumNUm; while it is
     * set, getlocalUser only shows a toast.
     */
    private boolean isRefres = false;


    public static final int CHATTYPE_PUSH = 34;
    protected boolean hidden;
    private TextView push_desc;
    private TextView push_time;
    public TextView push_unread_msg_number;


    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reloads from the SDK into the same list object and pushes it to the adapter,
                // without re-applying the pin.
                case MSG_REFRESH_ADAPTER_DATA:
                    if (adapater != null) {
                        // 刷新数据
                        conversationList.clear();
                        conversationList.addAll(loadConversationList());
                        adapater.updateDatas(conversationList);
                    }
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first call inflates; later calls reuse mView. A view may have only one parent, so
        // the reused view is removed from the previous container before it is returned.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_yingyu_main_view, null);
        } else {
            ViewGroup group = (ViewGroup) mView.getParent();
            if (group != null) {
                group.removeView(mView);
            }
        }
        activityInstance = this;
        // Injection, the popup and listener setup run on every call; initView and initReceiver
        // skip their one-time parts when they have already run.
        ViewUtils.inject(this, mView);
        context = getActivity();
        rightBtn.setOnClickListener(this);
        initPop();
        initView();
        initReceiver();
        getConversationList();
        getAllGroupChat();
        return mView;
    }

    /**
     * 获取所有群
     */
    private void getAllGroupChat() {
        // Runs on a plain thread so the network call stays off the UI thread; a failure is only
        // logged.
        new Thread(new Runnable() {
            public void run() {
                try {
                    //从服务器获取自己加入的和创建的群组
                    EMGroupManager.getInstance().getGroupsFromServer();
                } catch (Exception e) {
                    LogUtils.d("获取群对象异常" + e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 获取可发送的会话
     */
    private void getConversationList() {
        //把置顶的消息设置为最顶端
        conversationList.clear();
        conversationList.addAll(loadConversationList());
        //刷新列表
        listView.stopLoadMore();
        listView.stopRefresh();


        // Moving the match from index i to the front shifts the earlier items up by one, so the
        // item at i+1 stays at i+1 and the loop misses none. An empty or null preference means no
        // pin.
        String temp = ShareUtils.getSharePreStr(context, "CHAT_FIRST_POS");
        for (int i = 0; i < conversationList.size(); i++) {
            EMConversation emp = conversationList.get(i);
            if (temp != null && !"".equals(temp)) {
                if (temp.equalsIgnoreCase(emp.getUserName())) {
                    conversationList.remove(emp);
                    conversationList.addFirst(emp);
                }
            }
        }
        // A new adapter is built on every call, which makes this the full rebuild used after a
        // delete or a broadcast; updateUi reuses the adapter instead.
        adapater = new EaseConversationAdapater(context, 0, conversationList);
        listView.setAdapter(adapater);
        getlocalUser(conversationList);
        // Clearing the search box and the flag keeps click positions aligned with
        // conversationList, which was just rebuilt.
        isSearchStatus = false;
        searchButton.search_content.setText("");

    }

    /**
     * Lighter refresh than getConversationList: it keeps the current adapter, reloads and re-pins
     * the list, re-resolves profiles, and ends any pull-refresh or load-more animation.
     */
    public void updateUi() {
        isSearchStatus = false;
        searchButton.search_content.setText("");
        conversationList.clear();
        // Replaces the list reference, so the handlers below index into the new list from here on.
        conversationList = loadConversationList();
        String temp = ShareUtils.getSharePreStr(context, "CHAT_FIRST_POS");
        for (int i = 0; i < conversationList.size(); i++) {
            EMConversation emp = conversationList.get(i);
            if (temp != null && !"".equals(temp)) {
                if (temp.equalsIgnoreCase(emp.getUserName())) {
                    conversationList.remove(emp);
                    conversationList.addFirst(emp);
                }
            }
        }
        //刷新列表
        adapater.updateDatas(conversationList);

        getlocalUser(conversationList);
        listView.stopLoadMore();
        listView.stopRefresh();
    }

    /**
     * 初始化view
     */
    private void initView() {
        searchButton.setSearchListener(this);
        listView.setXListViewListener(this);
        // Paging is turned off; onLoadMore has no body.
        listView.setPullLoadEnable(false);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
        //添加item点击事件
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);

        // The kept view already carries the header from the first onCreateView.
        if (mHeaderView == null) {
            initHeadView();
        }
    }

    /**
     * 初始化头布局
     */
    private void initHeadView() {
        // The header row shows the latest notice; setDesc fills it now and again when the update
        // broadcast arrives.
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.headview_public_message_item, null);
        push_unread_msg_number = (TextView) mHeaderView.findViewById(R.id.push_unread_msg_number);
        push_desc = (TextView) mHeaderView.findViewById(R.id.yy_gonggao_desc);
        push_time = (TextView) mHeaderView.findViewById(R.id.yy_gonggao_time);
        setDesc();
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startAct(context, PushActivity.class);
            }
        });
        listView.addHeaderView(mHeaderView);
    }

    /**
     * 设置公告的显示
     */
    public void setDesc() {
        // Reads the notice cached under "PUSH_FIRST". Nothing is changed when no notice is cached,
        // so the header keeps its layout defaults.
        if (StringUtil.isNotBlank(ACache.get(context).getAsObject("PUSH_FIRST"))) {
            Notice notice = (Notice) ACache.get(context).getAsObject("PUSH_FIRST");
            // createtime is parsed with the pattern "yyyy-MM-dd HH:mm:ss" into epoch milliseconds,
            // then formatted by the SDK's DateUtils for display.
            long timestamp = TimeUtil.getStampWithString(notice.getCreatetime(), "yyyy-MM-dd HH:mm:ss");
            LogUtils.d("事件是" + timestamp);
            push_desc.setText("" + notice.getContent());
            push_time.setText(DateUtils.getTimestampString(new Date(timestamp)));
        }
    }

    /**
     * 获取本地的聊天的同学信息，如果本地没有就去服务器获取
     */
    public void getlocalUser(List<EMConversation> conversations) {
        // Resolves display profiles for one-to-one conversations only, and skips the pass if a
        // network lookup from an earlier pass is still pending.
        LogUtils.d("现在的同步状态" + isRefres);
        if (!isRefres) {
            if (userList != null) {
                userList.clear();
            }
            for (int i = 0; i < conversations.size(); i++) {
                if (conversations.get(i).getType() == EMConversation.EMConversationType.GroupChat) {
                    //群组聊天

                } else {
                    // Example: three one-to-one conversations with one cached profile give sumNUm
                    // 3 and ingNum 1, and two AsyncLocalUser tasks start. Their callbacks raise
                    // ingNum to 2 and then 3, and at 3 both counters reset and isRefres clears.
                    sumNUm++;
                    String usernamae = conversations.get(i).getUserName();
                    // Profiles are cached by conversation user name here, while AsyncLocalUser
                    // stores them under user.phone. A cache hit therefore needs the two to be
                    // equal.
                    if (StringUtil.isNotBlank(ACache.get(context).getAsObject(usernamae))) {
                        LogUtils.d("本地有数据不去请求网络");
                        User user = (User) ACache.get(context).getAsObject(usernamae);
                        ingNum++;
                        userList.add(user);
                        adapater.syncUser(userList);
                    } else {
                        LogUtils.d("本地没有数据去请求网络");
                        AsyncLocalUser localUsers = new AsyncLocalUser(usernamae);
                        localUsers.execute();
                    }
                }
            }
        } else {
            ShowToast.showToast(context, "正在同步本地联系人");
        }
    }

    AlertDialog builder;

    // item长按事件
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Subtracting 2 maps the list position to an index in the list shown. It assumes
            // exactly two rows come before the first conversation, the notice header added in
            // initHeadView being one of them. Adding or removing a header view shifts every index
            // here.
            showDialog(position - 2);
            return true;
        }
    };

    /**
     * 对话框弹出菜单
     */
    public void showDialog(final int position) {
        // The index comes from the long-press handler after the header offset; it picks from the
        // filtered list while a search is active.
        final EMConversation conversation = (isSearchStatus ? searchconversationList : conversationList).get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_item_longclicklisener, null);
        builder = new AlertDialog.Builder(context).create();
        builder.show();
        TextView markChat = (TextView) view.findViewById(R.id.mark_chat);
        TextView topChat = (TextView) view.findViewById(R.id.top_chat);
        TextView delChat = (TextView) view.findViewById(R.id.delete_chat);

        String temp = ShareUtils.getSharePreStr(context, "CHAT_FIRST_POS");
        // If the conversation is pinned, the middle action offers unpinning; otherwise it offers
        // pinning.
        if (temp.equals(conversation.getUserName())) {
            topChat.setText("取消置顶");
        } else {
            topChat.setText("置顶该聊天");
        }

        // The mark-read action is hidden when the conversation has no unread messages.
        if (conversation.getUnreadMsgCount() > 0) {
            //有未读消息的情况下显示未读按钮
            markChat.setVisibility(View.VISIBLE);
        } else {
            markChat.setVisibility(View.GONE);
        }
        //为3个按钮添加监听
        markChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
                //将该会话的消息全部设为已读
                conversation.markAllMessagesAsRead();
                adapater.notifyDataSetChanged();
            }
        });
        topChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EMConversation tempc = conversation;
                // Both branches end in updateUi, which reloads and re-pins from the preference.
                // The stored name therefore decides the order, not the manual move. Writing an
                // empty value clears the pin, since the pin loops ignore an empty preference.
                if (tempc.getUserName().equals(ShareUtils.getSharePreStr(context, "CHAT_FIRST_POS"))) {
                    //取消置顶
                    ShareUtils.putSharePre(context, "CHAT_FIRST_POS", "");
                    updateUi();
                } else {
                    //加入置顶
                    conversationList.remove(tempc);
                    conversationList.addFirst(tempc);
                    ShareUtils.putSharePre(context, "CHAT_FIRST_POS", tempc.getUserName());
                    updateUi();
                }

                builder.dismiss();
            }
        });
        delChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EMConversation tempc = conversation;
                // Group and one-to-one conversations are removed through different SDK overloads;
                // afterwards getConversationList rebuilds the adapter and clears any search.
                if (tempc.isGroup()) {
                    //删除回话
                    EMChatManager.getInstance().deleteConversation(tempc.getUserName(), true);
                } else {
                    EMChatManager.getInstance().deleteConversation(tempc.getUserName());
                }
                getConversationList();
                builder.dismiss();
            }
        });
        builder.setContentView(view);

    }

    /**
     * 列表itemClick事件
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EMConversation conversation;
            if (isSearchStatus) {
                // Uses the same two-row offset as the long-press handler.
                conversation = searchconversationList.get(position - 2);
            } else {
                conversation = conversationList.get(position - 2);
            }

            String localNickName = "";
            String localName = "";
            // Looks up the contact whose phone equals the conversation id. The loop does not
            // break, so the last match wins.
            if (userList.size() > 0 && userList != null) {
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).phone.equals(conversation.getUserName())) {
                        localNickName = userList.get(i).getNickname();
                        localName = userList.get(i).getName();
                    }
                }
            }

            String conname = conversation.getUserName();
            Intent intent = new Intent(context, ChatActivity.class);
            // Group chats pass the id as groupId with the group chat type; other chats pass it as
            // userId.
            if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                intent.putExtra("chatType", Constant.CHATTYPE_GROUP);
                intent.putExtra("groupId", conname);
            } else {
                intent.putExtra("userId", conname);
            }

            // The title shown is the nickname, then the real name, then the raw conversation id if
            // neither is set.
            if (StringUtil.isNotBlank(localNickName)) {
                intent.putExtra("userName", localNickName);
            } else if (StringUtil.isNotBlank(localName)) {
                intent.putExtra("userName", localName);
            } else {
                intent.putExtra("userName", conname);
            }
            startActivity(intent);
        }
    };

    /**
     * 自动搜索
     */
    @Override
    public void autoSearch() {
        //清空集合
        searchconversationList.clear();
        String searchContext = searchButton.search_content.getText().toString();
        // Group conversations match on group name and others on the cached User's toString, both
        // by case-sensitive substring. A contact with no cached profile never matches.
        if (searchContext.length() > 0) {
            for (int i = 0; i < conversationList.size(); i++) {
                if (conversationList.get(i).getIsGroup()) {
                    //如果是群聊就匹配群名称
                    EMGroup group = EMGroupManager.getInstance().getGroup(conversationList.get(i).getUserName());
                    if (group.getGroupName().contains(searchContext)) {
                        searchconversationList.add(conversationList.get(i));
                    }
                } else {
                    LogUtils.d("不是群组" + ACache.get(context).getAsObject(conversationList.get(i).getUserName()));
                    if (StringUtil.isNotBlank(ACache.get(context).getAsObject(conversationList.get(i).getUserName()))) {
                        User user = (User) ACache.get(context).getAsObject(conversationList.get(i).getUserName());
                        if (user.toString().contains(searchContext)) {
                            searchconversationList.add(conversationList.get(i));
                        }
                    }
                }
            }
            adapater.updateDatas(searchconversationList);
            isSearchStatus = true;
        } else {
            // With the box empty, the full list is copied into the search list and the flag stays
            // false, so clicks index conversationList, which holds the same items.
            isSearchStatus = false;
            searchconversationList.addAll(conversationList);
            adapater.updateDatas(searchconversationList);
        }
    }

    /**
     * 初始化popWindow
     */
    private void initPop() {
        //实例化标题栏弹窗
        titlePopup = new TitlePopup(getActivity(), LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Item order fixes the positions 0 and 1 that itemOnClickListener switches on.
        titlePopup.addAction(new ActionItem(context, "发起群聊", R.drawable.mm_title_btn_compose_normal));
        titlePopup.addAction(new ActionItem(context, "添加好友", R.drawable.found_jia));
        //给标题栏弹窗添加子类
        titlePopup.setItemOnClickListener(itemOnClickListener);
    }

    /**
     * Returns the SDK's conversations that have at least one message, newest last message first.
     */
    protected LinkedList<EMConversation> loadConversationList() {
        // 获取所有会话，包括陌生人
        Map<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        /**
         * lastMsgTime will change if there is new message during sorting so use
         * synchronized to make sure.
         */
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting throws, the error is only printed and the list is built from sortList in
        // whatever order it was left.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkedList<EMConversation> list = new LinkedList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * 根据最后一条消息的时间排序
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        // Orders by descending time: a pair with a later time returns 1 when passed as con1, so it
        // sorts after. For example, times 100 and 200 give the conversation at 200 first.
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });
    }

    /**
     * 标题栏弹窗事件
     */
    TitlePopup.OnItemOnClickListener itemOnClickListener = new TitlePopup.OnItemOnClickListener() {
        @Override
        public void onItemClick(ActionItem item, int position) {
            // Positions follow the add order in initPop: 0 starts group creation and 1 opens
            // friend search with the TYPE extra.
            switch (position) {
                case 0://创建群组。你的好友将加入你创建的群
                    AppUtils.startAct(context, CreateGroupChatActivity.class);
                    break;
                case 1://搜索好友
                    Intent intent = new Intent(context, SearchFriendActivity.class);
                    intent.putExtra("TYPE", "添加好友");
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Only the header's right button is wired to this listener; it opens the title popup
        // anchored to that button.
        switch (view.getId()) {
            case R.id.yingyu_head_right_btn:
                titlePopup.show(view);
                break;
            default:
                break;
        }
    }


    @Override
    public void onRefresh() {
        //刷新数据
        updateUi();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onDestroy() {
        // The receiver was registered on the activity in initReceiver, so it is unregistered here
        // before the fragment is destroyed.
        unregisterAll();
        super.onDestroy();
    }

    private void unregisterAll() {
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * 注册广播，信息更新时候更新
     */
    private void initReceiver() {
        // Registered once for the fragment's life; a second onCreateView keeps it.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // An update broadcast fully rebuilds the conversation list and reloads the notice
                // header.
                if ("com.update.userinfo.message".equals(intent.getAction())) {
                    LogUtils.d("收到广播");
                    getConversationList();
                    setDesc();
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.update.userinfo.message");
        // Registered on the host activity's context, so delivery lasts until unregisterAll runs in
        // onDestroy.
        getActivity().registerReceiver(receiver, mFilter);

    }

    /**
     * 异步获取本地user信息
     */
    class AsyncLocalUser extends AsyncTask<Void, Integer, Integer> {
        private String username;

        /**
         * Setting isRefres in the constructor, before execute, blocks the next getlocalUser pass
         * as soon as any lookup is queued.
         */
        AsyncLocalUser(String username) {
            isRefres = true;
            this.username = username;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            HttpUtils http = new HttpUtils();
            // The query is built by appending the conversation user name, then "&id=" and the
            // signed-in user's id, to the request path. The send is asynchronous, so
            // doInBackground returns null at once and all results arrive through the callbacks
            // below.
            http.send(HttpRequest.HttpMethod.GET, RequestPath.GET_USER_INFOB_BY_P + username + "&id=" + UserUtil.getUser(context).id, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    LogUtils.d("获取同步本地用户成功" + responseInfo.result);
                    try {
                        JSONObject result = new JSONObject(responseInfo.result);
                        String userString = result.getString("data");
                        // ingNum counts finished lookups against sumNUm, the number of one-to-one
                        // conversations. A failed lookup advances it too, in onFailure.
                        ingNum++;
                        LogUtils.d("请求第" + ingNum + "次");
                        User user = JSONUtil.fromJson(userString, User.class);
                        LogUtils.d("同步用户信息是" + user);
                        if (user != null) {
                            //有数据缓存
                            ACache.get(context).put(user.phone, user);
                            userList.add(user);
                        }

                        // The adapter receives the whole growing userList after every lookup, not
                        // just the new user.
                        adapater.syncUser(userList);
                        LogUtils.d("同步状态：需要同步的人" + sumNUm + "人，已经同步" + userList.size() + "人");
                        LogUtils.d("请求第" + ingNum + "次" + "," + "一共" + sumNUm + "次");
                        // The pass ends only when the finished count equals the count started.
                        // Successes and failures both advance ingNum, and a reset puts both
                        // counters back to zero for the next pass.
                        if (ingNum == sumNUm) {
                            //恢复状态
                            sumNUm = 0;
                            ingNum = 0;
                            isRefres = false;
                            LogUtils.d("恢复状态");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    LogUtils.d("获取本地用户失败" + s);
                    // A failed request still counts as a finished lookup, so a pass whose requests
                    // all fail still resets and clears isRefres.
                    ingNum++;
                    if (ingNum == sumNUm) {
                        sumNUm = 0;
                        ingNum = 0;
                        isRefres = false;
                    }
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer integer) {
        }
    }
}
