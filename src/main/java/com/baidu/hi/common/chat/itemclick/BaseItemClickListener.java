/*
 * Common base for the item click listeners. It keeps the context, the list item and the chat
 * message, read from the item once at construction, for subclasses to use in onClick.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;

/**
 * 为给定消息的条目绑定点击动作抽象类
 *
 */
abstract class BaseItemClickListener implements View.OnClickListener {
    final Context context;
    final BaseChatListItem listItem;
    final ChatInformation chatInformation;

    /**
     * 构造函数
     *
     * @param context  上下文环境
     * @param listItem 条目
     */
    BaseItemClickListener(Context context, BaseChatListItem listItem) {
        this.context = context;
        this.listItem = listItem;
        this.chatInformation = listItem.getChatInformation();
    }

}
