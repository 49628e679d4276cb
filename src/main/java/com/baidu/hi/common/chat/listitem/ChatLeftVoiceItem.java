/*
 * Adds nothing to ChatLeftTextItem; a voice-transcript message on the left is built and bound
 * exactly like a text row.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 左边的语音转写消息: 按文字消息显示它的显示文字.
 */
public class ChatLeftVoiceItem extends ChatLeftTextItem {
    public ChatLeftVoiceItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }
}
