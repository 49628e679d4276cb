/*
 * Wraps a reject reply, copying its result code and reading the reason and type integers into
 * private final fields.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

public class RejectResponse extends BaseResponse {
    private final int confType;
    private final int reason;

    public RejectResponse(BaseResponse response) {
        super(response);
        code = response.getCode();
        reason = response.getInt("reason");
        confType = response.getInt("type");
    }
}
