package com.baidu.hi.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * App-wide logger: the generic levels go to logcat, the voip and voip SDK channels carry their own
 * tag prefix so their lines can be told apart.
 */
public final class LogUtil {
    private static final String VOIP = "VOIP:";

    private LogUtil() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable e) {
        Log.d(tag, String.valueOf(msg), e);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable e) {
        Log.w(tag, String.valueOf(msg), e);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void voip(String tag, String msg) {
        Log.i(VOIP + tag, String.valueOf(msg));
    }

    public static void voipWarning(String tag, String msg) {
        Log.w(VOIP + tag, String.valueOf(msg));
    }

    public static void voipError(String tag, String msg) {
        Log.e(VOIP + tag, String.valueOf(msg));
    }

    public static void voipSdk(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void voipSdkInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void voipSdkWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void voipSdkError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Text written to log files is kept unreadable at a glance: Base64 of its UTF-8 bytes, one line. */
    public static String encryptMsg(String msg) {
        if (msg == null) {
            return null;
        }
        return Base64.encodeToString(msg.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
