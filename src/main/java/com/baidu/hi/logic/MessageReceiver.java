/*
 * Receives incoming chat notifications and feeds them to conversion and dispatch.
 * onMessageReceived accepts types 1, 2, 4, 6 and 7 and spreads them in turn over three handler
 * threads. Each thread passes its single notification to NotificationLogic.fetchMessageKeys.
 * receiveMessages converts a batch and hands it, keyed by hashCode, to the shared dispatcher,
 * whose synchronized method makes concurrent calls run one at a time. convertAll only converts.
 */
package com.baidu.hi.logic;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 接收消息
 *
 *
 */
class MessageReceiver {
    /**
     * Turn counter for selectHandler, shared by all callers through atomic increments.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();
    private final ReceiveHandler primaryHandler;
    private final ReceiveHandler secondaryHandler;
    private final ReceiveHandler tertiaryHandler;
    final MessageChatConvertor converter = new MessageChatConvertor();
    private final MessageDispatcher dispatcher = new MessageDispatcher();

    MessageReceiver() {
        HandlerThread handlerThread0 = new HandlerThread("HandlerThread0");
        handlerThread0.start();
        primaryHandler = new ReceiveHandler(handlerThread0.getLooper());

        HandlerThread handlerThread1 = new HandlerThread("HandlerThread1");
        handlerThread1.start();
        secondaryHandler = new ReceiveHandler(handlerThread1.getLooper());

        HandlerThread handlerThread2 = new HandlerThread("HandlerThread2");
        handlerThread2.start();
        tertiaryHandler = new ReceiveHandler(handlerThread2.getLooper());
    }

    /**
     * 添加消息进入消息(插入前的)处理队列
     *
     * @param messageNotify 放入消息处理队列的消息
     */
    void onMessageReceived(ChatMessage2 messageNotify) {
        // Any other type is logged and dropped.
        switch (messageNotify.msgType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 7:
                postToHandler(messageNotify);
                break;
            default:
                LogUtil.e("MessageChatReceiver", "msg type can't be analyze!");
                break;
        }
    }

    /**
     * 发送数据到消息处理队列
     *
     * @param notify 放入消息处理队列的消息
     */
    private void postToHandler(ChatMessage2 notify) {
        ReceiveHandler questHandler = selectHandler();
        // The handler checks only the object type, not the what code 0.
        Message msg = questHandler.obtainMessage(0, notify);
        questHandler.sendMessage(msg);
    }

    /**
     * 平均分配到每个handler
     */
    private ReceiveHandler selectHandler() {
        ReceiveHandler handler;
        // Counter values 0, 1 and 2 map to the three handlers in turn; e.g. 4 gives 4 % 3 == 1,
        // the secondary handler. Once the int wraps negative, remainders such as -1 hit default,
        // the tertiary handler.
        switch (requestCounter.getAndIncrement() % 3) {
            case 0:
                handler = primaryHandler;
                break;
            case 1:
                handler = secondaryHandler;
                break;
            case 2:
            default:
                handler = tertiaryHandler;
                break;
        }
        return handler;
    }

    /**
     * 批量转换消息
     *
     * @param messageNotifies 待转换的消息
     */
    List<ChatMessage> convertAll(List<ChatMessage2> messageNotifies) {
        // Items keep input order, with each notification's list appended whole.
        List<ChatMessage> chatMessages = new ArrayList<>();
        // A failing conversion is logged and skipped, and the rest of the batch is still
        // converted. A null list also ends up as an empty result.
        try {
            for (ChatMessage2 messageNotify : messageNotifies) {
                try {
                    List<ChatMessage> list = converter.convertMessages(messageNotify);
                    chatMessages.addAll(list);
                } catch (Exception e) {
                    LogUtil.e("MessageChatReceiver", "", e);
                }
            }
        } catch (Exception ee) {
            LogUtil.e("MessageChatReceiver", "", ee);
        }
        return chatMessages;
    }

    /**
     * 转换并派发收到的消息
     *
     * @param messageNotifies 收到的消息
     */
    public List<String> receiveMessages(final List<ChatMessage2> messageNotifies, boolean sessionUpdate) {
        if (messageNotifies != null && !messageNotifies.isEmpty()) {
            // 创建结果SparseArray
            SparseArray<List<ChatMessage>> messageMapping = new SparseArray<>(messageNotifies.size());
            for (ChatMessage2 messageNotify : messageNotifies) {
                try {
                    // 转换ChatMessage
                    List<ChatMessage> results = converter.convertMessages(messageNotify);
                    // A notification whose conversion throws gets no entry here, and the
                    // dispatcher then skips it.
                    messageMapping.put(messageNotify.hashCode(), results);
                } catch (Exception ee) {
                    LogUtil.e("MessageChatReceiver", "receiveMessage.convertMessageNotifyToMessageChat", ee);
                }
            }

            return dispatcher.dispatchMessages(messageNotifies, messageMapping, sessionUpdate);
        } else {
            // An immutable empty list when there is nothing to receive.
            return Collections.emptyList();
        }
    }

    /**
     * 消息处理handler
     */
    private class ReceiveHandler extends Handler {

        ReceiveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Objects of other types are ignored. A notification is wrapped in a one-item list for
            // the key fetch, which is timed and logged.
            if (msg.obj instanceof ChatMessage2) {
                String threadName = Thread.currentThread().getName();
                long startTime = System.currentTimeMillis();
                LogUtil.d("MessageChatReceiver", "ReceiveMessageHandler " + threadName + " start.");

                List<ChatMessage2> list = new ArrayList<>();
                ChatMessage2 chatMessage = (ChatMessage2) msg.obj;
                list.add(chatMessage);
                NotificationLogic.getInstance().fetchMessageKeys(list, true);

                long endTime = System.currentTimeMillis();
                LogUtil.w("MessageChatReceiver", "ReceiveMessageHandler " + threadName + " end. cost:"
                        + (endTime - startTime));
            }
        }
    }
}
