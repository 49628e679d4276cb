package com.baidu.hi.video.element;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.transaction.TransactionListener;

import java.io.File;

/**
 * Writes the prepared entity into the stored chat message, so the chat shows the video while it
 * uploads. A missing copy answers 1301, which makes the cluster start over.
 */
public class UploadSendVideoElement extends VideoElement {
    private final ChatInformation message;

    public UploadSendVideoElement(int index, ChatInformation message, TransactionOwner owner) {
        super(index, owner);
        this.message = message;
    }

    @Override
    public int execute(TransactionListener listener) {
        getOwner().onElementStarted(getIndex());
        VideoEntity video = message.getVideoEntity();
        if (video == null || video.compressedPath == null || !new File(video.compressedPath).exists()) {
            getOwner().onElementError(getIndex(), 1301);
            return -1;
        }
        ChatManager.updateVideoMessage(message.getMsgType(), message.getMsgId(), video.serialize());
        getOwner().onElementCompleted(getIndex());
        return 1;
    }

    @Override
    public int finish(TransactionListener listener) {
        return 0;
    }

    @Override
    public void cancel() {
    }
}
