/*
 * Opens one web page full-screen in a WebView created in code. callMe is the entry point: it puts
 * the address into the launching intent, which onCreate reads.
 */
package com.priratia.yingyu.module.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 用WebView打开一个网页
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String URL = "url";

    public static void callMe(String url, Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // JavaScript is enabled for every page loaded here.
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面里的链接留在这里打开
        webView.setWebViewClient(new WebViewClient());
        // The address comes only from the URL extra set by callMe.
        webView.loadUrl(getIntent().getStringExtra(URL));
    }
}
