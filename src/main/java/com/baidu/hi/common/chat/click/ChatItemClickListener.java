/*
 * Base class for the chat-item click listeners here. The constructor keeps the context and the
 * item, and takes a snapshot of the item's ChatInformation once, only when the item is non-null.
 * The default onClick ends any text selection and dismisses the shared popup. The subclasses shown
 * override onClick without calling super.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.widget.SelectableTextViewWrapper;

abstract class ChatItemClickListener implements View.OnClickListener {
    final Context context;
    final BaseChatListItem chatItem;
    /**
     * Stays null when the listener is built with a null item. It is not refreshed if the item
     * later shows a different message.
     */
    ChatInformation chatInformation;

    ChatItemClickListener(Context context, BaseChatListItem chatItem) {
        this.context = context;
        this.chatItem = chatItem;
        if (chatItem != null) {
            chatInformation = chatItem.getChatInformation();
        }
    }

    @Override
    public void onClick(View view) {
        SelectableTextViewWrapper.stopSelectAction();
        PopupManager.getInstance().dismiss();
    }
}
