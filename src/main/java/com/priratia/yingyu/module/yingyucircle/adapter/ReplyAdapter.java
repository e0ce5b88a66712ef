/*
 * Shows replies as single rich-text lines, with nicknames colored #556B94. A reply with no target,
 * or one aimed at its own author, reads "nickname：content". Otherwise it reads
 * "nickname回复toNickname：content". getView stores the row's item in the reply field before bindData
 * reads it, so those two steps must run in that order.
 */
package com.priratia.yingyu.module.yingyucircle.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CvSnsThemeComment;
import com.priratia.yingyu.customview.HandyTextView;
import com.priratia.yingyu.util.StringUtil;

import java.util.List;

public class ReplyAdapter extends BaseAdapter implements View.OnClickListener{

	private Context context;
	private List<CvSnsThemeComment> list;
	private String name;
	/**
	 * Holds the item of the row being bound. It is set in getView just before bindData runs.
	 */
	private CvSnsThemeComment reply;
	
	public ReplyAdapter(Context context){
		this.context = context;
	}
	
	/**
	 * Only swaps the list reference and does not notify, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void setData(List<CvSnsThemeComment> list,String name){
		this.list = list;
		this.name = name;
	}
	
	@Override
	public int getCount() {
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no list has been set.
		return list==null?null:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_newpaper_pinglun_text_view, null);
			holder = getViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// With no list, the row view is returned without any text bound.
		if(list!=null){
			reply = list.get(position);
			bindData(holder);
		}
		return convertView;
	}

	private void bindData(ViewHolder holder) {
		if(reply!=null){
			// User text is escaped, so only the tags below are read as markup.
			String nickName = TextUtils.htmlEncode(String.valueOf(reply.nickname));
			String toNickName = reply.toNickname == null ? null : TextUtils.htmlEncode(reply.toNickname);
			String context = TextUtils.htmlEncode(String.valueOf(reply.content));
			// A null or blank target name uses the plain "nickname：content" form.
			if(StringUtil.isBlank(toNickName)){
				Spanned spanned = Html.fromHtml("<font color='#556B94'>"+nickName+"</font>"+"："+context);  
				holder.content.setText(spanned);
			}else{//是对别人评论的回复
				// Both names are compared after escaping, which gives the same result as comparing
				// the raw names.
				if(toNickName.equals(nickName)){//是对自己信息的回复
					Spanned spanned = Html.fromHtml("<font color='#556B94'>"+nickName+"</font>"+"："+context);  
					holder.content.setText(spanned);
				}else{//是对别人信息的回复
					// For example, nickname A, target B and content hi produce "A回复B：hi", with A
					// and B colored.
					Spanned spanned = Html.fromHtml("<font color='#556B94'>"+nickName+"</font>回复<font color='#556B94'>"+toNickName+"</font>"+"："+context); 
					holder.content.setText(spanned);
				}
			}
		}
	}

	private SpannableStringBuilder getColorText(String username) {
		int saindex = username.indexOf(":");
		SpannableStringBuilder st = new SpannableStringBuilder(username);
		st.setSpan(new ForegroundColorSpan(Color.BLUE), 0, saindex-1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return st;
	}

	/**
	 * Only the one text view is looked up and cached for reuse.
	 */
	private ViewHolder getViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.content = (HandyTextView) convertView.findViewById(R.id.pinglun_item_text_);
		return holder;
	}

	private class ViewHolder{
		public HandyTextView content;
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
	}
}
