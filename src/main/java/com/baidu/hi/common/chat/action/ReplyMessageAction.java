/*
 * Asks the chat list's UI controller to show a reply to a message. An optional text is passed
 * along with the message, and it is null when the two-argument constructor is used.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.ChatListView;

public class ReplyMessageAction implements ChatItemAction {

    private final String copyText;
    private final ChatListView chatListView;
    private final ChatInformation chatInformation;

    ReplyMessageAction(ChatListView chatListView, ChatInformation chatInformation) {
        this(chatListView, chatInformation, null);
    }

    ReplyMessageAction(ChatListView chatListView, ChatInformation chatInformation, String copyText) {
        this.chatListView = chatListView;
        this.chatInformation = chatInformation;
        this.copyText = copyText;
    }

    @Override
    public void onClick() {
        // Both the list view and its controller are checked, because either can be missing. In
        // that case the click is ignored.
        if (chatListView != null &&
                        chatListView.getUiController() != null) {
            chatListView.getUiController().showReplyMessage(chatInformation, copyText);
        }
    }
}
