/*
 * Shows a list of circle messages, each row with its poster, text, praise and comment counts,
 * posting time, an image grid and the shared comment list. getItemViewType sorts rows by image
 * count into one of three layouts, and getView inflates or reuses that layout through a ViewHolder
 * before binding data. Click handlers on each row do three things: fetch the poster's user record
 * to open a profile, send a praise request that updates the message in place, and open a picture
 * preview. The message and comment lists are held by reference and replaced through the update
 * methods, which redraw the list.
 */
package com.priratia.yingyu.module.yingyucircle.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CircleMessage;
import com.priratia.yingyu.bean.MessageImgs;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.HandyTextView;
import com.priratia.yingyu.module.personal.activity.PersonalOtherInfoActivity;
import com.priratia.yingyu.module.yingyucircle.activity.PicturePreViewActivity;
import com.priratia.yingyu.customview.ActionItem;
import com.priratia.yingyu.customview.TitlePopup;
import com.priratia.yingyu.module.yingyucircle.util.Util;
import com.priratia.yingyu.module.yingyucircle.view.MyListView;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.avindicatorview.AVLoadingIndicatorView;
import com.priratia.yingyu.util.JSONUtil;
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

/**
 * 描述：详情 Adapter
 */
@SuppressWarnings("deprecation")
public class NewsPaperDetailsAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows, load images, show toasts and start the profile and preview activities.
	 */
	private Context context;
	private LayoutInflater mInflater;

	/**
	 * Rows shown by the list; getCount calls size() on it, so it must never be null.
	 */
	private List<CircleMessage> msgs = new ArrayList<CircleMessage>();
	
	/**
	 * Comments shared by every row: when non-empty, getView wraps this same list in a new
	 * PinglunAdapter for each row it binds.
	 */
	private List<CircleMessage> pingluns = new ArrayList<CircleMessage>();
	/**
	 * Holds only the adapter built by the most recent getView call, so each bound row overwrites
	 * it.
	 */
	private PinglunAdapter adapter;


	/**
	 * Both lists are kept by reference, so later changes to the caller's lists show after the next
	 * notifyDataSetChanged.
	 */
	public NewsPaperDetailsAdapter(List<CircleMessage> msgs,List<CircleMessage> pingluns, Context context) {
		this.msgs = msgs;
		this.pingluns = pingluns;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps in a new message list and redraws every visible row.
	 */
	public void updateDatas(List<CircleMessage> msgs){
		this.msgs = msgs;
		notifyDataSetChanged();
	}
	
	/**
	 * Swaps in a new comment list; every row picks it up on its next bind.
	 */
	public void updatePingjiaDatas(List<CircleMessage> pingluns){
		this.pingluns = pingluns;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it shifts whenever the list changes.
		return position;
	}

	
	//=========================九宫格类型===================================
	private final byte PAPER_TYPE_ONE_PIC=0;
	/**
	 * The type values 0 to 2 must stay below getViewTypeCount, because the ListView keeps its
	 * recycled views in buckets indexed by type.
	 */
	private final byte PAPER_TYPE_FOUR_PIC=1;
	private final byte PAPER_TYPE_NINE_PIC=2;
	//=========================九宫格类型===================================

	@Override
	public int getItemViewType(int position) {
		// Examples: 0 or 1 image gives type 0; 2 or 4 images give type 1; 3, 5, 6 or more give
		// type 2, so 3 images use the nine-cell grid. getMsgImgs must not return null.
		CircleMessage msg = msgs.get(position);
		List<MessageImgs> imgs = msg.getMsgImgs();
		if(imgs.size()<=1)
			return PAPER_TYPE_ONE_PIC;
		else if(imgs.size()==2||imgs.size()==4)
			return PAPER_TYPE_FOUR_PIC;
		else
			return PAPER_TYPE_NINE_PIC;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return.
		return 3;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CircleMessage circleMessage = msgs.get(position);
		final List<MessageImgs> imgs = circleMessage.getMsgImgs();
		// The ListView only passes back a convertView of this same type, so a reused holder always
		// has the grid field this type needs.
		int type = getItemViewType(position);
		ViewHolder holder;
		// Only the grid field for this type is set, and the others stay null; the later switch
		// touches only the field of its own type.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case PAPER_TYPE_ONE_PIC:
				convertView = mInflater.inflate(R.layout.item_newpaper_feed, null);
				holder.singlePic = (ImageView) convertView.findViewById(R.id.feed_item_imageview_content);
				LogUtils.d("装载1布局");
				break;
			case PAPER_TYPE_FOUR_PIC:
				convertView = mInflater.inflate(R.layout.item_newpaper_feed_two_four, null);
				holder.fourPicLayout = (LinearLayout) convertView.findViewById(R.id.four_pic_layout);
				LogUtils.d("装载2-4布局");
				break;
			case PAPER_TYPE_NINE_PIC:
				convertView = mInflater.inflate(R.layout.item_newpaper_feed_six_nine, null);
				holder.ninePicLayout = (LinearLayout) convertView.findViewById(R.id.nine_pic_layout);
				LogUtils.d("装载6-9布局");
				break;
			}
			// These ids are looked up in all three layouts, so each layout must contain them.
			holder.avatar = (ImageView) convertView.findViewById(R.id.feed_item_iv_avatar);
			holder.time = (HandyTextView) convertView.findViewById(R.id.feed_item_htv_time);
			holder.name = (HandyTextView) convertView.findViewById(R.id.feed_item_htv_name);
			holder.content = (HandyTextView) convertView.findViewById(R.id.feed_item_etv_content);
			holder.commentZanCount = (HandyTextView) convertView.findViewById(R.id.feeaad_item_zan_commentcount_text);
			holder.commentMessageCount = (HandyTextView) convertView.findViewById(R.id.feed_item_message_commentcount_text);
			
			holder.pinglun_list = (MyListView) convertView.findViewById(R.id.pinglun_list);
			
			holder.commZanLayout = (LinearLayout) convertView.findViewById(R.id.feed_item_layout_commentcount_zan);
			holder.commMessageLayout = (LinearLayout) convertView.findViewById(R.id.feed_item_layout_commentcount_messagea);
			holder.avLoadingIndicatorView = (AVLoadingIndicatorView) convertView.findViewById(R.id.empty);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		
		// While the comment list has no items, the loading indicator stands in for it; it is
		// hidden when the discuss count is "0".
		holder.pinglun_list.setEmptyView(holder.avLoadingIndicatorView);
		if("0".equals(circleMessage.getDiscussCount())){
			holder.avLoadingIndicatorView.setVisibility(View.GONE);
		}
		
		//头像
		String url = null;
		// With no picture the url stays null instead of becoming the server prefix plus "null".
		if(circleMessage.getPic() != null)
			url = RequestPath.IP + circleMessage.getPic();
		ToolImage.initImageLoader(context).displayImage(url, holder.avatar,ToolImage.getRaidoOptions());
		// Messages of mtype "5" get a fixed name and the app icon as avatar, and their praise and
		// comment controls are hidden; the else branch shows them again because a reused row may
		// have come from such a message.
		if("5".equals(circleMessage.getMtype())){
			holder.name.setText("萤火虫");
			holder.commZanLayout.setVisibility(View.GONE);
			holder.commMessageLayout.setVisibility(View.GONE);
			ToolImage.initImageLoader(context).displayImage("", holder.avatar,ToolImage.getRaidoOptions(R.drawable.icon));
		}else{
			holder.commZanLayout.setVisibility(View.VISIBLE);
			holder.commMessageLayout.setVisibility(View.VISIBLE);
			holder.name.setText(UserUtil.getCiremessageUserName(circleMessage));
		}
		
	
		// A new listener is attached on every bind. It looks up the poster by phone and opens the
		// profile only when "data" is not "0". A failed request is ignored silently.
		holder.avatar.setOnClickListener(new View.OnClickListener() {

		@Override
		
		public void onClick(View v) {
			
			HttpUtils httpUtils = new HttpUtils();
			
			httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_USER_INFOB_BY_P + circleMessage.getPhone(), new RequestCallBack<String>(){

				
				@Override
				public void onFailure(HttpException error, String errorMsg) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						// "data" holds either the user as a JSON string or the marker "0".
						String data = jsonObject.getString("data");
						if (!"0".equals(data)) {
							User uu = JSONUtil.fromJson(data,User.class);
							
							Intent intent = new Intent(context, PersonalOtherInfoActivity.class);
							Bundle bundle = new Bundle();  
					        bundle.putSerializable("ADDFRIENDS", uu);
					        intent.putExtras(bundle);
					        context.startActivity(intent);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			
			});
			
		}
	});

		
		//内容
		holder.content.setText(StringUtil.isNotBlank(circleMessage.getContent())?circleMessage.getContent().replace("$_^#", "&"):"");
		//点赞评论记数
		holder.commentZanCount.setText(circleMessage.getPraiseCount());
		// Both counts are kept as strings and shown as they are.
		holder.commentMessageCount.setText(circleMessage.getDiscussCount());
		
		// Each bind builds a fresh comment adapter over the same shared list.
		if(pingluns.size()>0){
			adapter = new PinglunAdapter(context,pingluns);
			
			holder.pinglun_list.setVisibility(View.VISIBLE);
			holder.pinglun_list.setAdapter(adapter);
		}else{
			// The indicator is hidden too, so the empty view does not show a spinner for a list
			// that is meant to stay hidden.
			holder.avLoadingIndicatorView.setVisibility(View.GONE);
			holder.pinglun_list.setVisibility(View.GONE);
		}
		
		
		
		
		
		if(!"".equals(circleMessage.getCreatetime())){
			// createtime is read as milliseconds and divided by 1000 to get seconds; for example
			// "1500000000000" becomes 1500000000.
			String timebefor = TimeUtil.getDescriptionTimeFromTimestamp(Long.parseLong(circleMessage.getCreatetime()) / 1000);
			
			holder.time.setText(timebefor +"");
			}
		
		
		// The grid cases fill this with relative image paths in order.
		List<String> picurls = new ArrayList<>();
		switch (type) {
		case PAPER_TYPE_ONE_PIC:
			LogUtils.d("加载1布局");
			//图片
			if(imgs.size() == 0)
				holder.singlePic.setVisibility(View.GONE);
			// One image shows it again, because a reused row may have been hidden for having no
			// image.
			if(imgs.size()==1){
				holder.singlePic.setVisibility(View.VISIBLE);
				String picUrl = RequestPath.IP+imgs.get(0).getPath();
				ToolImage.initImageLoader(context).displayImage(picUrl, holder.singlePic,ToolImage.getFadeOptions());
				holder.singlePic.setOnClickListener(new PictureCilckListener(picUrl));
			}
			break;
		case PAPER_TYPE_FOUR_PIC:
			LogUtils.d("加载2布局");
			for (MessageImgs img : imgs) {
				picurls.add(img.getPath());
			}
			
			// Two rows of two cells are used. Row i is shown when the image count exceeds i*2, and
			// cell (i, j) takes image i*2+j. With 2 images, row 0 shows both cells and row 1 is
			// gone. Empty cells are INVISIBLE so they keep their space, and the bitmap is cleared
			// so no recycled image flashes while the new one loads.
			for(int i=0;i<2;i++){
				LinearLayout layout = (LinearLayout) holder.fourPicLayout.getChildAt(i);
				if(picurls.size()>i*2){
					layout.setVisibility(View.VISIBLE);
					for(int j=0;j<2;j++){
						ImageView imgView = (ImageView) layout.getChildAt(j);
						if(picurls.size()>i*2+j){
							imgView.setVisibility(View.VISIBLE);
							imgView.setImageBitmap(null);
							String picUrl = RequestPath.IP+picurls.get(i*2+j);
							ToolImage.initImageLoader(context).displayImage(picUrl, imgView,ToolImage.getFadeOptions());
							imgView.setOnClickListener(new PictureCilckListener(picUrl));
						}else{
							imgView.setVisibility(View.INVISIBLE);
						}
					}
				}else{
					layout.setVisibility(View.GONE);
				}
			}
			
			break;
		case PAPER_TYPE_NINE_PIC:
			LogUtils.d("加载9布局");
			for (MessageImgs img : imgs) {
				picurls.add(img.getPath());
			}
			
			// Three rows of three cells, indexed by i*3+j. With 5 images, row 0 shows cells 0 to
			// 2, row 1 shows images 3 and 4 with its third cell invisible, and row 2 is gone.
			for(int i=0;i<3;i++){
				LinearLayout layout = (LinearLayout) holder.ninePicLayout.getChildAt(i);
				if(picurls.size()>i*3){
					layout.setVisibility(View.VISIBLE);
					for(int j=0;j<3;j++){
						ImageView imgView = (ImageView) layout.getChildAt(j);
						if(picurls.size()>i*3+j){
							imgView.setVisibility(View.VISIBLE);
							imgView.setImageBitmap(null);
							String picUrl = RequestPath.IP+picurls.get(i*3+j);
							ToolImage.initImageLoader(context).displayImage(picUrl, imgView,ToolImage.getFadeOptions());
							imgView.setOnClickListener(new PictureCilckListener(picUrl));
						}else{
							imgView.setVisibility(View.INVISIBLE);
						}
					}
				}else{
					layout.setVisibility(View.GONE);
				}
			}
			break;
		}
	
		
		
		// A final copy so the click handler and its callbacks can reach this row's views.
		final ViewHolder clickHolder = holder;
		holder.commZanLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the control blocks repeat taps while a request is in flight; every
				// outcome below enables it again.
				clickHolder.commZanLayout.setEnabled(false);
				// "1" marks a message this user has already praised.
				if("1".equals(circleMessage.getPraiseStatus())){
					clickHolder.commZanLayout.setEnabled(true);
					ShowToast.showToast(context, "已经点过赞哦");
				}else{
					HttpUtils httpUtils = new HttpUtils();
					// Sends the current user's id and the message id as query parameters.
					httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.ADD_PRAISE+"?ownerid="+UserUtil.getUser(context).id+"&msgid="+circleMessage.getId(), new RequestCallBack<String>(){

						

						@Override
						public void onFailure(HttpException error, String errorMsg) {
							LogUtils.d("点赞失败"+errorMsg);
							clickHolder.commZanLayout.setEnabled(true);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							clickHolder.commZanLayout.setEnabled(true);
							LogUtils.d("点赞成功"+responseInfo.result);
							
							try {
								JSONObject jsonObj = new JSONObject(responseInfo.result);
								String data = jsonObj.getString("data");
								// A "data" of "1" means success. The count string is incremented
								// on the message itself (for example "7" becomes "8"), the message
								// is marked praised, and the list is redrawn.
								if("1".equals(data)){
									ShowToast.showToast(context, "点赞成功");
									int num = Integer.parseInt(circleMessage.getPraiseCount())+1;
									circleMessage.setPraiseCount(num+"");
									circleMessage.setPraiseStatus("1");
									notifyDataSetChanged();
								}else{
									ShowToast.showToast(context, "点赞失败");
								}
								
								
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
						}
					
					});
					
					LogUtils.d(RequestPath.ADD_PRAISE+"?ownerid="+UserUtil.getUser(context).id+"&msgid="+circleMessage.getId());
				}
				
				
			}
		});
		
		return convertView;
	}
	
	/**
	 * Undoes a praise locally: the count string is lowered by one (for example "8" becomes "7"),
	 * the status is reset to "0", and the list is redrawn.
	 */
	public void deleteNum(CircleMessage message){
		int num = Integer.parseInt(message.getPraiseCount())-1;
		message.setPraiseCount(num+"");
		message.setPraiseStatus("0");
		notifyDataSetChanged();
	}
	
	/**
	 * Stored as the row view's tag; the grid fields not matching the row's type stay null.
	 */
	static class ViewHolder {
		HandyTextView commentZanCount;
		HandyTextView commentMessageCount;
		HandyTextView name;
		HandyTextView time;
		HandyTextView content;
		ImageView avatar;
		ImageView singlePic;
		LinearLayout fourPicLayout;
		LinearLayout ninePicLayout;
		LinearLayout commMessageLayout;
		LinearLayout commZanLayout;
		AVLoadingIndicatorView avLoadingIndicatorView; 
		
		MyListView pinglun_list;
	}
	
	/**
	 * 功能说明： 点赞评论弹窗
	 */

	private TitlePopup titlePopup;

	/**
	 * Builds a new 165 by 40 dp popup on each call, converted to pixels by Util.dip2px, with
	 * praise and comment actions. Choosing either action only shows a toast with its title, and
	 * the popup is anchored to the given view.
	 */
	public void showTitlePopup(View v) {
		titlePopup = new TitlePopup(this.context, Util.dip2px(this.context,
				165), Util.dip2px(this.context, 40));
		// 给标题栏弹窗添加子类
		titlePopup.addAction(new ActionItem(this.context, "赞", R.drawable.circle_praise));

		titlePopup.addAction(new ActionItem(this.context, "评论",
				R.drawable.circle_comment));
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {

			@Override
			public void onItemClick(ActionItem item, int position) {
				ShowToast.showToast(context, item.mTitle);
			}

		});
		titlePopup.setAnimationStyle(R.style.cricleBottomAnimation);
		// 显示窗口
		titlePopup.show(v);
	}

	/**
	 * 描述：图片的监听
	 */
	class PictureCilckListener implements View.OnClickListener{
		/**
		 * A full image URL, already prefixed with the server address by getView.
		 */
		private String path;
		
		PictureCilckListener(String path){
			this.path = path;
		}
		@Override
		public void onClick(View v) {
			// Opens the preview with previewType 1 and the image URL as extras.
			Intent intent = new Intent(context,PicturePreViewActivity.class);
			intent.putExtra("previewType", 1);
			intent.putExtra("imgPath", path);
			context.startActivity(intent);
		}
	}

}
