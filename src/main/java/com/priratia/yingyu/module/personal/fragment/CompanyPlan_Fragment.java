/*
 * Shows a user's company plan images in a grid and opens a full-screen image browser when a cell
 * is tapped. onCreateView reads the User passed in the fragment's arguments under "user" and calls
 * getBPById with its id. The HTTP callback replaces plans, rebuilds pathlist from it and installs
 * a fresh CompanyPlanAdapter. The adapter and the click handler share plans and pathlist by index,
 * so grid cell i shows plan i and opens image i of the browser list. The arguments must hold a
 * "user" entry before the view is created.
 */
package com.priratia.yingyu.module.personal.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.bean.CompanyPlan;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.yingyucircle.activity.ImageBrowserActivity;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShowToast;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CompanyPlan_Fragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	@ViewInject(R.id.gv_companyplan)
	private GridView gv_companyplan;
	private CompanyPlanAdapter adapter;
	private Context context;
	private View mView;
	private User user ;
	/**
	 * Starts empty and is replaced wholesale by each successful load; the adapter reads this field
	 * directly, so a new adapter is set after each replacement.
	 */
	private List<CompanyPlan> plans = new ArrayList<CompanyPlan>();
	/**
	 * Full image URLs built in the same order as plans and handed to the image browser.
	 */
	List<String> pathlist = new ArrayList<String>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation; on reuse it is first removed from its
		// old parent, because a view that still has a parent cannot be attached again.
		if(mView == null){
			mView = inflater.inflate(R.layout.fragment_shangyeplan_view, null);
		}else{
			ViewGroup parent = (ViewGroup)mView.getParent();
			if (parent != null) parent.removeView(mView);
			}
		context= getActivity();
		// Injection runs on every call so that gv_companyplan is bound to the retained view before
		// it is used.
		x.view().inject(this, mView);
		gv_companyplan.setFocusable(false);
		user = (User)getArguments().getSerializable("user");
		// Every view creation starts a new request, so coming back to the fragment reloads the
		// plans.
		getBPById(user.id);
		gv_companyplan.setOnItemClickListener(this);
		return mView;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes pathlist directly, which lines up only because pathlist and
		// the adapter's plans come from the same load.
		Intent intent = new Intent(context,ImageBrowserActivity.class);
		intent.putExtra("IMAGE_POSITION",position);
		intent.putStringArrayListExtra("IMAGE_LIST", (ArrayList<String>) pathlist);
		intent.putExtra("IMAGE_TYPE", 0);
		intent.putExtra("IMAGE_COME", 1);
		context.startActivity(intent);
	}
	@Override
	public void onClick(View v) {

	}
	
	private void getBPById(String id){
		// The user id is appended unencoded as the userId query parameter.
		RequestParams params = new RequestParams(RequestPath.DM_GET_CPMPANY_PLAN+"?userId=" +id);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onCancelled(Callback.CancelledException arg0) {

			}

			@Override
			public void onError(Throwable arg0, boolean isOnCallback) {
				LogUtil.d("获取商务计划书失败"+isOnCallback);
			}

			@Override
			public void onFinished() {
			}

			@Override
			public void onSuccess(String result) {
				LogUtil.d("获取商务计划书"+result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					String data = jsonObject.getString("data");
					String code = jsonObject.getString("resultCode");
					String message = jsonObject.getString("message");
					// Only resultCode "0" counts as success; any other code shows the server's
					// message in a toast.
					if("0".equals(code)){
						Gson gson = new Gson();
						plans = gson.fromJson(data, new TypeToken<List<CompanyPlan>>(){}.getType());
						// the image list mirrors the freshly loaded plans
						pathlist.clear();
						for (int i = 0; i < plans.size(); i++) {
							CompanyPlan companyPlan = plans.get(i);
							// For imgUrl "plans" and imgName "p1.jpg" this gives ServerIp +
							// "/plans/p1.jpg"; getView builds the same string for each cell.
							String imgpath = RequestPath.ServerIp + "/"+ companyPlan.imgUrl + "/" + companyPlan.imgName;
							pathlist.add(imgpath);
						}
						adapter = new CompanyPlanAdapter();
						gv_companyplan.setAdapter(adapter);
					}else{
						ShowToast.showToast(context, message+"");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Backs the grid from the fragment's plans field, reading it on each call rather than keeping
	 * its own copy.
	 */
	public class CompanyPlanAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return plans.size();
		}

		@Override
		public Object getItem(int position) {
			return plans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since plans carry no stable key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CompanyPlan companyPlan = plans.get(position);
			ViewHolder holder = null;
			// A recycled cell reuses the ImageView found when it was first inflated, kept in its
			// tag, which saves a findViewById on every bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.companyplan_item_view, parent, false);
				holder.iv_planitem = (ImageView) convertView
						.findViewById(R.id.iv_planitem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String imgUrl = RequestPath.ServerIp + "/"
					+ companyPlan.imgUrl + "/" + companyPlan.imgName;
			Log.i("TAG", "IMGURL=" + imgUrl);
			// The recycled ImageView is given this position's URL on every bind, so a reused cell
			// is repointed rather than keeping its old image.
			ToolImage.initImageLoader(context).displayImage(imgUrl,
					holder.iv_planitem, ToolImage.getFadeOptions());
			return convertView;
		}

		class ViewHolder {
			public ImageView iv_planitem;
		}

	}

	
}
