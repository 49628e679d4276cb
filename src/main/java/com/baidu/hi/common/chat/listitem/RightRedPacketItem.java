/*
 * Red packet rows take all layout and binding from RightTextListItem; the constructor just
 * forwards its three arguments.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 右边的红包消息: 按文字消息显示它的显示文字.
 */
public class RightRedPacketItem extends RightTextListItem {
    public RightRedPacketItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }
}
