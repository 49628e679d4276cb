package com.baidu.hi.file.transaction;

/**
 * A runnable transfer step with a name, sub-task cancellation and release.
 */
public interface TransactionTask extends Runnable {
    String getName();

    void cancelSubTasks() throws Exception;

    void release();

}
