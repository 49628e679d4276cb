package com.baidu.hi.utils;

import com.baidu.hi.HiApplication;

/** Runs a task on the main thread after a delay (typing pauses, refresh bursts) unless cancelled first. */
public class DelayTimer {
    private static final long DEFAULT_DELAY = 300L;

    private final Runnable task;

    public DelayTimer(Runnable task) {
        this(task, DEFAULT_DELAY);
    }

    public DelayTimer(Runnable task, long delayMillis) {
        this.task = task;
        HiApplication.getMainHandler().postDelayed(task, delayMillis);
    }

    public void cancel() {
        HiApplication.getMainHandler().removeCallbacks(task);
    }
}
