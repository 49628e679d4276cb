/*
 * Base class for the login screen's delegates: it keeps the request code and data URI from the
 * launching or new intent and handles shared UI events. After a successful login (message 0) with
 * a non-zero request code, it opens the matching target screen and closes the login activity. A
 * delayed error dialog is driven by a helper thread that posts event 12395 after 700 ms.
 * Subclasses supply the layout and the lifecycle, key and result callbacks.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ChatViewState;

/**
 * 登录界面的代理基类
 */
public abstract class LoginDelegate {

    /** 新模块中的错误码 */
    private String errorMsg;

    /**
     * Read from the intent extra "requestCode"; 0, the value when the extra is absent, means no
     * redirect after login.
     */
    protected int requestCode;

    protected Uri uri;

    /** login activity. */
    protected final Login activity;

    /** Fragment的管理 */
    protected final FragmentManager mFragmentManager;

    /** 延迟发出显示错误对话框的事件 */
    private final Thread errorThread = new Thread() {
        @Override
        public void run() {
            try {
                // Waits 700 ms, then sends event 12395, which handleMessage answers by showing the
                // error dialog.
                sleep(700L);
                UIEvent.getInstance().sendEvent(12395);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.run();
        }
    };

    protected LoginDelegate(Login aty) {
        activity = aty;
        // The fragment manager is taken from the activity once, at construction.
        mFragmentManager = activity.getSupportFragmentManager();
    }

    public void handleIntent(Context context, Intent intent) {
        // Same reads as onNewIntent: the request code defaults to 0 and the URI may be null when
        // the intent has no data.
        requestCode = intent.getIntExtra("requestCode", 0);
        uri = intent.getData();
    }

    public void onNewIntent(final Intent intent) {
        requestCode = intent.getIntExtra("requestCode", 0);
        uri = intent.getData();
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract int getLayoutId();

    public abstract void initView(Context context);

    public abstract void initListener(Context context);

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Handles events for the login screen; subclasses may add cases and call this afterwards.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 12395:
                showErrorDialog();
                break;

            case 0:
                // 首先判断登录请求跳转
                if (requestCode != 0) {
                    // The chat view state is reset to 0 before any target screen is started.
                    ChatViewState.viewState = 0;

                    Intent intent = null;
                    // 4569 and any code not listed below start a new intent that carries only the
                    // saved URI; 4568 and 4571 reuse the login activity's own intent, keeping its
                    // extras and data, and only change the target class.
                    switch (requestCode) {
                        case 4569:
                            intent = new Intent(activity, OpenAppActivity.class);
                            intent.setData(uri);
                            activity.startActivity(intent);
                            break;

                        case 4568:
                            intent = activity.getIntent();
                            intent.setClass(activity, Share.class);
                            activity.startActivity(intent);
                            break;

                        case 4571:
                            intent = activity.getIntent();
                            intent.setClass(activity, AddSysImagesToNote.class);
                            activity.startActivity(intent);
                            break;

                        default:
                            intent = new Intent(activity, QrCodeEntrance.class);
                            intent.setData(uri);
                            activity.startActivity(intent);
                            break;
                    }

                    // The login activity is finished and removed from BaseBridgeActivity's list,
                    // so after a redirect only the target screen stays.
                    activity.finish();
                    BaseBridgeActivity.removeActivity(activity);
                }
                break;

            case 8:
                showToast(3, activity.getString(R.string.dialog_msg_kickout), 0);
                break;

            case 17:
                showToast(3, activity.getString(R.string.alert_no_network), 0);
                break;

            default:
                break;
        }
    }


    /**
     * 给登录界面设置错误码。
     */
    public void showErrorDelayed(String errorMsg) {
        // The message is stored before the thread starts, so the dialog shows the latest text; a
        // call made while the thread is still waiting only replaces the text.
        this.errorMsg = errorMsg;
        if (!errorThread.isAlive()) {
            errorThread.start();
        }
    }

    /**
     * 错误码的展示
     */
    private void showErrorDialog() {
        // The kickout text is the default and is used when errorMsg is null or empty.
        String message = activity.getString(R.string.dialog_msg_kickout);
        if (StringUtils2.isNotEmpty(errorMsg)) {
            message = errorMsg;
        }
        DialogManager.getInstance()
                .createAlertDialog(activity,
                        activity.getString(R.string.title_dialog_title), message)
                .show();

    }

    /**
     * 显示错误提示
     */
    public void showToast(int toastType, String message, int toastTime) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
