package com.baidu.hi.activities;

import android.content.Intent;

import com.baidu.hi.HiApplication;
import com.baidu.hi.services.NetworkChangeService;

/**
 * Starts what runs beside the screens once a session is ready: the service that watches the
 * network and resumes transfers when it comes back.
 */
public class ActivityLauncher {

    public static void start() {
        HiApplication.context.startService(new Intent(HiApplication.context, NetworkChangeService.class));
    }
}
