/*
 * Holds messages waiting to be sent in a static priority queue, ordered by BaseMessage's natural
 * order and shared by the whole process. Nothing is dispatched on enqueue; each onMessageSending
 * or onMessageRemoved call scans the queue and dispatches what is ready. Image and system messages
 * need sent status 1, file messages need a FINISHED file share, and any other message is ready at
 * once. Syncable messages of any kind also wait for a verify response. Each ready message is
 * wrapped in a MsgSendRequest and run by a MsgSendProcessor with the caller's callback.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.callback.SendCallback;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.FileMessage;
import com.baidu.hi.common.message2.ImageMessage2;
import com.baidu.hi.common.message2.SystemMessage2;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 消息发送队列管理
 */
public class MsgSenderQueue {
    private static final String LOG_TAG = "MsgSenderQueue";

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile MsgSenderQueue instance = null;
    /**
     * Static and created with no comparator, so the order comes from BaseMessage's own compareTo
     * and the contents are shared by every caller.
     */
    private static final PriorityBlockingQueue<BaseMessage> pendingQueue =
            new PriorityBlockingQueue<>();

    public static MsgSenderQueue getInstance() {

        if (instance == null) {
            synchronized (MsgSenderQueue.class) {
                if (instance == null) {
                    instance = new MsgSenderQueue();
                }
            }
        }

        return instance;
    }

    /**
     * 入队
     *
     * @param baseMessage 消息
     */
    public void enqueue(BaseMessage baseMessage) {
        // Only stores the message; it is not examined until the next onMessageSending or
        // onMessageRemoved call.
        pendingQueue.add(baseMessage);
    }

    /**
     * clearAll
     */
    public void clearAll() {
        // Drops every pending message without sending it, changing its status or calling back.
        pendingQueue.clear();
    }

    /**
     * 消息发送后操作.
     *
     * @param baseMessage 消息
     * @param sendCallback 回调
     */
    public void onMessageSending(BaseMessage baseMessage,
                                 SendCallback sendCallback) {
        // The message only appears in the log and needs a non-null ChatInformation; the scan then
        // dispatches whatever is ready, using this callback for every message it sends.
        LogUtil.i(LOG_TAG, "NOW MSG: " + baseMessage.getChatInformation().toString());
        processQueue(sendCallback);
    }

    /**
     * 消息移除后操作.
     *
     * @param baseMessage 消息
     * @param sendCallback 回调
     */
    public void onMessageRemoved(BaseMessage baseMessage,
                                 SendCallback sendCallback) {
        LogUtil.i(LOG_TAG, "REMOVE MSG: " + baseMessage.getChatInformation().toString());
        processQueue(sendCallback);
    }

    /**
     * 处理队列
     *
     * @param sendCallback 回调
     */
    private synchronized void processQueue(SendCallback sendCallback) {
        // The scan runs at most as many rounds as the queue held at the start; messages added
        // during the scan are left for a later call.
        int currentQueueSize = pendingQueue.size();
        for (int index = 0; index < currentQueueSize; index++) {
            // Every round looks only at the head. A head that is left in place (awaiting a verify
            // response, status not 1, or file still PROCESSING) is seen again in each following
            // round, so messages behind it wait until it leaves.
            BaseMessage baseMessage = pendingQueue.peek();
            if (baseMessage == null) {
                break;
            }
            ChatInformation chatInformation = baseMessage.getChatInformation();

            LogUtil.i(LOG_TAG, "PENDING MSG: " + pendingQueue.size() + "|" + chatInformation.toString());
            int sentStatus = chatInformation.getSentStatus();
            boolean isSyncable = baseMessage.isSyncable();
            // Messages with status 6 or 0 are removed without being sent or reported.
            if (sentStatus == 6 || sentStatus == 0) {
                pendingQueue.remove(baseMessage);
                LogUtil.i(LOG_TAG, "PULL FAIL MSG: " + pendingQueue.size() + "|" + chatInformation.toString());
            } else if  (baseMessage instanceof ImageMessage2 || baseMessage instanceof  SystemMessage2) {
                if (sentStatus == 1) {
                    if (isSyncable && baseMessage.getVerifyResponse() == null) {
                        LogUtil.i(LOG_TAG, "PENDING TEMP MSG WAITING FOR VERIFY CODE.");
                        continue;
                    }
                    // remove returns false if the message was taken out since peek, for example by
                    // clearAll; skipping then avoids sending a message that is no longer queued.
                    if (!pendingQueue.remove(baseMessage)) {
                        continue;
                    }
                    chatInformation = baseMessage.getChatInformation();

                    LogUtil.i(LOG_TAG, "3. sendMessage " + pendingQueue.size() + "|" + chatInformation.toString());

                    long senderImid = baseMessage.getSenderId();
                    long receiverImid = baseMessage.getReceiverId();
                    int chatType = baseMessage.getChatType();

                    KickOutUtil.trace(senderImid + "->" + receiverImid + "#chat_type=" + chatType + "#time=" + chatInformation.getMsgCtime());

                    // 加入消息发送队列
                    final MsgSendRequest msgRequest;
                    // Syncable requests carry the verify response and take receiver and chat type
                    // from the message; other requests carry receiver, chat type and the flag
                    // explicitly.
                    if (baseMessage.isSyncable()) {
                        msgRequest = new MsgSendRequest(senderImid, baseMessage, baseMessage.getVerifyResponse());
                    } else {
                        msgRequest = new MsgSendRequest(senderImid, receiverImid, chatType,
                                baseMessage, isSyncable);
                    }
                    MsgSendProcessor sendProcessor = new MsgSendProcessor(msgRequest, sendCallback);
                    sendProcessor.execute();
                }
            } else if (baseMessage instanceof FileMessage) {
                // File messages need a non-null file share; only its transfer status decides
                // whether they are sent, kept or dropped.
                FileStatus fileStatus = chatInformation.getFileShare().status;
                LogUtil.i(LOG_TAG, "BOS MSG STATE: " + fileStatus);
                if (fileStatus == FileStatus.FINISHED) {
                    if (isSyncable && baseMessage.getVerifyResponse() == null) {
                        LogUtil.i(LOG_TAG, "PENDING TEMP MSG WAITING FOR VERIFY CODE.");
                        continue;
                    }
                    if (!pendingQueue.remove(baseMessage)) {
                        continue;
                    }
                    chatInformation = baseMessage.getChatInformation();
                    LogUtil.i(LOG_TAG, "3. sendMessage " + pendingQueue.size() + "|" + chatInformation.toString());

                    long senderImid = baseMessage.getSenderId();
                    long receiverImid = baseMessage.getReceiverId();
                    int chatType = baseMessage.getChatType();
                    KickOutUtil.trace(senderImid + "->" + receiverImid + "#chat_type=" + chatType + "#time=" + chatInformation.getMsgCtime());

                    // 加入消息发送队列
                    final MsgSendRequest msgRequest;
                    if (baseMessage.isSyncable()) {
                        msgRequest = new MsgSendRequest(senderImid, baseMessage, baseMessage.getVerifyResponse());
                    } else {
                        msgRequest = new MsgSendRequest(senderImid, receiverImid, chatType,
                                baseMessage, isSyncable);
                    }
                    MsgSendProcessor sendProcessor = new MsgSendProcessor(msgRequest, sendCallback);
                    sendProcessor.execute();
                } else if (fileStatus == FileStatus.PROCESSING) {
                    // 保持现状
                } else if (fileStatus == FileStatus.PENDING || fileStatus == FileStatus.CANCELLED
                        || fileStatus == FileStatus.NOT_EXISTED || fileStatus == FileStatus.FAILED) {

                    // These four statuses remove the file message without sending it; statuses not
                    // listed leave it queued.
                    pendingQueue.remove(baseMessage);
                    LogUtil.i(LOG_TAG, "PULL BOS MSG: " + pendingQueue.size() + "|" + chatInformation.toString());
                }
            } else {
                // All other message types are sent as soon as they reach the head, once any
                // required verify response is present, whatever their sent status other than 6 or
                // 0.
                if (isSyncable && baseMessage.getVerifyResponse() == null) {
                    LogUtil.i(LOG_TAG, "PENDING TEMP MSG WAITING FOR VERIFY CODE.");
                    continue;
                }
                if (!pendingQueue.remove(baseMessage)) {
                    continue;
                }
                chatInformation = baseMessage.getChatInformation();
                LogUtil.i(LOG_TAG, "3. sendMessage " + pendingQueue.size() + "|" + chatInformation.toString());

                long senderImid = baseMessage.getSenderId();
                long receiverImid = baseMessage.getReceiverId();
                int chatType = baseMessage.getChatType();
                KickOutUtil.trace(senderImid + "->" + receiverImid + "#chat_type=" + chatType + "#time=" + chatInformation.getMsgCtime());

                // 加入消息发送队列
                final MsgSendRequest msgRequest;
                if (baseMessage.isSyncable()) {
                    msgRequest = new MsgSendRequest(senderImid, baseMessage, baseMessage.getVerifyResponse());
                } else {
                    msgRequest = new MsgSendRequest(senderImid, receiverImid, chatType,
                            baseMessage, isSyncable);
                }
                MsgSendProcessor sendProcessor = new MsgSendProcessor(msgRequest, sendCallback);
                sendProcessor.execute();
            }
        }
    }
}
