/*
 * Builds an outgoing reply message and its chat information. When a replied-to ChatInformation is
 * set, buildMessageChat derives the reply text, summary and two ids from it through ChatManager,
 * using the constructor's Context and copyText; without one, it formats the replyText and
 * extraStr1 given by the caller. The message type is 56 when a receipt is requested and 36
 * otherwise, for every chat type. createChatInformation then swaps the information's body for the
 * built message's quote text.
 */
package com.baidu.hi.common.message2;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.utils.ClipboardUtil;

public class ReplyMessage extends BaseMessage {
    /**
     * When set, its derived values overwrite the replyText and extraStr1 given through the
     * setters, and fill extraLong1 and extraLong2.
     */
    private ChatInformation replyInfo;
    private String replyText;
    private String extraStr1;
    /**
     * Only assigned from replyInfo, so both stay 0 unless an earlier build had replyInfo set.
     */
    private long extraLong1;
    private long extraLong2;
    private String text;
    private String copyText;

    /**
     * Only handed to ChatManager; the no-argument constructor leaves it null.
     */
    private Context context;

    public ReplyMessage(){}
    public ReplyMessage(final Context context){
        this.context = context;
    }

    public void setReplyInfo(final ChatInformation replyInfo) {
        this.replyInfo = replyInfo;
    }

    public void setReplyText(final String replyText) {
        this.replyText = replyText;
    }

    public void setExtraStr1(final String extraStr1) {
        this.extraStr1 = extraStr1;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setCopyText(final String copyText) {
        this.copyText = copyText;
    }

    @Override
    public ChatMessage buildMessageChat() {
        ChatMessage chatMessage;
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        int chatType = getChatType();
        if (replyInfo != null) {
            replyText = ChatManager.getInstance().buildReplyText(context, replyInfo, false, copyText);
            extraStr1 = ChatManager.getInstance().buildReplySummary(context, replyInfo, false);
            extraLong1 = replyInfo.getMsgKeyOne();
            extraLong2 = replyInfo.getClientMsgId();
        } else {
            // Formatting writes back into the fields, so each build without replyInfo formats the
            // stored values again.
            extraStr1 = ClipboardUtil.formatSendText(extraStr1);
            replyText = ClipboardUtil.formatReplyText(replyText);
        }
        boolean isReceipt = isReceipt();
        // Branches differ only in factory and chat type. Any type other than 2, 6 or 7 is sent as
        // type 1, and each branch sends the formatted text as the body.
        switch (chatType) {
            case 2:
                int groupChatMsgType = isReceipt ? 56 : 36;
                chatMessage = ChatMessage.makeGroupReplyMessage(senderId, receiverId, ClipboardUtil.formatSendText(text),
                        4, 2, 0, groupChatMsgType, 0, replyText,
                        extraStr1, extraLong1, extraLong2, getReceiptFlag(), getDefaultFlag());
                break;
            case 6:
                int topicChatMsgType = isReceipt ? 56 : 36;
                chatMessage = ChatMessage.makeTopicReplyMessage(senderId, receiverId, ClipboardUtil.formatSendText(text),
                        4, 6, 0, topicChatMsgType, 0, replyText,
                        extraStr1, extraLong1, extraLong2, getReceiptFlag(), getDefaultFlag());
                break;
            case 7:
                int backstageChatMsgType = isReceipt ? 56 : 36;
                chatMessage = ChatMessage.makeReplyMessage(senderId, receiverId, ClipboardUtil.formatSendText(text),
                        4, 7, 0, backstageChatMsgType, 0, replyText,
                        extraStr1, extraLong1, extraLong2, getReceiptFlag(), getDefaultFlag());
                break;
            default:
                int personalChatMsgType = isReceipt ? 56 : 36;
                chatMessage = ChatMessage.makeReplyMessage(senderId, receiverId, ClipboardUtil.formatSendText(text),
                        4, 1, 0, personalChatMsgType, 0, replyText,
                        extraStr1, extraLong1, extraLong2, getReceiptFlag(), getDefaultFlag());
                break;
        }

        if (isAutoSend()) {
            chatMessage.setGroupAt2(true);
        }

        return chatMessage;
    }

    /**
     * Types 2 and 6 use the group and topic builders; every other type, 7 included, uses the
     * single-chat builder before the body is replaced.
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
            default:
                chatInformation = ChatManager.createSingleChatInformation(userId, msgId, chatMessage);
                break;
        }

        // The body sent (ChatInformationCommand) is the reply with its header and parameters.
        chatInformation.setMsgBody(chatMessage.getQuoteText());
        return chatInformation;
    }
}
