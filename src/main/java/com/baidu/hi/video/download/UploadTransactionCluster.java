/*
 * Uploads a video message in four chained steps: init, compress, send and a final
 * DownloadUploadVideoElement, at indexes 0 to 3. TransactionCluster runs them in order. This class
 * persists the DAO row keyed by "msg_id" on each lifecycle callback, posts OnVideoEvents to the
 * event bus and notifies an optional VideoStateListener. Specific element errors rewind the chain
 * with resumeFrom. On success the compressed file is deleted and the cluster is removed from
 * ClusterRegistry's active table.
 */
package com.baidu.hi.video.download;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.db.TransactionClusterDao;
import com.baidu.hi.video.listener.VideoStateListener;
import com.baidu.hi.video.element.DownloadUploadVideoElement;
import com.baidu.hi.video.element.UploadCompressVideoElement;
import com.baidu.hi.video.element.UploadInitVideoElement;
import com.baidu.hi.video.element.UploadSendVideoElement;
import com.baidu.hi.video.otto.OnVideoEvent;

import java.io.File;

public class UploadTransactionCluster extends TransactionCluster {
    /**
     * Kept apart from the TransactionListener held by the base class; the setListener overload
     * below sets only this field and leaves the base listener unchanged.
     */
    private VideoStateListener listener2;

    public void setListener(VideoStateListener listener) {
        this.listener2 = listener;
    }

    private VideoEntity videoEntity;

    public UploadTransactionCluster(ChatInformation message) {
        super(message);
        // Priority 4 here, against 1 for download clusters.
        priority = 4;
        videoEntity = message.getVideoEntity();
    }

    @Override
    public void buildElements(boolean hasDownloaded) {
        // The indexes passed here are the ones matched in the element callbacks below.
        addElement(new UploadInitVideoElement(0, message, this));
        addElement(new UploadCompressVideoElement(1, message, this));
        addElement(new UploadSendVideoElement(2, message, this));
        addElement(new DownloadUploadVideoElement(3, message, this));
    }

    @Override
    public void onSuccess() {
        TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());

        if (listener2 != null) {
            // On success the listener is notified through onStart, while cancellation and element
            // errors call its onSuccess.
            listener2.onStart(message);
        }

        VideoEntity videoEntity = message.getVideoEntity();
        // A null or empty path is skipped, as is a missing file, and a failed delete is only
        // logged.
        if (!TextUtils.isEmpty(videoEntity.compressedPath)) {
            File file = new File(videoEntity.compressedPath);
            if (file.exists() && !file.delete()) {
                LogUtil.e("UploadTransactionCluster", "delete file failed:" + file.getName());
            }
        }
        // Removed last, after persistence and cleanup, so ClusterRegistry lookups for this message
        // no longer find the cluster.
        ClusterRegistry.getInstance().unregisterActive(message);
        LogUtil.d("UploadTransactionCluster", "tc_fin| u- ci=" + message.getVideoEntity().toString()
                + " tc=" + hashCode());
    }

    @Override
    public void onCancelled() {
        TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());

        if (listener2 != null) {
            listener2.onSuccess(message);
        }

        final OnVideoEvent event = new OnVideoEvent(
                message.getChatId(), message.getMsgId(), message.getMsgType(),
                0, null);
        HiApplication.getEventBus().post(event);
        LogUtil.d("UploadTransactionCluster", "tc_cel| u- cancel tc=" + hashCode());
    }

    @Override
    public void onError() {
        TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());

        final OnVideoEvent event = new OnVideoEvent(
                message.getChatId(), message.getMsgId(), message.getMsgType(),
                0, null);
        HiApplication.getEventBus().post(event);
        LogUtil.e("UploadTransactionCluster", "tc_fai| u- fail tc=" + hashCode());
    }

    @Override
    public void onStepAdvanced() {
        TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());

        final OnVideoEvent event = new OnVideoEvent(
                message.getChatId(), message.getMsgId(), message.getMsgType(),
                0, null);
        HiApplication.getEventBus().post(event);
        LogUtil.d("UploadTransactionCluster", "tce_fin| u- finish tc=" + hashCode());
    }

    @Override
    public void onElementError(int elementIndex, int errorCode) {
        switch (elementIndex) {
            case 2:
                // Send error 1301 restarts from init, and upload error 1401 restarts from step 1
                // to rerun compress, send and upload; both restarts run nested inside the failing
                // element's execute call.
                if (errorCode == 1301) {
                    resumeFrom(0);
                }
                break;
            case 3:
                if (errorCode == 1401) {
                    resumeFrom(1);
                }
                break;
        }
        // Runs for every element error, including the ones that triggered a restart above.
        if (listener2 != null) {
            listener2.onSuccess(message);
        }
        LogUtil.e("UploadTransactionCluster", "e_evt| u- index=" + elementIndex + " code=" +
                errorCode + " tc=" + hashCode());
    }

    @Override
    public void onElementStarted(int elementIndex) {
        switch (elementIndex) {
            case 0:
            case 1:
            // Each of the four steps posts the same event; indexes outside 0 to 3 are only logged.
            case 2:
            case 3:
                final OnVideoEvent event = new OnVideoEvent(
                        message.getChatId(), message.getMsgId(), message.getMsgType(),
                        0, null);
                HiApplication.getEventBus().post(event);
                break;
        }
        LogUtil.d("UploadTransactionCluster", "e_sat| u- index=" + elementIndex + " tc=" + hashCode());
    }

    @Override
    public void onElementCompleted(int elementIndex) {
        switch (elementIndex) {
            case 0:
            case 1:
            // Completion of step 2, the send, does not notify the listener.
            case 3:
                if (listener2 != null) {
                    listener2.onElementFinished(message);
                }
                break;
        }
        LogUtil.d("UploadTransactionCluster", "e_fin| u- index=" + elementIndex + " tc=" + hashCode());
    }

    @Override
    public String getVideoKey() {
        // Serialized entity held by this cluster, possibly replaced by restoreVideoEntity, or an
        // empty string when it holds none.
        return videoEntity == null ? "" : videoEntity.serialize();
    }

    @Override
    public void restoreVideoEntity(String videoJson) {
        if (!TextUtils.isEmpty(videoJson)) {
            videoEntity = VideoEntity.deserialize(videoJson);
        }
    }

    @Override
    public int getType() {
        return 1;
    }
}
