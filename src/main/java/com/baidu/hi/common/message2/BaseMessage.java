/*
 * Abstract base for outgoing messages. It holds the sender, receiver, chat type, send flags, the
 * built ChatMessage and ChatInformation, and three start/duration timing pairs. Subclasses supply
 * buildMessageChat and createChatInformation. fillMessageChat then stamps a built message with a
 * server-time key, a send status and time grouping. Messages sort by the msgKeyOne of their
 * ChatInformation.
 */
package com.baidu.hi.common.message2;

import android.support.annotation.NonNull;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.message.MessageTimeInfo;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.ToastUtil;

/**
 * 消息实体，基类，适用于所有消息类型;
 */
public abstract class BaseMessage implements Comparable {

    /**
     * 阶段;
     */
    private int stage = 1;

    /**
     * 发送时间：进入队列;
     */
    private long waitStartTime;

    /**
     * 开始传输时间：离开队列;
     */
    private long transferStartTime;

    /**
     * 离开队列时间：本地发送成功，也可以说发送到云端;
     */
    private long sendStartTime;

    /**
     * 等待时间计时;
     */
    private long waitDuration;

    /**
     * 移动网络传输时间;
     */
    private long transferDuration;

    /**
     * 云端发送成功计时;
     */
    private long sendDuration;

    /**
     * 消息发送者;
     */
    private long senderId;

    /**
     * 消息接收者;
     */
    private long receiverId;

    /**
     * 聊天类型;
     */
    private int chatType;

    /**
     * 是否为读回执，默认否;
     */
    private boolean isReceipt;

    /**
     * 是否需要等待文件上传;
     */
    private boolean needWaitingFileTransfer;

    /**
     * 是否允许异步发送，默认否;
     */
    private boolean autoSend;

    /**
     * 消息体;
     */
    private ChatMessage messageChat;

    /**
     * 最新实体;
     */
    private ChatInformation chatInformation;

    private VerifyResponse verifyResponse;

    public boolean isNeedWaitingFileTransfer() {
        return needWaitingFileTransfer;
    }

    public void setNeedWaitingFileTransfer(boolean needWaitingFileTransfer) {
        this.needWaitingFileTransfer = needWaitingFileTransfer;
    }

    public boolean isAutoSend() {
        return autoSend;
    }

    public void setAutoSend(boolean autoSend) {
        this.autoSend = autoSend;
    }

    boolean isReceipt() {
        return isReceipt;
    }

    public void setReceipt(boolean receipt) {
        isReceipt = receipt;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public ChatMessage getMessageChat() {
        return messageChat;
    }

    public void setMessageChat(ChatMessage messageChat) {
        this.messageChat = messageChat;
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    public void setChatInformation(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    public abstract ChatInformation createChatInformation(ChatMessage messageChat, long nextId);

    public abstract ChatMessage buildMessageChat();

    public VerifyResponse getVerifyResponse() {
        return verifyResponse;
    }

    public void setVerifyResponse(VerifyResponse verifyResponse) {
        this.verifyResponse = verifyResponse;
    }

    /**
     * 读回执消息的标志位
     * @return 读回执时为2，否则为0
     */
    long getReceiptFlag() {
        // For example, a message marked as a receipt yields 2, any other yields 0.
        return isReceipt() ? 2L : 0L;
    }

    /**
     * 默认标志位
     */
    int getDefaultFlag() {
        return 0;
    }

    /**
     * Each compute method subtracts the matching mark. If compute runs without its mark, the start
     * is still 0 and the duration equals the current epoch time in milliseconds.
     */
    public void markWaitStart() {
        this.waitStartTime = System.currentTimeMillis();
    }

    public void computeWaitDuration() {
        this.waitDuration = System.currentTimeMillis() - waitStartTime;
    }

    public void markTransferStart() {
        this.transferStartTime = System.currentTimeMillis();
    }

    public void computeTransferDuration() {
        this.transferDuration = System.currentTimeMillis() - transferStartTime;
    }

    public void markSendStart() {
        this.sendStartTime = System.currentTimeMillis();
    }

    public void computeSendDuration() {
        this.sendDuration = System.currentTimeMillis() - sendStartTime;
    }

    public long getWaitDuration() {
        return waitDuration;
    }

    public long getTransferDuration() {
        return transferDuration;
    }

    public long getSendDuration() {
        return sendDuration;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public ChatMessage fillMessageChat(ChatInformation information, ChatMessage msg) {
        // The formatted time comes from the local clock, but the message id comes from server
        // time, so the two can differ.
        long now = System.currentTimeMillis();

        long nextMessageKey = ServerTimeLogic.getInstance().getServerTime();
        MessageTimeInfo timeProperty = MessageLogic.getInstance().createLocalMessage(nextMessageKey);

        // Status 5 while a file upload must finish first, otherwise 4.
        if (isNeedWaitingFileTransfer()) {
            msg.setSentStatus(5);
        } else {
            msg.setSentStatus(4);
        }
        msg.chatTag = information.chatTag;
        // chatExtra is copied only when information carries one, while chatTag is always overwritten.
        if (information.chatExtra != null) {
            msg.chatExtra = information.chatExtra;
        }
        msg.setFormattedTime(DateUtil.formatTime(now, "yyyy-MM-dd HH:mm:ss"));
        msg.setMessageId(nextMessageKey);
        // Shifting left by 20 multiplies by 1,048,576 and leaves the low 20 bits zero. For
        // example, a key of 3 gives 3,145,728.
        msg.setMsgKeyOne(nextMessageKey << 20);
        msg.setTimeGroup(timeProperty.getTimeGroup());
        msg.setTimeIndex(timeProperty.getTimeIndex());

        return msg;
    }

    /**
     * Types 7, 6 and 2 return false without consulting ContactManager3, because && short-circuits.
     * Every other type depends on canSync.
     */
    public boolean isSyncable() {
        return this.chatType != 7
                && this.chatType != 6
                && this.chatType != 2
                && ContactManager3.getInstance().canSync(getChatType(), getReceiverId());
    }

    /**
     * If either side has no ChatInformation the result is 0, so such a message compares equal to
     * every other one.
     */
    public int compareChatInformation(@NonNull BaseMessage other) {
        if (getChatInformation() == null || other.getChatInformation() == null) {
            return 0;
        }

        return Long.compare(getChatInformation().getMsgKeyOne(), other.getChatInformation().getMsgKeyOne());
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Any argument that is not a BaseMessage throws ClassCastException at the cast.
        return compareChatInformation((BaseMessage) o);
    }

    @Override
    public String toString() {
        return "BaseMessage{" +
                "senderId=" + senderId +
                ", receiverId=" + receiverId +
                ", chatType=" + chatType +
                ", isReceipt=" + isReceipt +
                ", isNeedWaitingFileTransfer=" + needWaitingFileTransfer +
                '}';
    }
}
