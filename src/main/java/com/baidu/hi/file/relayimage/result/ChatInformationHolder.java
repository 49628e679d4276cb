/*
 * Base for results that wrap one ChatInformation. The value is set once through the
 * package-private constructor and then read through the getter.
 */
package com.baidu.hi.file.relayimage.result;

import com.baidu.hi.entity.ChatInformation;

public abstract class ChatInformationHolder {
    private ChatInformation chatInformation;

    ChatInformationHolder(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }
}
