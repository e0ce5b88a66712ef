/*
 * Shows the service modules as a grid of icons and names under a titled bar. Each tap opens the
 * module's URL in WebViewActivity. On view creation, any list cached by an earlier fetch is shown
 * first, then a GET request fetches the full list. A successful response replaces the modules
 * field, writes the raw JSON back to the cache under OFFLINE_SERVICE, and installs a fresh
 * MenuAdapter. MenuAdapter reads the modules field on every call, so the grid follows whichever
 * list was assigned last.
 */
package com.priratia.yingyu.module.service;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.Servicemodule;
import com.priratia.yingyu.customview.CustomerScrollView;
import com.priratia.yingyu.customview.NoScrollGridView;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.ACache;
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

public class Service_Fragment extends Fragment implements View.OnClickListener {

    private Context context;

    @ViewInject(R.id.apptitle)
    private AppTitle appTitle;// 自定义标题栏
    @ViewInject(R.id.menu_view)
    private NoScrollGridView menuView;
    @ViewInject(R.id.custom_scrollview)
    private CustomerScrollView customerScrollView;

    private View mView;// 全局view
    private MenuAdapter adapter;// 服务模块适配器
    private List<Servicemodule> modules = new ArrayList<Servicemodule>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across calls. On later calls it is detached from its old
        // parent, because Android lets a view have only one parent and re-adding it would throw.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_servicel_main_view,
                    null);
        } else {
            ViewGroup p = (ViewGroup) mView.getParent();
            if (p != null) {
                p.removeView(mView);
            }
        }
        // Injection runs on every call so the annotated fields always point into mView.
        ViewUtils.inject(this, mView);// 注入View和事件
        context = getActivity();

        appTitle.init(AppTitle.AppTitleStyle.DEFAULT_TITLE);// 标题栏样式
        appTitle.setTitle("服务");

        menuView.setFocusable(false);

        // Loading the cache first lets the grid show the last known list before the network
        // answers. It also leaves the grid filled if the request fails, since onFailure only logs.
        cacheData();// 缓存
        getServiceModule();
        return mView;
    }


    /**
     * 获取所有模块 getServiceModule
     */
    private void getServiceModule() {
        final HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, RequestPath.GET_ALL_SERVICES, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.d("获取模块失败" + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> msg) {
                LogUtils.d("获取模块成功" + msg.result);
                LogUtils.d("请求成功" + msg.result);
                try {
                    JSONObject jsonObject = new JSONObject(msg.result);
                    // The "data" value is read as text: either the literal "0" or the JSON list of
                    // modules. A missing key throws JSONException, which is only printed.
                    String data = jsonObject.getString("data");
                    if ("0".equals(data)) {
                        ShowToast.showToast(context, "获取全部成员失败");
                    } else {
                        Gson gson = new Gson();
                        // Reassigning the field is enough for the new adapter, which reads modules
                        // directly rather than holding a copy.
                        modules = gson.fromJson(data, new TypeToken<List<Servicemodule>>() {
                        }.getType());
                        //根据返回的数据缓存json,用于 离线加载
                        ACache.get(context).put("OFFLINE_SERVICE", data);
                        // A new adapter is set instead of notifying the old one, so the grid
                        // rebuilds from the list just parsed.
                        adapter = new MenuAdapter();
                        menuView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 服务模块菜单 MenuAdapter
     */
    //内部类GridView 数据Adapter
    public class MenuAdapter extends BaseAdapter {

        public MenuAdapter() {
        }

        /**
         * One holder field is shared by all getView calls. It is reassigned at the start of each
         * call, so it is valid only within that call.
         */
        MenuAdapter.viewHolder holder;

        @Override
        public int getCount() {
            return modules.size();
        }

        @Override
        public Object getItem(int postion) {
            return modules.get(postion);
        }

        @Override
        public long getItemId(int postion) {
            return postion;
        }

        @Override
        public View getView(final int postion, View convertView, ViewGroup parent) {
            // Positions range over 0 to modules.size() - 1, matching getCount.
            final Servicemodule servicemodule = modules.get(postion);
            // A new cell is inflated only when there is no recycled view to reuse. Its three
            // children are looked up once and kept in the tag.
            if (convertView == null) {
                holder = new MenuAdapter.viewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_item_view, null);
                holder.menuIcon = (ImageView) convertView.findViewById(R.id.menu_item_img);
                holder.menuText = (TextView) convertView.findViewById(R.id.menu_item_context);
                holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.menu_item);
                convertView.setTag(holder);
            } else {
                holder = (MenuAdapter.viewHolder) convertView.getTag();
            }

            holder.menuText.setText(servicemodule.getName());
            // The image address is the server prefix joined with the module's relative pic path.
            String menuUrl = RequestPath.IP + servicemodule.getPic();
            if (!StringUtil.isBlank(menuUrl)) {
                ToolImage.initImageLoader(context)
                        .displayImage(menuUrl, holder.menuIcon, ToolImage.getFadeOptions());
            }
            // The listener is set on every bind, so a recycled cell opens the URL of the module
            // now shown in it rather than the one it showed before.
            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.callMe(servicemodule.getUrl(), context);
                }
            });
            return convertView;
        }

        /**
         * Holds the child views of one grid cell so a recycled cell skips repeated findViewById
         * lookups.
         */
        class viewHolder {
            private ImageView menuIcon;
            private TextView menuText;
            private RelativeLayout relativeLayout;
        }
    }


    /**
     * 服务模块缓存实现：读取OFFLINE_SERVICE键值里的离线数据并显示
     */
    private void cacheData() {
        //查看是否有OFFLINE_SERVICE的值
        String serventoffline = ACache.get(context).getAsString("OFFLINE_SERVICE");
        // A blank value means nothing usable is cached yet. The grid then stays empty until the
        // network request succeeds.
        if (!StringUtil.isBlank(serventoffline)) {
            LogUtils.d("得到的离线数据是" + serventoffline);
            Gson gson = new Gson();
            // Uses the same list type as the network path, so cached and fresh data fill the grid
            // alike.
            modules = gson.fromJson(serventoffline, new TypeToken<List<Servicemodule>>() {
            }.getType());
            menuView.setAdapter(new MenuAdapter());
        } else {
            LogUtils.d("离线数据为空" + serventoffline);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }
}
