package com.baidu.hi.bean.response;

/**
 * msg:verify_read_ack_notify: the verify box was read on another device up to lastBaseMsgId.
 */
public class VerifyReadAckNotifyResponse extends BaseResponse {

    public final long lastBaseMsgId;

    public VerifyReadAckNotifyResponse(BaseResponse response) {
        super(response);
        lastBaseMsgId = response.getLong("s_basemsgid");
    }
}
