package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * Keeps only the result code from the generic response.
 */
public class SignalAckResponse extends BaseResponse {

    public SignalAckResponse(BaseResponse response) {
        super(response);
        code = response.getCode();
    }
}
