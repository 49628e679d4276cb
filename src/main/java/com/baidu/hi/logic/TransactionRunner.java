package com.baidu.hi.logic;

import com.baidu.hi.transaction.TransactionListener;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.video.download.TransactionCluster;

import java.util.concurrent.ExecutorService;

/**
 * Runs video transaction clusters and downloads on TaskExecutor's pool. A cluster that has to wait
 * (its element returned 4 and marked it cached) is run again, and then goes on from that element.
 */
public final class TransactionRunner implements TransactionListener {

    private static final TransactionRunner INSTANCE = new TransactionRunner();

    private TransactionRunner() {
    }

    public static TransactionRunner getInstance() {
        return INSTANCE;
    }

    @Override
    public ExecutorService getExecutor() {
        return TaskExecutor.getInstance().getExecutor();
    }

    @Override
    public void onClusterPending(TransactionCluster cluster) {
        TaskExecutor.getInstance().execute(cluster);
    }
}
