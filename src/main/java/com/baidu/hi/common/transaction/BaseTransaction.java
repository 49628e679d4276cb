package com.baidu.hi.common.transaction;

import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One step of work run on a dispatcher thread: checks its parameters, runs, and cleans up. It
 * can be stopped before it runs or cancelled while it waits on a request.
 */
public abstract class BaseTransaction implements Runnable {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int transactionId = nextId.getAndIncrement();
    private volatile boolean stopped;

    public int getTransactionId() {
        return transactionId;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Stops the transaction and cancels the request it waits on.
     */
    public void cancelTransaction() {
        stopped = true;
        cancelRequest();
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }
        try {
            if (validateParams()) {
                int code = runTransaction();
                LogUtil.d("BaseTransaction", getTransactionName() + " finished: " + code);
            } else {
                LogUtil.e("BaseTransaction", getTransactionName() + " has bad parameters");
            }
        } catch (Exception e) {
            LogUtil.e("BaseTransaction", getTransactionName() + " failed (listener " + getListener() + "): " + e);
        } finally {
            onCleanup();
        }
    }

    protected boolean validateParams() {
        return true;
    }

    /**
     * @return the transaction code, 200 on success
     */
    protected abstract int runTransaction() throws Exception;

    /**
     * The listener told of the result, null for transactions nobody waits on.
     */
    protected TransactionCallback getListener() {
        return null;
    }

    public abstract String getTransactionName();

    public void onCleanup() {
    }

    public void cancelRequest() {
    }

    @Override
    public String toString() {
        return "BaseTransaction{id=" + transactionId + ", stopped=" + stopped + "}";
    }
}
