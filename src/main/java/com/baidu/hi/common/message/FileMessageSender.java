/*
 * Sends a list of messages as one transaction: setMessage or setMessages fills the list,
 * setSendListener sets an optional listener, and runTransaction then handles each message on the
 * transaction thread. Messages that carry a file are enqueued while their upload runs, and the
 * upload callback either offers them to MsgSenderQueue with this object as SendCallback or fails
 * them through onSendResult. The queue answers through onSendResult and onVerifyResult, so those
 * may run on other threads. A null listener skips every screen update.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.callback.SendCallback;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.ImageMessage;
import com.baidu.hi.common.message2.ImageMessage2;
import com.baidu.hi.common.message2.PictureMessage;
import com.baidu.hi.common.message2.VideoMessage;
import com.baidu.hi.common.transaction.BaseTransaction;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.image.ImageCacheManager;
import com.baidu.hi.listener.ImageListener;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.logic.ConversationSyncLogic;
import com.baidu.hi.logic.TransactionRunner;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.UploadTransactionCluster;
import com.baidu.hi.video.listener.VideoStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 发送流程: 消息入库, 加到聊天列表末尾, 进发送队列 (带文件的消息等文件传完), 发送结果写回库并告诉界面.
 */
public class FileMessageSender extends BaseTransaction implements SendCallback {
    private static final String TAG = "FileMessageSender";

    /** 消息交给发送队列后放开. */
    protected CountDownLatch sendLatch;
    protected MsgSenderListener uiCallback;
    /**
     * Holds the messages of the next run; both setters replace the whole content, so the last call
     * wins.
     */
    private final List<BaseMessage> messages = new ArrayList<>();

    public void setSendListener(MsgSenderListener listener) {
        this.uiCallback = listener;
    }

    public void setMessage(BaseMessage message) {
        messages.clear();
        messages.add(message);
    }

    public void setMessages(List<BaseMessage> list) {
        messages.clear();
        messages.addAll(list);
    }

    public BaseMessage getMessage() {
        return messages.isEmpty() ? null : messages.get(0);
    }

    List<BaseMessage> getMessages() {
        return messages;
    }

    @Override
    protected int runTransaction() {
        // A new latch per run, released once every message has passed through prepareAndSend;
        // uploads started there may still be running when it opens.
        sendLatch = new CountDownLatch(1);
        int code = 200;
        // Messages are handled one after another; a stop request is checked before each, so those
        // after it are never stored or shown.
        for (BaseMessage message : messages) {
            if (isStopped()) {
                break;
            }
            // Only the last message's code survives: codes 107 then 200 return 200, and an empty
            // list returns the initial 200.
            code = prepareAndSend(message);
        }
        sendLatch.countDown();
        return code;
    }

    /** 一条新消息: 入库, 上屏, 发送. */
    int prepareAndSend(BaseMessage message) {
        message.markSendStart();
        ChatMessage chatMessage = message.buildMessageChat();
        // A message that cannot be built stops here with 103, before anything is stored or shown.
        if (chatMessage == null) {
            LogUtil.e(TAG, "build message fail: " + message);
            return 103;
        }
        long id = ChatManager.getInstance().insertMessage(chatMessage);
        // A negative id means the insert failed; nothing is synced or shown and 107 is returned.
        if (id < 0) {
            LogUtil.e(TAG, "insert message fail: " + message);
            return 107;
        }
        message.setMessageChat(chatMessage);
        ConversationSyncLogic.getInstance().processSendMessageSync(chatMessage);
        ChatInformation chatInformation = message.createChatInformation(chatMessage, id);
        if (chatInformation == null) {
            return 103;
        }
        message.setChatInformation(chatInformation);
        // The body is rewritten before the listener is told, so the row added to the list already
        // carries the sticker body.
        if (message instanceof PictureMessage) {
            // A sticker of a store package: the other side fetches it by its name.
            chatInformation.setMsgBody(stickerBody(chatMessage, "official_remote_expression"));
        }
        // The listener hears of the message before it is queued, so the row is on screen before
        // any send result for it can come back through this sender.
        if (uiCallback != null) {
            uiCallback.onMessageAddedToEnd(message);
        }
        // The waiting flag picks the path: set, the file goes up first; clear, the message goes to
        // the queue now.
        if (message.isNeedWaitingFileTransfer()) {
            waitForFileTransfer(message);
        } else {
            sendMessage(message);
        }
        message.computeSendDuration();
        // 200 means stored, shown and handed on; the send outcome arrives later through
        // onSendResult.
        return 200;
    }

    /** 进队列, 文件传完 (FileStatus.FINISHED) 之前它留在队首; 传完 (或失败) 再处理队列. */
    protected void waitForFileTransfer(final BaseMessage message) {
        message.markWaitStart();
        final ChatInformation info = message.getChatInformation();
        // The three typed branches each enqueue, start an upload and return; the queue is offered
        // the message only from that upload's callback.
        if (message instanceof VideoMessage) {
            // A video goes up through its upload cluster; the queue sends it once that has succeeded.
            MsgSenderQueue.getInstance().enqueue(message);
            UploadTransactionCluster cluster = new UploadTransactionCluster(info);
            ClusterRegistry.getInstance().registerActive(cluster, info);
            cluster.setListener(TransactionRunner.getInstance());
            // Lets only the first of onStart and onSuccess act, so one upload cannot both send the
            // message and fail it.
            final AtomicBoolean ended = new AtomicBoolean();
            cluster.setListener(new VideoStateListener() {
                @Override
                public void onStart(ChatInformation uploaded) {
                    if (ended.compareAndSet(false, true)) {
                        info.setMsgBody(uploaded.getVideoEntity().toXml());
                        MsgSenderQueue.getInstance().onMessageSending(message, FileMessageSender.this);
                    }
                }

                /** The cluster stopped (cancelled, or an element failed) without the upload done. */
                @Override
                public void onSuccess(ChatInformation stopped) {
                    if (ended.compareAndSet(false, true)) {
                        // Result 0 becomes sent status 6 in onSendResult.
                        onSendResult(message, 0);
                    }
                }

                @Override
                public void onFailure(ChatInformation failed) {
                }

                @Override
                public void onElementFinished(ChatInformation chatInformation) {
                }
            });
            TaskExecutor.getInstance().execute(cluster);
            return;
        }
        // Tested before ImageMessage, so a message that is both takes this branch.
        if (message instanceof ImageMessage2) {
            // A picture goes up to the image server (its compressed file, named by its md5); the queue sends it
            // once that is done (sent status 1), the body naming the picture.
            MsgSenderQueue.getInstance().enqueue(message);
            final ChatMessage picture = message.getMessageChat();
            // The upload path is the local image directory with the thumbnail md5 appended
            // directly, no separator added.
            ImageCacheManager.getInstance().uploadImage(Constant.LOCAL_IMAGE_DIR + ((ImageMessage2) message).getThumbMd5(),
                    info, new ImageListener() {
                        @Override
                        public void onUploadResult(int result, String md5, String localPath, String thumbUrl) {
                            if (result == 1) {
                                // For md5 abc and a 200 by 100 picture the body becomes <msg><img
                                // md5="abc" w="200" h="100"/></msg>; any other result fails the
                                // message.
                                info.setMsgBody("<msg><img md5=\"" + md5 + "\" w=\"" + picture.getWidth() + "\" h=\""
                                        + picture.getHeight() + "\"/></msg>");
                                MsgSenderQueue.getInstance().onMessageSending(message, FileMessageSender.this);
                            } else {
                                onSendResult(message, 0);
                            }
                        }

                        @Override
                        public void onResultCode(int result, String md5) {
                        }

                        @Override
                        public void onMessageStatus(ChatInformation chatInformation) {
                        }

                        @Override
                        public void onProgress(int percent, String requestId) {
                        }
                    });
            return;
        }
        if (message instanceof ImageMessage) {
            // A custom face goes up to the image server (under the md5 it is named by), then its message.
            MsgSenderQueue.getInstance().enqueue(message);
            final ChatMessage face = message.getMessageChat();
            String path = null;
            // The scan never stops early, so with several matches the last one's path is used;
            // with none, path stays null.
            for (ChatImageEntity custom : CustomFaceManager.customFaces) {
                // A face matches when the media path starts with its md5 and a dot, as md5 abc
                // matches abc.gif.
                if (face.getMediaPath().startsWith(custom.getMd5() + ".")) {
                    path = custom.localPath;
                }
            }
            ImageCacheManager.getInstance().uploadImage(path, info, new ImageListener() {
                @Override
                public void onUploadResult(int result, String md5, String localPath, String thumbUrl) {
                    if (result == 1) {
                        info.setMsgBody(stickerBody(face, "non_official_remote_expression"));
                        MsgSenderQueue.getInstance().onMessageSending(message, FileMessageSender.this);
                    } else {
                        onSendResult(message, 0);
                    }
                }

                @Override
                public void onResultCode(int result, String md5) {
                }

                @Override
                public void onMessageStatus(ChatInformation chatInformation) {
                }

                @Override
                public void onProgress(int percent, String requestId) {
                }
            });
            return;
        }
        // For other files the message is enqueued and offered to the queue before the upload
        // starts; the callback offers it again after a good upload.
        sendMessage(message);
        FShareLogic.getInstance().uploadFile(info, new FShareProgressListener() {
            @Override
            public void onStart(String fileId) {
            }

            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onFinish(TransactionCode code, String msg) {
                FShareFile file = info.getFileShare();
                // Fast upload and an existing file count as success: the file is marked finished,
                // body and stored chat are updated, then the queue is offered the message.
                if (code == TransactionCode.SUCCESS || code == TransactionCode.FAST_UPLOAD
                        || code == TransactionCode.ALREADY_EXIST) {
                    file.status = FileStatus.FINISHED;
                    info.setMsgBody(file.getMsgBody());
                    FShareLogic.getInstance().updateChatWithFile(info, file);
                    MsgSenderQueue.getInstance().onMessageSending(message, FileMessageSender.this);
                } else if (code != TransactionCode.PAUSED) {
                    file.status = code == TransactionCode.CANCELLED ? FileStatus.CANCELLED : FileStatus.FAILED;
                    onSendResult(message, 0);
                }
            }
        });
    }

    /** A sticker's body, as MessageChatConvertor reads a remote expression: "name;extension;kind". */
    private static String stickerBody(ChatMessage sticker, String kind) {
        // Only the last path segment is used, so directories never reach the body; width and
        // height come from the stored ChatMessage.
        String name = new java.io.File(sticker.getMediaPath()).getName();
        return "<msg><cface md5=\"" + FileUtil.getNameWithoutExtension(name) + ";" + FileUtil.getExtension(name) + ";" + kind
                + "\" w=\"" + sticker.getWidth() + "\" h=\"" + sticker.getHeight() + "\"/></msg>";
    }

    protected void sendMessage(BaseMessage message) {
        MsgSenderQueue.getInstance().enqueue(message);
        // Passes this sender as the callback, so the queue's answers come back to onSendResult and
        // onVerifyResult here.
        MsgSenderQueue.getInstance().onMessageSending(message, this);
    }

    @Override
    public void onSendResult(BaseMessage message, int result) {
        ChatInformation info = message.getChatInformation();
        // Only result 1 stores status 1; every other value, the 0 from failed uploads included,
        // stores status 6.
        ChatManager.getInstance().updateSentStatus(info, result == 1 ? 1 : 6);
        if (uiCallback != null) {
            uiCallback.onMessageStatusChanged(message);
        }
        MsgSenderQueue.getInstance().onMessageRemoved(message, this);
    }

    @Override
    public void onVerifyResult(BaseMessage message, VerifyResponse response, int result) {
        LogUtil.d(TAG, "verify result " + result);
        // A passed check with a message stores the response and offers the message to the queue
        // again; otherwise the listener gets the verify URL, unless it or the response is null.
        if (result == 1 && message != null) {
            message.setVerifyResponse(response);
            MsgSenderQueue.getInstance().onMessageSending(message, this);
        } else if (uiCallback != null && response != null) {
            uiCallback.onResult(result, 0, response.verifyUrl);
        }
    }

    @Override
    public String getTransactionName() {
        return TAG;
    }
}
