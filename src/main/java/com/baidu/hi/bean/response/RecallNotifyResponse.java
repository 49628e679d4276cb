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
        long to = response.getLong("to");
        // In a single chat the conversation is the sender's; in a group it is the group.
        chatId = (msgType == 2 || msgType == 6) ? to : from;
        baseMsgId = response.getLong("s_basemsgid");
        msgId2 = response.getLong("s_msgid2");
    }

    public String getDebugInfo() {
        return "type=" + msgType + " chat=" + chatId + " from=" + from + " s_basemsgid=" + baseMsgId;
    }
}
