package com.baidu.hi.bean.response;

/**
 * msg:msg_cancel_notify: a message was recalled by its sender (from); msgType and chatId name
 * the conversation, baseMsgId and msgId2 the message.
 */
public class RecallNotifyResponse extends BaseResponse {

    public final int msgType;

    public final long chatId;

    public final long from;

    public final long baseMsgId;

    public final long msgId2;

    public RecallNotifyResponse(BaseResponse response) {
        super(response);
        msgType = response.getInt("type");
        from = response.getLong("from");
        // The message's addressee: the group, or in a single chat the user it went to (the current
        // user, unless the notify tells the sender's own devices).
        chatId = response.getLong("to");
        baseMsgId = response.getLong("s_basemsgid");
        msgId2 = response.getLong("s_msgid2");
    }

    public String getDebugInfo() {
        return "type=" + msgType + " chat=" + chatId + " from=" + from + " s_basemsgid=" + baseMsgId;
    }
}
