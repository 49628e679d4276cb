package com.baidu.hi;

import com.baidu.hi.stubs.Hosts;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host here, with the stand-in servers started (and the app pointed at
 * them) before the application is created; the servers' classes stay outside the sandbox.
 */
public class HiTestRunner extends RobolectricTestRunner {

    public HiTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        Hosts.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.baidu.hi.stubs")
                .build();
    }
}
