package com.baidu.hi.transaction;

import com.baidu.hi.video.download.TransactionCluster;

import java.util.concurrent.ExecutorService;

/**
 * Runs transaction clusters: gives the executor they run on, and takes a cluster that has to wait
 * and run again later.
 */
public interface TransactionListener {

    ExecutorService getExecutor();

    void onClusterPending(TransactionCluster cluster);
}
