/*
 * Consumes a long press without showing any menu; it runs only the base class's onLongClick and
 * returns true.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;

/**
 * 空操作
 */
class EmptyOnLongClick extends ChatLongClick {

    EmptyOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);
        return true;
    }
}
