/*
 * Base for rows that are not message bubbles. It sets no listeners and returns null for the
 * placeholder, error, bubble and content views, so any caller of these getters must handle null.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.View;

import com.baidu.hi.widget.ChatListView;

/**
 * 列表里不是气泡消息的行 (日期, 通话记录, 未读线, 系统提示): 没有点击、长按、占位和失败视图.
 */
public abstract class ChatListItemBase extends BaseChatListItem {

    public ChatListItemBase(Context context, int position, ChatListView listView) {
        super(context, position, listView);
    }

    @Override
    public void initListener() {
    }

    @Override
    protected View getPlaceholderView() {
        return null;
    }

    @Override
    protected View getErrorView() {
        return null;
    }

    @Override
    protected View getBubbleView() {
        return null;
    }

    @Override
    protected View getContentView() {
        return null;
    }
}
