/*
 * Runs one video download step for its owner. execute reports completion at once for a file
 * already on disk. Otherwise it builds a multi-part download transaction, runs it on the calling
 * thread and reads back the code its listener recorded. The owner hears onElementStarted before a
 * real download, then onElementCompleted or onElementError. cancel stops a transaction only once
 * execute has created it.
 */
package com.baidu.hi.video.element;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.transaction.TransactionListener;
import com.baidu.hi.video.download.VideoDownloadMultiplePartTransaction;

import java.io.File;

/**
 * Fetches a received video into the download folder. An expired share answers 2101.
 */
public class DownloadVideoElement extends VideoElement {
    private final ChatInformation message;
    private final boolean hasDownloaded;
    private VideoDownloadMultiplePartTransaction transaction;
    private TransactionCode result;

    public DownloadVideoElement(int index, ChatInformation message, TransactionOwner owner, boolean hasDownloaded) {
        super(index, owner);
        this.message = message;
        this.hasDownloaded = hasDownloaded;
    }

    @Override
    public int execute(TransactionListener listener) {
        VideoEntity video = message.getVideoEntity();
        // Skipping needs all three: the caller's flag, a stored path and a file at that path.
        if (hasDownloaded && video.videoPath != null && new File(video.videoPath).exists()) {
            getOwner().onElementCompleted(getIndex());
            return 1;
        }
        getOwner().onElementStarted(getIndex());
        transaction = new VideoDownloadMultiplePartTransaction(video.videoName, video.extension, video.fid, video.videoSize,
                message.getChatId(), message.getMsgType(), message.getOppositeUid(), video.videoKey, video);
        transaction.addListener(new FShareProgressListener() {
            @Override
            public void onStart(String fileId) {
            }

            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onFinish(TransactionCode code, String message) {
                // RENAMED codes are ignored, so result keeps the last other code the transaction
                // reported.
                if (code != TransactionCode.RENAMED) {
                    result = code;
                }
            }
        });
        transaction.run();
        // Only a code reported before run() returns is seen here. If none was reported, result
        // stays null and the error branch reports -1.
        if (result == TransactionCode.SUCCESS || result == TransactionCode.ALREADY_EXIST) {
            // ALREADY_EXIST counts as success too, and both mark the entity with download state 1.
            video.downloadState = 1;
            getOwner().onElementCompleted(getIndex());
            return 1;
        }
        getOwner().onElementError(getIndex(), result == TransactionCode.SHARE_EXPIRATION ? 2101 : -1);
        return -1;
    }

    @Override
    public int finish(TransactionListener listener) {
        return 0;
    }

    @Override
    public void cancel() {
        if (transaction != null) {
            transaction.setCancelled(true);
            // The transaction is flagged cancelled and then asked to stop; before execute builds
            // one, cancel does nothing.
            transaction.cancelTransaction();
        }
    }
}
