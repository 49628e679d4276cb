package com.baidu.hi.sapi2.api;

import android.content.Context;

import com.baidu.sapi2.SapiAccountManager;

/**
 * The app's access to the passport SDK.
 */
public class HiSapiManager {
    private static final HiSapiManager INSTANCE = new HiSapiManager();

    public static HiSapiManager getInstance() {
        return INSTANCE;
    }

    /**
     * Carries a logged-in passport session over to the web pages (their cookies).
     */
    public void webLogin(Context context) {
        SapiAccountManager manager = SapiAccountManager.getInstance();
        if (manager.isLogin()) {
            manager.webLogin(context);
        }
    }
}
