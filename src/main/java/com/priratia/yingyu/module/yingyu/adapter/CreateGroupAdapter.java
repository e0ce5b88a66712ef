/*
 * Lists users sorted by first letter, each with a check box, for picking group members. Selection
 * lives in a static map from row position to flag. Each new adapter resets the map, screens read
 * and change it through getIsSelected, and getView copies it into the check boxes. Letter headers
 * and getPositionForSection support an index bar.
 */
package com.priratia.yingyu.module.yingyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.UserUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 选择群成员的列表，按首字母分组，每行一个勾选框
 */
public class CreateGroupAdapter extends BaseAdapter {
	/**
	 * 记录每一行是否勾选，几个选人界面共用
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private Context context;
	private List<User> list;

	public CreateGroupAdapter(Context context, List<User> list) {
		this.context = context;
		this.list = list;
		// Construction clears the shared map, so any earlier selection is lost; keys become 0 to
		// size-1, all false.
		isSelected.clear();
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
	}

	/**
	 * Returns the live map; changes made by callers appear on the next getView.
	 */
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	public int getCount() {
		return list.size();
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_create_group_user, null);
			holder = new ViewHolder();
			holder.letter = (TextView) convertView.findViewById(R.id.create_group_letter);
			holder.avatar = (ImageView) convertView.findViewById(R.id.create_group_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.create_group_name);
			holder.check_del = (CheckBox) convertView.findViewById(R.id.check_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = list.get(position);
		// 该字母的第一行显示字母头
		String letter = user.getFirstLetter();
		// Compares only with the previous row: letters A, A, B give headers at rows 0 and 2.
		if (position == 0 || !letter.equals(list.get(position - 1).getFirstLetter())) {
			holder.letter.setVisibility(View.VISIBLE);
			holder.letter.setText(letter);
		} else {
			holder.letter.setVisibility(View.GONE);
		}
		holder.name.setText(UserUtil.getUserName(user));
		// The picture path is appended to the server address as is.
		ToolImage.initImageLoader(context).displayImage(RequestPath.IP + user.pic, holder.avatar,
				ToolImage.getRaidoOptions(R.drawable.default_avatar));
		// The state is set on every bind because rows are recycled; a missing key counts as
		// unchecked.
		holder.check_del.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}

	/**
	 * 首字母第一次出现的位置，没有返回-1
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < list.size(); i++) {
			// Uppercases first, so a letter "b" matches section 'B' (66).
			if (list.get(i).getFirstLetter().toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	public static class ViewHolder {
		public TextView letter;
		public ImageView avatar;
		public TextView name;
		public CheckBox check_del;
	}
}
