/*
 * Shows a group chat's details: member avatars in a grid, the member count, the group name, two
 * per-group toggles kept in shared preferences, and actions to rename or leave the group. onCreate
 * reads the "GROUP_ID" and "GROUP_Name" extras, wires the listeners, then calls getInfo. getInfo
 * loads the group from the EaseMob server on a worker thread, records the owner and name, and
 * builds groupUsers from ACache entries keyed by member name. Members missing from the cache are
 * fetched by AsyncLocalUser, whose callback adds them and rebuilds the grid. Rename and exit run
 * their EaseMob call off the UI thread, then broadcast an update and finish this screen and any
 * open ChatActivity.
 */
package com.priratia.yingyu.module.chat.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomDialog;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.CustomerScrollView;
import com.priratia.yingyu.customview.NoScrollGridView;
import com.priratia.yingyu.customview.SlideSwitch;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.adapter.CommonAdapter;
import com.priratia.yingyu.tool.adapter.ViewHolder;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatOtherInfoActivity extends AppCompatActivity implements View.OnClickListener {

    @ViewInject(R.id.message_clue_slide)
    private SlideSwitch message_clue_slide;
    @ViewInject(R.id.message_first_slide)
    private SlideSwitch message_first_slide;
    @ViewInject(R.id.noScrollgridview)
    private NoScrollGridView gridview;
    @ViewInject(R.id.group_num)
    private TextView groupNum;
    @ViewInject(R.id.group_name)
    private TextView groupName;
    @ViewInject(R.id.back_btn)
    private Button back;
    @ViewInject(R.id.exit_group)
    private Button exitGroup;
    @ViewInject(R.id.update_group_name)
    private LinearLayout setGname;
    @ViewInject(R.id.cusr)
    private CustomerScrollView activity_selectimg_scrollView;

    private Context context;
    /**
     * Replaced in onCreate by the "GROUP_ID" extra; it keys the per-group preference and is
     * matched against the stored "CHAT_FIRST_POS" value.
     */
    String gid = "";
    /**
     * Set from group.getOwner() on the worker thread and compared with the current user's phone.
     * Until the load finishes it is null, so the rename check fails and shows the toast.
     */
    private String owenId;
    private String gname;
    /**
     * Filled by the cache loop in getInfo and by AsyncLocalUser callbacks; each grid adapter built
     * by setAdapter wraps this same list, so grid position equals list index.
     */
    List<User> groupUsers = new ArrayList<User>();
    private CustomProgress customProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_info_view);
        ViewUtils.inject(this);
        context = this;
        gid = getIntent().getExtras().getString("GROUP_ID");
        gname = getIntent().getExtras().getString("GROUP_Name");
        initEvent();
        getInfo();
    }

    private void getInfo() {
        // This progress is dismissed in the runOnUiThread block below once the group is loaded, or
        // at once when gid is blank or the load throws EaseMobException.
        customProgress = CustomProgress.show(context, "",true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (StringUtil.isNotBlank(gid)) {
                        // getGroupFromServer is a blocking network call, which is why getInfo runs
                        // it on its own thread and returns to the UI thread through runOnUiThread.
                        final EMGroup group = EMGroupManager.getInstance().getGroupFromServer(gid);
                        owenId = group.getOwner();
                        gname = group.getGroupName();
                        EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
                        List<String> users = group.getMembers();
                        LogUtils.d("群员人数"+users.toString());
                        for (int i = 0; i < users.size(); i++) {
                            // A cache hit needs the member name to equal a phone number, because
                            // AsyncLocalUser stores fetched users under user.phone.
                            User us = (User) ACache.get(context).getAsObject(users.get(i));
                            if (us != null) {
                                groupUsers.add(us);
                            } else {
                                // These fetches finish later, so the count computed below covers
                                // only cached members. For example, with 5 members and 3 cached,
                                // the header shows (3) while the grid later grows to 5 as
                                // responses arrive.
                                new AsyncLocalUser(users.get(i)).execute();
                            }
                        }
                        final String s1 = groupUsers.size()+"";
                        // s1 is a decimal count and so never blank; sum therefore always equals
                        // groupUsers.size().
                        final String sum = StringUtil.isNotBlank(s1)?groupUsers.size()+"":"0";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                customProgress.dismiss();
                                groupNum.setText("全部成员("+sum+")");
                                groupName.setText(""+group.getGroupName());
                                setAdapter();
                            }
                        });
                    } else {
                        customProgress.dismiss();
                    }
                } catch (EaseMobException e) {
                    customProgress.dismiss();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initEvent() {
        back.setOnClickListener(this);
        setGname.setOnClickListener(this);
        exitGroup.setOnClickListener(this);
        message_clue_slide.setSlideListener(miandaraoCheckLisener);
        // The mute-style switch uses one preference key per group, "SHARE_GROUP_RECEIVER_STATE"
        // plus gid, which defaults to false.
        message_clue_slide.setState(ShareUtils.getSharePreBoolean(context, "SHARE_GROUP_RECEIVER_STATE" + gid, false));
        message_first_slide.setSlideListener(firstChatPosCheckLisener);
        // "CHAT_FIRST_POS" is a single key, so at most one group shows this switch on: the group
        // whose id is stored there.
        message_first_slide.setState(gid.equals(ShareUtils.getSharePreStr(context, "CHAT_FIRST_POS")) ? true: false);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap whose index equals groupUsers.size() is ignored. Any other index opens
                // that member's profile, passing the User as the serializable extra "ADDFRIENDS".
                if (position != groupUsers.size()) {
                    User uuu = groupUsers.get(position);
                    Intent intent = new Intent(context, PersonalOtherInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ADDFRIENDS", uuu);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

        });
    }

    SlideSwitch.SlideListener miandaraoCheckLisener = new SlideSwitch.SlideListener() {

        @Override
        public void open() {
            ShareUtils.putSharePre(context, "SHARE_GROUP_RECEIVER_STATE" + gid, true);
        }

        @Override
        public void close() {
            ShareUtils.putSharePre(context, "SHARE_GROUP_RECEIVER_STATE" + gid, false);
        }
    };

    SlideSwitch.SlideListener firstChatPosCheckLisener = new SlideSwitch.SlideListener() {

        @Override
        public void open() {
            LogUtils.d("群名字"+gname);
            ShareUtils.putSharePre(context, "CHAT_FIRST_POS", gid);
        }

        @Override
        public void close() {
            // Storing an empty string means no group id matches when the switch state is read in
            // initEvent.
            ShareUtils.putSharePre(context, "CHAT_FIRST_POS", "");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Any child returning RESULT_OK triggers a full reload from the server.
            getInfo();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.update_group_name:
                // Only the owner gets the rename dialog: the current user's phone must equal the
                // owner id loaded by getInfo.
                if (UserUtil.getUser(context).phone.equals(owenId)) {
                    updateGname();
                } else {
                    ShowToast.showToast(context, "只有群主可以修改群昵称");
                }
                break;
            case R.id.exit_group:
                exitGroup();
                break;
            default:
                break;
        }
    }

    private void exitGroup() {
        CustomDialog.Builder exit_group = new CustomDialog.Builder(context);
        exit_group.setTitle(R.string.prompt);
        exit_group.setMessage("点击确认退出群聊");
        exit_group.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // exitFromGroup blocks. On success the screen broadcasts
                                    // "com.update.userinfo.message" and closes itself and the open
                                    // ChatActivity. On EaseMobException only the failure toast is
                                    // shown.
                                    EMGroupManager.getInstance().exitFromGroup(gid);
                                    sendBroadcast(new Intent("com.update.userinfo.message"));
                                    finish();
                                    if (ChatActivity.activityInstance != null) {
                                        ChatActivity.activityInstance.finish();
                                    }
                                    ShowToast.showToast(context, "退出群组成功");
                                } catch (EaseMobException e) {
                                    ShowToast.showToast(context, "退出群组失败");
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        // The confirm dialog closes at once, before the exit call on the thread
                        // has finished.
                        dialog.dismiss();
                    }
                });
        exit_group.setNegativeButton(R.string.app_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        exit_group.create().show();
    }

    private void updateGname() {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View va = mInflater.inflate(R.layout.include_edittext_layout, null);
        final EditText et = (EditText) va.findViewById(R.id.alert_edittext);
        // Prefilled with gname, which is the intent extra until getInfo replaces it with the
        // server's group name.
        et.setText(gname);
        new android.app.AlertDialog.Builder(context).setTitle("营语")
                .setIcon(R.drawable.icon).setView(va).setCancelable(true)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // On success the screen broadcasts "com.update.group.info" and
                                    // finishes along with any ChatActivity. On EaseMobException
                                    // the error is only logged and the screen stays open.
                                    EMGroupManager.getInstance().changeGroupName(gid, et.getText().toString());
                                    ShowToast.showToast(context, "修改成功");
                                    sendBroadcast(new Intent("com.update.group.info"));
                                    finish();
                                    if (ChatActivity.activityInstance != null) {
                                        ChatActivity.activityInstance.finish();
                                    }
                                    LogUtils.d("修改成功");
                                } catch (EaseMobException e) {
                                    LogUtils.d("修改失败"+e.toString());
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Looks up one member by name over HTTP. xUtils send queues the request and returns, so
     * doInBackground returns null at once and the real work runs later in the RequestCallBack.
     */
    class AsyncLocalUser extends AsyncTask<Void, Integer, Integer> {
        private String username;

        AsyncLocalUser(String username) {
            this.username = username;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            HttpUtils httpUtils = new HttpUtils();
            // The query carries the member name, followed by "&id=" and the current user's id.
            httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_USER_INFOB_BY_P + username + "&id=" + UserUtil.getUser(context).id,
                    new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException arg0, String msg) {
                            LogUtils.d("获取本地用户失败"+msg);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            LogUtils.d("获取同步本地用户成功"+responseInfo.result);
                            try {
                                JSONObject jsonObject = new JSONObject(responseInfo.result);
                                String data = jsonObject.getString("data");
                                User user = JSONUtil.fromJson(data, User.class);
                                if (user != null) {
                                    // The fetched user is cached under its phone with a 60-second
                                    // lifetime, then appended to groupUsers.
                                    ACache.get(context).put(user.phone, user, 60);
                                    groupUsers.add(user);
                                }
                                // The grid is rebuilt after each response, including one that
                                // parsed to a null user, so the grid tracks groupUsers as fetches
                                // arrive.
                                setAdapter();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            return null;
        }

    }

    public void showProgress() {
        customProgress = CustomProgress.show(context, "正在保存...");
    }

    public void dismissProgress() {
        // Guarded because customProgress stays null until getInfo or showProgress has run.
        if (customProgress != null) {
            customProgress.dismiss();
        }
    }

    private void setAdapter() {
        gridview.setAdapter(new CommonAdapter<User>(context, groupUsers, R.layout.item_group_info_grida) {
            @Override
            public void convert(ViewHolder holder, User t) {
                // The label falls back from nickname to name to phone. For example, a user with a
                // blank nickname and a blank name is shown by phone.
                holder.setText(R.id.group_info_name, StringUtil.isNotBlank(t.nickname) ? t.nickname : StringUtil.isNotBlank(t.name) ? t.name : t.phone);
                if (StringUtil.isNotBlank(t.pic)) {
                    // Avatar paths are relative and joined to RequestPath.IP. A user with no pic
                    // gets the default avatar set as the view's background.
                    String imgUrl = RequestPath.IP + t.pic;
                    ToolImage.initImageLoader(context).displayImage(imgUrl, (ImageView) holder.getView(R.id.group_info_img), ToolImage.getRaidoOptions());
                } else {
                    holder.getView(R.id.group_info_img).setBackgroundResource(R.drawable.default_avatar);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
