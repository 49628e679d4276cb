/*
 * A sent card row that adds nothing to RightTextListItem; its constructor passes its arguments
 * straight to the parent.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 右边的卡片消息: 按文字消息显示它的显示文字.
 */
public class RightCardListItem extends RightTextListItem {
    public RightCardListItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }
}
