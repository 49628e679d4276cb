package com.baidu.hi.utils.overlaypermission;

import android.provider.Settings;

import com.baidu.hi.HiApplication;

public final class OverlayPermissionChecker {
    private OverlayPermissionChecker() {
    }

    /** Whether the app may draw over other apps (the incoming-call card). */
    public static boolean canDrawOverlays() {
        return Settings.canDrawOverlays(HiApplication.context);
    }
}
