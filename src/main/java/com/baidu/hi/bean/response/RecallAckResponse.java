package com.baidu.hi.bean.response;

/**
 * Answer to msg:msg_cancel (recall).
 */
public class RecallAckResponse extends BaseResponse {

    public RecallAckResponse(BaseResponse response) {
        super(response);
    }

    /** The recalled message's ids as the server names them, for the log. */
    public String getSummary() {
        return "type=" + getString("type") + " to=" + getString("to") + " s_basemsgid=" + getString("s_basemsgid");
    }
}
