/*
 * Runs as one upload step. It tells the owner it started, hashes the local file, and stores the
 * size and md5 on the message's video entity, then reports completion and returns 1. A missing
 * entity, path or file, or a null hash result, goes to the owner as error -1 and is returned as
 * -1.
 */
package com.baidu.hi.video.element;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.transaction.TransactionListener;

import java.io.File;

/**
 * Checks the picked video and records its size and md5 on the message's entity.
 */
public class UploadInitVideoElement extends VideoElement {
    private final ChatInformation message;

    public UploadInitVideoElement(int index, ChatInformation message, TransactionOwner owner) {
        super(index, owner);
        this.message = message;
    }

    @Override
    public int execute(TransactionListener listener) {
        getOwner().onElementStarted(getIndex());
        VideoEntity video = message.getVideoEntity();
        // The hash is tried only when the entity, the path and the file all exist; otherwise info
        // stays null and the error branch below runs.
        BosFileUtil.FileHashInfo info = video == null || video.localPath == null || !new File(video.localPath).exists()
                ? null : BosFileUtil.getFileHashInfo(video.localPath);
        if (info == null) {
            getOwner().onElementError(getIndex(), -1);
            return -1;
        }
        video.videoSize = info.size;
        video.videoMd5 = info.md5;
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
