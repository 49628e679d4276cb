/*
 * Abstract base for right-side rows whose content view and bubble are one LinearLayout; subclasses
 * assign contentLayout in createView, and no placeholder view exists.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.hi.widget.ChatListView;

/**
 * 普通消息体根类
 */
public abstract class RightLinearItem extends ChatAppItemBase {

    /**
     * Null until a subclass sets it, so both getters return null before then.
     */
    LinearLayout contentLayout;

    RightLinearItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }

    @Override
    public View getContentView() {
        return contentLayout;
    }

    @Override
    public View getBubbleView() {
        return contentLayout;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }
}
