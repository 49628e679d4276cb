/*
 * Chat list item whose one LinearLayout serves as both content view and bubble view, with no
 * placeholder or error view.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.hi.widget.ChatListView;

public abstract class BaseLinearItem extends ChatRightItemBase {
    /**
     * Holds null by default, so both getters return null until this field is set.
     */
    LinearLayout contentLayout;

    BaseLinearItem(Context context, int layoutRes, ChatListView listView) {
        super(context, layoutRes, listView);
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

    @Override
    public View getErrorView() {
        return null;
    }
}
