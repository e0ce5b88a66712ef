/*
 * Binds each GroupItemEntity to a post row with avatar, name, relative time, text, the names of
 * users who liked it and a nested list of comments. Row views are looked up once and kept in a
 * ViewHolder tag. Click listeners are attached again on every bind, because a recycled row would
 * otherwise act on the post it showed before. No request is made here: like, unlike, comment,
 * reply and delete taps go to the FlushListView given to the constructor, which can pass a new
 * list to refreshList.
 */
package com.priratia.yingyu.module.yingyucircle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CvSnsThemeComment;
import com.priratia.yingyu.bean.CvSnsThemeZan;
import com.priratia.yingyu.bean.GroupItemEntity;
import com.priratia.yingyu.customview.HandyTextView;
import com.priratia.yingyu.module.yingyucircle.view.MyListView;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.TimeUtil;
import com.priratia.yingyu.util.UserUtil;

import java.util.List;

/**
 * 相册动态列表：作者、内容、赞的人、评论与回复；赞/取消赞、评论、回复、删除交给 FlushListView
 */
public class dmccNewsPaperAdapter extends BaseAdapter {

	private List<GroupItemEntity> list;
	private Context context;
	private FlushListView flush;

	/**
	 * The list is kept by reference, so changes made to it show only after notifyDataSetChanged or
	 * refreshList.
	 */
	public dmccNewsPaperAdapter(List<GroupItemEntity> list, Context context, FlushListView flush) {
		this.list = list;
		this.context = context;
		this.flush = flush;
	}

	/** 换成新的列表并刷新 */
	public void refreshList(List<GroupItemEntity> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GroupItemEntity entity = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_dmcc_newspaper, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.feed_item_iv_avatar);
			holder.name = (HandyTextView) convertView.findViewById(R.id.feed_item_htv_name);
			holder.time = (HandyTextView) convertView.findViewById(R.id.feed_item_htv_time);
			holder.content = (HandyTextView) convertView.findViewById(R.id.feed_item_etv_content);
			holder.delete = (TextView) convertView.findViewById(R.id.dmcc_item_delete);
			holder.zan = (TextView) convertView.findViewById(R.id.dmcc_item_zan);
			holder.comment = (TextView) convertView.findViewById(R.id.dmcc_item_comment);
			holder.zanNames = (TextView) convertView.findViewById(R.id.dmcc_item_zan_names);
			holder.commentList = (MyListView) convertView.findViewById(R.id.dmcc_item_comment_list);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The logged-in user's id decides both the like button's label and whether the delete
		// button shows.
		String myId = UserUtil.getUser(context).id;

		ToolImage.initImageLoader(context).displayImage(
				StringUtil.isNotBlank(entity.avatar) ? RequestPath.AVATAR_URL + entity.avatar : "", holder.avatar,
				ToolImage.getRaidoOptions(R.drawable.default_avatar));
		holder.name.setText(entity.nickname);
		// The string is parsed and divided by 1000 before it goes to TimeUtil, so "1500000000000"
		// becomes 1500000000. A blank value shows no time.
		holder.time.setText(StringUtil.isBlank(entity.createTime) ? ""
				: TimeUtil.getDescriptionTimeFromTimestamp(Long.parseLong(entity.createTime) / 1000));
		holder.content.setText(entity.content);

		// 赞的人
		boolean zaned = false;
		StringBuilder names = new StringBuilder();
		// zanList must not be null, since it is iterated directly. Names are joined with a
		// full-width comma, so likes from A and B show as "赞 A，B". The same loop notes whether the
		// current user is among them.
		for (CvSnsThemeZan zan : entity.zanList) {
			if (myId.equals(zan.getUserId())) {
				zaned = true;
			}
			names.append(names.length() > 0 ? "，" : "").append(zan.nickname);
		}
		holder.zanNames.setText("赞 " + names);
		holder.zanNames.setVisibility(entity.zanList.isEmpty() ? View.GONE : View.VISIBLE);
		holder.zan.setText(zaned ? "取消赞" : "赞");
		// A final copy is needed by the anonymous listener; it fixes whether this bind's tap calls
		// delParise or addTrendParise.
		final boolean isZaned = zaned;
		holder.zan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isZaned) {
					flush.delParise(entity);
				} else {
					flush.addTrendParise(entity);
				}
			}
		});
		holder.comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flush.showDiscussDialog(entity);
			}
		});
		// 只能删自己的动态
		holder.delete.setVisibility(myId.equals(entity.userId) ? View.VISIBLE : View.GONE);
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position and entity come from this bind, so the page learns which row and which
				// post id to remove.
				flush.delNewsPaper(position, entity.id);
			}
		});

		// 评论与回复，点一条：自己的删除，别人的回复
		ReplyAdapter replyAdapter = new ReplyAdapter(context);
		// Each bind builds a new ReplyAdapter and gives it this post's comments and its author's
		// nickname.
		replyAdapter.setData(entity.commentList, entity.nickname);
		holder.commentList.setAdapter(replyAdapter);
		// commentList must not be null either; an empty list hides the nested view.
		holder.commentList.setVisibility(entity.commentList.isEmpty() ? View.GONE : View.VISIBLE);
		holder.commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				// The index i is used directly in entity.commentList, which relies on the nested
				// rows following that list's order.
				flush.handReply(entity, entity.commentList.get(i));
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		HandyTextView name;
		HandyTextView time;
		HandyTextView content;
		TextView delete;
		TextView zan;
		TextView comment;
		TextView zanNames;
		MyListView commentList;
	}

	/** 列表里的操作，由页面完成请求并刷新 */
	public interface FlushListView {
		void getViewPosition(int position);

		void flush();

		void saveReply(CvSnsThemeComment reply);

		void handReply(GroupItemEntity itemEntity, CvSnsThemeComment reply);

		void delNewsPaper(int pos, String themeId);

		void delParise(GroupItemEntity itemEntity);

		void showDiscussDialog(GroupItemEntity entity);

		void addTrendParise(GroupItemEntity itemEntity);
	}
}
