package com.baidu.hi.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.animation.Animation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric plays a view's animation frame by frame inside the looper's idle, moving its clock a frame each time:
 * one that repeats forever (a sending row's spinner) never lets idle return. As Robolectric does for ValueAnimator,
 * a view animation set to repeat forever repeats once here.
 */
@Implements(Animation.class)
public class ShadowRepeatingAnimation {

    @RealObject
    private Animation realAnimation;

    @Implementation
    protected void setRepeatCount(int repeatCount) {
        reflector(AnimationReflector.class, realAnimation).setRepeatCount(repeatCount == Animation.INFINITE ? 1 : repeatCount);
    }

    @ForType(Animation.class)
    interface AnimationReflector {
        @Direct
        void setRepeatCount(int repeatCount);
    }
}
