/*
 * Sends one FShareLoader request on the task's thread and blocks until the loader answers, the
 * wait times out or the task is cancelled. createResult hooks both loader callbacks to
 * onLoaderResponse, which stores the status and body and ends the wait; waitForLoader repeats
 * timed-out attempts while the retry policy has attempts left. The stored answer then goes to the
 * subclass's parseResponse, and failures are marked on the returned response through respCode.
 * cancel may come from another thread and stops whichever loader is running.
 */
package com.baidu.hi.file.fileshare.task;

import android.text.TextUtils;

import com.baidu.hi.file.BaseTask;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareLoaderListener;
import com.baidu.hi.file.fileshare.response.FShareResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * Runs one FShareLoader and waits for its answer. Subclasses either override createResult or give
 * the loader and the response type through the (loader) constructor and parseResponse.
 */
public abstract class FShareTask<T> extends BaseTask<T> {
    /**
     * The loader given at construction; createResult and execute use it.
     */
    private FShareLoader loader;
    /**
     * The loader most recently started, volatile because cancel reads it from another thread.
     */
    private volatile FShareLoader running;
    private int statusCode;
    private String responseBody;

    protected FShareTask() {
    }

    protected FShareTask(FShareLoader loader) {
        this.loader = loader;
    }

    /**
     * Builds the response from a 200 answer's body.
     */
    protected FShareResponse parseResponse(String body) {
        return null;
    }

    @Override
    public String getProcessorName() {
        return getClass().getSimpleName();
    }

    /**
     * Starts the request; called by waitForLoader after the wait is armed.
     */
    protected void execute() {
        executeLoader(loader);
    }

    @Override
    protected Object createResult() {
        // Success and failure both go to onLoaderResponse, so createResult tells them apart only
        // by status code and body.
        loader.setListener(new FShareLoaderListener() {
            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, String body) {
                onLoaderResponse(statusCode, headers, body);
            }

            @Override
            public void onFailure(int statusCode, HttpHeader[] headers, String body) {
                onLoaderResponse(statusCode, headers, body);
            }
        });
        FShareResponse response;
        // createResult sets respCode on what parseResponse returns, so every subclass that uses it
        // must override parseResponse to return a response, also for a null body.
        if (!waitForLoader(loader)) {
            response = parseResponse(null);
            response.respCode = FShareRespCode.SEND_TIMEOUT;
        } else if (getStatusCode() == 200 && !TextUtils.isEmpty(getResponseBody())) {
            response = parseResponse(getResponseBody());
        } else {
            response = parseResponse(null);
            // A stored status of -1 is read as a network failure; any other non-200 status becomes
            // UNKNOWN.
            response.respCode = getStatusCode() == -1 ? FShareRespCode.GET_NETWORK_ERROR : FShareRespCode.UNKNOWN;
        }
        return response;
    }

    protected void executeLoader(FShareLoader loader) {
        // Recorded before load so a cancel during the request reaches this loader.
        running = loader;
        loader.load();
    }

    /**
     * Runs the request, again after a timeout while the retry policy allows. False when no answer
     * came or the loader was cancelled.
     */
    protected boolean waitForLoader(FShareLoader loader) {
        // Example: with two attempts remaining, a first timeout uses one and a second attempt is
        // sent; if that times out too, none remain and the method returns false. A cancelled
        // loader stops the loop before another send.
        while (getRetryPolicy().getRemainingRetryCount() > 0 && !loader.canceled) {
            prepareWait();
            execute();
            try {
                await();
            } catch (InterruptedException e) {
                // An interrupted wait gives up without using a retry.
                return false;
            }
            if (!isTimeout()) {
                // Any answer, even an error status, ends the loop; it counts only if the loader
                // was not cancelled meanwhile.
                return !loader.canceled;
            }
            // Only a timeout uses up an attempt.
            getRetryPolicy().decreaseRetryCount();
        }
        return false;
    }

    protected void onLoaderResponse(int statusCode, HttpHeader[] headers, String body) {
        // Stored before notifyResult so createResult reads this status and body once the wait
        // ends.
        this.statusCode = statusCode;
        this.responseBody = body;
        setHeaders(headers);
        setResponseCode(statusCode);
        notifyResult(true);
    }

    protected int getStatusCode() {
        return statusCode;
    }

    protected String getResponseBody() {
        return responseBody;
    }

    public void cancel() {
        // Prefers the loader actually started, falling back to the constructor's loader.
        FShareLoader l = running != null ? running : loader;
        if (l != null) {
            l.cancel();
        }
        // Ends the wait with no answer, so waitForLoader and createResult can finish.
        notifyResult(false);
    }
}
