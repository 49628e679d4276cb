/*
 * Pin-to-top record for one chat, keyed by chatId and chatType. It keeps isTop, topStatus and
 * topState as separate int fields alongside topTime and a name. Callers read and write them
 * through the plain getters and setters.
 */
package com.baidu.hi.entity;

public class ChatTopStatus {

    public int isTop;
    public long chatId;
    public int chatType;
    public int topStatus;
    public int topState;
    public long topTime;
    public String name;

    public ChatTopStatus() {
    }

    /**
     * Sets only the key pair; the other fields stay 0 or null until their setters run.
     */
    public ChatTopStatus(long chatId, int chatType) {
        this.chatId = chatId;
        this.chatType = chatType;
    }

    public long getChatId() {
        return chatId;
    }

    public int getChatType() {
        return chatType;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public String getName() {
        return name;
    }

    public void setTopState(int topState) {
        this.topState = topState;
    }

    public int getTopStatus() {
        return topStatus;
    }

    public void setTopStatus(int topStatus) {
        this.topStatus = topStatus;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }
}
