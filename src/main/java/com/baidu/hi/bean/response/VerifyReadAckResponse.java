package com.baidu.hi.bean.response;

/**
 * Answer to msg:verify_read_ack; only the code counts.
 */
public class VerifyReadAckResponse extends BaseResponse {

    public VerifyReadAckResponse(BaseResponse response) {
        super(response);
    }
}
