package com.drateza.comic.ui.activity;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drateza.comic.R;

/**
 * Shows the page of the "Url" extra; links open in the same view.
 */
public class WebViewActivity extends BaseActivity {
    WebView webView;

    @Override
    protected int layoutRes() {
        return R.layout.activity_web_view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setupViews() {
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        webView.loadUrl(url());
    }

    protected String url() {
        return getIntent().getStringExtra("Url");
    }
}
