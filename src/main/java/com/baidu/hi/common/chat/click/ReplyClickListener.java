/*
 * On a tap over the quoted original inside a reply, runs the base click handling first. It then
 * asks the list's UI controller to scroll to the original message, located by its two ids.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.widget.ChatListView;

/**
 * 点回复消息里引用的原消息: 列表跳到原消息.
 */
class ReplyClickListener extends ChatItemClickListener {
    private final long oriMsgKeyOne;
    private final long oriMsgId2;

    ReplyClickListener(Context context, BaseChatListItem chatItem, long oriMsgKeyOne, long oriMsgId2) {
        super(context, chatItem);
        this.oriMsgKeyOne = oriMsgKeyOne;
        this.oriMsgId2 = oriMsgId2;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        ChatListView.ChatUiController controller = chatItem.getChatListView().getUiController();
        // When the list has no UI controller, the tap does only what the base class does.
        if (controller != null) {
            controller.locateMessage(2, oriMsgKeyOne, oriMsgId2);
        }
    }
}
