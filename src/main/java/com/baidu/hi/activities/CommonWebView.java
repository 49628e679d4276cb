package com.baidu.hi.activities;

import com.baidu.hi.webapp.core.webview.views.HiAppActivity;

/** The web screen for links that belong to no app ("common_webview_intent_url"). */
public class CommonWebView extends HiAppActivity {

    @Override
    protected String getPageUrl() {
        return getIntent().getStringExtra("common_webview_intent_url");
    }
}
