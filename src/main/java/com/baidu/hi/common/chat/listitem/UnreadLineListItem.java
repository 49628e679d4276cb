/*
 * A CenterTipItem built with 42 as its last constructor argument that overrides getTipText with a
 * fixed string resource.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

/**
 * 未读消息从这里开始的分隔线.
 */
public class UnreadLineListItem extends CenterTipItem {
    public UnreadLineListItem(Context context, int position, ChatListView listView) {
        super(context, position, listView, 42);
    }

    /**
     * Ignores the row's message and always returns the same resource string.
     */
    @Override
    CharSequence getTipText() {
        return context.getString(R.string.chat_unread_line);
    }
}
