package com.baidu.hi.utils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.listener.UpdateListDataListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads a list off the main thread and hands it to the listener on the main thread. While the
 * list is busy (e.g. scrolling) a loaded result waits and is handed over when it is idle again.
 */
public abstract class DataListLoader<T> {
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private final UpdateListDataListener<T> listener;
    private Future<?> task;
    private boolean busy;
    private List<T> pending;
    private boolean pendingUpdate;
    private int generation;

    protected DataListLoader(UpdateListDataListener<T> listener) {
        this.listener = listener;
    }

    /** Loads; the listener is told of the update after the new data. */
    public synchronized void startLoading() {
        load(true);
    }

    /** Reloads; the listener is told of the update after the new data if the list had data. */
    public synchronized void updateTaskListData() {
        load(!listener.isListEmpty());
    }

    private void load(final boolean update) {
        cancelLoading();
        final int gen = generation;
        task = LOADER.submit(new Runnable() {
            @Override
            public void run() {
                final List<T> data = listener.loadListData(0);
                HiApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (DataListLoader.this) {
                            if (gen == generation) {
                                deliver(data, update);
                            }
                        }
                    }
                });
            }
        });
    }

    private synchronized void deliver(List<T> data, boolean update) {
        if (busy) {
            pending = data;
            pendingUpdate = update;
            return;
        }
        listener.onListDataLoaded(data);
        if (update) {
            listener.onListDataUpdated();
        }
    }

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
        if (!busy && pending != null) {
            List<T> data = pending;
            pending = null;
            deliver(data, pendingUpdate);
        }
    }

    public synchronized void cancelLoading() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        generation++;
        pending = null;
    }
}
