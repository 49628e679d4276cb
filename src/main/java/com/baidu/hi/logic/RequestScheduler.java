package com.baidu.hi.logic;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.utils.TaskExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * Keeps the lists fetched from the server fresh: each list (by its key) is fetched at most once per
 * interval, and again when the interval after its last fetch has passed. Times are server times
 * in milliseconds.
 */
public class RequestScheduler {

    /**
     * How long a fetched list stays fresh.
     */
    public static final long REFRESH_INTERVAL = 10 * 60 * 1000L;

    private static final RequestScheduler instance = new RequestScheduler();
    private final Map<Integer, ScheduledFuture<?>> timers = new HashMap<>();

    public static RequestScheduler getInstance() {
        return instance;
    }

    /** Each account's lists have their own times. */
    private static String timeKey(int key) {
        return "refresh_time_" + key + "_" + AccountManager.getInstance().getCurrentImid();
    }

    /**
     * Fetches the list now unless it was fetched within the interval.
     *
     * @return whether a fetch was started
     */
    public boolean start(int key, RefreshListener task, long now) {
        long last = PreferenceUtil.getLong(timeKey(key), 0L);
        if (now - last < REFRESH_INTERVAL && now >= last) {
            return false;
        }
        task.refresh();
        return true;
    }

    /**
     * Records a finished fetch at now and plans the next one after the interval.
     */
    public synchronized void schedule(int key, final RefreshListener task, long now) {
        PreferenceUtil.putLong(timeKey(key), now);
        ScheduledFuture<?> old = timers.remove(key);
        if (old != null) {
            old.cancel(false);
        }
        timers.put(key, TaskExecutor.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                task.refresh();
            }
        }, REFRESH_INTERVAL));
    }
}
