/*
 * Carries one load result for a chat list: a main list of ChatInformation items, an optional
 * difference list, and an event type and display mode that both start at 1. ChatMessage input is
 * converted through ChatManager before it is stored, and null or empty input leaves the current
 * lists unchanged.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.transaction.BaseListHolder;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息结果对象
 *
 */
public class MessageBuffer extends BaseListHolder {

    private List<ChatInformation> list;

    private List<ChatInformation> diffList;  // 差集

    private int eventType = 1;

    private int displayMode = 1;

    public List<ChatInformation> getDiffList() {
        return diffList;
    }

    /**
     * Null or empty input is ignored, so an earlier diff list survives; the conversion passes
     * false where setList passes isDesc.
     */
    public void setDiffList(List<ChatMessage> chatMessages) {
        if (null != chatMessages && !chatMessages.isEmpty()) {
            this.diffList = ChatManager.getInstance().toChatInformationList(chatMessages, false, false);
        }
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }


    public int getEventType() {
        return this.eventType;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * @param displayMode 显示方式
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * The list is created lazily on the first non-null item; null items are dropped.
     */
    public void addItem(ChatInformation info) {
        if (null != info) {
            if (null == this.list) {
                this.list = new ArrayList<>();
            }
            this.list.add(info);
        }
    }

    /**
     * The whole list is replaced only for non-empty input, so getList can still return null after
     * this call.
     */
    public void setList(List<ChatMessage> list, boolean isDesc) {
        if (null != list && !list.isEmpty()) {
            this.list = ChatManager.getInstance().toChatInformationList(list, isDesc, false);
        }
    }

    /**
     * Creates the list lazily like addItem and converts the single message before adding it.
     */
    public void addMessage(ChatMessage message) {
        if (null != message) {
            if (null == this.list) {
                this.list = new ArrayList<>();
            }
            ChatInformation chatInformation = ChatManager.getInstance().toChatInformation(message, false);
            this.list.add(chatInformation);
        }
    }

    public boolean isEmpty() {
        return null == list
                || list.isEmpty();
    }

    public List<ChatInformation> getList() {
        return list;
    }
}
