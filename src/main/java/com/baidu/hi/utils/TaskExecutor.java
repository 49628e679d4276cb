package com.baidu.hi.utils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.dispatcher.MessageDispatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Shared thread pools: a pool for background work, one serial queue, a timer, and the main thread. */
public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private static final MessageDispatcher DISPATCHER = new MessageDispatcher();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    /** The serial queue that message and file sending transactions run on. */
    public static MessageDispatcher getDispatcher() {
        return DISPATCHER;
    }

    /** The pool that execute runs on. */
    public ExecutorService getExecutor() {
        return pool;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    /** Runs tasks one after another, in the order given. */
    public void executeInQueue(Runnable task) {
        queue.execute(task);
    }

    public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        return timer.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelayMillis, long periodMillis) {
        return timer.scheduleAtFixedRate(task, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public void post(Runnable task) {
        HiApplication.getMainHandler().post(task);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        HiApplication.getMainHandler().postDelayed(task, delayMillis);
    }
}
