/*
 * Feeds a grid of group members followed by one extra "add new member" tile. getCount reports one
 * more cell than there are users, and getView draws the add icon and label at the position equal
 * to the list size. Every other cell shows the member's name and either an avatar loaded from
 * RequestPath.IP plus the user's pic path or the default avatar. Cell views are reused through the
 * ViewHolder stored in each view's tag.
 */
package com.priratia.yingyu.module.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于显示群聊成员的adapter
 * 
 */
public class GridAdapter extends BaseAdapter {

	private Context context;
	List<User> groupUsers = new ArrayList<User>();

	public GridAdapter(Context context, List<User> users) {
		this.context = context;
		groupUsers = users;
	}

	@Override
	public int getCount() {
		// With 3 users this returns 4, and position 3 becomes the add tile.
		return groupUsers.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Only member positions 0 to size() - 1 have a backing item; the add tile's position has
		// none.
		return groupUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new cell is inflated only when no recycled view is offered; otherwise the holder kept
		// in the view's tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_group_info_grida, null);
			holder.userimg = (ImageView) convertView
					.findViewById(R.id.group_info_img);
			holder.username = (TextView) convertView
					.findViewById(R.id.group_info_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (position == groupUsers.size()) {
			LogUtils.d("最后一张");
			holder.userimg
					.setBackgroundResource(R.drawable.icon_addpic_unfocused);
			holder.username.setText("添加新成员");
		} else {
			User user = groupUsers.get(position);
			LogUtils.d("第" + position + "张图片地址为" + user.pic);
			if (StringUtil.isNotBlank(user.pic)) {// 图片不为空
				// pic is a relative path, so it is appended to the server base before the image
				// loader fetches it.
				String imgUrl = RequestPath.IP + user.pic;
				ToolImage.initImageLoader(context).displayImage(imgUrl,
						holder.userimg, ToolImage.getRaidoOptions());
			} else {// 图片为空
				holder.userimg.setBackgroundResource(R.drawable.default_avatar);
			}
			holder.username.setText(UserUtil.getUserName(user));
		}

		return convertView;
	}

	public class ViewHolder {
		public ImageView userimg;
		public TextView username;
	}

}
