/*
 * Base for chat-item long-press listeners: it stores the context, the list item and that item's
 * ChatInformation at construction. Every subclass here except SelectableTextLongClick calls its
 * onLongClick first.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.SelectableTextViewWrapper;

/**
 * 聊天页面元素长按
 */
abstract class ChatLongClick implements View.OnLongClickListener{

    final Context context;
    final BaseChatListItem listItem;
    final ChatInformation chatInformation;

    ChatLongClick(Context context, BaseChatListItem listItem) {
        this.context = context;
        this.listItem = listItem;
        // The message is read once, so this field does not follow later changes to what the item
        // returns.
        this.chatInformation = listItem.getChatInformation();
    }

    @Override
    public boolean onLongClick(View v) {

        // Ends any active text selection and marks the item touched; the false returned here is
        // ignored by the subclasses, which return their own result.
        SelectableTextViewWrapper.stopSelectAction();
        listItem.setTouched(true);

        return false;
    }
}
