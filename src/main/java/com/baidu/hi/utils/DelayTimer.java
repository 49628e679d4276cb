package com.baidu.hi.utils;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread after a delay (typing pauses, refresh bursts) unless cancelled first. */
public class DelayTimer {
    private static final long DEFAULT_DELAY = 300L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Runnable task;

    public DelayTimer(Runnable task) {
        this(task, DEFAULT_DELAY);
    }

    public DelayTimer(Runnable task, long delayMillis) {
        this.task = task;
        MAIN.postDelayed(task, delayMillis);
    }

    public void cancel() {
        MAIN.removeCallbacks(task);
    }
}
