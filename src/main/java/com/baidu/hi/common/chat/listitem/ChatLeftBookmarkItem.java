/*
 * Adds nothing to ChatLeftTextItem; a bookmark message on the left is built and bound exactly like
 * a text row.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 左边的收藏消息: 按文字消息显示它的显示文字.
 */
public class ChatLeftBookmarkItem extends ChatLeftTextItem {
    public ChatLeftBookmarkItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }
}
