/*
 * Retry policy for relay image requests: a 60,000 ms timeout and at most two retries.
 */
package com.baidu.hi.file.relayimage.upload;

import com.baidu.hi.file.retry.RetryPolicy;

class RelayImageTimeoutHandler extends RetryPolicy {

    public RelayImageTimeoutHandler() {
        setTimeout(1000 * 60);
        setMaxRetryCount(2);
    }

}
