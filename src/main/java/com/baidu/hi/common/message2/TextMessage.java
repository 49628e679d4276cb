/*
 * Text message carrying a description and a link URL. buildMessageChat chooses the group or single
 * builder by chat type, and createChatInformation makes the matching group, topic or single chat
 * information.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;

/**
 * 文本消息体;
 */
public class TextMessage extends BaseMessage {

    private String description;

    private String linkUrl;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    @Override
    public ChatMessage buildMessageChat() {

        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();

        ChatMessage message;
        // Unlike the image and file builders it passes 4 instead of 5 and 18 instead of 30, a flag
        // of 0, and linkUrl in the slot where the image builder passes its path. As with images,
        // unlisted types become type 1.
        switch (chatType) {
            case 2:
                message = ChatMessage.makeGroupMediaMessage(senderId, receiverId, description, 4, 2, 0,
                        18,
                        0, linkUrl);
                break;
            case 6:
                message = ChatMessage.makeGroupMediaMessage(senderId, receiverId, description, 4, 6, 0,
                        18,
                        0, linkUrl);
                break;
            case 7:
                message = ChatMessage.makeMediaMessage(senderId, receiverId, description, 4, 7, 0,
                        18,
                        0, linkUrl);
                break;
            default:
                message = ChatMessage.makeMediaMessage(senderId, receiverId, description, 4, 1, 0,
                        18,
                        0, linkUrl);
                break;
        }

        return message;
    }

    @Override
    public ChatInformation createChatInformation(ChatMessage messageChat, long fileDuration) {
        long senderId = getSenderId();

        ChatInformation information;
        switch (getChatType()) {
            case 2:
                information = ChatManager.createGroupChatInformation(senderId, fileDuration, messageChat);
                break;
            case 6:
                information = ChatManager.createTopicChatInformation(senderId, fileDuration, messageChat);
                break;
            // Type 7 and the default both produce single-chat information.
            case 7:
                information = ChatManager.createSingleChatInformation(senderId, fileDuration, messageChat);
                break;
            default:
                information = ChatManager.createSingleChatInformation(senderId, fileDuration, messageChat);
                break;
        }
        return information;
    }
}
