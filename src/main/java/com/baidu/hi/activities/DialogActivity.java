package com.baidu.hi.activities;

import android.os.Bundle;
import android.view.Window;

import com.baidu.hi.BaseActivity;

/** A screen shown as a dialog over the one below it: no title bar, no closing animation. */
public class DialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    /** Closes without the closing animation. */
    protected void cleanFinish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
