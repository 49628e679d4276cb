package com.baidu.hi.entity;

import com.baidu.hi.bean.response.BaseResponse;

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

    public void setResponse(BaseResponse response) {
        this.response = response;
    }
}
