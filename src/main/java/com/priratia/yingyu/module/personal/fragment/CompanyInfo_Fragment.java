/*
 * Shows a company's details for the User supplied in the fragment arguments. onCreateView fills
 * the name and description from that User. When the company name is not blank, it then requests
 * company data from a server path ending in the Base64, percent-encoded name. A "T" code fills the
 * registration fields and lists the partner and core-team names; any other code, or a blank name,
 * hides the detail block and divider and shows a toast. The licence button opens a WebViewActivity
 * at a photo URL built from the fetched id and full name, or at a fixed page when either is blank.
 */
package com.priratia.yingyu.module.personal.fragment;

import Decoder.BASE64Encoder;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CompanyInfo;
import com.priratia.yingyu.bean.Core;
import com.priratia.yingyu.bean.Partner;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.customview.CustomProgress;
import com.priratia.yingyu.module.service.WebViewActivity;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.priratia.yingyu.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 名称：CompanyInfo_Fragment.java 类说明：公司信息
 */
public class CompanyInfo_Fragment extends Fragment implements View.OnClickListener{
	
	@ViewInject(R.id.company_name)
	private TextView company_name;//公司名称
	@ViewInject(R.id.company_jianjie)
	private TextView company_jianjie;//公司简介
	@ViewInject(R.id.enId)
	private TextView enId;//工商注册账号
	@ViewInject(R.id.regStatus)
	private TextView regStatus;//经营状况
	@ViewInject(R.id.enType)
	private TextView enType;//公司类型
	@ViewInject(R.id.regCapital)
	private TextView regCapital;//注册资金
	@ViewInject(R.id.reginstitute)
	private TextView reginstitute;//登记机关
	@ViewInject(R.id.enScale)
	private TextView enScale;//公司人数
	@ViewInject(R.id.enOrgNo)
	private TextView enOrgNo;//组织机构代码
	@ViewInject(R.id.enLegalName)
	private TextView enLegalName;//法人姓名
	@ViewInject(R.id.enRegDate)
	private TextView enRegDate;//成立日期
	@ViewInject(R.id.cardSdate)
	private TextView cardSdate;//营业期限
	@ViewInject(R.id.enAddress)
	private TextView enAddress;//公司地址
	@ViewInject(R.id.enScope)
	private TextView enScope;//经营范围
	@ViewInject(R.id.container_companyInfo)
	private LinearLayout container_companyInfo;//公司详细信息容器
	@ViewInject(R.id.btn_look)//营业执照
	private Button btn_look;//营业执照
	@ViewInject(R.id.tv_partner)//合作伙伴
	private TextView tv_partner;//合作伙伴
	@ViewInject(R.id.tv_core)//核心团队
	private TextView tv_core;//核心团队
	@ViewInject(R.id.ll_divider)//分割线
	private LinearLayout ll_divider;//分割线
	private Context context;
	private View mView;
	private User user;
	private CompanyInfo companyInfo=new CompanyInfo();
	private String DM_GET_COMPANY_INFO=RequestPath.IP+"/bcyy/";
	private List<Partner> pList=new ArrayList<Partner>();		
	private List<Core> cList=new ArrayList<Core>();
	private CustomProgress customProgress;
	public static CompanyInfo_Fragment fragmentInstance = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached and reused; on reuse it is first detached from its old
		// parent, if it still has one, because a view can only have one parent.
		if (mView == null) {
			// The view is inflated once per fragment instance, and the cached view is reused if
			// onCreateView runs again.
			mView = inflater.inflate(R.layout.fragment_qiyexinxi_view, null);
		} else {
			ViewGroup group = (ViewGroup) mView.getParent();
			if (group != null) group.removeView(mView);
		}
		// This static reference is set to whichever instance last created its view.
		fragmentInstance = this;
		context = getActivity();
		// Injection targets mView, so the @ViewInject fields are usable only after this call.
		x.view().inject(this, mView);
		//注册监听事件
		btn_look.setOnClickListener(this);
		//获取到公司信息之前先隐藏详细信息
		container_companyInfo.setVisibility(View.GONE);
		// A null user skips the request entirely, and the detail block stays hidden.
		user=(User) getArguments().getSerializable("user");
		if(user != null){
			company_name.setText(user.getCompany());
			company_jianjie.setText(user.getCompanyInfo());
			getCompanyInfo();
		}
		return mView;
	}
	
	/**
	 * Encodes the UTF-8 bytes of str with BASE64Encoder; e.g. "AB" becomes "QUI=". It returns null
	 * only if UTF-8 is unsupported, and a null str throws NullPointerException at getBytes.
	 */
	public static String encBase64(String str) { 
	    byte[] b = null;
	    String s = null;
		try {
			b = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    if (b != null) { 
	        s = new BASE64Encoder().encode(b); 
	    }
	    return s; 
	}
	
	//获取公司信息
	private void getCompanyInfo() {
		// The dialog opens before the blank check, so each branch below must close it.
		customProgress = CustomProgress.show(context, "",true);
		if(StringUtil.isNotBlank(user.getCompany())){
			// The Base64 company name, percent-encoded, is appended as the last path segment of the
			// request URL.
			RequestParams params=new RequestParams(DM_GET_COMPANY_INFO+Uri.encode(encBase64(user.company)));
			// Base64 output can contain "+", "/" and "=", which Uri.encode escapes. For example,
			// "AB" gives "QUI=" and then the path segment "QUI%3D".
			params.setConnectTimeout(5*1000);//设置超时时间
			
			x.http().get(params, new Callback.CommonCallback<String>() {
				
				@Override
				public void onCancelled(CancelledException arg0) {
					
				}
				
				@Override
				public void onError(Throwable arg0, boolean arg1) {
					customProgress.dismiss();
				}
				
				@Override
				public void onFinished() {
					// This runs after the request ends on success or error, so it is what closes
					// the dialog on the success path.
					customProgress.dismiss();
				}
				
				@Override
				public void onSuccess(String result) {
					LogUtil.d("获取企业信息成功" + result);
					try {
						JSONObject jsonObject=new JSONObject(result);
						// All five keys are read before code is checked. If any key is missing,
						// JSONException skips the rest and the detail block stays hidden.
						String eninfo = jsonObject.getString("eninfo");
						String partner=jsonObject.getString("partner");
						String core = jsonObject.getString("core");
						String code=jsonObject.getString("code");
						String message=jsonObject.getString("message");
						if("T".equals(code)){
							//解析gson
							Gson gson=new Gson();
							// setCompanyInfo runs only when the parsed object passes
							// StringUtil.isNotBlank; the partner and core lists are filled either
							// way.
							companyInfo=gson.fromJson(eninfo,CompanyInfo.class);
							if(StringUtil.isNotBlank(companyInfo)){
								setCompanyInfo();
							}
							pList=gson.fromJson(partner, new TypeToken<List<Partner>>() {}.getType());
							cList=gson.fromJson(core, new TypeToken<List<Core>>() {}.getType());
							
							// Names are collected in list order. For example, partners A and B
							// give ["A","B"], which ArraytoString shows as "A     B".
							String[] strPName=new String[pList.size()];//合作伙伴
							String[] strCName=new String[cList.size()];//核心团队
							for (int i = 0; i < pList.size(); i++) {
								strPName[i]=pList.get(i).getEuName();
							}
							for (int i = 0; i < cList.size(); i++) {
								strCName[i]=cList.get(i).getEuName();
							}
							// The detail block is made visible only on a "T" code, after both
							// lists are parsed.
							container_companyInfo.setVisibility(View.VISIBLE);
							tv_partner.setText(ArraytoString(strPName));
							tv_core.setText(ArraytoString(strCName));
						}else{
							ShowToast.showToast(context, message);
							container_companyInfo.setVisibility(View.GONE);
							// Hiding the divider as well leaves only the name and description on
							// screen.
							ll_divider.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}else{
			customProgress.dismiss();
			ShowToast.showToast(context, "暂无数据！");
			container_companyInfo.setVisibility(View.GONE);
			ll_divider.setVisibility(View.GONE);
		}
		
	}

	private String ArraytoString(String[] str) {
		// Arrays.toString gives "[A, B]". Each comma becomes four spaces, making five with the
		// existing space, so the result is "[A     B]", and substring then drops the brackets to
		// give "A     B". An empty array yields "[]" and so an empty string. Commas inside a name
		// are replaced too.
		String name=Arrays.toString(str).replaceAll(",", "    ");
		return name.substring(1,name.length()-1);
	}

	private void setCompanyInfo() {
		enId.setText(companyInfo.getEnRegNo());
		regStatus.setText(companyInfo.getRegStatus());
		enType.setText(companyInfo.getEnType());
		// The unit 万 is appended to the capital, e.g. "500" becomes "500万".
		regCapital.setText(companyInfo.getRegCapital()+"万");
		reginstitute.setText(companyInfo.getReginstitute());
		enScale.setText(companyInfo.getEnScale());
		enOrgNo.setText(companyInfo.getEnOrgNo());
		enLegalName.setText(companyInfo.getEnLegalName());
		enRegDate.setText(companyInfo.getEnRegDate());
		cardSdate.setText(companyInfo.getCardSdate());
		enAddress.setText(companyInfo.getEnAddress());
		enScope.setText(companyInfo.getEnScope());
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_look:
			// companyInfo starts as an empty CompanyInfo, so before a successful fetch this check
			// decides which page opens.
			if(StringUtil.isNotBlank(companyInfo.getEnFullCname())&&StringUtil.isNotBlank(companyInfo.getEnId())){
				// The photo URL is the same base path plus "photo/", then the enterprise id and
				// the Base64, percent-encoded full name as separate segments.
				WebViewActivity.callMe(DM_GET_COMPANY_INFO+"photo/"+companyInfo.getEnId()+"/"+Uri.encode(encBase64(companyInfo.getEnFullCname())),
						getActivity());
				LogUtil.e("companyInfo="+DM_GET_COMPANY_INFO+"photo/"+companyInfo.getEnId()+"/"+encBase64(companyInfo.getEnFullCname()));
			}else{
				// A fixed page is opened when the id or the full name is blank.
				WebViewActivity.callMe("http://webinar.example:8081/webinar/app/null_relationship.html",
						getActivity());
			}
			break;



		default:
			break;
		}

	}

}
