/*
 * Backs the contacts list. The list of users must be sorted by first letter; the first row of each
 * letter shows that letter above it. getPositionForSection lets an index bar jump to a letter.
 * updateDatas swaps in a new list and redraws.
 */
package com.priratia.yingyu.module.contact.adapter;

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

import java.util.List;

/**
 * 通讯录列表：按首字母排好序的用户，每个字母的第一行上面显示字母
 */
public class AddressBookAdapter extends BaseAdapter {

	private Context context;
	private List<User> users;

	public AddressBookAdapter(Context context, List<User> users) {
		this.context = context;
		this.users = users;
	}

	/**
	 * Keeps the given list by reference rather than copying it.
	 */
	public void updateDatas(List<User> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	/** 该字母第一次出现的位置，没有则为 -1 */
	public int getPositionForSection(int section) {
		// A linear scan; getView calls it for every row, so each row costs a scan up to its
		// letter's first match.
		for (int i = 0; i < users.size(); i++) {
			// Compares the first character as an int, so section 'B' (66) matches the first user
			// whose letter starts with B.
			if (users.get(i).getFirstLetter().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the row's own root layout attributes are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_address_book, null);
			holder.letter = (TextView) convertView.findViewById(R.id.address_letter);
			holder.avatar = (ImageView) convertView.findViewById(R.id.address_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.address_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = users.get(position);
		String letter = user.getFirstLetter();
		// With letters A, A, B, rows 0 and 2 show A and B and row 1 hides its header; this needs
		// the list to be sorted.
		if (position == getPositionForSection(letter.charAt(0))) {
			holder.letter.setVisibility(View.VISIBLE);
			holder.letter.setText(letter);
		} else {
			holder.letter.setVisibility(View.GONE);
		}
		holder.name.setText(UserUtil.getUserName(user));
		// A blank pic gives a null address, so the loader falls back to the default avatar from
		// the options.
		String image = StringUtil.isBlank(user.pic) ? null : RequestPath.IP + user.pic;
		ToolImage.initImageLoader(context).displayImage(image, holder.avatar,
				ToolImage.getRaidoOptions(R.drawable.default_avatar));
		return convertView;
	}

	class ViewHolder {
		TextView letter;
		ImageView avatar;
		TextView name;
	}
}
