/*
 * The final upload step of a cluster sends a chat message's compressed video file with a
 * VideoUploadMultiplePartTransaction, or defers the cluster depending on the network type. execute
 * looks up the message's active cluster in ClusterRegistry and runs the transaction synchronously.
 * It then reads the result that TransactionEventListener stored in mResult from the transaction's
 * onFinish callback. Outcomes reach the owner through its element callbacks and reach
 * TransactionCluster as the return value, and upload progress is posted to the event bus.
 */
package com.baidu.hi.video.element;

import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.transaction.TransactionListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;
import com.baidu.hi.video.download.VideoUploadMultiplePartTransaction;
import com.baidu.hi.video.otto.OnVideoEvent;

import java.io.File;

/**
 * 上传压缩后的视频文件
 */
public class DownloadUploadVideoElement extends VideoElement {
    private final ChatInformation message;
    /**
     * 1 after a successful upload, 3 when the transaction reports COMPRESSED_FILE_NOT_EXSIT, -1 on
     * other failures and 4 when deferred; finish reads it.
     */
    int mResult;
    private VideoUploadMultiplePartTransaction transaction = null;

    public DownloadUploadVideoElement(int index, ChatInformation message, TransactionOwner owner) {
        super(index, owner);
        this.message = message;
    }

    @Override
    public int execute(final TransactionListener listener) {
        TransactionCluster cluster = ClusterRegistry.getInstance().getActiveCluster(
                message.getMsgId(), message.getMsgType());

        if (cluster == null) {
            // With no active registration for this message id and type, the step fails without
            // starting.
            return -1;
        } else {
            int net = com.baidu.hi.entity.VideoEntity.getNetworkType();
            // Type 2 fails the step at once and shows a toast on the UI thread; the owner still
            // receives the started and error callbacks.
            if (net == 2) {
                getOwner().onElementStarted(getIndex());
                HiApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_network_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                });
                getOwner().onElementError(getIndex(), -1);
                mResult = -1;
            } else if (net == 0 || cluster.isCached()) {
                getOwner().onElementStarted(getIndex());
                cluster.setCached(false);
                // The chat's target: the group for types 2 and 6, the other account otherwise.
                long receiver = message.getTargetId();

                transaction = new VideoUploadMultiplePartTransaction(
                        message.getVideoEntity().compressedPath,
                        receiver,
                        message.getMsgType(),
                        message.getVideoEntity());
                transaction.addListener(new TransactionEventListener(
                        message.getChatId(), message.getMsgId(), message.getMsgType()));
                // mResult is read straight after, so the upload must call onFinish before run
                // returns.
                transaction.run();

                if (mResult == 1) {
                    getOwner().onElementCompleted(getIndex());
                } else if (mResult == 3) {
                    // Code 3 goes to the owner, and the returned 3 makes TransactionCluster
                    // restart the chain from index 1.
                    getOwner().onElementError(getIndex(), 3);
                } else {
                    getOwner().onElementError(getIndex(), -1);
                }
            } else {
                cluster.setCached(true);
                listener.onClusterPending(cluster);
                // 4 makes resume stop without error and leaves currentIndex on this element for
                // the next run.
                mResult = 4;
            }
        }
        return mResult;
    }

    @Override
    public int finish(TransactionListener listener) {
        // Deletes the compressed file only after a successful upload; the return value is 0 in
        // every case.
        if (mResult == 1) {
            VideoEntity videoEntity = message.getVideoEntity();
            File file = new File(videoEntity.compressedPath);
            if (file.exists() && !file.delete()) {
                LogUtil.e("DownloadUploadVideoElement", "delete file failed:" + file.getName());
            }
        }
        return 0;
    }

    @Override
    public void cancel() {
        // There is nothing to cancel until execute has created a transaction.
        if (transaction != null) {
            transaction.setCancelled(true);
            transaction.cancelTransaction();
        }
    }

    private class TransactionEventListener implements FShareProgressListener {
        final long chatId;
        final long msgId;
        final int msgType;

        TransactionEventListener(long chatId, long msgId, int msgType) {
            this.chatId = chatId;
            this.msgId = msgId;
            this.msgType = msgType;
        }

        @Override
        public void onStart(String url) {
        }

        @Override
        public void onFinish(TransactionCode code, String url) {
            if (code == TransactionCode.SUCCESS) {
                mResult = 1;
            } else if (code == TransactionCode.COMPRESSED_FILE_NOT_EXSIT) {
                mResult = 3;
            } else {
                mResult = -1;
            }
        }

        @Override
        public void onProgress(int progress) {
            final OnVideoEvent event = new OnVideoEvent(
                    chatId, msgId, msgType,
                    1, progress);
            HiApplication.getEventBus().post(event);
        }
    }
}
