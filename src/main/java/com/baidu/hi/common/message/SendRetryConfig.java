/*
 * Retry policy for message sends: at most one retry, with the timeout set to Long.MAX_VALUE.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.file.retry.RetryPolicy;

/**
 * 用于消息发送失败重试的配置类
 */
class SendRetryConfig extends RetryPolicy {
    public SendRetryConfig() {
        setMaxRetryCount(1);
        setTimeout(Long.MAX_VALUE);
    }
}
