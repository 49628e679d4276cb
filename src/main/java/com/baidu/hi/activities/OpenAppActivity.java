package com.baidu.hi.activities;

import android.content.Context;
import android.net.Uri;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.logic.OpenAppLogic;

/**
 * Opens the app that a link from outside names (its Uri is the intent's data), then closes.
 */
public class OpenAppActivity extends BaseActivity {

    @Override
    protected void initView(Context context) {
        Uri uri = getIntent().getData();
        if (uri != null) {
            OpenAppLogic.getInstance().openAppFromUrl(this, uri.toString());
        }
        finish();
    }
}
