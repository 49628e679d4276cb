/*
 * Describes one read notification for a message that asked for a receipt: the chat, the message
 * ids, who read it, who sent it and how many have still not read. Despite its name, getJson
 * renders these fields as one self-closing receipt XML element, and toString adds the msgKeyOne
 * key after that element. isTheSender compares the sender with the account currently logged in.
 * The class is Serializable so the whole object can be passed as one value.
 */
package com.baidu.hi.receipt;

import com.baidu.hi.common.AccountManager;

import java.io.Serializable;

/**
 * 回执消息已读通知: 某条要求回执的消息被某人读了. 作为消息体保存时写成 receipt 节点.
 */
public class MsgReceiptReadNotify implements Serializable {
    private int chatType;
    private long chatId;
    private long msgId2;
    private long sBaseMsgId;
    private long reader;
    private long sender;
    /**
     * The unread count as carried by the notification; it is written to the unread attribute and
     * is not recomputed here.
     */
    private int unReadCount;
    /** 通知所指消息的 key (N 包的 s_basemsgid). */
    public long msgKeyOne;

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getMsgId2() {
        return msgId2;
    }

    public void setMsgId2(long msgId2) {
        this.msgId2 = msgId2;
    }

    public long getsBaseMsgId() {
        return sBaseMsgId;
    }

    public void setsBaseMsgId(long sBaseMsgId) {
        this.sBaseMsgId = sBaseMsgId;
    }

    public long getReader() {
        return reader;
    }

    public void setReader(long reader) {
        this.reader = reader;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    /** 当前账号是回执消息的发送者. */
    public boolean isTheSender() {
        // True only when sender equals the current account's imid; an unset sender of 0 matches
        // only if the current imid is also 0.
        return sender == AccountManager.getInstance().getCurrentImid();
    }

    /** 消息体: receipt 节点, ReceiptParser.parseReadNotify 读回. */
    public String getJson() {
        // Values are concatenated without escaping, which keeps the element well-formed only
        // because every field is a number. Example: chatType 2 and chatId 5 give an element
        // starting with receipt type="2" chat_id="5".
        return "<receipt type=\"" + chatType + "\" chat_id=\"" + chatId + "\" s_msgid2=\"" + msgId2
                + "\" s_basemsgid=\"" + sBaseMsgId + "\" reader=\"" + reader + "\" sender=\"" + sender
                + "\" unread=\"" + unReadCount + "\"/>";
    }

    @Override
    public String toString() {
        // msgKeyOne is not part of the element, so it shows up only in this log text.
        return "MsgReceiptReadNotify" + getJson() + " msgKeyOne=" + msgKeyOne;
    }
}
