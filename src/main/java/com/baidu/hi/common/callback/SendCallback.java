package com.baidu.hi.common.callback;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.message2.BaseMessage;

/**
 * Told how sending a message went.
 */
public interface SendCallback {

    /**
     * @param result 1 sent, 0 failed
     */
    void onSendResult(BaseMessage message, int result);

    /**
     * The server asked for a verify code before sending.
     *
     * @param result 1 the code came with the answer, 4 its image is being fetched, 0 failed
     */
    void onVerifyResult(BaseMessage message, VerifyResponse response, int result);
}
