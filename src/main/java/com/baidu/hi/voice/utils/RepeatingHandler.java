/*
 * Handler that runs a callback at a fixed period aligned to the start time, skipping missed
 * periods instead of firing them in a burst.
 */
package com.baidu.hi.voice.utils;

import android.os.Handler;
import android.os.SystemClock;

public class RepeatingHandler extends Handler {

    private long mInterval = 0;
    private long lastFireTime = 0;
    private boolean mRunning = false;
    private final Runnable mCallback;
    private final Runnable tickRunnable = new TickRunnable();

    public RepeatingHandler(Runnable callback) {
        mCallback = callback;
    }

    /**
     * A zero or negative interval is refused. Otherwise any earlier schedule is cancelled, and the
     * callback runs at once, then every interval after the start.
     */
    public boolean startInterval(long interval) {
        if (interval <= 0) {
            return false;
        }
        cancel();
        mInterval = interval;
        lastFireTime = SystemClock.uptimeMillis();
        mRunning = true;
        tick();
        return true;
    }

    public void cancel() {
        removeCallbacks(tickRunnable);
        mRunning = false;
    }

    class TickRunnable implements Runnable {
        @Override
        public void run() {
            tick();
        }
    }

    /**
     * With interval 1000, lastFireTime 5000 and now 7300, next steps 6000, 7000, 8000; the tick is
     * posted for 8000. Posting before the callback runs lets the callback call cancel and remove
     * that tick.
     */
    void tick() {
        if (mRunning) {
            long now = SystemClock.uptimeMillis();
            // advance to the first interval boundary after now
            long next = lastFireTime + mInterval;
            while (now >= next) {
                next += mInterval;
            }
            postAtTime(tickRunnable, next);
            lastFireTime = next;
            mCallback.run();
        }
    }
}
