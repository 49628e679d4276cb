/*
 * Lazily created singleton that wraps each outgoing message in a transaction object, records the
 * transaction in a static map keyed by its hash code, and hands it to the dispatcher taken from
 * TaskExecutor. bindChat, setListener and unbind hold the currently open chat and its listener.
 * When the message's receiver and chat type match that bound chat, the listener is attached to the
 * new transaction; otherwise the transaction runs without one. cancelAllTransactions copies the
 * map, marks each transaction stopped, optionally cancels it, and removes it. Because removeSender
 * is package-private, other classes in this package can also drop entries.
 */
package com.baidu.hi.common.message;

import android.annotation.SuppressLint;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.transaction.BaseTransaction;
import com.baidu.hi.dispatcher.MessageDispatcher;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageSenderManager implements MessageSender {
    private static final String TAG = "MsgSenderManager";

    /**
     * volatile is required by the double-checked locking in getInstance, so another thread never
     * sees a reference to a half-built instance.
     */
    private static volatile MessageSenderManager instance = null;

    /**
     * 正在运行的事务请记录;
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, BaseTransaction> senders =
            Collections.synchronizedMap(new HashMap<Integer, BaseTransaction>());

    /**
     * 消息分发器;
     */
    private final MessageDispatcher dispatcher;

    /**
     * 监听对象;
     */
    private MsgSenderListener sendListener;

    /**
     * 发送目标;
     */
    private long targetId;

    /**
     * 目标类型;
     */
    private int targetChatType;

    private MessageSenderManager(final MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both saw null from each creating one.
     */
    public static MessageSenderManager getInstance() {
        if (instance == null) {
            synchronized (MessageSenderManager.class) {
                if (instance == null) {
                    instance = new MessageSenderManager(TaskExecutor.getDispatcher());
                }
            }
        }
        return instance;
    }

    @Override
    public void bindChat(long targetId, int targetChatType) {
        this.targetId = targetId;
        this.targetChatType = targetChatType;
    }

    @Override
    public void setListener(MsgSenderListener listener) {
        this.sendListener = listener;
    }

    @Override
    public void unbind() {
        // After unbind the listener is null, so a later message that still matches target 0 and
        // type -1 gets a null listener.
        this.targetId = 0;
        this.targetChatType = -1;
        this.sendListener = null;
    }

    private void putSender(int transactionId, BaseTransaction sender) {
        senders.put(transactionId, sender);
    }

    void removeSender(int transactionId) {
        senders.remove(transactionId);
    }

    /**
     * 获取所有Senders;
     * @return Senders
     */
    private List<BaseTransaction> getSenders() {
        List<BaseTransaction> results = new ArrayList<>();
        // A synchronizedMap does not lock its entry-set iterator, so the loop must hold the map's
        // own lock, or a concurrent put or remove could throw ConcurrentModificationException.
        // Copying into a list lets callers work on the transactions after the lock is released.
        synchronized (senders) {
            for (Map.Entry<Integer, BaseTransaction> entry : senders.entrySet()) {
                BaseTransaction sender = entry.getValue();
                if (sender != null) {
                    results.add(sender);
                }
            }
        }

        return results;
    }

    public void cancelAllTransactions(boolean waitFinished) {
        List<BaseTransaction> senders = getSenders();

        for (BaseTransaction sender : senders) {
            if (sender != null) {
                sender.setStopped(true);
                LogUtil.i(TAG, "WAITFINISH::等待结束: " + sender.hashCode());
                // With waitFinished false the transaction is only flagged stopped and
                // unregistered; cancelTransaction is not called.
                if (waitFinished) {
                    sender.cancelTransaction();
                }
                LogUtil.i(TAG, "WAITFINISH::已结束: " + sender.hashCode());
                // The key is the transaction's hashCode, the same key every send path passes to
                // putSender.
                removeSender(sender.hashCode());
            }
        }

        LogUtil.i(TAG, "WAITFINISH::cancelAllTransaction.");
    }

    @Override
    public void sendMessage(BaseMessage message) {
        // Only this path sets stage 2. resendMessage and sendMessageWithVerifyCode leave the
        // message's current stage as it is.
        message.setStage(2);
        send(new FileMessageSender(), message);
    }

    @Override
    public void resendMessage(BaseMessage message) {
        send(new RetrySendTransaction(), message);
    }

    /**
     * The message is already stored; it goes out again with the verify response it carries.
     */
    @Override
    public void sendMessageWithVerifyCode(BaseMessage message) {
        send(new RetrySendTransaction(), message);
    }

    /**
     * Shared by the plain, retry and verify-code paths. A RetrySendTransaction is accepted here,
     * so it is a FileMessageSender subtype.
     */
    private void send(FileMessageSender sender, BaseMessage message) {
        long receiverId = message.getReceiverId();
        int chatType = message.getChatType();
        sender.setMessage(message);
        if (receiverId == this.targetId && chatType == this.targetChatType) {
            sender.setSendListener(this.sendListener);
        }

        // Registering before execute means cancelAllTransactions can already see the transaction,
        // even if the dispatcher starts it at once.
        putSender(sender.hashCode(), sender);
        dispatcher.execute(sender);
    }

    /**
     * Repeats the steps of send, but with an AudioMessageSender.
     */
    @Override
    public void sendAudioMessage(BaseMessage message) {
        long receiverId = message.getReceiverId();
        int chatType = message.getChatType();
        AudioMessageSender sender = new AudioMessageSender();
        sender.setMessage(message);
        if (receiverId == this.targetId && chatType == this.targetChatType) {
            sender.setSendListener(this.sendListener);
        }

        putSender(sender.hashCode(), sender);
        dispatcher.execute(sender);
    }

    @Override
    public void sendFileMessage(BaseMessage message) {
        long receiverId = message.getReceiverId();
        int chatType = message.getChatType();
        FileMessageSender sender = new FileMessageSender();
        sender.setMessage(message);
        if (receiverId == this.targetId && chatType == this.targetChatType) {
            sender.setSendListener(this.sendListener);
        }

        putSender(sender.hashCode(), sender);
        dispatcher.execute(sender);
    }

    @Override
    public void sendMessages(List<BaseMessage> baseMessages) {
        if (baseMessages == null || baseMessages.size() == 0) {
            LogUtil.e(TAG, "sendMultiMessage messages not found.");
            return;
        }

        // The listener decision uses only the first message; later entries in the list are not
        // checked against the bound chat.
        BaseMessage message = baseMessages.get(0);

        long receiverId = message.getReceiverId();
        int chatType = message.getChatType();
        MultiMessageSender sender = new MultiMessageSender();
        sender.setMessages(baseMessages);
        if (receiverId == this.targetId && chatType == this.targetChatType) {
            sender.setSendListener(this.sendListener);
        }

        putSender(sender.hashCode(), sender);
        dispatcher.execute(sender);
    }

    /**
     * 发送多条消息;
     * @param baseMessages baseMessages
     */
    public void sendMultiMessageAuto(List<BaseMessage> baseMessages) {
        if (baseMessages == null || baseMessages.size() == 0) {
            LogUtil.e(TAG, "sendMultiMessageAuto messages not found.");
            return;
        }

        LogUtil.i(TAG, "sendMultiMessageAuto messages. " + baseMessages.size());

        // The auto multi-sender never gets the listener, whatever chat is bound.
        AutoMultiMessageSender sender = new AutoMultiMessageSender();
        sender.setMessages(baseMessages);
        putSender(sender.hashCode(), sender);
        dispatcher.execute(sender);
    }
}
