/*
 * Lets the user write a post, attach up to nine pictures picked through PhotoActivity and send
 * both in one multipart POST. The path list drr is shared by the grid adapter, the cell click
 * handler, onActivityResult and publish. Each pick appends a path and refreshes the grid, whose
 * trailing cell starts another pick until nine are chosen. Sending needs text or a picture and
 * shows a progress dialog. When the server's data field is not "0", the screen broadcasts the
 * refresh action and closes.
 */
package com.priratia.yingyu.module.yingyucircle.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.UserUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表说说：文字加从相册选的图片（最多 9 张，同列表的九宫格），发到 ADD_MESSAGE。
 * "&" 以 "$_^#" 发送，列表显示时还原。发表成功广播 com.update.userinfo，列表随之刷新。
 */
public class PublishActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code that ties the picker launched from the grid to the result handled in
	 * onActivityResult.
	 */
	private static final int SELECT_PHOTO = 1;
	private static final int MAX_PIC = 9;

	private Context context;
	@ViewInject(R.id.publish_content)
	private EditText contentEdit;
	@ViewInject(R.id.back_btn)
	private View back;
	@ViewInject(R.id.publish_send)
	private View send;
	@ViewInject(R.id.publish_grid)
	private GridView gridView;
	private PicAdapter adapter;
	/** 已选图片的本地路径 */
	private List<String> drr = new ArrayList<String>();
	private CustomProgress customProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		// Fills the @ViewInject fields, so it must run after setContentView and before any of them
		// is used below.
		ViewUtils.inject(this);
		context = this;
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		adapter = new PicAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 最后一格是添加图片
				if (position == drr.size()) {
					startActivityForResult(new Intent(context, PhotoActivity.class), SELECT_PHOTO);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pick appends a path; a cancelled picker, or one that returns no intent,
		// leaves the list as it was.
		if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK && data != null) {
			drr.add(data.getStringExtra("path"));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.publish_send:
			publish();
			break;
		default:
			break;
		}
	}

	private void publish() {
		String content = contentEdit.getText().toString().trim();
		// The text is trimmed first, so whitespace alone with no picture counts as empty and
		// nothing is sent.
		if (content.isEmpty() && drr.isEmpty()) {
			ShowToast.showToast(context, "不允许为空");
			return;
		}
		customProgress = CustomProgress.show(context, "正在发布...");
		RequestParams params = new RequestParams();
		params.addBodyParameter("content", content.replace("&", "$_^#"));
		params.addBodyParameter("mtype", "1");
		params.addBodyParameter("ownerid", UserUtil.getUser(context).id);
		// Every picture is sent under the same part name multipleFile, one part per path, in the
		// order it was picked.
		for (String path : drr) {
			params.addBodyParameter("multipleFile", new File(path));
		}
		new HttpUtils().send(HttpRequest.HttpMethod.POST, RequestPath.ADD_MESSAGE, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.d("发布失败" + msg);
				// The dialog is dismissed in both callbacks before the toast, so it never outlives
				// the request.
				customProgress.dismiss();
				ShowToast.showToast(context, "发布失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.d("发布成功" + responseInfo.result);
				customProgress.dismiss();
				try {
					// A "0" in the string field data means the server refused the post. Malformed
					// JSON is only logged, which leaves the screen open with no toast.
					String data = new JSONObject(responseInfo.result).getString("data");
					if ("0".equals(data)) {
						ShowToast.showToast(context, "发布失败");
					} else {
						ShowToast.showToast(context, "发布成功");
						sendBroadcast(new Intent("com.update.userinfo"));
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** 已选图片，末尾一格添加（满 9 张不再显示） */
	class PicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// With 3 paths the grid has 4 cells, and position 3 is the add cell. With 9 paths it
			// has 9 cells, so position never equals drr.size() and the picker cannot open.
			return drr.size() < MAX_PIC ? drr.size() + 1 : MAX_PIC;
		}

		@Override
		public Object getItem(int position) {
			return position < drr.size() ? drr.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) (convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.item_publish_image, parent, false));
			if (position < drr.size()) {
				ToolImage.initImageLoader(context).displayImage("file://" + drr.get(position), imageView,
						ToolImage.getFadeOptions());
			} else {
				// A recycled cell may still be loading a picture, and cancelling that load stops
				// it from later replacing the add icon.
				ToolImage.initImageLoader(context).cancelDisplayTask(imageView);
				imageView.setImageResource(R.drawable.circle_add_pic);
			}
			return imageView;
		}
	}
}
