package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

public class ConferenceRejectResponse extends BaseResponse {

    public final long baseMsgId;

    public final long uid;

    public final int confType;

    public final long id;

    public final long cid;

    public final int reason;

    /**
     * All fields are final and read once here. The body is kept as received and never parsed.
     */
    public ConferenceRejectResponse(BaseResponse response) {
        super(response);
        body = response.getBody();
        baseMsgId = response.getLongValue("s_basemsgid");
        uid = response.getLongValue("uid");
        confType = response.getIntValue("type");
        id = response.getLongValue("id");
        cid = response.getLongValue("cid");
        reason = response.getIntValue("reason");
    }

}
