/*
 * Tracks the messages picked in a multi-select, keeping a parallel list of their ids plus the
 * message that was clicked.
 */
package com.baidu.hi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 长按消息后批量选择的数据对象
 *
 */

public class MsgBatchSelectInfo {
    private final List<ChatInformation> selectedMessages = new ArrayList<>();
    private final List<Long> selectedIds = new ArrayList<>();
    private ChatInformation clickedMessage;

    public void setClickedMessage(final ChatInformation clickedMessage) {
        this.clickedMessage = clickedMessage;
    }



    /**
     * The cap of 100 is checked only here; addSelected does not check it.
     */
    public boolean canAddMore() {
        return selectedMessages.size() < 100;
    }

    public boolean addSelected(final ChatInformation message) {
        if (message == null) {
            return false;
        }
        // ArrayList.add returns true, so both lists grow together; adding the same message twice
        // stores it twice.
        return selectedMessages.add(message) && selectedIds.add(message.getMsgId());
    }

    public boolean removeSelected(final ChatInformation message) {
        if (message == null) {
            return false;
        }
        // Long.valueOf makes this remove(Object), not remove(int index); if the message is not
        // found, the id list is left untouched.
        return selectedMessages.remove(message) && selectedIds.remove(Long.valueOf(message.getMsgId()));
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public List<ChatInformation> getSelectedMessages() {
        return selectedMessages;
    }

    @Override
    public String toString() {
        return "MsgBatchSelectInfo{" +
                "longClickedMsg=" + clickedMessage +
                ", batchSelectChatInformations=" + selectedMessages +
                '}';
    }

}
