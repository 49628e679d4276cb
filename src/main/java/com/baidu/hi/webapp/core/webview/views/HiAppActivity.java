package com.baidu.hi.webapp.core.webview.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.otto.Subscribe;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.eapp.event.CloseAllHiAppEvent;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.HiJsBridge;
import com.baidu.hi.webapp.utils.HiStaticModule;

/**
 * The in-app web screen of apps, public accounts and links. Extras: "hi_app_url" the page,
 * "title", "type", "is_root" (the first page of a stack of web screens). Pages reach the app
 * through the JS bridge; its modules and the screen's web support load by name, so a page works
 * with whichever of them this build holds.
 */
public class HiAppActivity extends BaseActivity {

    public static final String EXTRA_URL = "hi_app_url";
    private static final String TAG = "HiAppActivity";
    private static final String MODULE_PACKAGE = "com.baidu.hi.webapp.core.webview.module.";
    private static final String[] MODULES = {"DefaultModule", "appnative.NativeDialogModule",
            "appnative.NativeFaceModule", "appnative.NativeARMoneyModule", "service.ServiceAccountModule"};

    protected WebView webView;
    protected HiJsBridge bridge;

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

    /** The page this screen opens. */
    protected String getPageUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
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
        bridge = new HiJsBridge(this, webView);
        for (String module : MODULES) {
            try {
                bridge.addModule((HiStaticModule) Class.forName(MODULE_PACKAGE + module).newInstance());
            } catch (ReflectiveOperationException | LinkageError e) {
                LogUtil.e(TAG, "bridge module " + module + " unavailable: " + e);
            }
        }
        try {
            bridge.setWebSupport(Class.forName(HiAppActivity.class.getPackage().getName() + ".HiAppWebSupport")
                    .getConstructor(Activity.class, HiJsBridge.class).newInstance(this, bridge));
        } catch (ReflectiveOperationException | LinkageError e) {
            LogUtil.e(TAG, "web support unavailable: " + e);
        }
        webView.addJavascriptInterface(bridge, HiJsBridge.NAME);
        HiApplication.getEventBus().register(this);
        setContentView(webView);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        String url = getPageUrl();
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

    /** Another app is about to open: this one closes. */
    @Subscribe
    public void onCloseAllHiApp(CloseAllHiAppEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        HiApplication.getEventBus().unregister(this);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
