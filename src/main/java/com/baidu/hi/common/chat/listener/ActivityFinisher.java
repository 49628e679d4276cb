/*
 * Lets a caller ask its owner to close, through a single finish call.
 */
package com.baidu.hi.common.chat.listener;

public interface ActivityFinisher {
    /**
     * finish
     */
    void finish();
}
