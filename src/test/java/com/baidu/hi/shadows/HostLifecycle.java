package com.baidu.hi.shadows;

import com.facebook.soloader.SoLoader;

import org.robolectric.DefaultTestLifecycle;

import java.lang.reflect.Method;

/**
 * Runs inside the sandbox before each test. Fresco loads its native parts through SoLoader, which
 * wants the native library folder a device gives (Robolectric gives none): in test mode it loads
 * nothing, which is all this host can offer.
 */
public class HostLifecycle extends DefaultTestLifecycle {

    @Override
    public void beforeTest(Method method) {
        SoLoader.setInTestMode();
        super.beforeTest(method);
    }
}
