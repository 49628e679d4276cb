// Stand-in for the maker's web engine com.baidu.webkit.sdk.CookieSyncManager: hands on to
// android.webkit.CookieManager.flush().
package com.baidu.webkit.sdk;

import android.content.Context;

public class CookieSyncManager {

    private static final CookieSyncManager INSTANCE = new CookieSyncManager();

    public static CookieSyncManager createInstance(Context context) {
        return INSTANCE;
    }

    public void sync() {
        android.webkit.CookieManager.getInstance().flush();
    }
}
