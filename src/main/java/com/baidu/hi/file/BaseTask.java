package com.baidu.hi.file;

import com.baidu.hi.file.retry.RetryPolicy;
import com.baidu.hi.http.HttpHeader;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A request run on the caller's thread: getResult() builds the result once and blocks until it is
 * there. Answers that arrive on other threads wake the waiter through notifyResult.
 */
public abstract class BaseTask<T> {
    private RetryPolicy retryPolicy = new RetryPolicy();
    private volatile CountDownLatch latch;
    private volatile boolean timeout;
    private boolean started;
    private Object result;
    private List<HttpHeader> headers;
    private int responseCode;

    public abstract String getProcessorName();

    protected abstract Object createResult();

    public synchronized Object getResult() {
        if (!started) {
            started = true;
            result = createResult();
        }
        return result;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    protected void prepareWait() {
        timeout = false;
        latch = new CountDownLatch(1);
    }

    protected void await() throws InterruptedException {
        CountDownLatch l = latch;
        if (l != null) {
            if (!l.await(retryPolicy.getTimeout(), TimeUnit.MILLISECONDS)) {
                timeout = true;
            }
        }
    }

    protected boolean isTimeout() {
        return timeout;
    }

    /**
     * Wakes the waiting thread; false marks the wait as failed, as a timeout does.
     */
    protected void notifyResult(boolean received) {
        timeout = !received;
        CountDownLatch l = latch;
        if (l != null) {
            l.countDown();
        }
    }

    public List<HttpHeader> getHeaders() {
        return headers;
    }

    protected void setHeaders(HttpHeader[] headers) {
        this.headers = headers == null ? null : Arrays.asList(headers);
    }

    public int getResponseCode() {
        return responseCode;
    }

    protected void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
