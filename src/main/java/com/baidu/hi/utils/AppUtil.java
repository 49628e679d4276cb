package com.baidu.hi.utils;

import android.content.Context;

public final class AppUtil {
    private AppUtil() {
    }

    /** The app's label as the launcher shows it. */
    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
