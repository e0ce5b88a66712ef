/*
 * Lists hot-topic chat groups and, on a tap, joins that group and opens its chat. onCreate first
 * shows any list cached under "OFFLINE_HOT_CHAT" through HotChatAdapter, then fetches the list
 * from the server. A successful fetch replaces classes, stores the raw JSON for the next launch
 * and swaps in a CommonAdapter. A tap joins the group on a worker thread. The result goes back
 * through the Handler, which opens ChatActivity or shows a failure toast.
 */
package com.priratia.yingyu.module.contact.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.Venturecamp;
import com.priratia.yingyu.module.chat.ChatActivity;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.adapter.CommonAdapter;
import com.priratia.yingyu.tool.adapter.ViewHolder;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactHuaTiActivity extends AppCompatActivity implements View.OnClickListener {
	@ViewInject(R.id.apptitle)
	private AppTitle appTitle;
	/**
	 * Message codes for the handler. A success message carries the group id in obj; a failure
	 * message carries nothing.
	 */
	public static final int JOINGROUP_FIAL=9089;
	public static final int JOINGROUP_SUCCESS=9099;
	private Context context;
	@ViewInject(R.id.listview_hot_chat)
	private ListView listview;
	/**
	 * Both cacheData and getAllClass replace this list before they set a new adapter. The click
	 * handler indexes it directly by position, because a plain ListView has no header row to
	 * offset.
	 */
	private List<Venturecamp> classes=new ArrayList<Venturecamp>();
	/**
	 * The Handler is created on the main thread, so handleMessage runs there. This lets the worker
	 * thread's join result start an activity or show a toast.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JOINGROUP_FIAL:
				ShowToast.showToast(context, "进入热门话题失败，尝试重新进入");
				break;
			case JOINGROUP_SUCCESS:
				Intent intent=new Intent(context,ChatActivity.class);
				// These extras match the ones the group chat list sends when it opens ChatActivity
				// for a group.
				intent.putExtra("chatType", 2);
				String gid=(String) msg.obj;
				intent.putExtra("groupId",gid);
				startActivity(intent);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_hangye_view);
		ViewUtils.inject(this);
		context = this;
		appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
		appTitle.setTitle("热门话题");
		appTitle.setbackClisener(this);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The id is read on the main thread before the worker starts, so the worker never
				// reads classes, which a later fetch may replace.
				final String groupid=classes.get(position).getId();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// joinGroup waits on the network, so it runs off the main thread. Both
							// outcomes reach the UI only through the handler.
							EMGroupManager.getInstance().joinGroup(groupid);
							LogUtils.d("加入成功");
							Message message=new Message();
							message.what=JOINGROUP_SUCCESS;
							message.obj=groupid;
							handler.sendMessage(message);
						} catch (EaseMobException e) {
							handler.sendEmptyMessage(JOINGROUP_FIAL);
							LogUtils.d("加入失败"+e.toString());
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		// The cached list is shown first so rows appear at once. The server fetch then replaces
		// both the list and the adapter.
		cacheData();//先判断是否有离线数据
		getAllClass();//获取热门话题
	}
	
	//判断是否有离现数据
	private void cacheData(){
		// The cached value is the raw "data" JSON array string that getAllClass stores.
		String stringClasses=ACache.get(context).getAsString("OFFLINE_HOT_CHAT");
		if(!StringUtil.isBlank(stringClasses)){
			LogUtils.d("得到的离线数据是"+stringClasses);
			Gson gson=new Gson();
			classes=gson.fromJson(stringClasses, new TypeToken<List<Venturecamp>>(){}.getType());
			listview.setAdapter(new HotChatAdapter());
		}else{
			LogUtils.d("离线数据为空"+stringClasses);
		}
	}
	
	private void getAllClass() {
		new HttpUtils().send(HttpRequest.HttpMethod.GET,RequestPath.GET_ALL_CYY+2,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String msg) {
						LogUtils.d("错误"+msg);
						ShowToast.showToast(context, "获取班级失败");
					}
					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						LogUtils.d("请求成功"+msg.result);
						JSONObject object;
						try {
							object = new JSONObject(msg.result);
							String data = object.getString("data");
							// A "0" reply leaves any cached list on screen and does not overwrite
							// the cache.
							if("0".equals(data)){
								ShowToast.showToast(context, "获取班级失败");
							}else{
								Gson gson=new Gson();
								classes=gson.fromJson(data,new TypeToken<List<Venturecamp>>(){}.getType());
								// The raw string is stored only after Gson has parsed it, so the
								// next launch can show these rows offline.
								ACache.get(context).put("OFFLINE_HOT_CHAT",data);
								listview.setAdapter(new CommonAdapter<Venturecamp>(context, classes, R.layout.item_hot_chat_view) {
									@Override
									public void convert(ViewHolder holder, Venturecamp venturecamp) {
										// A blank name is shown as an empty string.
										holder.setText(R.id.hot_chat_name, StringUtil.isBlank(venturecamp.getName())?"":venturecamp.getName());
										if(StringUtil.isNotBlank(venturecamp.getPic())){
											String avaurl=RequestPath.IP+venturecamp.getPic();
											ToolImage.initImageLoader(context).displayImage(avaurl, (ImageView) holder.getView(R.id.hot_chat_icon),ToolImage.getFadeOptions());
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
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
	
	/**
	 * Used only for the cached list. Each call reads classes at that moment, so the adapter
	 * reflects whatever list the field holds.
	 */
	class HotChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return classes.size();
		}

		@Override
		public Object getItem(int postion) {
			return classes.get(postion);
		}

		@Override
		public long getItemId(int postion) {
			return postion;
		}

		@Override
		public View getView(final int postion, View convertView, ViewGroup parent) {
			final Venturecamp venturecamp=classes.get(postion);
			// A new row is inflated and its child views are stored in a viewHolder tag only when
			// no recycled view is passed in. A recycled view reuses its stored holder.
			if (convertView == null) {
				holder = new viewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_hot_chat_view, null);
				holder.menuIcon = (ImageView) convertView.findViewById(R.id.hot_chat_icon);
				holder.menuText = (TextView) convertView.findViewById(R.id.hot_chat_name);
				convertView.setTag(holder);
			} else
				holder = (viewHolder) convertView.getTag();
			holder.menuText.setText(StringUtil.isBlank(venturecamp.getName())?"":venturecamp.getName());
			String avaurl=RequestPath.IP+venturecamp.getPic();
			if(!StringUtil.isBlank(avaurl)){
				ToolImage.initImageLoader(context).displayImage(avaurl, holder.menuIcon,ToolImage.getFadeOptions());
			}
			return convertView;
		}

		/**
		 * This field is shared by all getView calls and is set again at the start of each one
		 * before it is used.
		 */
		viewHolder holder;

		class viewHolder {
			private ImageView menuIcon;
			private TextView menuText;
		}
	}

}
