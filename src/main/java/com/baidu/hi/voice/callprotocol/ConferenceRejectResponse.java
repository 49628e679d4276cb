/*
 * Wraps a conference reject message by copying its header fields (message id, uid, type, id, cid
 * and reason) from the base response into final fields. The XML body is stored but not parsed.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

public class ConferenceRejectResponse extends BaseResponse {

    public final long baseMsgId;

    public final long uid;

    public final int confType;

    public final long id;

    public final long cid;

    public final int reason;

    public ConferenceRejectResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        baseMsgId = response.getLong("s_basemsgid");
        uid = response.getLong("uid");
        confType = response.getInt("type");
        id = response.getLong("id");
        cid = response.getLong("cid");
        reason = response.getInt("reason");
    }

}
