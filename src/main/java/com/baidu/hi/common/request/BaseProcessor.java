package com.baidu.hi.common.request;

import com.baidu.hi.file.retry.RetryPolicy;
import com.baidu.hi.utils.LogUtil;

/**
 * Carries out one request with the retry settings given to it.
 */
public abstract class BaseProcessor {

    private RetryPolicy retryConfig;

    public void setRetryConfig(RetryPolicy retryConfig) {
        this.retryConfig = retryConfig;
    }

    public RetryPolicy getRetryConfig() {
        return retryConfig;
    }

    public abstract String getProcessorName();

    /**
     * Does the work; null when the result comes later through callbacks.
     */
    protected abstract Object buildResult();

    public Object execute() {
        LogUtil.d("BaseProcessor", "execute " + getProcessorName());
        return buildResult();
    }
}
