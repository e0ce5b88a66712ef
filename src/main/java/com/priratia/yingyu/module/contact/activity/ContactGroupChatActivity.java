package com.priratia.yingyu.module.contact.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.customview.XListView;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.tool.adapter.CommonAdapter;
import com.priratia.yingyu.tool.adapter.ViewHolder;
import com.priratia.yingyu.util.ShowToast;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the groups the user belongs to. It reloads on pull-to-refresh and on the
 * "com.update.group.info" broadcast.
 */
public class ContactGroupChatActivity extends AppCompatActivity implements View.OnClickListener, XListView.IXListViewListener {
	@ViewInject(R.id.apptitle)
	private AppTitle appTitle;
	@ViewInject(R.id.group_chat_xlistview)
	private XListView listView;
	private Context context;
	List<EMGroup> grouplist;
	/**
	 * This Handler is created on the main thread, so it runs there. Worker threads post 23456 to
	 * it to build the adapter and end the refresh state, or 23457 to end it after a failed fetch.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 23456:
				setAdapter();
				listView.refresOk();
				break;
			case 23457:
				listView.stopRefresh();
				ShowToast.showToast(context, "获取群聊失败");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_group_chat_view);
		ViewUtils.inject(this);
		context = this;
		appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
		appTitle.setTitle("群聊");
		appTitle.setbackClisener(this);
		initEvent();
		initReceiver();//初始化广播
		getGroupChat();//获取群聊,包括主动拉去服务器和监听广播
	}
	
	//获取群聊
	private void getGroupChat() {
		//从服务器获取群聊列表
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getGroupsFromServer blocks on the network, so it runs off the main thread.
					// On an exception the list stays as it was; the refresh header stops and a
					// message says the fetch failed.
					grouplist = EMGroupManager.getInstance().getGroupsFromServer();
					handler.sendEmptyMessage(23456);
				} catch (EaseMobException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(23457);
				}
			}
		}).start();
	}
	List<String> uuuus=new ArrayList<String>();
	
	private void setAdapter(){
		listView.setAdapter(new CommonAdapter<EMGroup>(context, grouplist, R.layout.ease_row_chat_history) {
			
			@Override
			public void convert(final ViewHolder holder, final EMGroup t) {
				// Each bound row starts its own thread to fetch the group's member count. The
				// count is written to the row later on the UI thread as "(n)", unless the row has
				// since been reused for another group; a reused row drops its old count meanwhile.
				holder.setText(R.id.message, "");
				holder.getView(R.id.message).setTag(t.getGroupId());
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							EMGroup group = EMGroupManager.getInstance().getGroupFromServer(t.getGroupId());
							// Stores the fetched group locally before its members are read.
							EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
							final List<String> users = group.getMembers();
							LogUtils.d("群聊人数是"+users.size());
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (t.getGroupId().equals(holder.getView(R.id.message).getTag()))
										holder.setText(R.id.message, "(" +users.size() + ")");
								}
							});
						} catch (com.easemob.exceptions.EaseMobException e) {
							LogUtils.d("异常"+e.toString());
							e.printStackTrace();
						}
					}
				}).start();
				holder.setText(R.id.name, t.getGroupName());
				((ImageView)holder.getView(R.id.avatar)).setImageResource(R.drawable.ease_group_icon);
				holder.getView(R.id.unread_msg_number).setVisibility(View.GONE);
				holder.getView(R.id.time).setVisibility(View.GONE);
			};
		});
	}
	
	private void initEvent(){
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setFooterDividersEnabled(false);
		listView.setHeaderDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("chatType", 2);
				// Row positions are one ahead of grouplist, so the entry is read at position - 1.
				intent.putExtra("groupId", grouplist.get(position - 1).getId());
				startActivity(intent);
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		}
	}
	
	BroadcastReceiver receiver;

	@Override
	public void onRefresh() {
		getGroupChat();
	}

	@Override
	public void onLoadMore() {
		
	}
	@Override
	public void onDestroy() {
		// The receiver is registered in onCreate, so it is removed here before the activity is
		// torn down.
		unregisterAll();// 移除广播
		super.onDestroy();
	}
	private void unregisterAll() {
		if (receiver != null) {
			unregisterReceiver(receiver);// 移除广播
		}
	}
	
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				if ("com.update.group.info".equals(intent.getAction())) {// 更新部分界面信息
					LogUtils.d("收到广播");
					getGroupChat();
				}
			}
		};
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.update.group.info");
		registerReceiver(receiver, mFilter);
	}

}
