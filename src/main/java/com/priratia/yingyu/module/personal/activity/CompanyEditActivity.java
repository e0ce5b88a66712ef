/*
 * Lets the user edit a company name and a company description and save them to the server.
 * onCreate injects the views, then fills both fields from the User cached in ACache under
 * "USER_INFO_ACACHE". Tapping submit posts the user id, the filtered name and the trimmed
 * description. A "0" resultCode updates the local user record, reloads the fields, broadcasts
 * "com.update.userinfo" so other screens can refresh, and closes the screen.
 */
package com.priratia.yingyu.module.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.ClearEditText;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.tool.swipebacklayout.activity.SwipeBackActivity;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 
 * 名称：CompanyEditActivity.java
 * 类说明：编辑公司简介
 */
public class CompanyEditActivity extends SwipeBackActivity implements View.OnClickListener{

	@ViewInject(R.id.company_name)
	private ClearEditText company_name;
	@ViewInject(R.id.company_jianjie)
	private EditText company_jianjie;
	@ViewInject(R.id.company_tijiao)
	private TextView company_tijiao;
	@ViewInject(R.id.company_fanhui)
	private TextView company_fanhui;
	private ACache aCache;
	private Context context;
	private User user;
	private CustomProgress customProgress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		// Injection must run before the listeners below are set, since the @ViewInject fields stay
		// null until this call.
		x.view().inject(this);
		context=CompanyEditActivity.this;
		aCache = ACache.get(context);
		//注册监听事件
		company_tijiao.setOnClickListener(this);
		company_fanhui.setOnClickListener(this);
		// setString on the next line replaces this value with the copy cached in ACache, and that
		// copy is the one the submit handler reads the id from.
		user=UserUtil.getUser(context);
		setString();
	}

	/**
	 * 设置用户公司简介和公司名字
	 */
	private void setString() {
		// 从ACache中读取USER_INFO_ACACHE对应的用户信息
		user = (User) aCache.getAsObject("USER_INFO_ACACHE");
		// A missing cache entry leaves both fields untouched; a blank company or description is
		// shown as an empty string rather than passed through as is.
		if (user != null) {
			company_name.setText(StringUtil.isBlank(user.company) ? "" : user.company);
			company_jianjie.setText(StringUtil.isBlank(user.companyInfo) ? "" : user.companyInfo);
		}
	}
	//加载进度条
	public void showProgress(){
		// The dialog is kept in customProgress so that dismissProgress can close it from either
		// network callback.
		customProgress = CustomProgress.show(context, "正在保存...");
	}
	//关闭进度条
	public void dismissProgress(){
		// The null check lets dismissProgress be called even when no dialog was ever shown.
		if(customProgress!=null){
			customProgress.dismiss();	
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.company_fanhui:
			finish();
			break;
		case R.id.company_tijiao:
			//两个输入框不能同时为空
			if("".equals(company_name.getText().toString().trim())
					&& "".equals(company_jianjie.getText().toString().trim())){
				ShowToast.showToast(context, "至少有一项");
			}else{
				// Reaching this branch means at least one field has text after trimming; the other
				// may still be sent as an empty string.
				showProgress();
				//过滤公司名中特殊字符的正则表达式
				String reg="[^a-zA-Z0-9\u4E00-\u9FA5_]";
				// Removes every character outside ASCII letters, digits, underscore and the CJK
				// range U+4E00–U+9FA5; e.g. "Acme Co., Ltd." becomes "AcmeCoLtd". Only the name is
				// filtered; the description goes out trimmed but otherwise unchanged.
				String compangname = company_name.getText().toString().trim().replaceAll(reg,"");
				//拿到地址
				RequestParams params = new RequestParams(RequestPath.DM_SAVE_UPDATE_USER);
				//添加请求内容
				params.addBodyParameter("id", user.id);
				params.addBodyParameter("company", compangname);
				params.addBodyParameter("companyInfo",company_jianjie.getText().toString().trim());
				x.http().post(params, new Callback.CommonCallback<String>() {

					//取消时会回调
					@Override
					public void onCancelled(CancelledException arg0) {
						
					}
					//失败时会回调 
					@Override
					public void onError(Throwable arg0, boolean isOnCallback) {
						// The dialog is closed on error so that the user can submit again.
						LogUtil.d("保存失败"+isOnCallback);
						dismissProgress();
						ShowToast.showToast(context, "保存失败");
					}

					//成功和失败都会调用
					@Override
					public void onFinished() {
						
					}
					
					//成功时会回调
					@Override
					public void onSuccess(String result) {
						dismissProgress();
						LogUtil.d("保存成功"+result);
						String code = null;
						try {
							// getString throws JSONException when resultCode is absent; that case
							// only prints the stack trace and leaves the screen open with the
							// dialog already closed.
							code = new JSONObject(result).getString("resultCode");
							//更新数据成功
							if("0".equals(code)){
								LogUtil.e("pppppppppppp="+company_name.getText().toString().trim()+"\t"+company_jianjie.getText().toString().trim());
								// Local data is changed only after the server reports success;
								// setString then reloads both fields from the ACache entry.
								UserUtil.updateUserCompany(context,company_name.getText().toString().trim(),company_jianjie.getText().toString().trim());
								user.setCompany(company_name.getText().toString().trim());
								user.setCompanyInfo(company_jianjie.getText().toString().trim());
								//更新TextView
								setString();
								//发送广播通知信息更新中心界面对应的内容
								Intent intent = new Intent("com.update.userinfo");
								// The broadcast carries only the action "com.update.userinfo" and
								// no extras, so receivers must reload the user data themselves.
								sendBroadcast(intent);
								Toast.makeText(context, "保存成功",Toast.LENGTH_SHORT).show();
								// Closing comes last, so a non-"0" code keeps the edited text on
								// screen for another attempt.
								finish();
							}else{
								Toast.makeText(context, "保存失败",Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			break;
		default:
			break;
		}
	}
}
