/*
 * Hosts the app's five tab pages in a pager, keeps a radio group and the pager in step, and
 * connects the screen to the chat SDK. onCreate finds the views and registers a broadcast that
 * jumps to the third page. It then builds the adapter and, two seconds later, asks the server for
 * the latest version, offering a download when the local one is older. onResume registers the SDK
 * event and connection listeners. onEvent turns each new message into a system notification unless
 * settings or a per-group flag suppress it, and onDestroy unregisters everything and logs out.
 */
package com.priratia.yingyu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.priratia.yingyu.customview.CustomDialog;
import com.priratia.yingyu.customview.MyViewPager;
import com.priratia.yingyu.easemob.EaseNotifier;
import com.priratia.yingyu.module.contact.Contact_Fragment;
import com.priratia.yingyu.module.personal.Personal_Fragment;
import com.priratia.yingyu.module.service.Service_Fragment;
import com.priratia.yingyu.module.yingyu.Yingyu_Fragment;
import com.priratia.yingyu.module.yingyucircle.Yingyu_Circle_Fragment;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.ShowToast;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.NetUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, EMEventListener {

    private final String TAG = "PublishActivity";

    private LinearLayout root;
    private RadioGroup radioderGroup;
    private List<Fragment> mFragments;
    private MyFragmentAdapter mAdapter;
    /********************************************/
    public static MyViewPager mViewPager;
    private RadioButton raidoButton1 = null, raidoButton2 = null, raidoButton3 = null, raidoButton4 = null,
            raidoButton5 = null;
    /**
     * Prompt texts for each kind of incoming message; the last one carries %1 and %2 placeholders
     * for a sender count and a message count.
     */
    protected static final String msg_ch[] =
            new String[]{"发来一条消息", "发来一张图片", "发来一段语音", "发来位置信息", "发来一个视频", "发来一个文件", "%1个联系人发来%2条消息"};
    /**
     * Senders of notified messages; as a set it collapses repeats, so its size counts distinct
     * senders rather than messages.
     */
    protected HashSet<String> fromUsers = new HashSet<String>();
    /**
     * Incremented once per notification that passes the settings check in showNotification.
     */
    protected int notificationNum = 0;
    /**
     * A single fixed ID is passed to notify, so each new notification replaces the previous one
     * instead of stacking.
     */
    protected static int notifyID = 341;
    protected static int foregroundNotifyID = 365;


    /**
     * 广播接受者
     */
    BroadcastReceiver receiver;
    /**
     * Assigned in onCreate, so it points at the most recently created instance and is null before
     * the first onCreate.
     */
    public static MainActivity MAIN_INSTANCE;

    /**
     * 收到 what 为 77 的消息时通过 EaseNotifier 提示新消息
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message with what 77 must carry an EMMessage in obj, since it is cast without a
            // check.
            switch (msg.what) {
                case 77: {
                    EMMessage message = (EMMessage) msg.obj;
                    // A fresh notifier is built per message and initialised with the context
                    // field, which onCreate must have set first.
                    EaseNotifier notifier = new EaseNotifier();
                    notifier.init(context);
                    notifier.onNewMsg(message);
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /****************
     * 初始化FragmentPagerAdapter*
     ******************/
    public class MyFragmentAdapter extends FragmentPagerAdapter {

        FragmentManager fm;
        List<Fragment> data;

        public MyFragmentAdapter(FragmentManager fm, List<Fragment> data) {
            super(fm);
            this.fm = fm;
            this.data = data;
        }

        @Override
        public Fragment getItem(int location) {
            // The position is used directly as a list index, so the list order fixes the tab order
            // and getCount bounds valid positions.
            return data.get(location);
        }

        @Override
        public int getCount() {
            return data.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);      //去除标题

        MAIN_INSTANCE = this;
        // Set early because the handler, the delayed update check, the receiver and onEvent all
        // read this field.
        context = this;
        setContentView(R.layout.main_tabs);

        // init assigns mViewPager and the radio buttons, so it must run before the pager setup and
        // before any broadcast can reach the receiver.
        init();

        initReceiver();

        // Order matters: index 0 to 4 here must match radio_button1 to radio_button5 in
        // onCheckedChanged and onPageSelected.
        mFragments = new ArrayList<Fragment>();
        mFragments.add(new Yingyu_Fragment());
        mFragments.add(new Contact_Fragment());
        mFragments.add(new Yingyu_Circle_Fragment());
        mFragments.add(new Service_Fragment());
        mFragments.add(new Personal_Fragment());
        mAdapter = new MyFragmentAdapter(getSupportFragmentManager(), mFragments);

        // With five pages, a limit of 5 keeps every page's fragment alive, so switching tabs never
        // rebuilds one.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(0);
        // The two listeners feed each other: a radio tap sets the page, and a page change checks
        // the radio. This does not loop, because checking an already checked button raises no new
        // change event.
        mViewPager.setOnPageChangeListener(MyPageChangeListener);
        radioderGroup.setOnCheckedChangeListener(this);


        //延迟2s检测更新
        Handler handler = new Handler();
        // A local Handler that shadows the field; the runnable runs on this thread's looper after
        // 2000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("开始检测更");
                /***********自动检测更新*********/
                HttpUtils httpUtils = new HttpUtils();
                httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_VERSION, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String msg) {
                        LogUtils.d("错误" + msg);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> msg) {
                        LogUtils.d("成功" + msg.result);
                        try {
                            JSONObject object = new JSONObject(msg.result);
                            // The reply must be JSON whose "data" string is the server version; a
                            // missing key or bad JSON throws JSONException, which is caught below,
                            // so no dialog or toast appears.
                            String serverVersion = object.getString("data");
                            String localversion = AppUtils.GetVersion(context);
                            // A negative result from compareVersion is treated as the local
                            // version being older, which offers the download; zero or positive
                            // shows the local version instead.
                            if (AppUtils.compareVersion(localversion, serverVersion) < 0) {
                                download(serverVersion);
                            } else {
                                ShowToast.showToast(context, "开发者" + localversion);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The confirm button hands the package address to whatever app handles
                    // ACTION_VIEW; the cancel button only closes the dialog.
                    private void download(String appversion) {
                        CustomDialog.Builder new_version = new CustomDialog.Builder(context);
                        new_version.setTitle(R.string.prompt);
                        new_version.setMessage("检测到新版本，(" + appversion + ")\n点击确定下载新版本");
                        new_version.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse("http://downloads.example:8081/webinar/DMCC/yingyu.apk");
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        });
                        new_version.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        new_version.create().show();
                    }
                });

            }
        }, 2000);


    }// oncreate

    /**
     * 监听登录等服务器状态
     */
    @Override
    protected void onResume() {
        // Runs on every resume; onDestroy removes the same listeners.
        registEmchatLisener();
        super.onResume();
    }

    private void registEmchatLisener() {
        // 注册消息事件监听
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage,
                        EMNotifierEvent.Event.EventOfflineMessage,EMNotifierEvent.Event.EventConversationListChanged});
        //注册到sdk
        EMChatManager.getInstance().addConnectionListener(connectionListener);
        //将程序状态调至可用
        EMChat.getInstance().setAppInited();
    }


    /**
     * A single instance is held so that onDestroy removes exactly the object that registerEmchat
     * added.
     */
    private final MyConnectionListener connectionListener = new MyConnectionListener();

    private class MyConnectionListener implements EMConnectionListener {
        /**
         * 连接成功
         */
        @Override
        public void onConnected() {
        }

        /**
         * 断开连接
         */
        @Override
        public void onDisconnected(int error) {
            // Copied into a final local so the anonymous Runnable can read it.
            final int finalError = error;
            // runOnUiThread moves the work to the main thread, where toasts and activity starts
            // must happen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalError == -1023) {
                        // 帐号已经被移除，不做处理
                    } else if (finalError == -1014) {
                        // 显示帐号在其他设备登陆
                        Log.e("state", "帐号在其他设备登陆");
                        ShowToast.showToast(MainActivity.this, "帐号在其他设备登陆");
                        // Order: leave the chat server, clear AUTO_LOGIN so the login screen does
                        // not sign straight back in, then open login and close this screen.
                        exitHuanxin();
                        ShareUtils.putSharePre(context, "AUTO_LOGIN", false);
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        MainActivity.this.finish();

                    } else {
                        // Any other code only logs, choosing the message by whether a network is
                        // present; nothing is shown to the user.
                        if (NetUtils.hasNetwork(MainActivity.this)) {
                            Log.e("state", "连接不到聊天服务器");
                        } else {
                            Log.e("state", "当前网络不可用，请检查网络设置");
                        }
                    }
                }
            });
        }
    }


    /**
     * 初始化View控件*
     */
    private void init() {
        // These fields are used later without null checks, so each ID must exist in the main_tabs
        // layout.
        root = (LinearLayout) findViewById(R.id.root_main);
        raidoButton1 = (RadioButton) findViewById(R.id.radio_button1);
        raidoButton2 = (RadioButton) findViewById(R.id.radio_button2);
        raidoButton3 = (RadioButton) findViewById(R.id.radio_button3);
        raidoButton4 = (RadioButton) findViewById(R.id.radio_button4);
        raidoButton5 = (RadioButton) findViewById(R.id.radio_button5);
        radioderGroup = (RadioGroup) findViewById(R.id.main_radio);
        // A static field, so the last created instance's pager is the one other code reaches
        // through MainActivity.mViewPager.
        mViewPager = (MyViewPager) findViewById(R.id.vp);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Passing false to setCurrentItem jumps without the scroll animation.
        switch (checkedId) {
            case R.id.radio_button1:
                mViewPager.setCurrentItem(0, false);
                raidoButton1.requestFocus();
                break;
            case R.id.radio_button2:
                mViewPager.setCurrentItem(1, false);
                raidoButton2.requestFocus();
                break;

            case R.id.radio_button3:
                mViewPager.setCurrentItem(2, false);
                raidoButton3.requestFocus();
                break;
            case R.id.radio_button4:
                mViewPager.setCurrentItem(3, false);
                raidoButton4.requestFocus();
                break;

            case R.id.radio_button5:
                mViewPager.setCurrentItem(4, false);
                raidoButton5.requestFocus();
                break;
        }
    }

    /********************************
     * 监听viewpager的状态来设置radiobutton的改变*
     ********************************************/
    private ViewPager.OnPageChangeListener MyPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Positions outside 0 to 4 leave the radio group unchanged.
            if (position == 0) {
                raidoButton1.setChecked(true);
            } else if (position == 1) {
                raidoButton2.setChecked(true);
            } else if (position == 2) {
                raidoButton3.setChecked(true);
            } else if (position == 3) {
                raidoButton4.setChecked(true);
            } else if (position == 4) {
                raidoButton5.setChecked(true);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    public static MainActivity getMainInstance() {
        return MAIN_INSTANCE;
    }


    @Override
    public void onBackPressed() {
        Toast.makeText(this, "-----", Toast.LENGTH_SHORT).show();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The broadcast receiver and SDK listeners are removed before logout, so no callback
        // reaches this screen while it is torn down.
        unregisterAll();
        EMChatManager.getInstance().unregisterEventListener(this);
        EMChatManager.getInstance().removeConnectionListener(connectionListener);
        EMChatManager.getInstance().logout();
        super.onDestroy();
    }

    // 双击返回退出
    private long exittime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;
        // Example: a press at t=10000 shows the toast and stores 10000; a press at 11500 is 1500
        // ms later and finishes; a press at 12500 is 2500 ms later and shows the toast again. The
        // first press always toasts, because exittime starts at 0.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exittime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exittime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Both branches consume the back key, so the default back handling never runs for it.
            eventConsumed = true;
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }

    /**
     * 对话框按钮监听：取消关闭对话框，确定关闭对话框并结束界面
     */
    private DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void exitHuanxin() {
        // Asynchronous; only success is logged, and progress and error are ignored.
        EMChatManager.getInstance().logout(new EMCallBack() {

            @Override
            public void onSuccess() {
                Log.d("main", "退出聊天服务器成功");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }


    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: // 接收新消息  
            {
                LogUtils.d("接收新消息");
                // For this event, the data is a single EMMessage.
                EMMessage message = (EMMessage) event.getData();
                // 提示新消息
                if (message.getChatType() == EMMessage.ChatType.GroupChat) {

                    // The mute flag is read under SHARE_GROUP_RECEIVER_STATE plus
                    // message.getUserName(); a stored true skips the notification, while the
                    // default false shows it.
                    LogUtils.d("收到的群id " + message.toString() + message.getMsgId());

                    //判断接收群消息是否接收

                    if (ShareUtils.getSharePreBoolean(context, "SHARE_GROUP_RECEIVER_STATE" + message.getUserName(), false)) {
                    } else {
                        showNotification(context, message);
                    }
                } else {
                    showNotification(context, message);
                }
                // Sent for every new message, muted or not, so the conversation list refreshes
                // either way.
                sendBroadcast(new Intent("com.update.userinfo.message"));             //广播通知更新会话列表
                break;
            }
            case EventNewCMDMessage: {
                LogUtils.d("接收透传消息");
                break;
            }
            case EventReadAck: {
                LogUtils.d("接收已读回执");
                break;
            }
            case EventDeliveryAck: {
                LogUtils.d("接收已发送回执");
                break;
            }
            case EventOfflineMessage: {
                // The offline messages are only logged here; they raise no notification.
                List<EMMessage> messages = (List<EMMessage>) event.getData();
                LogUtils.d("接收离线消息");
                break;
            }

            case EventConversationListChanged: {
                LogUtils.d("");
                break;
            }

            default:
                break;
        }
    }




    /**
     * 反注册广播
     */

    private void unregisterAll() {
        // Guards against onDestroy running without initReceiver having created the receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 初始化切换到第三页的广播
     */

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The filter already limits delivery to this action; the check keeps any other
                // intent from moving the pager.
                if ("com.to.yingyuquan".equals(intent.getAction())) {
                    LogUtils.d("收到广播");
                    // Jumping to index 2 also fires onPageSelected, which checks raidoButton3.
                    mViewPager.setCurrentItem(2, false);
                    raidoButton3.requestFocus();
                }
                return;
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.to.yingyuquan");

        // Registered in onCreate and paired with unregisterAll in onDestroy.
        registerReceiver(receiver, mFilter);
    }

    /**
     * Holds this activity; it shadows nothing in the class, but the context parameters of
     * showNotification and onReceive shadow it inside those methods.
     */
    private Context context;

    /**
     * 接受到新消息显示调用系统提示音
     */

    public void showNotification(Context context, EMMessage message) {
        // 设置中关闭了接收新消息通知
        if (!ShareUtils.getSharePreBoolean(context, "RECEIVER_NEW_MESSAGE")) {
            // Returns before the counters change, so turning notifications off also stops
            // counting.
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Updated before the try block, so the counts rise even if building the notification later
        // throws.
        notificationNum++;
        fromUsers.add(message.getFrom());
        int icon = R.drawable.icon;// 通知图标

        try {
            long when = System.currentTimeMillis();// 通知产生的时间，会在通知信息里显示

            int fromSize = fromUsers.size();
            String tempmsg = "您有新的消息请注意查收";

            Notification notification = new Notification(icon, tempmsg,
                    when);// 构造一个Notification对象

            // 手机系统设置的声音
            if (ShareUtils.getSharePreBoolean(context, "SOUND_CUE")) {
                // The defaults bits are OR'd together: sound and vibration follow the user's
                // settings, while lights are always on.
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            // 手机系统设置的震动
            if (ShareUtils.getSharePreBoolean(context, "VIBRA_CUE")) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // 手机的指示灯
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            // 点击后自动清除通知
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Tapping opens MainActivity; request code 1 with flags 0 reuses a matching existing
            // PendingIntent unchanged.
            Intent intent = new Intent(MainActivity.this.context, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    1, intent, 0);

            notification.setLatestEventInfo(context, "营语", tempmsg,
                    contentIntent);
            mNotificationManager.notify(notifyID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
