package com.baidu.hi.webapp.core.webview.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.hi.BaseActivity;

/**
 * The in-app web screen of apps, public accounts and links. Extras: "hi_app_url" the page,
 * "title", "type", "is_root" (the first page of a stack of web screens).
 */
public class HiAppActivity extends BaseActivity {

    public static final String EXTRA_URL = "hi_app_url";

    protected WebView webView;

    public static void launchHiAppActivity(Context context, String url, String title, int type, boolean isRoot) {
        Intent intent = new Intent(context, HiAppActivity_.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("is_root", isRoot);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the url in a further web screen above this one. */
    public void startNewWebview(Context context, String url) {
        launchHiAppActivity(context, url, null, 0, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
