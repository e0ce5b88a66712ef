/*
 * Shows the list of classes with names and pictures, plus one entry that opens the all-members
 * screen and a search box that opens a separate search screen. onCreate sets up the title bar and
 * click handlers, draws any class list cached under OFFLINE_BEIDA, then fetches the list again. A
 * successful fetch replaces classes, rewrites the cache and attaches a new ClassAdapter.
 * ClassAdapter reads the classes field directly, so the row click handler and the adapter index
 * the same list.
 */
package com.priratia.yingyu.module.contact.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.Venturecamp;
import com.priratia.yingyu.customview.SearchButton;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.AppUtils;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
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

public class ContactBeidaActivity extends AppCompatActivity implements
		View.OnClickListener {
	@ViewInject(R.id.listview_class)
	private ListView listview;
	@ViewInject(R.id.all_student)
	private LinearLayout allStudents;
	@ViewInject(R.id.apptitle)
	private AppTitle appTitle;
	@ViewInject(R.id.SearchButton)
	private SearchButton searchButton;

	/**
	 * Replaced as a whole by cacheData and each successful fetch; each replacement is followed by
	 * setting a new ClassAdapter, which makes the ListView redraw from it.
	 */
	private List<Venturecamp> classes = new ArrayList<Venturecamp>();
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_beida_view);
		ViewUtils.inject(this);
		context = this;
		appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
		appTitle.setTitle("北创通讯录");
		appTitle.setbackClisener(this);
		// Handlers are set before data arrives, so the all-members entry and search box work even
		// if both the cache and the fetch give nothing.
		initEvent();
		cacheData();
		getAllClass();
	}

	private void initEvent() {
		allStudents.setOnClickListener(this);
		// This search box does not filter the class list; a click on it opens SearchFriendActivity
		// with TYPE set to "搜索".
		searchButton.search_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchFriendActivity.class);
				intent.putExtra("TYPE", "搜索");
				startActivity(intent);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context,
						AllUserByClasstActivity.class);
				// The keys must match what AllUserByClasstActivity reads: classId and className.
				// Position indexes classes because the adapter shows that list in order.
				intent.putExtra("classId", classes.get(position).getId());
				intent.putExtra("className", classes.get(position).getName());
				startActivity(intent);
			}
		});
	}

	private void cacheData() {
		// A blank or absent cache only logs, leaving classes empty and no adapter set until the
		// fetch succeeds.
		String offlineResult = ACache.get(context).getAsString("OFFLINE_BEIDA");
		if (!StringUtil.isBlank(offlineResult)) {
			LogUtils.d("得到的离线数据是" + offlineResult);
			Gson gson = new Gson();
			classes = gson.fromJson(offlineResult,
					new TypeToken<List<Venturecamp>>() {
					}.getType());
			listview.setAdapter(new ClassAdapter());
		} else {
			LogUtils.d("离线数据为空" + offlineResult);
		}
	}

	private void getAllClass() {
		HttpUtils http = new HttpUtils();
		// The + 1 appends the digit 1 to the GET_ALL_CYY path by string concatenation. No timeout
		// is given, so HttpUtils' default applies.
		http.send(HttpRequest.HttpMethod.GET, RequestPath.GET_ALL_CYY + 1,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.d("错误" + msg);
						ShowToast.showToast(context, "获取班级失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> msg) {
						LogUtils.d("请求成功" + msg.result);
						try {
							JSONObject object = new JSONObject(msg.result);
							// The text "0" in data means failure; any other value is parsed as a
							// JSON list of classes and cached as raw text. A missing data key
							// throws JSONException, which is only printed.
							String status = object.getString("data");
							if ("0".equals(status)) {
								ShowToast.showToast(context, "获取班级失败");
							} else {
								Gson gson = new Gson();
								classes = gson.fromJson(status,
										new TypeToken<List<Venturecamp>>() {
										}.getType());
								ACache.get(context)
										.put("OFFLINE_BEIDA", status);
								listview.setAdapter(new ClassAdapter());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	/**
	 * Also receives the title bar's clicks, since onCreate passes this activity to
	 * setbackClisener. back_btn closes the screen and all_student opens the all-members screen.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.all_student:
			AppUtils.startAct(context, AllContactActivity.class);
			break;
		default:
			break;
		}

	}

	class ClassAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return classes.size();
		}

		@Override
		public Object getItem(int position) {
			return classes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		/**
		 * Reassigned on every getView call, so it carries no state from one row to the next.
		 */
		viewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Venturecamp venturecamp = classes.get(position);
			// A new row is inflated once, and its child views are stored in the tag; a recycled
			// row reuses them instead of calling findViewById again.
			if (convertView == null) {
				holder = new viewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_beidacontact_view, null);
				holder.menuIcon = (ImageView) convertView
						.findViewById(R.id.bd_contact_img);
				holder.menuText = (TextView) convertView
						.findViewById(R.id.bd_contact_name);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}

			// A blank name shows empty text rather than null.
			holder.menuText.setText(StringUtil.isBlank(venturecamp.getName()) ? ""
					: venturecamp.getName());
			// The image is loaded only for a non-blank pic. The path is relative and is appended
			// to RequestPath.IP. A blank pic shows the default icon, not a reused row's image.
			if (!StringUtil.isBlank(venturecamp.getPic())) {
				String avaurl = RequestPath.IP + venturecamp.getPic();
				LogUtils.d("图片地址" + avaurl);
				ToolImage
						.initImageLoader(context).displayImage(
								avaurl, holder.menuIcon,
								ToolImage.getFadeOptions());
			} else {
				ToolImage.initImageLoader(context).displayImage(null, holder.menuIcon,
						ToolImage.getFadeOptions(R.drawable.ease_group_icon));
			}
			return convertView;
		}

		class viewHolder {
			private ImageView menuIcon;
			private TextView menuText;
		}
	}
}
