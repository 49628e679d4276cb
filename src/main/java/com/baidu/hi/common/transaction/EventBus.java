package com.baidu.hi.common.transaction;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs the network requests of transactions: submit runs a request on the request threads and
 * returns when it is done or cancelled; cancel stops a submitted request.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final ExecutorService requests = Executors.newCachedThreadPool();
    private final Map<Runnable, Future<?>> running = new ConcurrentHashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void submit(Runnable request) {
        FutureTask<Void> future = new FutureTask<>(request, null);
        running.put(request, future);
        requests.execute(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
        } catch (ExecutionException | CancellationException e) {
            // The request keeps its own failure state for the caller to read.
        } finally {
            running.remove(request);
        }
    }

    public void cancel(Runnable request) {
        Future<?> future = running.remove(request);
        if (future != null) {
            future.cancel(true);
        }
    }
}
