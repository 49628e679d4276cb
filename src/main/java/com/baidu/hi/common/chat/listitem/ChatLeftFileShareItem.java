/*
 * Adds nothing to ChatLeftTextItem; a file-share message on the left is built and bound exactly
 * like a text row.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 左边的文件分享消息: 按文字消息显示它的显示文字.
 */
public class ChatLeftFileShareItem extends ChatLeftTextItem {
    public ChatLeftFileShareItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }
}
