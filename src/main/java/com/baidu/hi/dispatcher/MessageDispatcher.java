package com.baidu.hi.dispatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs message and file sending work (transactions) one after another, in the order handed in.
 */
public class MessageDispatcher {

    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    public void execute(Runnable task) {
        queue.execute(task);
    }
}
