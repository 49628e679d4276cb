package com.baidu.hi.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/** Drops repeated taps: a tap is allowed once the interval has passed since the last allowed one. */
public class ClickThrottle {
    private static final long DEFAULT_INTERVAL = 1000L;
    private static final Map<Class<?>, ClickThrottle> BY_OWNER = new HashMap<>();

    private final long interval;
    private long last;

    public ClickThrottle(long intervalMillis) {
        this.interval = intervalMillis;
    }

    /** The throttle shared by all taps of one screen or class. */
    public static synchronized ClickThrottle of(Class<?> owner) {
        ClickThrottle t = BY_OWNER.get(owner);
        if (t == null) {
            t = new ClickThrottle(DEFAULT_INTERVAL);
            BY_OWNER.put(owner, t);
        }
        return t;
    }

    public synchronized boolean isAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (last != 0 && now - last < interval) {
            return false;
        }
        last = now;
        return true;
    }
}
