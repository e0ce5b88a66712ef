/*
 * Shows the signed-in user's blacklist in a pull-to-refresh list and lets a long press remove an
 * entry. onCreate injects the views, wires the listeners, then calls getBlackList. That method
 * fetches the list for the current user's id, parses the response's "data" field into blackList
 * and rebuilds the adapter. A confirmed long press sends a removal request for that entry, and a
 * "1" reply runs getBlackList again so the rows match the server. Pull-to-refresh also reruns
 * getBlackList.
 */
package com.priratia.yingyu.module.contact.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.XListView;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.adapter.CommonAdapter;
import com.priratia.yingyu.tool.adapter.ViewHolder;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactBlackListActivity extends AppCompatActivity implements View.OnClickListener, XListView.IXListViewListener {
	@ViewInject(R.id.apptitle)
	private AppTitle appTitle;
	@ViewInject(R.id.blacklist_xlistview)
	private XListView listView;
	private Context context;
	private CustomProgress customProgress;
	/**
	 * Each successful fetch replaces this list with a new one rather than changing it in place.
	 * The long-press handler reads entries from whichever list is current, so the list must stay
	 * the one the adapter was built on.
	 */
	private List<User> blackList = new ArrayList<User>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_list_view);
		ViewUtils.inject(this);
		context=this;
		appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
		appTitle.setTitle("黑名单");
		initEvent();
		getBlackList();//请求黑名单列表
	}
	
	//请求黑名单列表
	private void getBlackList() {
		// This replaces the shared progress field on every request. Both callbacks dismiss it and
		// end a pull-to-refresh before parsing, so a JSONException never leaves either showing.
		customProgress=CustomProgress.show(context, "");
		// The cache expiry for this request is set to zero, so a refetch after a removal does not
		// reuse an earlier cached reply.
		new HttpUtils().configCurrentHttpCacheExpiry(0).send(HttpRequest.HttpMethod.GET,
				RequestPath.GET_BLACKLIST+UserUtil.getUser(context).id,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String content) {
						LogUtils.d("获取黑名单失败");
						customProgress.dismiss();
						listView.refresOk();
					}

					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						customProgress.dismiss();//请求成功
						listView.refresOk();
						LogUtils.d("获取黑名单成功"+msg.result);
						JSONObject object;
						try {
							object = new JSONObject(msg.result);
							String data = object.getString("data");
							// The string "0" marks a failed fetch and leaves the old rows on
							// screen. Any other value is parsed as a JSON array of users.
							if("0".equals(data)){
								ShowToast.showToast(context, "获取黑名单失败");
							}else{
								Gson gson=new Gson();
								blackList=gson.fromJson(data, new TypeToken<List<User>>(){}.getType());
								setAdaper();//设置适配器
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	//设置适配器
	void setAdaper(){
		// A new adapter is built over the new blackList on every fetch. The name line falls back
		// to the user's name when the nickname is blank, and the phone number fills the second
		// line.
		listView.setAdapter(new CommonAdapter<User>(context, blackList, R.layout.test_data_items) {
			
			@Override
			public void convert(ViewHolder holder, User t) {
				holder.setText(R.id.yingyu_name, StringUtil.isBlank(t.nickname) ? t.name : t.nickname);
				holder.setText(R.id.yingyu_content, t.phone);
				// An avatar is requested only for a non-blank pic. The stored path is appended to
				// RequestPath.IP to form the full URL.
				if (StringUtil.isNotBlank(t.pic)) {
					String avaUrl = RequestPath.IP+ t.pic;
					ToolImage.initImageLoader(context).displayImage(avaUrl, (ImageView)holder.getView(R.id.yingyu_image),
							ToolImage.getFadeOptions(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));
				}
			}
		});
	}
	
	private void initEvent(){
		appTitle.setbackClisener(this);
		listView.setXListViewListener(this);
		// The whole list arrives in one response, so load-more is off and onLoadMore does nothing.
		listView.setPullLoadEnable(false);
		listView.setFooterDividersEnabled(false);
		listView.setHeaderDividersEnabled(false);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				// XListView gives its header row position 0, so entries are read at position - 1;
				// a long press on the first entry gives position 1, which reads blackList.get(0).
				// The label in the dialog is the nickname, or else the name, or else the phone
				// number.
				String s=StringUtil.isNotBlank(blackList.get(position-1).nickname)?blackList.get(position-1).nickname:
					StringUtil.isNotBlank(blackList.get(position-1).name)?blackList.get(position-1).name:
						blackList.get(position-1).phone;
				ToolAlert.dialog(context, "黑名单那", "点击确定将"+s+"移除黑名单",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						customProgress=CustomProgress.show(context, "");
						LogUtils.d("操作"+RequestPath.REMOVE_BLACKLIST+"?ownerid="+UserUtil.getUser(context).id+
								"&refid="+blackList.get(position-1).id);
						// The request carries the current user's id as ownerid and the chosen
						// entry's id as refid.
						new HttpUtils().send(HttpRequest.HttpMethod.GET, RequestPath.REMOVE_BLACKLIST+
								"?ownerid="+UserUtil.getUser(context).id+
								"&refid="+blackList.get(position-1).id,
								new RequestCallBack<String>() {
									@Override
									public void onFailure(HttpException error, String content) {
										customProgress.dismiss();
										LogUtils.d("操作失败"+content);
									}
									@Override
									public void onSuccess(ResponseInfo<String> msg) {
										customProgress.dismiss();//请求成功
										LogUtils.d("操作成功"+msg.result);
										JSONObject object;
										try {
											object = new JSONObject(msg.result);
											String data = object.getString("data");
											// "0" means the entry was not in the blacklist. "1"
											// means it was removed, and the list is fetched again.
											// Any other value counts as an unknown error.
											if("0".equals(data)){
												ShowToast.showToast(context, "不在黑名单中");
											}else if("1".equals(data)){
												ShowToast.showToast(context, "移出黑名单成功");
												getBlackList();
											}else{
												ShowToast.showToast(context, "未知错误");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					}
				}
				, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
				return false;
			}
		});
	}

	@SuppressLint("NewApi") @Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;
		}
	}

	@Override
	public void onRefresh() {
		getBlackList();
	}

	@Override
	public void onLoadMore() {
		
	}

}
