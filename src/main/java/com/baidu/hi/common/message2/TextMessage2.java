/*
 * Builds an outgoing text message from the string given to setMessage, formatted by ClipboardUtil,
 * and builds its chat information by chat type. The message type is 55 when a receipt is requested
 * and 2 otherwise, and auto-sent messages also get the setGroupAt2 flag. It also stores a
 * VerifyResponse through overridden accessors, which buildMessageChat does not read.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.utils.ClipboardUtil;

public class TextMessage2 extends BaseMessage {
    private String message;
    private VerifyResponse verifyResponse;

    @Override
    public VerifyResponse getVerifyResponse() {
        return verifyResponse;
    }

    @Override
    public void setVerifyResponse(final VerifyResponse verifyResponse) {
        this.verifyResponse = verifyResponse;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    @Override
    public ChatMessage buildMessageChat() {
        ChatMessage chatMessage;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        int msgType = (isReceipt() ? 55 : 2);
        switch (chatType) {
            // Group and topic branches pass the same type and flags, differing only in factory and
            // chat type.
            case 2:
                chatMessage = ChatMessage.makeSendGroupMessage(senderId, receiverId, ClipboardUtil.formatSendText(message),
                        4, 2, 0, msgType, 0,
                        getReceiptFlag(), getDefaultFlag());
                break;
            case 6:
                chatMessage = ChatMessage.makeSendTopicMessage(senderId, receiverId, ClipboardUtil.formatSendText(message),
                        4, 6, 0, msgType, 0,
                        getReceiptFlag(), getDefaultFlag());
                break;
            // Type 7 always sends message type 2 and passes no receipt or default flag, so a
            // receipt request has no effect here.
            case 7:
                chatMessage = ChatMessage.makeSendMessage(senderId, receiverId, ClipboardUtil.formatSendText(message),
                        4, 7, 0, 2);
                break;
            // Any other type is sent as chat type 1 with the receipt-aware type and both flags.
            default:
                chatMessage = ChatMessage.makeSendMessage(senderId, receiverId, ClipboardUtil.formatSendText(message),
                        4, 1, 0, msgType, getReceiptFlag(), getDefaultFlag());
                break;
        }

        if (isAutoSend()) {
            chatMessage.setGroupAt2(true);
        }

        return chatMessage;
    }

    /**
     * Types 2 and 6 get group and topic information; 7 and every other type share the single-chat
     * builder.
     */
    @Override
    public ChatInformation createChatInformation(final ChatMessage chatMessage, final long msgId) {
        ChatInformation chatInformation;
        long userId = getSenderId();
        switch (getChatType()) {
            case 2:
                chatInformation = ChatManager.createGroupChatInformation(userId, msgId, chatMessage);
                break;
            case 6:
                chatInformation = ChatManager.createTopicChatInformation(userId, msgId, chatMessage);
                break;
            case 7:
                chatInformation = ChatManager.createSingleChatInformation(userId, msgId, chatMessage);
                break;
            default:
                chatInformation = ChatManager.createSingleChatInformation(userId, msgId, chatMessage);
                break;

        }
        return chatInformation;
    }
}
