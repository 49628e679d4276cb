package com.baidu.hi;

import com.baidu.hi.shadows.ShadowFontPaint;
import com.baidu.hi.shadows.ShadowFrescoBitmaps;
import com.baidu.hi.shadows.ShadowGifInfoHandle;
import com.baidu.hi.shadows.ShadowRepeatingAnimation;
import com.baidu.hi.shadows.ShadowReusingBitmapFactory;
import com.baidu.hi.shadows.ShadowSoLoader;
import com.baidu.hi.shadows.ShadowSpeechSpilVoip;
import com.baidu.hi.stubs.Hosts;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host here, with the stand-in servers started (and the app pointed at
 * them) before the application is created; the servers' classes stay outside the sandbox.
 * Native code the app calls has no library on this host: the GIF decoder gets a shadow, the
 * VoIP engine's classes are instrumented (their natives answer 0, the tone keys are kept by
 * ShadowSpeechSpilVoip, their library loads do nothing), Fresco's SoLoader runs in test mode
 * (ShadowSoLoader) and its bitmap copy runs in Java (ShadowFrescoBitmaps); the legacy paint gets
 * font metrics (ShadowFontPaint) and its bitmap factory decodes into the bitmap it is handed, as Fresco's decoder needs (ShadowReusingBitmapFactory); a view animation
 * repeating forever repeats once (ShadowRepeatingAnimation: idle would never return). HostLifecycle hosts the app's own-process service before each test.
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
                .addInstrumentedPackage("pl.droidsonroids.gif")
                .addInstrumentedClass("com.baidu.speech.spil.sdk.comm.SpeechSpilVoip")
                .addInstrumentedClass("com.baidu.hi.voice.interactor.VoiceEngine")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostLifecycle.class;
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        // The native graphics mode measures fonts and decodes into a given bitmap itself.
        if (method.getDeclaringClass().isAnnotationPresent(GraphicsMode.class)) {
            return new Class<?>[]{ShadowGifInfoHandle.class, ShadowSoLoader.class, ShadowFrescoBitmaps.class, ShadowSpeechSpilVoip.class,
                    ShadowRepeatingAnimation.class};
        }
        return new Class<?>[]{ShadowGifInfoHandle.class, ShadowSoLoader.class, ShadowFrescoBitmaps.class, ShadowSpeechSpilVoip.class, ShadowFontPaint.class,
                ShadowRepeatingAnimation.class, ShadowReusingBitmapFactory.class};
    }
}
