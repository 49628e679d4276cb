/*
 * Passes a video load request for one message straight to the chat list view's adapter and returns
 * the adapter's loadVideo result unchanged.
 */
package com.baidu.hi.common.chat.listitem;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

class ListAdapterForwarder {
    public boolean forwardToAdapter(ChatListView listView, ChatInformation message,
                                    String position, SimpleDraweeView sdv, boolean isLastPosition) {
        return listView.getListAdapter().loadVideo(message, position, sdv, isLastPosition);
    }
}
