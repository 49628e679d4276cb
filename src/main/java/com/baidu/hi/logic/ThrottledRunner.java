/*
 * Runs a job on TaskExecutor at most once per 3000 ms across the whole process and drops jobs
 * posted sooner. postThrottled is synchronized, so the time check and update happen together.
 */
package com.baidu.hi.logic;

import com.baidu.hi.utils.TaskExecutor;

public class ThrottledRunner {

    private static volatile ThrottledRunner instance;

    private static final long durationTime = 3000;
    private static long lastRunTime = 0;

    public static ThrottledRunner getInstance() {
        if (instance == null) {
            synchronized (ThrottledRunner.class) {
                if (instance == null) {
                    instance = new ThrottledRunner();
                }
            }
        }
        return instance;
    }

    public synchronized void postThrottled(Runnable job) {
        long nowTime = System.currentTimeMillis();

        // The comparison is strict, so a job posted exactly 3000 ms after the last run is dropped.
        if (nowTime - ThrottledRunner.lastRunTime > ThrottledRunner.durationTime) {
            TaskExecutor.getInstance().execute(job);
            ThrottledRunner.lastRunTime = nowTime;
        }
    }
}
