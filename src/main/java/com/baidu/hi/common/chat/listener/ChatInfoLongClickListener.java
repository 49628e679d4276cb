/*
 * Forwards a long press on a message to the chat action listener, for message types 2 and 6 only.
 */
package com.baidu.hi.common.chat.listener;

import android.view.View;

import com.baidu.hi.common.chat.listitem.ChatActionListener;
import com.baidu.hi.entity.ChatInformation;

/**
 * 消息内容长按监听事件
 */
public class ChatInfoLongClickListener implements View.OnLongClickListener {

    private final ChatInformation chatInformation;
    private final ChatActionListener actionListener;

    public ChatInfoLongClickListener(ChatInformation chatInformation, ChatActionListener listener) {
        this.chatInformation = chatInformation;
        this.actionListener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        // The press is consumed even when nothing is done, so no further long-click handling runs
        // for this view.
        if (null == chatInformation || 0 == chatInformation.getOppositeUid()) {
            return true;
        }
        switch (chatInformation.getMsgType()) {
            case 2:
            case 6:
                // A null listener drops the press without any other effect.
                if (actionListener != null) {
                    actionListener.onChatItemClick(chatInformation);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
