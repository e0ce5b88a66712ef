/*
 * FrameLayout that inflates the zone header layout into itself and exposes its views. These are a
 * background image over a colored bed, a refresh progress bar, a portrait, and two copies each of
 * the user name and account. The setters always fill both copies with the same text.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priratia.yingyu.R;

public class ZoneListViewHeader extends FrameLayout {

    private ImageView backgroundImg; // background image
    private View backgroundBed; // background bed

    private ProgressBar refreshProgress; // 正在刷新进度条
    /**
     * Only userName1 and userAccount1 get a stroked paint in initView; the 1 and 2 copies
     * otherwise receive identical text.
     */
    private TextView userName1;
    private TextView userName2;
    private TextView userAccount1;
    private TextView userAccount2;
    private ImageView userPortrait; // user portrait


    public ZoneListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // 顶部
        LayoutInflater.from(context).inflate(R.layout.zonelistview_header, this);
        // The two-argument inflate just above attaches the layout's views to this FrameLayout, so
        // these findViewById calls search that layout.
        backgroundImg = (ImageView) findViewById(R.id.bg_img);
        backgroundBed = findViewById(R.id.bg_bed);
        refreshProgress = (ProgressBar) findViewById(R.id.refreshing_progress);
        userAccount1 = (TextView) findViewById(R.id.user_account1);
        userAccount2 = (TextView) findViewById(R.id.user_account2);
        userName1 = (TextView) findViewById(R.id.user_name1);
        userName2 = (TextView) findViewById(R.id.user_name2);
        userPortrait = (ImageView) findViewById(R.id.head_img);

        // 设置描边
        TextPaint name1Tp = userName1.getPaint();
        // Stroke style makes these views draw only 2 px glyph outlines instead of filled text.
        name1Tp.setStyle(Paint.Style.STROKE);
        name1Tp.setStrokeWidth(2);

        TextPaint account1Tp = userAccount1.getPaint();
        account1Tp.setStyle(Paint.Style.STROKE);
        account1Tp.setStrokeWidth(2);
    }

    /**
     * 公开实例方法
     */
    public void setZoneBackgroundBitmap(Bitmap bitmap) {
        backgroundImg.setImageBitmap(bitmap);
    }

    /**
     * ZoneListView casts this view to AutoAdjustImageView and resizes it while the list is pulled.
     */
    public ImageView getZoneBackgroundView() {
        return backgroundImg;
    }

    public void setUserPortraitBitmap(Bitmap bitmap) {
        userPortrait.setImageBitmap(bitmap);
    }

    public ImageView getUserPortraitView() {
        return userPortrait;
    }

    public void setBackgroundBedColor(int color) {
        backgroundBed.setBackgroundColor(color);
    }

    public void setUserAccount(String account) {
        userAccount1.setText(account);
        userAccount2.setText(account);
    }

    /**
     * Builds a new two-element array on each call, in the order account1, account2.
     */
    public TextView[] getUserAccount() {
        return new TextView[]{userAccount1, userAccount2};
    }

    public void setUserName(String name) {
        userName1.setText(name);
        userName2.setText(name);
    }

    public void showRefreshProgress() {
        refreshProgress.setVisibility(View.VISIBLE);
    }

    public void hideRefreshProgress() {
        // GONE rather than INVISIBLE, so the bar takes no space while hidden.
        refreshProgress.setVisibility(View.GONE);
    }

}
