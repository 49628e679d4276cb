package com.baidu.hi.activities;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.TaskExecutor;

/**
 * The launcher. The first run (Guide has not yet stored first_usever in first_pref) opens Guide;
 * later runs open Login when LoginLogic.needLogin says so, otherwise the main screen.
 */
public class Splash extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableRestartHeartbeat();
        disableRefreshCaches();
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        if (getSharedPreferences("first_pref", 0).getString("first_usever", null) == null) {
            open(Guide.class);
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                open(LoginLogic.getInstance().needLogin(true) ? Login.class : MainActivity.class);
            }
        });
    }

    private void open(final Class<?> screen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                orignalStartActivity(new Intent(Splash.this, screen));
                orignalFinish();
            }
        });
    }
}
