package com.baidu.hi.entity;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountManager;

public class ChatMessage2 {

    public BaseResponse response;
    public boolean singleMsg;
    public boolean isRead;
    public boolean needSync;
    public boolean fromDiff;
    public int unreadCount;
    public boolean notifyUser;
    public boolean selected;
    public long msgKeyOne;
    public int flags;
    public String msgBody;
    public int cutCount;
    public String extraInfo;
    public long sMsgId2;
    public int subId;
    public long baseMessageId;
    public long messageId;
    public int msgType;
    public String time;
    public String fromName;
    public boolean inbound;
    public long chatId;
    public long fromId;
    public boolean groupAt;
    public boolean groupAt2;
    public int sortIndex;
    public int receiptFlag;
    public int receiptId;
    public String taskId;
    public String fromType;
    public String followUid;
    public boolean deleted;
    public boolean needsSync;
    public boolean hidden;
    public boolean locked;
    public boolean hasUnreadCountFlag;
    public boolean needReadCheck;
    public long imid;

    /**
     * Fills the message from a msg_notify (or msg_sync, msg_request) packet: the ids and the
     * addressing from its header, the body as it came. inbound (in_out) marks the user's own
     * message, sent from this or another device, as ChatMessage does; the chat is the group for
     * types 2 and 6, else the other person. waitack, the seconds the
     * server waits for the ack, marks a message that must be acked.
     */
    public void setResponse(BaseResponse response) {
        this.response = response;
        msgType = response.getInt("type");
        fromId = response.getLong("from");
        inbound = fromId == AccountManager.getInstance().getCurrentImid();
        chatId = msgType == 2 || msgType == 6 || inbound ? response.getLong("to") : fromId;
        imid = chatId;
        time = response.getString("time");
        msgKeyOne = response.getLong("s_basemsgid");
        sMsgId2 = response.getLong("s_msgid2");
        baseMessageId = response.getLong("basemsgid");
        messageId = response.getLong("msgid");
        subId = response.getInt("subid");
        sortIndex = response.getInt("waitack");
        msgBody = response.getXml();
        extraInfo = response.extraInfo;
    }
}
