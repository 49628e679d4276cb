package com.baidu.hi.webapp.core.webview;

import android.content.Context;

import com.baidu.webkit.sdk.CookieSyncManager;

/**
 * Starts the web engine the app's web views and their cookies run on.
 */
public final class SailorInitializer {

    private SailorInitializer() {
    }

    public static void init(Context context) {
        CookieSyncManager.createInstance(context.getApplicationContext());
    }
}
