/*
 * Carries the result of loading a receipt's detail: flags for success, deletion and read state,
 * the read and unread counts, the people in each group as a list of arrays, the other party in a
 * one-to-one chat, the raw ReceiptDetailData, and a current and an old ChatInformation. It is a
 * plain holder whose fields stay false, 0 or null until set. A consumer should therefore check
 * isSuccess and check the lists for null before reading them.
 */
package com.baidu.hi.receipt;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact2;

import java.util.List;

/**
 * 服务器回来的回执详情 (事件总线上的事件): 已读/未读人数与按行分组的人, 单聊时的对方.
 */
public class ReceiptMsgDetailGettedEvent {
    private boolean success;
    private boolean deleted;
    private boolean readed;
    /**
     * The counts are stored separately from the lists, and nothing here keeps them equal to the
     * number of people in reads and unReads.
     */
    private int readCount;
    private int unreadCount;
    /**
     * Each array is one row of people; whoever fills the event decides how long each row is.
     */
    private List<ReceiptDetailPersonData[]> reads;
    private List<ReceiptDetailPersonData[]> unReads;
    private Contact2 friends;
    /**
     * Keeps the raw id lists next to the grouped rows; its members list lines up index by index
     * with readIds.
     */
    private ReceiptDetailData detail;
    private ChatInformation chatInformation;
    /**
     * Held separately from chatInformation; either may be null.
     */
    private ChatInformation oldChatInformation;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<ReceiptDetailPersonData[]> getReads() {
        return reads;
    }

    public void setReads(List<ReceiptDetailPersonData[]> reads) {
        this.reads = reads;
    }

    public List<ReceiptDetailPersonData[]> getUnReads() {
        return unReads;
    }

    public void setUnReads(List<ReceiptDetailPersonData[]> unReads) {
        this.unReads = unReads;
    }

    public Contact2 getFriends() {
        return friends;
    }

    public void setFriends(Contact2 friends) {
        this.friends = friends;
    }

    public ReceiptDetailData getDetail() {
        return detail;
    }

    public void setDetail(ReceiptDetailData detail) {
        this.detail = detail;
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    public void setChatInformation(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    public ChatInformation getOldChatInformation() {
        return oldChatInformation;
    }

    public void setOldChatInformation(ChatInformation oldChatInformation) {
        this.oldChatInformation = oldChatInformation;
    }
}
