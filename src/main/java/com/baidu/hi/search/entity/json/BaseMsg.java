/*
 * Holds the data for one message returned by search: a count, two message ids, suid, receiver and
 * sender ids, group id, type, body text and two trim flags. It has no logic beyond field access.
 * toString prints every field in one line for logging.
 */
package com.baidu.hi.search.entity.json;

/**
 * 各条消息对应实体
 */
public class BaseMsg {
    private int count;
    private long msgId;
    private long sBaseMsgId;
    private String body;
    private boolean startTrimed;
    private boolean endTrimed;
    private long suid;
    private long to;
    private long from;
    private long gid;
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public long getSuid() {
        return suid;
    }

    public void setSuid(long suid) {
        this.suid = suid;
    }

    public long getTo() {
        return to;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    /**
     * The accessor names keep the lowercase s after get and set, matching the field name
     * sBaseMsgId. Any code that looks these up by name depends on that spelling.
     */
    public long getsBaseMsgId() {
        return sBaseMsgId;
    }

    public void setsBaseMsgId(long sBaseMsgId) {
        this.sBaseMsgId = sBaseMsgId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isStartTrimed() {
        return startTrimed;
    }

    public void setStartTrimed(boolean startTrimed) {
        this.startTrimed = startTrimed;
    }

    public boolean isEndTrimed() {
        return endTrimed;
    }

    public void setEndTrimed(boolean endTrimed) {
        this.endTrimed = endTrimed;
    }

    @Override
    public String toString() {
        // The output labels msgId as sMsgId, so log lines show that label and not the field name.
        return "BaseMsg [count=" + count + ", sMsgId=" + msgId + ", sBaseMsgId=" + sBaseMsgId + ", body=" + body
                + ", startTrimed=" + startTrimed + ", endTrimed=" + endTrimed + ", suid=" + suid + ", to=" + to + ", from="
                + from + ", gid=" + gid + ", type=" + type + "]";
    }
}
