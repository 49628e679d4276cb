package com.baidu.hi.activities;

import android.content.Intent;

import com.baidu.hi.HiApplication;

/**
 * Starts what runs beside the screens once a session is ready: the service that watches the
 * network and resumes transfers when it comes back (named, so that this start does not depend on
 * the transfer code being built).
 */
public class ActivityLauncher {

    private static final String NETWORK_WATCHER = "com.baidu.hi.services.NetworkChangeService";

    public static void start() {
        HiApplication.context.startService(new Intent().setClassName(HiApplication.context, NETWORK_WATCHER));
    }
}
