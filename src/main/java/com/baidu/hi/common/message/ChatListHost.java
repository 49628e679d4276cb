/*
 * Declares what a list-based chat screen must expose to message-loading code: its Android context
 * and handler, the unread count, the list view with its adapter and ChatInformation items, title
 * and loading operations, and the first and last message ids bounding the loaded range.
 */
package com.baidu.hi.common.message;

import android.content.Context;
import android.os.Handler;

import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.ChatListView;

import java.util.List;

/**
 * 封装基于listView实现的聊天类接口
 *
 */
public interface ChatListHost {

    Context getContext();
    Handler getHandler();
    int getUnreadCount();

    /** 聊天相关 UI元素 */
    ChatListView getChatListView();
    ChatListAdapter getAdapter();
    List<ChatInformation> getItems();

    /** 聊天相关 UI操作 */
    void refreshList();
    void setTitle(String title);
    void showLoading3();
    void hideLoading2();
    void setLoadingState(int state);

    /** 聊天相关  界面控制相关的数据 */
    long getFirstMsgId();
    long getLastMsgId();
    void updateRange(int diff, long firstMsgId, long lastMsgId);
}
