/*
 * Shows details of one chat group named by the GROUP_ID extra. A worker thread loads the group
 * from the Easemob server, stores it locally, and fills in the name, the member count and a grid
 * of member avatars. The grid adapter reads the shared groupUsers list and IsAdminGroup flag that
 * getInfo fills, so setAdapter runs only after loading. Click handlers rename the group (owner
 * only), clear the conversation, or leave or disband it, each after a confirmation dialog. Two
 * switches save per-group notification and pin-to-top settings in shared preferences, and an OK
 * result from the add-member screen reloads the group.
 */
package com.priratia.yingyu.module.yingyu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.priratia.yingyu.easemob.EaseUserUtils;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.swipebacklayout.activity.SwipeBackActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class GroupChatOtherInfoActivity extends SwipeBackActivity implements View.OnClickListener {

	private Context context;
	@ViewInject(R.id.group_name)
	private TextView groupName;
	@ViewInject(R.id.group_num)
	private TextView groupNum;
	@ViewInject(R.id.message_clue_slide)
	private SlideSwitch message_clue_slide;
	@ViewInject(R.id.message_first_slide)
	private SlideSwitch message_first_slide;

	@ViewInject(R.id.back_btn)
	private Button back;
	@ViewInject(R.id.exit_group)
	private Button exitGroup;
	@ViewInject(R.id.noScrollgridview)
	private NoScrollGridView gridview;
	@ViewInject(R.id.clear_group_chat)
	private LinearLayout clearGroupChat;
	@ViewInject(R.id.update_group_name)
	private LinearLayout setGname;
	private EMGroup mGroup;
	/**
	 * Empty until onCreate reads the extra; getInfo skips loading while it is blank.
	 */
	String gid = "";// 群id
	/**
	 * One User per member id with only cvId set, leaving out the "dmcc" id; adapter positions and
	 * grid clicks index straight into this list.
	 */
	List<User> groupUsers = new ArrayList<User>();

	@ViewInject(R.id.cusr)
	private CustomerScrollView activity_selectimg_scrollView;// 伸缩的滚动条
	private CustomProgress customProgress; // 加载等待时的进度条
	/**
	 * Set true when the member list contains the "dmcc" id, which hides the grid's trailing add
	 * cell and ignores clicks on it; nothing in this class sets it back to false.
	 */
	private boolean IsAdminGroup = false;
	/**
	 * Owner id from the server copy of the group; it stays null until getInfo finishes, so the
	 * owner-only equals checks are false before then.
	 */
	private String owenId;
	/**
	 * Starts as the GROUP_Name extra, is replaced by the server name after loading, and prefills
	 * the rename box.
	 */
	private String gname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat_info_view);
		x.view().inject(this);
		context = this;
		gid = getIntent().getExtras().getString("GROUP_ID");
		gname = getIntent().getExtras().getString("GROUP_Name");
		// Listeners and switch states are set before the asynchronous load, so the switches show
		// stored preferences at once.
		initEvent();
		getInfo();
	}

	/**
	 * 获取群信息
	 */
	private void getInfo() {
		// Dismissed either after the UI update below or in the EaseMobException handler.
		customProgress = CustomProgress.show(context, "", true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (StringUtil.isNotBlank(gid)) {
						// Network call kept off the UI thread; failures arrive as EaseMobException
						// and are caught below.
						mGroup = EMGroupManager.getInstance().getGroupFromServer(gid);
						owenId = mGroup.getOwner();
						gname = mGroup.getGroupName();
						// Saves the fresh copy to the local group store so other screens read the
						// same data.
						EMGroupManager.getInstance().createOrUpdateLocalGroup(mGroup);
						List<String> users = mGroup.getMembers();
						// Cleared before refilling so a reload after adding members does not
						// duplicate entries.
						if (groupUsers != null) {
							groupUsers.clear();
						}
						for (String u : users) {
							LogUtil.d("用户CVID===" + u);
							// Example: members [a, dmcc, b] give groupUsers [a, b], a shown count
							// of 2 and IsAdminGroup true.
							if (u.equals("dmcc")) {
								IsAdminGroup = true;
							} else {
								User user = new User();
								user.setCvId(u);
								groupUsers.add(user);
							}
						}
						// Views may only be changed on the UI thread, so results are posted back
						// here.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The label depends on whether the current user owns the group;
								// exitGroup uses the same comparison to choose between disbanding
								// and leaving.
								if (mGroup.getOwner().equals(UserUtil.getUser(context).cvId)) {
									exitGroup.setText("解散群组");
								} else {
									exitGroup.setText("退出群组");
								}
								customProgress.dismiss();
								groupNum.setText("全部成员(" + groupUsers.size() + ")");
								groupName.setText("" + mGroup.getGroupName());
								// Builds a new adapter on each load; it reads groupUsers directly
								// rather than a copy.
								setAdapter();
							}
						});
					}
				} catch (EaseMobException e) {
					customProgress.dismiss();
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void initEvent() {
		clearGroupChat.setOnClickListener(this);
		back.setOnClickListener(this);
		setGname.setOnClickListener(this);
		exitGroup.setOnClickListener(this);
		message_clue_slide.setSlideListener(miandaraoCheckLisener);
		// The key is made per group by appending gid; for example, gid "123" gives
		// "SHARE_GROUP_RECEIVER_STATE123". It defaults to off.
		message_clue_slide.setState(ShareUtils.getSharePreBoolean(context, "SHARE_GROUP_RECEIVER_STATE" + gid, false));
		message_first_slide.setSlideListener(firstChatPosCheckLisener);
		// CHAT_FIRST_POS holds a single group id, so only one chat can be pinned, and this switch
		// is on only when that id equals gid.
		message_first_slide.setState(gid.equals(ShareUtils.getSharePreStr(context, "CHAT_FIRST_POS")));
		// 注册GridView监听事件
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position equal to the member count is the trailing add cell; with 3 members,
				// positions 0 to 2 open profiles and position 3 opens the add screen.
				if (position == groupUsers.size()) {
					if (!IsAdminGroup) {
						Intent intent = new Intent(context, AddGroupUserActivity.class);
						intent.putExtra("GINFO", mGroup.getGroupId());
						// The request code is not checked on return; any RESULT_OK reloads the
						// group.
						startActivityForResult(intent, 0);
					}
				} else {
					User uuu = groupUsers.get(position);
					PersonalOtherInfoActivity.callMeInChat(uuu.cvId , context);
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			getInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_group_name:// 修改群名称
			// Only the owner may rename; anyone else gets a toast instead.
			if (UserUtil.getUser(context).cvId.equals(owenId)) {
				updateGname();
			} else {
				ShowToast.showToast(context, "只有群主可以修改群昵称");
			}
			break;
		case R.id.clear_group_chat:// 清空聊天记录
			CustomDialog.Builder clear_chat_ = new CustomDialog.Builder(context);
			clear_chat_.setTitle(R.string.prompt);
			clear_chat_.setMessage("点击确认清空这个会话的聊天记录，此操作不可恢复");
			clear_chat_.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clears the local messages for gid, broadcasts so list screens refresh, then
					// closes this screen.
					runOnUiThread(new Runnable() {
						public void run() {
							EMChatManager.getInstance().clearConversation(gid);
							sendBroadcast(new Intent("com.update.userinfo.message"));
							finish();
							ShowToast.showToast(context, "删除聊天记录成功");
						}
					});
					dialog.dismiss();
				}
			});
			clear_chat_.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			clear_chat_.create().show();
			break;
		case R.id.exit_group:// 退出当前群
			exitGroup();
			break;
		case R.id.back_btn:// 返回
			finish();
			break;
		default:
			break;
		}
	}

	private void exitGroup() {
		CustomDialog.Builder exit_group = new CustomDialog.Builder(context);
		exit_group.setTitle(R.string.prompt);
		// The owner cannot simply leave, so for the owner, confirming disbands the group.
		if(UserUtil.getUser(context).cvId.equals(owenId)){
			exit_group.setMessage("目前群主暂不支持退出群聊， 点击确认解散该群聊此操作不可恢复");
		}else{
			exit_group.setMessage("点击确认退出群聊");
		}
		exit_group.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Server calls run on a worker thread, and the dialog closes without waiting for
				// them.
				new Thread(new Runnable() {
					public void run() {
						if (UserUtil.getUser(context).cvId.equals(owenId)) {// 群主解散群
							try {
								EMGroupManager.getInstance().exitAndDeleteGroup(gid);
								sendBroadcast(new Intent("com.update.userinfo.message"));
								ShowToast.showToast(context, "解散群组成功");
								finish();
								// Also closes the open chat screen through its static instance, so
								// the user does not stay in a group they have left or disbanded.
								if (ChatActivity.activityInstance != null) {
									ChatActivity.activityInstance.finish();
								}
							} catch (EaseMobException e) {
								ShowToast.showToast(context, "解散群组失败");
								e.printStackTrace();
							}
						} else {// 群成员退群
							try {
								EMGroupManager.getInstance().exitFromGroup(gid);
								sendBroadcast(new Intent("com.update.userinfo.message"));// 广播更新群聊列表
								ShowToast.showToast(context, "退出群组成功");
								finish();
								// Same closing step as in the disband branch.
								if (ChatActivity.activityInstance != null) {
									ChatActivity.activityInstance.finish();
								}
							} catch (EaseMobException e) {
								ShowToast.showToast(context, "退出群组失败");
								e.printStackTrace();
							}
						}
					}
				}).start();
				dialog.dismiss();
			}
		});
		exit_group.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		exit_group.create().show();
	}

	private void updateGname() {
		View va = LayoutInflater.from(context).inflate(R.layout.include_edittext_layout, null);
		final EditText et = (EditText) va.findViewById(R.id.alert_edittext);
		// Prefilled with the server name once loading has finished, otherwise with the intent
		// extra.
		et.setText(gname);
		new AlertDialog.Builder(context).setTitle("营语").setIcon(R.drawable.icon).setView(va).setCancelable(true)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						new Thread(new Runnable() {
							public void run() {
								try {
									// Sends the name exactly as typed; success broadcasts
									// "com.update.group.info" and closes this screen, while
									// failure is only logged.
									EMGroupManager.getInstance().changeGroupName(gid, et.getText().toString());
									ShowToast.showToast(context, "修改成功");
									sendBroadcast(new Intent("com.update.group.info"));
									finish();
									LogUtil.d("修改成功");
								} catch (EaseMobException e) {
									LogUtil.d("修改失败" + e.toString());
									e.printStackTrace();
								}
							}
						}).start();
					}
				}).setNegativeButton("取消", null).show();

	}

	/**
	 * 接收通知辅助提示
	 */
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

	/**
	 * 群消息置顶
	 */
	SlideSwitch.SlideListener firstChatPosCheckLisener = new SlideSwitch.SlideListener() {

		@Override
		public void open() {
			LogUtil.d("群名字" + gname);
			// Overwrites any previously pinned group, because the key holds one id.
			ShareUtils.putSharePre(context, "CHAT_FIRST_POS", gid);
		}

		@Override
		public void close() {
			// Empties the single pin slot; the switch is only on when that slot holds this gid.
			ShareUtils.putSharePre(context, "CHAT_FIRST_POS", "");
		}
	};

	public void showProgress() {
		customProgress = CustomProgress.show(context, "正在保存...");
	}

	public void dismissProgress() {
		// Guards against dismissing before any progress dialog has been created.
		if (null != customProgress) {
			customProgress.dismiss();
		}
	}

	private void setAdapter() {
		gridview.setAdapter(new GroupUsersAdapter(context));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * One cell per member plus a trailing add-member cell, drawn from the outer class's groupUsers
	 * and IsAdminGroup.
	 */
	private class GroupUsersAdapter extends BaseAdapter {
		private LayoutInflater listContainer; // 视图容器
		private final int MAX_IMAGE_NUM = 200;

		public GroupUsersAdapter(Context context) {
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		}

		@Override
		public int getCount() {
			// With no list, only the add cell is counted.
			if (groupUsers == null) {
				return 1;
			} else {
				int len = groupUsers.size();
				// For example, 5 members give 6 cells. At exactly 200 members the add cell is
				// dropped and the count stays 200; any other size gets len + 1.
				return (len == MAX_IMAGE_NUM) ? MAX_IMAGE_NUM : (len + 1);
			}
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycles views: the holder is stored in the tag so findViewById runs only when a
			// cell is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(R.layout.item_group_info_grida, null);
				holder.image = (ImageView) convertView.findViewById(R.id.group_info_img);
				holder.name = (TextView) convertView.findViewById(R.id.group_info_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position < groupUsers.size()) {// 成员条目，最后一个为添加按钮
				// Looks first for a cached User in ACache under the member id, and falls back to
				// EaseUserUtils when none is stored.
				User u = (User) ACache.get(context).getAsObject(groupUsers.get(position).cvId);
				if (u != null) {
					holder.name.setText(UserUtil.getUserName(u));
					ToolImage.initImageLoader(context).displayImage(RequestPath.AVATAR_URL + u.avatar, holder.image,
							ToolImage.getRaidoOptions());
				} else {
					EaseUserUtils.setUserInfo(context, groupUsers.get(position).cvId, holder.name, holder.image);
				}
			} else {
				// Visibility is set in both branches because a recycled view may still carry the
				// other branch's state.
				if (IsAdminGroup) {
					holder.image.setVisibility(View.GONE);
					holder.name.setVisibility(View.GONE);
				} else {
					holder.image.setVisibility(View.VISIBLE);
					holder.name.setVisibility(View.VISIBLE);
					holder.image.setImageResource(R.drawable.icon_addpic_unfocused);
					holder.name.setText("添加新成员");
				}
			}
			return convertView;
		}
		public class ViewHolder {
			public ImageView image;
			public TextView name;
		}
	}
}
