// Stand-in for the maker's passport sign-in SDK (com.baidu.sapi2), which cannot be had. This app
// signs in through its own auth service, so the passport session here is never logged in.
package com.baidu.sapi2;

import android.content.Context;

public class SapiAccountManager {
    private static final SapiAccountManager INSTANCE = new SapiAccountManager();

    public static SapiAccountManager getInstance() {
        return INSTANCE;
    }

    public boolean isLogin() {
        return false;
    }

    public String getSession(String key) {
        return null;
    }

    /** Writes the passport session into the web view's cookies; without a session nothing. */
    public void webLogin(Context context) {
    }

    public SafeFacade getSafeFacade() {
        return new SafeFacade();
    }

    public static class SafeFacade {
        public String getZidAndCheckSafe(Context context, String uid, int scene) {
            return "";
        }
    }
}
