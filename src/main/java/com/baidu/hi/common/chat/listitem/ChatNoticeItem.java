/*
 * Shows a notice as a centred tip row with type number 26; its text is the message's display text.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 通知: 列表中间的一行小字.
 */
public class ChatNoticeItem extends CenterTipItem {
    public ChatNoticeItem(Context context, int position, ChatListView listView) {
        super(context, position, listView, 26);
    }
}
