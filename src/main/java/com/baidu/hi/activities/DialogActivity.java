package com.baidu.hi.activities;

import android.os.Bundle;
import android.view.Window;

import com.baidu.hi.BaseActivity;

/** A screen shown as a dialog over the one below it, without a title bar (cleanFinish closes it). */
public class DialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
