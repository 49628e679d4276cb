/*
 * Adds nothing to ChatLeftTextItem; a chart message on the left is built and bound exactly like a
 * text row.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 左边的图表消息: 按文字消息显示它的显示文字.
 */
public class ChatLeftChartItem extends ChatLeftTextItem {
    public ChatLeftChartItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }
}
