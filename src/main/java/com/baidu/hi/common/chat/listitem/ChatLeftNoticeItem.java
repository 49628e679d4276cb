/*
 * Shows a left-side notice as a centred tip row with type number 8; its text is the message's
 * display text.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 左边的通知: 列表中间的一行小字.
 */
public class ChatLeftNoticeItem extends CenterTipItem {
    public ChatLeftNoticeItem(Context context, int position, ChatListView listView) {
        super(context, position, listView, 8);
    }
}
