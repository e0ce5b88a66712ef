/*
 * Shows the signed-in user's profile from the cached "USER_INFO_ACACHE" User and lets the user
 * edit nickname, real name, region, signature, gender and avatar. Text fields are edited in an
 * AlertDialog and saved with a GET to SAVE_UPDATE_USER that carries the user id and one encoded
 * field. The avatar goes from the camera or gallery through the system crop activity, then a
 * multipart POST to SET_PORTRAIT. Both response handlers read a "data" field; on success they
 * store the returned User in the cache, redraw through setString and broadcast
 * "com.update.userinfo". The drr list carries crop output paths from startPhotoZoom to
 * onActivityResult, and onDestroy deletes the image directories and recycles the bitmaps collected
 * in PhotoActivity.bitmap.
 */
package com.priratia.yingyu.module.personal.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.ActionSheetDialog;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.module.yingyucircle.activity.PhotoActivity;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.image.Bimp;
import com.priratia.yingyu.util.image.FileUtils;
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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示个人信息的activity
 * 
 */
public class PersonalInfoActivity extends AppCompatActivity implements View.OnClickListener {

	@ViewInject(R.id.apptitle)
	private AppTitle appTitle;
	@ViewInject(R.id.my_username)
	private LinearLayout my_username_layout;
	@ViewInject(R.id.m_username)
	private TextView my_username;
	@ViewInject(R.id.my_realname)
	private LinearLayout my_realname_layout;
	@ViewInject(R.id.m_realusername)
	private TextView my_realname;
	/**
	 * This row displays user.phone, and its showAlert case opens no dialog, so the number is
	 * read-only on this screen.
	 */
	@ViewInject(R.id.my_yingyuhao)
	private LinearLayout my_yingyuhao_layout;
	@ViewInject(R.id.m_yingyucode)
	private TextView my_yingyuhao;
	@ViewInject(R.id.my_diqu)
	private LinearLayout my_diqu_layout;
	@ViewInject(R.id.m_diqu)
	private TextView my_diqu;
	@ViewInject(R.id.my_xingbie)
	private LinearLayout my_xingbie_layout;
	@ViewInject(R.id.m_xingbie)
	private TextView my_xingbie;
	@ViewInject(R.id.my_gexing)
	private LinearLayout my_gexing_layout;
	@ViewInject(R.id.m_gexing)
	private TextView my_gexing;
	/**
	 * Company name and class get no click listener in initEvent, so they are display-only.
	 */
	@ViewInject(R.id.my_companydesc)
	private TextView companyname;
	@ViewInject(R.id.user_head_img)
	private ImageView touxiang;

	@ViewInject(R.id.my_class)
	private TextView my_class;


	/**
	 * Holds the User under the key "USER_INFO_ACACHE"; every save writes the server's reply back
	 * here before setString rereads it.
	 */
	private ACache aCache;
	/**
	 * Snapshot refreshed by each setString call; while it is null, onClick handles only the back
	 * button.
	 */
	private User user;
	private Context context;
	/**
	 * Holds the last progress dialog shown by showProgress or uploadImg, which dismissProgress
	 * closes.
	 */
	private CustomProgress customProgress;
	public Bitmap bmp;
	/**
	 * Paths of crop output files; cleared before each camera or gallery pick, so one entry is
	 * normally present when the crop result arrives.
	 */
	public List<String> drr = new ArrayList<String>();
	/**
	 * Used only as dp * 1.6f for the frame width; it keeps its default 0 here, which gives a width
	 * of 0.
	 */
	private float dp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before inject, and inject must run before initEvent and appTitle
		// touch the views.
		setContentView(R.layout.activity_personal_info_view);
		ViewUtils.inject(this);
		context = this;
		appTitle.init(AppTitle.AppTitleStyle.BACK_TITLR);
		appTitle.setTitle("个人信息");
		initEvent();
		// The cache must be set before setString, which reads from it.
		aCache = ACache.get(context);
		setString();
	}

	private void setString() {
		// Reads the cache each time, so after a save the screen shows what the server returned
		// rather than what was typed.
		user = (User) aCache.getAsObject("USER_INFO_ACACHE");
		if (user != null) {
			my_username.setText(user.nickname);
			my_yingyuhao.setText(user.phone);
			my_realname.setText(user.name);
			my_diqu.setText(user.region);
			my_xingbie.setText(user.gender);
			my_gexing.setText(user.signature);
			companyname.setText(user.companyname);
			// A blank classes value becomes an empty string, so no "null" text appears.
			my_class.setText(StringUtil.isNotBlank(user.classes)?user.classes:"");
			// The avatar URL is RequestPath.IP followed by the relative user.pic, shown with the
			// round image options.
			ToolImage.initImageLoader(context).displayImage(RequestPath.IP + user.pic, touxiang, ToolImage.getRaidoOptions());
		}

	}

	private void initEvent() {
		// The title's back button shares this listener and arrives in onClick as R.id.back_btn.
		appTitle.setbackClisener(this);
		my_username_layout.setOnClickListener(this);
		my_realname_layout.setOnClickListener(this);
		my_yingyuhao_layout.setOnClickListener(this);
		my_diqu_layout.setOnClickListener(this);
		my_xingbie_layout.setOnClickListener(this);
		my_gexing_layout.setOnClickListener(this);
		touxiang.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Without a cached user there is no id to save under, so only going back is handled.
		if (user == null && v.getId() != R.id.back_btn) {
			return;
		}
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.user_head_img:
			// Both picking routes write crop output to external storage, so the sheet is offered
			// only when it is mounted.
			String sdcardState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
				new ActionSheetDialog(context).builder()
						.setCancelable(false)
						.setCanceledOnTouchOutside(false)
						.addSheetItem("照相机", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// Clearing here keeps drr below the size-6 limit checked in
								// onActivityResult and leaves the new crop path as its only entry.
								if (drr != null) {
									drr.clear();
								}
								photo();
							}
						})
						.addSheetItem("相册", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								if (drr != null) {
									drr.clear();
								}
								Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(i, RESULT_LOAD_IMAGE);
							}
						})
						.show();

			} else {
				Toast.makeText(getApplicationContext(), "sdcard已拔出，不能选择照片", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.my_username:
			showAlert(1);
			break;
		case R.id.my_realname:
			showAlert(2);
			break;
		case R.id.my_yingyuhao:
			showAlert(3);
			break;
		case R.id.my_diqu:
			showAlert(4);
			break;
		case R.id.my_xingbie:
			showSelGender(my_xingbie);
			break;
		case R.id.my_gexing:
			showAlert(6);
			break;
		}
	}

	private void showAlert(int type) {
		// Inflated on every call so each dialog gets its own editor view.
		View va = getLayoutInflater().inflate(R.layout.include_edittext_layout, null);
		final EditText et = (EditText) va.findViewById(R.id.alert_edittext);
		String title;
		// Each branch pre-fills the editor with the current text and builds a listener that sends
		// the edit on confirm.
		switch (type) {
		case 1:
			title = "请设置昵称";
			et.setText(my_username.getText().toString());
			DialogInterface.OnClickListener nicknameclickstener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { // 昵称
					showProgress();
					HttpUtils httpUtils = new HttpUtils();
					// The editor is read at click time; for example, "Tom Lee" is sent as
					// "&nickname=Tom%20Lee" after the id. The views change only when
					// requestCallBack succeeds.
					httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.SAVE_UPDATE_USER + user.id + "&nickname=" + Uri.encode(et.getText().toString()), requestCallBack);
				}
			};
			showAlert(va, et, title, nicknameclickstener);
			break;
		case 2:
			title = "请设置真实姓名";
			et.setText(my_realname.getText().toString());

			DialogInterface.OnClickListener renameclk = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress();
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.SAVE_UPDATE_USER + user.id + "&name=" + Uri.encode(et.getText().toString()), requestCallBack);
				}
			};
			showAlert(va, et, title, renameclk);
			break;
		// Fills the editor but shows no dialog and sends no request.
		case 3:
			et.setText(my_yingyuhao.getText().toString());
			break;
		case 4:
			title = "请设置地区";
			et.setText(my_diqu.getText().toString());
			DialogInterface.OnClickListener diquclk = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress();
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.SAVE_UPDATE_USER + user.id + "&region=" + Uri.encode(et.getText().toString()), requestCallBack);
				}
			};
			showAlert(va, et, title, diquclk);
			break;
		case 6: // 个性签名
			title = "请设置个性签名";
			et.setText(my_gexing.getText().toString());
			DialogInterface.OnClickListener gexingclk = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress();
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.SAVE_UPDATE_USER + user.id + "&signature=" + Uri.encode(et.getText().toString()), requestCallBack);
				}
			};
			showAlert(va, et, title, gexingclk);
			break;
		}
	}

	public void showProgress() {
		// Overwrites customProgress, so only the most recent dialog can be dismissed later.
		customProgress = CustomProgress.show(context, "正在保存...");
	}

	public void dismissProgress() {
		if (customProgress != null)
			customProgress.dismiss();
	}

	/**
	 * Shared by every text-field save and by the gender choice.
	 */
	RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
		@Override
		public void onFailure(HttpException error, String message) {
			LogUtils.d("保存失败" + message);
			dismissProgress();
			ShowToast.showToast(context, "保存失败");
		}

		@Override
		public void onSuccess(ResponseInfo<String> msg) {
			// Dismissed before parsing, so the dialog closes even if the reply cannot be parsed.
			dismissProgress();
			LogUtils.d("保存成功" + msg.result);
			User u;
			String data;
			try {
				// A reply that is not JSON or lacks "data" throws JSONException, which is only
				// printed, so no toast appears.
				data = new JSONObject(msg.result).getString("data");
				// "0" marks a rejected save; any other value is parsed as the updated User.
				if ("0".equals(data)) {
					ShowToast.showToast(context, "保存失败");
				} else {
					ShowToast.showToast(context, "保存成功");
					u = JSONUtil.fromJson(data, User.class);
					// The cache is written before setString because setString reads from it.
					aCache.put("USER_INFO_ACACHE", u);
					setString();
					// Lets other screens that show this user refresh.
					sendBroadcast(new Intent("com.update.userinfo"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 展示装载提示框
	 * 
	 * @param va
	 *            输入框所在视图
	 * @param et
	 *            输入框
	 * @param title
	 *            标题
	 * @param clk
	 *            确定时点击事件
	 */
	private void showAlert(View va, EditText et, String title, final DialogInterface.OnClickListener clk) {
		// The negative button has no listener, so cancelling only closes the dialog and sends
		// nothing.
		new AlertDialog.Builder(this).setTitle(title).setView(va).setCancelable(true).setPositiveButton("确定", clk).setNegativeButton("取消", null).show();

	}

	/**
	 * Sends the user id and the cropped file as the multipart fields "id" and "multipleFile".
	 */
	private void uploadImg(String path) {
		customProgress = CustomProgress.show(context, "正在上传头像...");
		LogUtils.d("上传文件是" + path);
		File file = new File(path);

		RequestParams requestParams = new RequestParams();
		requestParams.addBodyParameter("id", user.id);
		requestParams.addBodyParameter("multipleFile", file);

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, RequestPath.SET_PORTRAIT, requestParams, uploadImgCallBack);

	}
	RequestCallBack<String> uploadImgCallBack = new RequestCallBack<String>() {
		@Override
		public void onFailure(HttpException error, String message) {
			LogUtils.d("保存头像失败" + message);
			dismissProgress();
			ShowToast.showToast(context, "保存头像失败");
		}

		@Override
		public void onSuccess(ResponseInfo<String> msg) {
			dismissProgress();
			LogUtils.d("保存头像成功" + msg.result);
			User u;
			String data;
			try {
				data = new JSONObject(msg.result).getString("data");
				// "-1" and "-2" are error codes with their own messages; any other value is parsed
				// as the updated User.
				if ("-1".equals(data)) {
					ShowToast.showToast(context, "保存失败");
				} else if ("-2".equals(data)) {
					ShowToast.showToast(context, "图片为空");
				} else {
					ShowToast.showToast(context, "保存成功");
					u = JSONUtil.fromJson(data, User.class);
					aCache.put("USER_INFO_ACACHE", u);
					setString();
					sendBroadcast(new Intent("com.update.userinfo"));
					// A second broadcast goes out here, beyond what text-field saves send.
					sendBroadcast(new Intent("com.update.userinfo.contact"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Preselects the cached gender; any value other than the two choices falls back to index 0.
	 */
	private void showSelGender(final TextView textView) {
		final String[]  gender = {"男", "女"};
		int itemp = 0;
		if ("男".equals(user.gender)) {
			itemp = 0;
		} else if ("女".equals(user.gender)) {
			itemp = 1;
		}
		new AlertDialog.Builder(this).setTitle("选择您的性别").setCancelable(true)
				.setSingleChoiceItems(gender, itemp, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choosing an item sends at once with no confirm step, and the label is
						// set before the reply arrives; setString rewrites it if the save
						// succeeds.
						HttpUtils httpUtils = new HttpUtils();
						httpUtils.send(HttpRequest.HttpMethod.GET,
								RequestPath.SAVE_UPDATE_USER + user.id + "&gender=" + gender[which], requestCallBack);
						textView.setText(gender[which]);
						dialog.dismiss();
					}
				}).show();
	}
	/**
	 * Request codes must stay distinct because onActivityResult switches on them.
	 */
	private static final int TAKE_PICTURE = 0;

	private static final int CUT_PHOTO_REQUEST_CODE = 2;
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int SELECTIMG_SEARCH = 3;
	private static final String ParseAppID = "YOUR_PARSE_APP_ID";
	private static final String ParseClientKey = "YOUR_PARSE_CLIENT_KEY";
	/**
	 * Set by photo() so the camera result can pass the same file URI to the crop step.
	 */
	private String path = "";
	private Uri photoUri;



	// 拍照
	public void photo() {

		try {
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String sdcardState = Environment.getExternalStorageState();
			// Camera output goes to a tempImage folder, one file per shot named by the millisecond
			// timestamp.
			String sdcardPathDir = Environment.getExternalStorageDirectory().getPath() + "/tempImage/";
			File file = null;
			if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
				// 有sd卡，是否有tempImage文件夹
				File fileDir = new File(sdcardPathDir);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				// 以当前时间命名的照片文件
				file = new File(sdcardPathDir + System.currentTimeMillis() + ".jpeg");
			}
			// Without mounted storage there is no file, and the camera is not launched.
			if (file != null) {
				path = file.getPath();
				photoUri = Uri.fromFile(file);
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(openCameraIntent, TAKE_PICTURE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and gallery results both lead to startPhotoZoom; the crop result is then decoded,
		// framed, shown and uploaded.
		switch (requestCode) {
		// 拍照修改头像
		case TAKE_PICTURE:
			// A cancelled camera leaves the avatar unchanged. drr was
			// just cleared, so the size check passes.
			if (drr.size() < 6 && resultCode == RESULT_OK) {
				startPhotoZoom(photoUri);
			}
			break;
		// 相册
		case RESULT_LOAD_IMAGE:
			// Gallery results carry the picked image as data.getData(), so a missing intent or URI
			// is ignored.
			if (drr.size() < 6 && resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					startPhotoZoom(uri);
				}
			}
			break;
		// 得到裁剪图片
		// 显示
		case CUT_PHOTO_REQUEST_CODE:
			if (resultCode == RESULT_OK && data != null) {
				Bitmap bitmap;
				// Reads the file whose path startPhotoZoom added last; the crop wrote there, since
				// return-data is false.
				bitmap = Bimp.getLoacalBitmap(drr.get(drr.size() - 1));
				// Added to the shared list so onDestroy recycles it.
				PhotoActivity.bitmap.add(bitmap);
				bitmap = Bimp.createFramedPhoto(480, 480, bitmap, (int) (dp * 1.6f));
				touxiang.setImageBitmap(bitmap);
				// With drr holding one entry, index 0 is the same file that was just decoded.
				uploadImg(drr.get(0));
			}
			break;
		}
	}

	private void startPhotoZoom(Uri uri) {
		// 调用系统裁剪功能
		try {
			// Names the crop output by time down to the second.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
			String address = sDateFormat.format(new Date());
			// 图片名称
			if (!FileUtils.isFileExist("")) {
				FileUtils.createSDDir("");
			}
			// The path is recorded before launching the crop so the result handler can find the
			// file that the "output" extra points to.
			drr.add(FileUtils.SDPATH + address + ".jpeg");
			Uri imageUri = Uri.fromFile(new File(FileUtils.SDPATH + address + ".jpeg"));
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 设置裁剪
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);// 裁剪的X轴的比例
			intent.putExtra("aspectY", 1);// 裁剪的Y轴的比例
			// 裁剪图片的大小
			intent.putExtra("outputX", 480);
			intent.putExtra("outputY", 480);
			// 裁剪结果输出的文件uri，必须设置,不然只能得到缩略图
			intent.putExtra("output", imageUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			// 不直接返回bitmap数据，结果从输出文件读取
			intent.putExtra("return-data", false);
			startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the crop output and temporary image folders when the screen closes.
		FileUtils.deleteDir(FileUtils.SDPATH);
		FileUtils.deleteDir(FileUtils.SDPATH1);
		if (bmp != null) {
			bmp.recycle();
		}
		// Recycles every bitmap in the static list and then clears it, so no recycled bitmap stays
		// reachable there.
		for (int i = 0; i < PhotoActivity.bitmap.size(); i++) {
			PhotoActivity.bitmap.get(i).recycle();
		}
		PhotoActivity.bitmap.clear();
		drr.clear();
		super.onDestroy();
	}
}
