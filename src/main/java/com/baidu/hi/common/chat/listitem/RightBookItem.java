/*
 * Adds nothing to RightTextListItem; a book-share message on the right is built and bound exactly
 * like a text row.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 右边的书籍分享消息: 按文字消息显示它的显示文字.
 */
public class RightBookItem extends RightTextListItem {
    public RightBookItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }
}
