/*
 * Builds a ChatMessage2 from the base response through setResponse and marks it as a single
 * message; unlike MsgNotifyResponse, it does not copy extraInfo.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatMessage2;

public class SingleMsgResponse extends BaseResponse {

    public final ChatMessage2 message;

    public SingleMsgResponse(final BaseResponse response) {
        super(response);

        message = new ChatMessage2();
        xml = response.getXml();
        message.setResponse(response);
        message.singleMsg = true;
    }

}
