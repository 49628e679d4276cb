/*
 * Stores login data in its own multi-process SharedPreferences file: a yunuss string and the last
 * user info string. Static setters, getters and a remover all go through one shared prefs
 * instance.
 */
package com.baidu.hi.yunduo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;

/**
 * @Description: 登录模块需要用到的各种偏好设置项, 使用独立的SharedPreferences
 */
public class LoginPrefs {
    /**
     * Opened once when the class loads, so HiApplication.context must already be set before any
     * method here is first called.
     */
    private static final SharedPreferences prefs = HiApplication.context
            .getSharedPreferences("com.baidu.hi.yunduo", Context.MODE_MULTI_PROCESS);

    public static void setYunuss(String yunuss) {
        putString2("yunuss", yunuss);
    }

    public static String getYunuss() {
        // A missing key reads as an empty string, never null.
        return getString("yunuss");
    }

    public static void setLastUserInfo(String strInfo) {
        putString2("last_user_info", strInfo);
    }

    public static boolean hasLastUserInfo() {
        // Reads with a null default, so both a missing and an empty saved value count as absent.
        return !TextUtils.isEmpty(prefs.getString("last_user_info", null));
    }

    public static void clearLastUserInfo() {
        removeString("last_user_info");
    }

/* ===================== Utils ===================== */
    private static void putString2(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a set sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    private static String getString(final String key) {
        return prefs.getString(key, "");
    }

    private static void removeString(String key) {
        prefs.edit().remove(key).apply();
    }
}
