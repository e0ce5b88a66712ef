/*
 * Shows a profile summary for the user returned by UserUtil.getUser and routes taps to the album,
 * company, profile and settings screens. onCreateView keeps one inflated view across calls,
 * rebinds the injected widgets, wires the click handlers, registers one receiver on the host
 * activity, and fills the widgets through setString. The receiver runs setString again whenever a
 * "com.update.userinfo" broadcast arrives, such as the one CompanyActivity sends after saving.
 * onDestroy unregisters the receiver.
 */
package com.priratia.yingyu.module.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.application.AppTitle;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.module.personal.activity.CompanyActivity;
import com.priratia.yingyu.module.personal.activity.MyPhotoActivity;
import com.priratia.yingyu.module.personal.activity.PersonalInfoActivity;
import com.priratia.yingyu.module.personal.activity.SettingActivity;
import com.priratia.yingyu.tool.ToolImage;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.StringUtil;
import com.priratia.yingyu.util.UserUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class Personal_Fragment extends Fragment implements View.OnClickListener {


    @ViewInject(R.id.apptitle)
    private AppTitle appTitle;
    @ViewInject(R.id.my_photo)
    private LinearLayout my_photo;
    @ViewInject(R.id.my_commpay)
    private LinearLayout mycommpay;
    @ViewInject(R.id.my_info)
    private RelativeLayout myinfo;
    @ViewInject(R.id.my_setting)
    private LinearLayout mysetting;
    @ViewInject(R.id.username_text)
    private TextView username_text;
    @ViewInject(R.id.user_code_text)
    private TextView user_code_text;
    @ViewInject(R.id.user_head_img)
    private ImageView user_head_img;
    @ViewInject(R.id.user_gender)
    private ImageView gender_img;
    /**
     * Set from getActivity() on every onCreateView, so it always refers to the current host.
     */
    private Context context;
    /**
     * Holds whatever setString last loaded, and onClick passes it to MyPhotoActivity.
     */
    private User user;
    /**
     * Kept across onCreateView calls so the same view tree is returned each time.
     */
    private View mView;

    /**
     * Created and registered at most once per fragment instance, then unregistered in onDestroy.
     */
    BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mView == null) {
            // Inflated with no root, so the fragment machinery attaches it to the container
            // itself.
            mView = inflater.inflate(R.layout.fragment_personal_main_view, null);
        } else {
            // A reused view may still be attached to its old container. A View can have only one
            // parent, so it is detached before being returned again; one already detached has none.
            ViewGroup group = (ViewGroup) mView.getParent();
            if (group != null) group.removeView(mView);
        }
        // Injection runs on every call and binds the fields to the same cached view.
        ViewUtils.inject(this, mView);
        context = getActivity();
        appTitle.init(AppTitle.AppTitleStyle.DEFAULT_TITLE);
        appTitle.setTitle("我");
        initEvent();
        // The null check stops a second registration when onCreateView runs again on this
        // instance.
        if (receiver == null) initReceiver();
        // Must come after injection, because it writes to the injected widgets.
        setString();
        return mView;
    }

    private void setString() {

        // If this returns null, the widgets keep whatever text and images they already show.
        user = UserUtil.getUser(context);
        if (user != null) {
            // A nickname that is not blank is shown. If both nickname and name are blank, "请设置昵称"
            // is shown. If only the nickname is blank, the name is shown.
            username_text.setText(StringUtil.isBlank(user.nickname) ? StringUtil.isBlank(user.name) ? "请设置昵称" : user.name : user.nickname);
            // A blank phone leaves the line empty instead of showing the "手机号:" prefix alone.
            user_code_text.setText(StringUtil.isBlank(user.phone) ? "" : "手机号:" + user.phone);
            // The avatar URL is the stored pic path appended to RequestPath.IP.
            ToolImage.initImageLoader(context).displayImage(RequestPath.IP + user.pic, user_head_img, ToolImage.getRaidoOptions());
            // The constant is the receiver of equals, so a null gender does not throw and falls
            // through to the male icon like any other value.
            if ("男".equals(user.gender)) {
                gender_img.setImageResource(R.drawable.pesion_nan);
            } else if ("女".equals(user.gender)) {
                gender_img.setImageResource(R.drawable.girl_icon);
            } else {
                gender_img.setImageResource(R.drawable.pesion_nan);
            }
        }
    }

    private void initEvent() {
        //我的相册
        my_photo.setOnClickListener(this);
        //公司信息
        mycommpay.setOnClickListener(this);
        //个人信息
        myinfo.setOnClickListener(this);
        //设置
        mysetting.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        unregisterAll();
        super.onDestroy();
    }

    private void unregisterAll() {
        if (receiver != null) {
            // Registration used the activity, so it must be undone on that same activity.
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_info:
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
                break;
            case R.id.my_photo:
                Intent intent = new Intent(context, MyPhotoActivity.class);
                // MyPhotoActivity reads this back as a Serializable under "USER_ID". It compares
                // its id with the current user to decide whether this is the user's own album.
                intent.putExtra("USER_ID", user);
                startActivity(intent);
                break;
            case R.id.my_commpay:
                startActivity(new Intent(getActivity(), CompanyActivity.class));
                break;
            case R.id.my_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            default:
                break;
        }
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.update.userinfo".equals(intent.getAction())) {
                    LogUtils.d("收到广播");
                    // Receivers registered without a Handler run on the main thread, so widgets
                    // can be updated here directly.
                    setString();
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.update.userinfo");
        getActivity().registerReceiver(receiver, mFilter);
    }

}
