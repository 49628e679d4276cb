package com.baidu.hi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.baidu.hi.services.LogReporterService;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;

/**
 * What a device does and Robolectric leaves out, before each test: the log reporter service
 * (its own process on a device, which ProcessManager binds and checks in the running services)
 * is created, listed as running and answers binds with its own binder.
 */
public class HostLifecycle extends DefaultTestLifecycle {

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo reporter = new ActivityManager.RunningServiceInfo();
        reporter.service = new ComponentName(app, LogReporterService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(reporter));
        Intent intent = new Intent().setComponent(reporter.service);
        LogReporterService service = Robolectric.buildService(LogReporterService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(reporter.service, service.onBind(intent));
    }
}
