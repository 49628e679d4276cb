package com.baidu.eap.lib.util;

import android.util.Log;

/**
 * The auth library's log, under one tag.
 */
public class AuthLogger {
    private static final String TAG = "EAP-Auth";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
