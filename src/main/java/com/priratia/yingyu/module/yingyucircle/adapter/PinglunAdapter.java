/*
 * Turns a list of CircleMessage replies into list rows showing the author, a "name 回复 name:" label
 * where the message's pid points at another message, the content and a relative time. Tapping a
 * row opens a dialog chosen by ownership. If the message's phone equals the current user's phone,
 * confirming sends a GET delete request, and a "data" count above zero broadcasts
 * com.update.pingjia.delete and com.update.pingjia. Otherwise an input dialog posts a reply whose
 * pid is the tapped message id, and com.update.pingjia is broadcast on success. onelist is shared
 * across getView calls, so one row's label can depend on rows bound before it.
 */
package com.priratia.yingyu.module.yingyucircle.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CircleMessage;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.customview.HandyTextView;
import com.priratia.yingyu.tool.ToolAlert;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.TimeUtil;
import com.priratia.yingyu.util.UserUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**评论里面的具体回复item中的adapter*/
public class PinglunAdapter extends BaseAdapter{
	
	Context context;
	List<CircleMessage> list=new ArrayList<CircleMessage>();
	/**
	 * Grows in getView each time a row's pid matches a list entry and is not reset here, so its
	 * contents depend on which rows have been bound and in what order.
	 */
	List<CircleMessage> onelist=new ArrayList<CircleMessage>();
	
	/**
	 * Set when a reply is sent and dismissed in both the failure and success callbacks of that
	 * request.
	 */
	CustomProgress customProgress ;
	/**
	 * The given list reference is stored as is, so changes the caller makes to it show up on the
	 * next redraw.
	 */
	public PinglunAdapter(Context context,List<CircleMessage> list){
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null or empty list yields zero rows.
		if(list!=null&&list.size()>0){
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CircleMessage circleMessage = list.get(position);
		ViewHolder viewHolder;
		// Only a freshly inflated row looks up its child views; a recycled row reuses the holder
		// stored in its tag.
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_newpaper_pinglun, null);
			viewHolder.root=(LinearLayout)convertView.findViewById(R.id.pinglun_item);
			viewHolder.pingjia_name = (HandyTextView)convertView.findViewById(R.id.pingjia_item_user_username);
			viewHolder.pingjia_content = (HandyTextView)convertView.findViewById(R.id.pingjia_item_context);
			viewHolder.pingjia_time = (HandyTextView)convertView.findViewById(R.id.pingjia_time);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
			LogUtils.d("评论加回复的个数一共是"+list.size());
			// Default label is the author's name alone; the loop below overwrites it when a pid
			// match is found.
			viewHolder.pingjia_name.setText(UserUtil.getCiremessageUserName(circleMessage));
			
			// Every pass sets the content, and a later match overwrites an earlier label, so the
			// last matching entry decides what the row shows.
			for (int i = 0; i < list.size(); i++) {
				// getPid() must be non-null here. A direct reply to an entry of list is labelled
				// "self 回复 parent". Otherwise, a pid found in onelist labels self's name
				// against that entry's name.
				if(!circleMessage.getPid().equals(list.get(i).getId())){
					for (int j = 0; j < onelist.size(); j++) {
						if(circleMessage.getPid().equals(onelist.get(j).getId())){
							String username = UserUtil.getCiremessageUserName(circleMessage)+" 回复 "+UserUtil.getCiremessageUserName(onelist.get(j))+":";
							
							SpannableStringBuilder st = getColorText(username);
							viewHolder.pingjia_name.setText(st);
						}
						
					}
				   	viewHolder.pingjia_content.setText(circleMessage.getContent());
				}else{
					// Recording the message lets rows bound later find it by id in the inner loop
					// and show its author as the one being replied to.
					onelist.add(circleMessage);
					String username = UserUtil.getCiremessageUserName(circleMessage)+" 回复 "+UserUtil.getCiremessageUserName(list.get(i))+":";
					SpannableStringBuilder st = getColorText(username);
					viewHolder.pingjia_name.setText(st);
					viewHolder.pingjia_content.setText(circleMessage.getContent());
				}
			}
			
			// createtime is parsed as milliseconds and divided by 1000 before formatting, e.g.
			// "12345000" becomes 12345; a blank value leaves the time view unchanged.
			if(!StringUtil.isBlank(circleMessage.getCreatetime())){
				long time = Long.parseLong(circleMessage.getCreatetime())/1000;
				String timebefor = TimeUtil.getDescriptionTimeFromTimestamp(time);
				viewHolder.pingjia_time.setText(""+timebefor);
			}
			
			// The listener is set again on every bind so a recycled row opens the dialog for its
			// current message, not the one it first showed.
			viewHolder.root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showAlert(circleMessage);
				}
			});
		return convertView;
	}

	/**设置“回复”两侧的用户名为灰色*/
	private SpannableStringBuilder getColorText(String username) {
		// For "A 回复 B:", 回 is at index 2 and 复 at 3, so the first span covers 0 to 1 ("A") and the
		// second covers 4 to the end (" B:"), leaving "回复" in the default colour.
		int saindex = username.indexOf("回");
		int eaindex = username.indexOf("复");
		SpannableStringBuilder st = new SpannableStringBuilder(username);
		st.setSpan(new ForegroundColorSpan(Color.GRAY), 0, saindex-1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		st.setSpan(new ForegroundColorSpan(Color.GRAY), 
				eaindex+1, username.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return st;
	}
	
	/** 弹出用户操作对话框*/
	private void showAlert(final CircleMessage circleMessage) {

		// Name and id are captured here because the dialog callbacks run later and need them.
		final String name = UserUtil.getCiremessageUserName(circleMessage);
		final String id = circleMessage.getId();
		// Ownership is decided by comparing phone numbers: the author gets a delete prompt,
		// everyone else a reply box.
		if(circleMessage.getPhone().equals(UserUtil.getUser(context).phone)){
			ToolAlert.dialog(context, "删除评论", "点击确定删除评论",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HttpUtils utils = new HttpUtils();
					utils.send(HttpRequest.HttpMethod.GET, RequestPath.DELETE_MSG_BY_ID+id, new RequestCallBack<String>() {
						
						@Override
						public void onFailure(HttpException exception, String strMsg) {
							LogUtils.d("删除失败"+strMsg);
						}

						@Override
						public void onSuccess(ResponseInfo<String> msg) {
							LogUtils.d("删除成功");
							try {
								JSONObject object = new JSONObject(msg.result);
								// The response's "data" field is read as a count, and only a value
								// above zero counts as a delete.
								int count = Integer.parseInt(object.getString("data"));
								
								if(count>0){
									ShowToast.showToast(context, "删除成功");
									// Two broadcasts go out, a delete-specific one and the general
									// refresh that the reply path also uses.
									context.sendBroadcast(new Intent("com.update.pingjia.delete"));
									context.sendBroadcast(new Intent("com.update.pingjia"));
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
					
				}
			},new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}else{
			
		View va = LayoutInflater.from(context).inflate(R.layout.include_edittext_layout, null);
		final EditText et = (EditText) va.findViewById(R.id.alert_edittext);
		et.setHint("回复"+name+":");
		
		new AlertDialog.Builder(context)
		.setTitle("营语")
		.setIcon(R.drawable.icon)
		.setView(va)
		.setCancelable(true)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The progress indicator stays up until the request's callback dismisses it.
				customProgress = CustomProgress.show(context, "回复"+name+"...");
				
				HttpParams httpParams = new HttpParams();
				httpParams.put("content", et.getText().toString());
				httpParams.put("mtype", "4");
				httpParams.put("ownerid",UserUtil.getUser(context).id);
				// pid is the tapped message's id, so the new message is linked under it; ownerid
				// is the current user.
				httpParams.put("pid", id);
				
				KJHttp kjHttp = new KJHttp();
				kjHttp.post(RequestPath.ADD_MESSAGE, httpParams, new  HttpCallBack() {
					@Override
					public void onFailure(int errorNo, String strMsg) {
						customProgress.dismiss();
						super.onFailure(errorNo, strMsg);
						LogUtils.d("回复失败"+strMsg);
					}
					
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						customProgress.dismiss();
						LogUtils.d("回复成功"+t);
						context.sendBroadcast(new Intent("com.update.pingjia"));
					}
					
				});
				
				
				// Logs the same fields as a query string; the request itself is sent as a POST
				// body.
				LogUtils.d(RequestPath.ADD_MESSAGE+"?content="
				+et.getText().toString()+"&mtype="+"4"+"&ownerid="+UserUtil.getUser(context).id
				+"&pid="+id);
			}
		})
		.setNegativeButton("取消", null)
		.show();
		}
	
	}
	
	/**
	 * Caches a row's child views so getView doesn't search the layout on every bind.
	 */
	class ViewHolder{
		HandyTextView pingjia_name;
		HandyTextView pingjia_content,pingjia_time;
		LinearLayout root;
	}

}
