/*
 * Builds an outgoing share message from the ShareMessage given to setShareMessage, and builds its
 * chat information by chat type. It also holds an ActivityFinisher that finishActivity calls.
 */
package com.baidu.hi.common.message2;

import android.text.TextUtils;

import com.baidu.hi.common.chat.listener.ActivityFinisher;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ChatManager;

/**
 * Share message built with type 14 (a card, ShareContent, with 28, the type of a card's row), with
 * the chat type passed through.
 */
public class ShareMessageItem extends BaseMessage {

    private ShareMessage shareMessage;
    /**
     * finishActivity dereferences it directly, so it must be non-null when that method is called.
     */
    private ActivityFinisher activityFinisher;

    public ActivityFinisher getActivityFinisher() {
        return activityFinisher;
    }

    public void finishActivity() {
        activityFinisher.finish();
    }

    public void setShareMessage(final ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    @Override
    public ChatMessage buildMessageChat() {
        ChatMessage chatMessage;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        int msgCode = shareMessage instanceof ShareContent ? 28 : 14;
        // Types 2 and 6 share makeGroupShareMessage; every other type goes to makeShareMessage.
        switch (chatType) {
            case 2:
                chatMessage = ChatMessage.makeGroupShareMessage(senderId, receiverId, shareMessage, 4, chatType, 0, msgCode);
                break;
            case 6:
                chatMessage = ChatMessage.makeGroupShareMessage(senderId, receiverId, shareMessage, 4, chatType, 0, msgCode);
                break;
            default:
                chatMessage = ChatMessage.makeShareMessage(senderId, receiverId, shareMessage, 4, chatType, 0, msgCode);
                break;
        }
        // A card's text is its title, else its user name, as a received card's; its conversation's row
        // reads it in vcard_share_out.
        if (shareMessage.isVCard()) {
            // The cast needs every message whose isVCard is true to be a ShareContent.
            ShareContent card = (ShareContent) shareMessage;
            chatMessage.setDisplayMsg(TextUtils.isEmpty(card.getTitle()) ? card.getUserName() : card.getTitle());
        }

        return chatMessage;
    }

    /**
     * Types 2 and 6 get group and topic information; all other types get single-chat information.
     */
    @Override
    public ChatInformation createChatInformation(final ChatMessage chatMessage, final long id) {
        long userId = getSenderId();
        ChatInformation chatInformation;
        switch (getChatType()) {
            case 2:
                chatInformation = ChatManager.createGroupChatInformation(userId, id, chatMessage);
                break;
            case 6:
                chatInformation = ChatManager.createTopicChatInformation(userId, id, chatMessage);
                break;
            default:
                chatInformation = ChatManager.createSingleChatInformation(userId, id, chatMessage);
                break;
        }

        return chatInformation;
    }
}
