/*
 * Hosts the login screen by forwarding nearly every lifecycle and UI callback to a LoginDelegate.
 * The delegate supplies the layout, views, listeners, intent handling, key handling and result
 * handling. It is created in onCreate before super.onCreate, and messages sent to this activity's
 * handler also end up in the delegate's handleMessage. On create the screen also closes any live
 * Guide instance and passes on error text found in the "error" or "multipeer_kickout" intent
 * extras. finish, startActivity and startActivityForResult go to the base class's orignal*
 * variants, while translateFinish reaches the base finish.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;

import java.lang.ref.WeakReference;

/**
 * 登录
 */
public class Login extends BaseActivity {

    public static final String TAG = "Login";

    /**
     * Three distinct request codes, public so other classes can use them.
     */
    public static final int SHARE_LOGIN_REQUEST_CODE = 4568;
    public static final int OPEN_APP_LOGIN_REQUEST_CODE = 4569;
    public static final int ADD_SYSTEM_IMGS_NOTE_LOGIN_REQUEST_CODE = 4571;

    private final LoginActivityHandler loginHandler = new LoginActivityHandler(this);
    private LoginDelegate loginDelegate;

    void doUIEventHandler(final Message msg) {
        loginDelegate.handleMessage(msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loginDelegate.onStart();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        disableRestartHeartbeat();
        // Must come before super.onCreate, because getLayoutId and the init methods below all
        // dereference loginDelegate.
        loginDelegate = new LoginDelegateYunDuo(this);
        super.onCreate(savedInstanceState);
        loginDelegate.onCreate(savedInstanceState);

        // 如果的唯一的guide还存在，销毁它
        if (Guide.sSelf != null) {
            // Guide keeps a static reference to its single instance. The instance is passed to
            // removeActivity, then finished, and the static reference is cleared so it is not
            // found again.
            removeActivity(Guide.sSelf);
            Guide.sSelf.finish();
            Guide.sSelf = null;
        }

        // 去除左右侧滑动手势
        setSwipeBackEnable(false);

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final Bundle bundle = getIntent().getExtras();
        // "error" takes precedence: its text goes to showToast, and "multipeer_kickout" is read
        // only when "error" is absent.
        if (bundle != null && bundle.containsKey("error")) {
            final String errMsg = bundle.getString("error");
            loginDelegate.showToast(3, errMsg, 0);
        } else if (bundle != null && bundle.containsKey("multipeer_kickout")) {
            final String errMsg = bundle.getString("multipeer_kickout");
            loginDelegate.showErrorDelayed(errMsg);
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.setCustomizeNaviBar(R.id.fragmentContainer);
        super.setCustomizeColor(0, true);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return loginDelegate.getLayoutId();
    }

    @Override
    protected void initView(final Context context) {
        loginDelegate.initView(context);
    }

    @Override
    protected void initParam(final Context context) {
        loginDelegate.handleIntent(context, getIntent());
    }

    @Override
    protected void initListener(final Context context) {
        loginDelegate.initListener(context);
    }
    @Override
    protected Handler initHandler() {
        return loginHandler;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the new one.
        setIntent(intent);
        loginDelegate.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        disableRefreshCaches();
        super.onResume();
        loginDelegate.onResume();
    }

    @Override
    public void onStop() {
        // Stop and destroy reach the delegate before the base class, while start and resume reach
        // it after.
        loginDelegate.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        loginDelegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The delegate gets the key first. The base class handles it only when the delegate
        // returns false, and the result is true if either one handled it.
        boolean isPress = loginDelegate.onKeyDown(keyCode, event);
        if (!isPress && super.onKeyDown(keyCode, event)) {
            isPress = true;
        }
        return isPress;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loginDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void finish() {
        // Routes finish to the base class's orignalFinish; translateFinish is the way to reach the
        // base finish.
        super.orignalFinish();
    }

    public void translateFinish() {
        super.finish();
    }

    @Override
    public void startActivity(final Intent intent) {
        super.orignalStartActivity(intent);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        super.orignalStartActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginDelegate.onActivityResult(requestCode, resultCode, data);
    }

    public LoginDelegate getLoginDelegate() {
        return loginDelegate;
    }

    /**
     * Static with a weak reference so queued messages do not hold the activity. Messages that
     * arrive after the activity is collected are dropped.
     */
    private static class LoginActivityHandler extends Handler {
        final WeakReference<Login> loginRef;

        LoginActivityHandler(final Login login) {
            loginRef = new WeakReference<>(login);
        }

        @Override
        public void handleMessage(final Message msg) {
            final Login login = loginRef.get();
            if (login != null) {
                login.doUIEventHandler(msg);
            }
        }
    }
}
