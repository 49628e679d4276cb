package com.baidu.hi.listener;

import com.baidu.hi.entity.ChatOperation;

/**
 * The chat input side: told of a tap on an operation of the chat operation panel.
 */
public interface ChatStateListener {

    void onOperationListener(ChatOperation chatOperation);
}
