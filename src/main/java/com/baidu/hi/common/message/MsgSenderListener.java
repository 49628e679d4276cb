/*
 * Callbacks a send transaction makes on the chat screen; FileMessageSender calls onResult only
 * when a verification does not pass.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;

/**
 * 发送事务告诉聊天界面的事.
 */
public interface MsgSenderListener {
    void onResult(int statusCode, int eventId, String obj);

    /** 消息已入库, 加到列表末尾. */
    void onMessageAddedToEnd(BaseMessage message);

    void onImageThumbnailNeeded(BaseMessage message, String localPath);

    void uploadImageProgress(int progress, String uuid);

    /** 发送状态变了 (发送中/成功/失败). */
    void onMessageStatusChanged(BaseMessage message);
}
