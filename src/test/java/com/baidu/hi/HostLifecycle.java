package com.baidu.hi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.baidu.hi.services.LogReporterService;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * What a device does and Robolectric leaves out, before each test: the log reporter service
 * (its own process on a device, which ProcessManager binds and checks in the running services)
 * is created, listed as running and answers binds with its own binder; the file provider, whose
 * folders a process reads once, reads this test's.
 */
public class HostLifecycle extends DefaultTestLifecycle {

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
