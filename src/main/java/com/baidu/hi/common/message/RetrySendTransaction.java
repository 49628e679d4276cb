/*
 * Resends a message whose earlier send failed. runTransaction reloads the stored row from the
 * table matching the message type and merges it with the in-memory ChatInformation. It writes the
 * result back under the same id, syncs the conversation, rebuilds the ChatInformation and notifies
 * the inherited UI callback. It then waits for a file transfer or sends directly. Early exits
 * return 105, 106, 107 or 103 before anything is sent, and a completed run returns 200.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ConversationSyncLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.CountDownLatch;

/**
 * 重发流程
 */
public class RetrySendTransaction extends FileMessageSender {

    /**
     * Package-private, so only code in this package can create the transaction.
     */
    RetrySendTransaction() {
    }

    @Override
    protected int runTransaction() {
        LogUtil.d("MsgRetrySenderTransaction", "====== \u542f\u52a8Failure\u6d88\u606f\u53d1\u9001\u6d41\u7a0b ======");

        // A fresh latch per run, counted down only at the end after the send step; the early
        // returns leave it at 1.
        sendLatch = new CountDownLatch(1);
        getMessage().markSendStart();

        final BaseMessage message = getMessage();
        final ChatInformation chatInformation = message.getChatInformation();
        if (chatInformation == null) {
            LogUtil.e("MsgRetrySenderTransaction", "fail message obj missing.");
            return 105;
        }
        final int msgType = chatInformation.getMsgType();
        // This id is both the lookup key and the key the restored row is written back under.
        final long missKeyOne = chatInformation.getMsgId();

        final ChatMessage chatMessage = getMessageById(msgType, missKeyOne);
        if (chatMessage == null) {
            LogUtil.e("MsgRetrySenderTransaction", "fail message not found in DB.");
            return 106;
        }
        // 恢复此消息
        final ChatMessage restored = message.fillMessageChat(chatInformation, chatMessage);
        // If the write-back fails, the message is not resent.
        if (!updateMessageChat(restored, missKeyOne)) {
            LogUtil.e("MsgRetrySenderTransaction", "fail message update failure.");
            return 107;
        }

        message.setMessageChat(restored);
        ConversationSyncLogic.getInstance().processSendMessageSync(restored);

        ChatInformation newChatInformation = message.createChatInformation(restored, missKeyOne);
        if (newChatInformation == null) {
            LogUtil.e("MsgRetrySenderTransaction", "re-create ChatInformation obj fail.");
            return 103;
        }

        message.setChatInformation(newChatInformation);

        if (uiCallback != null) {
            uiCallback.onMessageStatusChanged(message);
        } else {
            LogUtil.e("MsgRetrySenderTransaction", "UI callback missing.");
        }

        // Messages needing a file transfer go through the waiting path; others send at once. The
        // send duration is computed after either one returns.
        if (message.isNeedWaitingFileTransfer()) {
            waitForFileTransfer(message);
        } else {
            sendMessage(message);
        }
        getMessage().computeSendDuration();
        sendLatch.countDown();
        return 200;
    }

    @Override
    public String getTransactionName() {
        return "MsgRetrySenderTransaction";
    }

    @Override
    public String toString() {
        return "MsgRetrySenderTransaction {" + getMessage().toString() + "} ";
    }

    /**
     * Type 2 reads the group table and 6 the topic table; every other type reads the current
     * user's message table.
     */
    private ChatMessage getMessageById(int msgType, long id) {
        LogUtil.d("MsgRetrySenderTransaction", "getMessageChatById: " + msgType + "|" + id);
        ChatMessage chatMessage;
        switch (msgType) {
            case 2:
                chatMessage = GroupMessageDBUtil.getInstance().get(id);
                break;
            case 6:
                chatMessage = TopicMessageDBUtil.getInstance().get(id);
                break;
            default:
                chatMessage = MessageDBUtil.forCurrentUser().get(id);
                break;
        }
        return chatMessage;
    }

    /**
     * Routes by the restored message's own type, using the same table mapping as getMessageById.
     */
    private boolean updateMessageChat(ChatMessage chatMessage, long id) {
        LogUtil.d("MsgRetrySenderTransaction", "updateMessageChat: " + id + "|" + chatMessage.toString());
        boolean updated = false;
        switch (chatMessage.getMsgType()) {
            case 2:
                updated = GroupMessageDBUtil.getInstance().updateWithId(chatMessage, id);
                break;
            case 6:
                updated = TopicMessageDBUtil.getInstance().updateWithId(chatMessage, id);
                break;
            default:
                updated = MessageDBUtil.forCurrentUser().updateWithId(chatMessage, id);
                break;
        }
        return updated;
    }
}
