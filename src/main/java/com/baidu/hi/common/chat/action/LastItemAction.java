/*
 * When a message has a pending action, passes it to ChatMessageLogic.handleAction along with
 * whether it is effectively the last item in the adapter's list.
 */
package com.baidu.hi.common.chat.action;

import android.support.annotation.NonNull;

import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ChatMessageLogic;
import com.baidu.hi.widget.ChatListView;

/**
 * 消息项-处理信息中的动作
 *
 */
public class LastItemAction implements ChatItemAction {

    @NonNull
    private final ChatInformation chatInformation;

    @NonNull
    private final ChatListAdapter adapter;

    private final int position;

    public LastItemAction(@NonNull final ChatInformation chatInformation,
                          @NonNull final ChatListView chatListView, final int position) {
        this.chatInformation = chatInformation;
        // The adapter is captured at construction, and its message list is read again at each
        // click.
        this.adapter = chatListView.getListAdapter();
        this.position = position;
    }


    @Override
    public void onClick() {
        if (chatInformation.hasPendingAction()) {
            boolean lastItem;
            // An item counts as last if it is at the final index, or second to last when the final
            // item is a tip message. With 10 messages, position 8 and a tip at index 9, the result
            // is true.
            if (position == adapter.getMessages().size() - 1) {
                lastItem = true;
            } else {
                ChatInformation lastChatInfo = adapter.getMessages().get(adapter.getMessages().size() - 1);
                lastItem = (lastChatInfo != null && lastChatInfo.isTipMessage() && position == adapter.getMessages().size() - 2);
            }
            ChatMessageLogic.getInstance().handleAction(chatInformation, false, lastItem);
        }
    }
}
