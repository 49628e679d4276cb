/*
 * Runs as one upload step. It tells the owner it started, copies the message's recorded video to a
 * file named after the message id, and stores that path and the copy's size on the entity before
 * it reports completion. A missing entity or a failed copy goes to the owner as error -1 and is
 * returned as -1. finish and cancel do nothing.
 */
package com.baidu.hi.video.element;

import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.io.FileCopier;
import com.baidu.hi.transaction.TransactionListener;

import java.io.File;

/**
 * Makes the copy that is uploaded (compressedPath), deleted again once the upload is done. The
 * video is taken as recorded: no transcoding.
 */
public class UploadCompressVideoElement extends VideoElement {
    private final ChatInformation message;

    public UploadCompressVideoElement(int index, ChatInformation message, TransactionOwner owner) {
        super(index, owner);
        this.message = message;
    }

    @Override
    public int execute(TransactionListener listener) {
        getOwner().onElementStarted(getIndex());
        VideoEntity video = message.getVideoEntity();
        // For msgId 42 the copy goes to VIDEO_SAVE_DIR followed by 42.mp4, so a retry for the same
        // message writes the same file.
        String target = Constant.VIDEO_SAVE_DIR + message.getMsgId() + ".mp4";
        if (video == null || !FileCopier.copy(video.localPath, target, true)) {
            getOwner().onElementError(getIndex(), -1);
            return -1;
        }
        video.compressedPath = target;
        // From here videoSize is the size of the copy, not of the source.
        video.videoSize = new File(target).length();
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
