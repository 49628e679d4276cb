package com.baidu.hi.bean.response;

/**
 * Answer to msg:msg_receipt_ack; only the code counts.
 */
public class MsgReceiptAckResponse extends BaseResponse {

    public MsgReceiptAckResponse(BaseResponse response) {
        super(response);
    }
}
