/*
 * Wraps a message notice as a ChatMessage2 filled by setResponse from the base response, and also
 * copies its extra info and XML.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatMessage2;

/**
 * 消息通知的封装.
 *
 */
public class MsgNotifyResponse extends BaseResponse {

    public final ChatMessage2 message;

    public MsgNotifyResponse(final BaseResponse response) {
        super(response);

        message = new ChatMessage2();

        extraInfo = response.extraInfo;
        xml = response.getXml();

        message.setResponse(response);
    }

    @Override
    public String toString() {
        // Prints the message first, then the base class's own text.
        final StringBuilder s = new StringBuilder();
        s.append("MsgNotifyResponse{");
        s.append("mn=");
        s.append(message);
        s.append("} ");
        s.append(super.toString());
        return s.toString();
    }
}
