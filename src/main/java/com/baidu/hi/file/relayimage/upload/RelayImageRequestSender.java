/*
 * Base task that turns a callback-driven request into a blocking call with retries. Each attempt
 * arms a wait, calls load(), and blocks in await() until the listener reports a result or the
 * retry policy's timeout expires. Waiting and timeouts are handled by BaseTask.
 */
package com.baidu.hi.file.relayimage.upload;

import com.baidu.hi.file.BaseTask;
import com.baidu.hi.file.relayimage.request.RelayImageRequest;
import com.baidu.hi.utils.LogUtil;

abstract class RelayImageRequestSender<T> extends BaseTask<T> {

    /**
     * Every sender uses the one-minute, two-retry relay policy.
     */
    RelayImageRequestSender() {
        setRetryPolicy(new RelayImageTimeoutHandler());
    }

    /**
     * Returns true as soon as one attempt ends without a timeout, whatever the listener reported.
     * Each timeout uses up one retry, and a null request only uses up retries.
     */
    boolean sendRequest(RelayImageRequest requestObject) {
        while (getRetryPolicy().getRemainingRetryCount() > 0) {
            if (requestObject != null) {
                // The wait is armed before load(), so that a result notified during load() is not
                // missed.
                prepareWait();
                requestObject.load();
                try {
                    await();
                } catch (InterruptedException e) {
                    LogUtil.e(getProcessorName(), "sendRelayImageRequest exception.", e);
                    // Restores the interrupt flag for the caller and gives up without trying
                    // again.
                    Thread.currentThread().interrupt();
                    return false;
                }
                if (!isTimeout()) {
                    LogUtil.i(getProcessorName(), "sendRelayImageRequest request: " + requestObject.getRequestName() + " receive result: " + getResult());
                    return true;
                }
            }
            getRetryPolicy().decreaseRetryCount();
            LogUtil.i(getProcessorName(), "sendRelayImageRequest network timeout, request: "
                    + (requestObject == null ? "" : requestObject.getRequestName()));
        }
        LogUtil.i(getProcessorName(), "sendRelayImageRequest retry timeout, request: "
                + (requestObject == null ? "" : requestObject.getRequestName()));
        return false;
    }


}
