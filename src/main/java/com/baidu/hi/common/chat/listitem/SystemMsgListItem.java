/*
 * A CenterTipItem built with 23 as its last constructor argument; tip text and layout come from
 * CenterTipItem.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.widget.ChatListView;

/**
 * 系统提示: 列表中间的一行小字.
 */
public class SystemMsgListItem extends CenterTipItem {
    public SystemMsgListItem(Context context, int position, ChatListView listView) {
        super(context, position, listView, 23);
    }
}
