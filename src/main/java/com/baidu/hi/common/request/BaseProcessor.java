package com.baidu.hi.common.request;

import com.baidu.hi.file.retry.RetryConfig;
import com.baidu.hi.utils.LogUtil;

/**
 * Carries out one request with the retry settings given to it.
 */
public abstract class BaseProcessor {

    private RetryConfig retryConfig;

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    public RetryConfig getRetryConfig() {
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
