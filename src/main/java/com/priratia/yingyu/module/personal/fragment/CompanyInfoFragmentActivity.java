/*
 * Hosts two tabbed fragments, company information and business plan, for the User passed in the
 * launching Intent under "user", and supports swipe-to-go-back through SwipeBackActivityHelper.
 * The info fragment is added at creation, while the plan fragment is built the first time its tab
 * is chosen. Each tab change calls showFragment, which hides every existing fragment and then
 * shows or adds the chosen one in a single transaction. Both fragments receive the same user
 * through their argument Bundle and are registered under the tags "info" and "plan", so they can
 * be found again after the activity is recreated.
 */
package com.priratia.yingyu.module.personal.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CompanyInfo;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.tool.swipebacklayout.SwipeBackLayout;
import com.priratia.yingyu.tool.swipebacklayout.Utils;
import com.priratia.yingyu.tool.swipebacklayout.activity.SwipeBackActivityBase;
import com.priratia.yingyu.tool.swipebacklayout.activity.SwipeBackActivityHelper;
import com.priratia.yingyu.util.ACache;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 
 * 名称：CompanyInfoFragmentActivity.java
 * 类说明：点击公司简介跳转到此界面用于显示公司信息
 */
public class CompanyInfoFragmentActivity extends FragmentActivity implements View.OnClickListener,SwipeBackActivityBase{
	
	@ViewInject(R.id.back_btn_company)
	private Button back_btn_company;
	@ViewInject(R.id.rg)
	private RadioGroup rg;
	@ViewInject(R.id.rb_companyinfo)
	private RadioButton rb_companyinfo;
	@ViewInject(R.id.rb_planbook)
	private RadioButton rb_planbook;
	private CompanyInfo_Fragment qiyexinxi_Fragment;
	private CompanyPlan_Fragment shangyeplan_Fragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private SwipeBackActivityHelper mHelper;
	private User user;	
	private Context context;
	private CompanyInfo companyInfo;
	private ACache aCache;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_info);
		x.view().inject(this);
		// The launching Intent must carry extras holding a Serializable User under "user", because
		// getExtras() is dereferenced directly below.
		context=CompanyInfoFragmentActivity.this;
		//得到用户信息
		user=(User)getIntent().getExtras().getSerializable("user");
		//初始化fragment
		fragmentManager=getSupportFragmentManager();
		// The info fragment is created and added up front (after a recreate the restored one is
		// used); the plan fragment is created only the first time its tab is chosen.
		qiyexinxi_Fragment = new CompanyInfo_Fragment();
		//fragments内的参数传递
		Bundle bundle=new Bundle();
		bundle.putSerializable("user", user);
		qiyexinxi_Fragment.setArguments(bundle);
		//添加Fragment
		if (savedInstanceState == null) {
			// The tag "info" is the key the restore branch below looks up.
			fragmentManager.beginTransaction().add(R.id.container_activityCompany, qiyexinxi_Fragment, "info").commit();
		} else {
			// After a recreate the fragment manager has already restored the added fragments.
			qiyexinxi_Fragment = (CompanyInfo_Fragment) fragmentManager.findFragmentByTag("info");
			// This stays null if the plan tab was never opened before the recreate; showFragment
			// then creates it.
			shangyeplan_Fragment = (CompanyPlan_Fragment) fragmentManager.findFragmentByTag("plan");
		}
		// The checked-change listener is attached only afterwards in setListener, so this call
		// does not reach showFragment. The info fragment added above is what is displayed.
		rb_companyinfo.setChecked(true);
		
		// 设置监听
		setListener();
		
		//使用滑动返回初始化
		mHelper = new SwipeBackActivityHelper(this);
		// onActivityCreate runs here so that onPostCreate can later call mHelper.onPostCreate on a
		// helper that is already set up.
		mHelper.onActivityCreate();
	}

	private void setListener() {
		back_btn_company.setOnClickListener(this);
		//radiobutton的单选监听
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_companyinfo:
					// Tab styles are swapped by hand. The selected button gets white text and the
					// other gets red text, each with its own background drawable.
					showFragment(0);
					rb_planbook.setTextColor(Color.RED);
					rb_planbook.setBackgroundResource(R.drawable.zr);
					rb_companyinfo.setTextColor(Color.WHITE);
					rb_companyinfo.setBackgroundResource(R.drawable.r);
					rb_planbook.requestFocus();
					break;
				case R.id.rb_planbook:
					showFragment(1);
					rb_planbook.setTextColor(Color.WHITE);
					rb_planbook.setBackgroundResource(R.drawable.rr);
					rb_companyinfo.setTextColor(Color.RED);
					rb_companyinfo.setBackgroundResource(R.drawable.z);
					rb_planbook.requestFocus();
					break;
				}
				
			}
		});
	}
	
	/**
	 * 
	 * @param num
	 *            num为放入标签和位置值相对应,即当num为0时，放入qiyexinxi_Fragment
	 */
	public void showFragment(int num){
		
		// Each call starts a fresh transaction, stored in the field, and commits it at the end of
		// the method.
		fragmentTransaction=fragmentManager.beginTransaction();
		// Hiding every existing fragment first leaves only the one shown below visible. For
		// example, switching to tab 1 hides the info fragment and then shows or adds the plan
		// fragment in the same commit.
		hideFragment(fragmentTransaction);//隐藏所有Fragment
		
		switch (num) {
		

		case 0:
			if(qiyexinxi_Fragment!=null){
				fragmentTransaction.show(qiyexinxi_Fragment);
			}else{
				fragmentTransaction.add(R.id.container_activityCompany, qiyexinxi_Fragment);
			}
			break;
		case 1:
			
			if(shangyeplan_Fragment!=null){
				fragmentTransaction.show(shangyeplan_Fragment);
			}else{
				// The first visit to the plan tab builds the fragment with the same user argument;
				// later visits only show it.
				shangyeplan_Fragment=new CompanyPlan_Fragment();
				//fragments内的参数传递
				Bundle bundle=new Bundle();
				bundle.putSerializable("user", user);
				shangyeplan_Fragment.setArguments(bundle);
				
				// The tag "plan" lets onCreate recover this instance after a recreate instead of
				// leaving the field null.
				fragmentTransaction.add(R.id.container_activityCompany, shangyeplan_Fragment, "plan");
			}
			break;
		

		}
		// A num other than 0 or 1 still commits, which leaves both fragments hidden.
		fragmentTransaction.commit();
	}
	
	/**
	 * 隐藏Fragment
	 * @param fragmentTransaction
	 */
	public void hideFragment(FragmentTransaction fragmentTransaction){
		// The null checks skip fragments that do not exist yet, such as the plan fragment before
		// its tab is first opened.
		if(qiyexinxi_Fragment != null){
			fragmentTransaction.hide(qiyexinxi_Fragment);
		}
		if(shangyeplan_Fragment!=null){
			fragmentTransaction.hide(shangyeplan_Fragment);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_company: 
				finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This must follow super.onPostCreate and relies on the helper created in onCreate.
		mHelper.onPostCreate();
	}
	
	@Override
	public View findViewById(int id) {
		// Ids not found in the content view fall back to the helper's lookup once the helper
		// exists; before onCreate assigns it, only the normal lookup is used.
		View v = super.findViewById(id);
		if (v == null && mHelper != null)
			return mHelper.findViewById(id);
		return v;
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mHelper.getSwipeBackLayout();
	}

	@Override
	public void setSwipeBackEnable(boolean enable) {
		// Turns the swipe gesture on or off on the helper's layout; it does not finish the
		// activity.
		getSwipeBackLayout().setEnableGesture(enable);
	}

	@Override
	public void scrollToFinishActivity() {
		// Utils.convertActivityToTranslucent is applied to this activity before the swipe layout
		// scrolls it away and finishes it.
		Utils.convertActivityToTranslucent(this);
		getSwipeBackLayout().scrollToFinishActivity();
	}
}
