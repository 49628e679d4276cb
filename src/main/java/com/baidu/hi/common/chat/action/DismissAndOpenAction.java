/*
 * Hides the chat input, refreshes the list item, and then starts batch selection with this item's
 * message. The message is read from the list item when the action is built, not when it is
 * clicked.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.MessageLogic;

public class DismissAndOpenAction implements ChatItemAction {

    private final ChatInformation chatInformation;
    private final BaseChatListItem listItem;

    public DismissAndOpenAction(BaseChatListItem listItem) {
        this.listItem = listItem;
        this.chatInformation = listItem.getChatInformation();
    }

    @Override
    public void onClick() {
        if (listItem != null) {
            listItem.hideInputAndRefresh();
            MessageLogic.getInstance().startBatchSelect(chatInformation);
        }
    }
}
