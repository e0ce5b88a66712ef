/*
 * Binds a list of circle messages to list rows, choosing one of three row layouts from each
 * message's image count: a single picture, a 2×2 grid or a 3×3 grid. Each row shows the author's
 * avatar, name, relative time, text, praise count and comment count. Tapping a picture opens a
 * preview screen, and tapping the comment area opens the details screen with the message. Tapping
 * praise sends a GET request; on success it updates that same message object in the shared list
 * and redraws the list.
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
import com.priratia.yingyu.customview.HandyTextView;
import com.priratia.yingyu.module.yingyucircle.activity.PicturePreViewActivity;
import com.priratia.yingyu.module.yingyucircle.activity.YingyuCircleDetailsActivity;
import com.priratia.yingyu.customview.ActionItem;
import com.priratia.yingyu.customview.TitlePopup;
import com.priratia.yingyu.module.yingyucircle.util.Util;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.tool.avindicatorview.AVLoadingIndicatorView;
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

public class NewsPaperAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Holds the list reference passed in, not a copy; praise success mutates its elements in
	 * place.
	 */
	private List<CircleMessage> msgs = new ArrayList<CircleMessage>();

	private TitlePopup titlePopup;
	
	/**
	 * View type ids must stay within 0 to getViewTypeCount() - 1, so these three values go with
	 * the count of 3 returned below.
	 */
	private final byte PAPER_TYPE_ONE_PIC = 0;
	private final byte PAPER_TYPE_FOUR_PIC = 1;
	private final byte PAPER_TYPE_NINE_PIC = 2;
	
	private LayoutInflater mInflater;

	public NewsPaperAdapter(List<CircleMessage> msgs, Context context) {
		super();
		this.msgs = msgs;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Only swaps the reference; the caller must still call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setDatas(List<CircleMessage> msgs) {
		this.msgs = msgs;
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
		return position;
	}
	
	/**
	 * Maps image count to layout: 0 or 1 image gives the single type, exactly 2 or 4 gives the 2×2
	 * type, and 3, 5 or more gives the 3×3 type.
	 */
	@Override
	public int getItemViewType(int position) {
		CircleMessage msg = msgs.get(position);
		List<MessageImgs> imgs = msg.getMsgImgs();
		if(imgs.size() <= 1){
			return PAPER_TYPE_ONE_PIC;
		}else if(imgs.size() == 2 || imgs.size() == 4){
			return PAPER_TYPE_FOUR_PIC;
		}else{
			return PAPER_TYPE_NINE_PIC;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 3;	
	}

	/**
	 * A recycled convertView always comes from a row of the same view type, so the holder fields
	 * for that type are the ones already set.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CircleMessage circleMessage = msgs.get(position);
		List<MessageImgs> imgs = circleMessage.getMsgImgs();
		int type = getItemViewType(position);
		final ViewHolder holder;
		// Only the picture container matching the type is looked up, so a holder has just one of
		// singlePic, fourPicLayout or ninePicLayout set.
		if (null == convertView) {
			holder = new ViewHolder();
			switch (type) {
			case PAPER_TYPE_ONE_PIC:
				convertView = mInflater.inflate(R.layout.item_newpaper_feed, null);
				holder.singlePic = (ImageView) convertView.findViewById(R.id.feed_item_imageview_content);
				break;
			case PAPER_TYPE_FOUR_PIC:
				convertView = mInflater.inflate(R.layout.item_newpaper_feed_two_four, null);
				holder.fourPicLayout = (LinearLayout) convertView.findViewById(R.id.four_pic_layout);
				break;
			case PAPER_TYPE_NINE_PIC:
				convertView = mInflater.inflate(R.layout.item_newpaper_feed_six_nine, null);
				holder.ninePicLayout = (LinearLayout) convertView.findViewById(R.id.nine_pic_layout);
				break;
			default:
				break;
			}
			holder.avatar = (ImageView) convertView.findViewById(R.id.feed_item_iv_avatar);
			holder.time   = (HandyTextView) convertView.findViewById(R.id.feed_item_htv_time);
			holder.name   = (HandyTextView) convertView.findViewById(R.id.feed_item_htv_name);
			holder.content = (HandyTextView) convertView.findViewById(R.id.feed_item_etv_content);
			holder.commentZanCount = (HandyTextView) convertView.findViewById(R.id.feeaad_item_zan_commentcount_text);
			holder.commentMessageCount = (HandyTextView) convertView.findViewById(R.id.feed_item_message_commentcount_text);
			holder.commZanLayout = (LinearLayout) convertView.findViewById(R.id.feed_item_layout_commentcount_zan);
			holder.commMessageLayout = (LinearLayout) convertView.findViewById(R.id.feed_item_layout_commentcount_messagea);
			holder.avLoadingIndicatorView = (AVLoadingIndicatorView) convertView.findViewById(R.id.empty);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every bind resets these views because a recycled row may carry settings from another
		// message.
		holder.content.setTextIsSelectable(false);
		holder.avLoadingIndicatorView.setVisibility(View.GONE);
		String avatarUrl = null;
		// When there is no picture path, a null address is passed to the image loader.
		if(circleMessage.getPic() != null){
			avatarUrl = RequestPath.IP + circleMessage.getPic();
		}
		ToolImage.initImageLoader(context).displayImage(avatarUrl, holder.avatar,ToolImage.getRaidoOptions());
		// Messages of type "5" get a fixed display name and hide both count areas. The avatar is
		// then reloaded with an empty address and options built on the app icon drawable,
		// overriding the load above.
		if ("5".equals(circleMessage.getMtype())) {
			holder.name.setText("萤火虫");
			holder.commZanLayout.setVisibility(View.GONE);
			holder.commMessageLayout.setVisibility(View.GONE);
			ToolImage.initImageLoader(context).displayImage("", holder.avatar,ToolImage.getRaidoOptions(R.drawable.icon));
		}else{
			holder.commZanLayout.setVisibility(View.VISIBLE);
			holder.commMessageLayout.setVisibility(View.VISIBLE);
			holder.name.setText(UserUtil.getCiremessageUserName(circleMessage));
		}
		// Blank content shows as empty text; otherwise each "$_^#" sequence is shown as "&".
		holder.content.setText(StringUtil.isNotBlank(circleMessage.getContent())?circleMessage.getContent().replace("$_^#", "&"):"");
		holder.commentZanCount.setText(circleMessage.getPraiseCount());
		holder.commentMessageCount.setText(circleMessage.getDiscussCount());
		
		// The creation time is a numeric string divided by 1000 before formatting, e.g. "90000"
		// becomes 90 and is passed to TimeUtil for a relative description.
		if (!"".equals(circleMessage.getCreatetime())) {
			long messageTime = Long.parseLong(circleMessage.getCreatetime()) / 1000;
			String timebefor = TimeUtil.getDescriptionTimeFromTimestamp(messageTime);
			holder.time.setText(timebefor + "");
		} else {
			holder.time.setText("");
		}
		// Paths are gathered in image order so index i*cols + j fills row i, column j of the grid.
		List<String> picurls = new ArrayList<String>();
		switch (type) {
		case PAPER_TYPE_ONE_PIC:
			// The single layout also serves messages with no images, in which case the picture is
			// hidden.
			if (imgs.size() == 0) {
				holder.singlePic.setVisibility(View.GONE);
			}
			if (imgs.size() == 1) {
				holder.singlePic.setVisibility(View.VISIBLE);
				String picUrl = RequestPath.IP +  imgs.get(0).getPath();
				ToolImage.initImageLoader(context).displayImage(picUrl, holder.singlePic, ToolImage.getFadeOptions());
				holder.singlePic.setOnClickListener(new PictureCilckListener(picUrl));
			}
			break;
		case PAPER_TYPE_FOUR_PIC:
			for (MessageImgs imgs2 : imgs) {
				picurls.add(imgs2.getPath());
			}
			// With 2 images, row 0 shows both and row 1 is gone because 2 > 2 is false; with 4,
			// both rows are filled.
			for (int i = 0; i < 2; i++) {
				LinearLayout layout = (LinearLayout) holder.fourPicLayout.getChildAt(i);
				if (picurls.size() > i*2) {
					layout.setVisibility(View.VISIBLE);
					for (int j = 0; j < 2; j++) {
						ImageView imgView = (ImageView) layout.getChildAt(j);
						if (picurls.size() > i*2 + j) {
							imgView.setVisibility(View.VISIBLE);
							// Clears any bitmap left from a recycled row so the old picture is not
							// shown while the new one loads.
							imgView.setImageBitmap(null);
							String picUrl = RequestPath.IP + picurls.get(i*2 + j);
							ToolImage.initImageLoader(context).displayImage(picUrl, imgView, ToolImage.getFadeOptions());
							imgView.setOnClickListener(new PictureCilckListener(picUrl));
						} else {
							// Empty cells in a shown row become INVISIBLE rather than GONE, so
							// filled cells keep their grid width.
							imgView.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					layout.setVisibility(View.GONE);
				}
			}
			break;
		case PAPER_TYPE_NINE_PIC:
			for (MessageImgs imgs2 : imgs) {
				picurls.add(imgs2.getPath());
			}
			// Only the first nine paths can be shown. With 5 images, row 0 is full, row 1 shows
			// two cells and hides the third, and row 2 is gone because 5 > 6 is false.
			for (int i = 0; i < 3; i++) {
				LinearLayout layout = (LinearLayout) holder.ninePicLayout.getChildAt(i);
				if (picurls.size() > i*3) {
					layout.setVisibility(View.VISIBLE);
					for (int j = 0; j < 3; j++) {
						ImageView imgView = (ImageView) layout.getChildAt(j);
						if (picurls.size() > i*3 + j) {
							imgView.setVisibility(View.VISIBLE);
							imgView.setImageBitmap(null);
							String picUrl = RequestPath.IP + picurls.get(i*3 + j);
							ToolImage.initImageLoader(context).displayImage(picUrl, imgView, ToolImage.getFadeOptions());
							imgView.setOnClickListener(new PictureCilckListener(picUrl));
						} else {
							imgView.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					layout.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
		// Listeners are set again on every bind so they capture the message now shown in this
		// recycled row.
		holder.commZanLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The layout stays disabled while a request is in flight, so repeated taps cannot
				// send a second praise for the same message.
				holder.commZanLayout.setEnabled(false);
				// A status of "1" means this user already praised the message, so no request is
				// sent.
				if ("1".equals(circleMessage.getPraiseStatus())) {
					holder.commZanLayout.setEnabled(true);
				   ShowToast.showToast(context, "已经点过赞哦");
				}else {
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.GET,RequestPath.ADD_PRAISE
							+ "?ownerid="
							+ UserUtil.getUser(context).id
							+ "&msgid="
							+ circleMessage.getId(),new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String msg) {
							LogUtils.d("点赞失败" + msg);
							holder.commZanLayout.setEnabled(true);
						}
						@Override
						public void onSuccess(ResponseInfo<String> msg) {
							// Re-enabled before parsing, so the layout is usable again even if the
							// JSON cannot be read.
							holder.commZanLayout.setEnabled(true);
							LogUtils.d("点赞成功" + msg.result);
							try {
								JSONObject jsonObject = new JSONObject(msg.result);
								String data = jsonObject.getString("data");
								// The response's "data" field must be "1" for success. The count
								// string is then incremented, e.g. "7" becomes "8", and the status
								// is set to "1". The redraw then shows the new count, and later
								// taps take the already-praised path.
								if ("1".equals(data)) {
									ShowToast.showToast(context, "点赞成功");
									int num = Integer.parseInt(circleMessage.getPraiseCount());
									circleMessage.setPraiseCount((num+1)+"");
									circleMessage.setPraiseStatus("1");
									NewsPaperAdapter.this.notifyDataSetChanged();
								} else {
									ShowToast.showToast(context, "点赞失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					LogUtils.d(RequestPath.ADD_PRAISE
							+ "?ownerid="
							+ UserUtil.getUser(context).id
							+ "&msgid="
							+ circleMessage.getId());
				}

			}
		});
		
		// Passes the whole message to the details screen as a Serializable extra under the key
		// "NEWSPAPER".
		holder.commMessageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,YingyuCircleDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("NEWSPAPER", circleMessage);
				intent.putExtras(bundle);  
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	public void showTitlePopup(View v) {
		// Builds a new popup on each call, 165×40 dp converted to pixels, with a praise action and
		// a comment action; choosing an action just shows its title in a toast.
		titlePopup = new TitlePopup(context, Util.dip2px(context, 165), Util.dip2px(context, 40));
		// 给标题栏弹窗添加子类
		titlePopup.addAction(new ActionItem(context, "赞",
				R.drawable.circle_praise));
		titlePopup.addAction(new ActionItem(context, "评论",
				R.drawable.circle_comment));
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
			@Override
			public void onItemClick(ActionItem item, int position) {
				ShowToast.showToast(context, item.mTitle);
			}
		});
		titlePopup.setAnimationStyle(R.style.cricleBottomAnimation);
		titlePopup.show(v);
	}
	
	/**
	 * Each instance keeps the full address of one picture and opens the preview screen with
	 * preview type 1 and that address.
	 */
	class PictureCilckListener implements View.OnClickListener{
		
		private String path;
		
		PictureCilckListener(String path){
			this.path = path;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,PicturePreViewActivity.class);
			intent.putExtra("previewType", 1);
			intent.putExtra("imgPath", path);
			context.startActivity(intent);
		}
		
	}

	/**
	 * Caches a row's child views in the row's tag so rebinding avoids repeated findViewById
	 * lookups.
	 */
	static class ViewHolder {
		ImageView avatar;
		ImageView singlePic;
		LinearLayout fourPicLayout;
		LinearLayout ninePicLayout;
		HandyTextView time;
		HandyTextView name;
		HandyTextView content;
		HandyTextView commentZanCount;
		HandyTextView commentMessageCount;
		LinearLayout commZanLayout;
		LinearLayout commMessageLayout;
		AVLoadingIndicatorView avLoadingIndicatorView;
	}

}
