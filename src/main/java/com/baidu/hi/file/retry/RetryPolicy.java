package com.baidu.hi.file.retry;

/**
 * How long one attempt may wait and how many attempts a request gets.
 */
public class RetryPolicy {
    private long timeout = 30 * 1000;
    private int maxRetryCount = 1;
    private int retryCount = 0;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * Attempts used so far.
     */
    public int getRetryCount() {
        return retryCount;
    }

    public int getRemainingRetryCount() {
        return maxRetryCount - retryCount;
    }

    public void decreaseRetryCount() {
        retryCount++;
    }
}
