/*
 * Runs a single-step video download for one chat message and turns each lifecycle callback into a
 * persisted row update plus an event on the application event bus. TransactionCluster drives the
 * one DownloadVideoElement and calls back here. The lifecycle and step callbacks first update the
 * DAO row keyed by "msg_id" with this cluster. The lifecycle callbacks then post an OnVideoEvent
 * carrying the message's chat id, message id and type. When the element completes, the serialized
 * video entity is written back through ChatManager, and the success event also carries the
 * downloaded path and size.
 */
package com.baidu.hi.video.download;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.db.TransactionClusterDao;
import com.baidu.hi.video.element.DownloadVideoElement;
import com.baidu.hi.video.otto.OnVideoEvent;

public class DownloadTransactionCluster extends TransactionCluster {
    private VideoEntity videoEntity;

    public DownloadTransactionCluster(ChatInformation message) {
        super(message);
        priority = 1;
        // Assigned only after super returns; the base constructor has already called
        // buildElements, so that method may rely on message but not on this field.
        videoEntity = message.getVideoEntity();
    }

    public DownloadTransactionCluster(ChatInformation message, boolean hasDownloaded) {
        super(message, hasDownloaded);
        priority = 1;
        videoEntity = message.getVideoEntity();
    }

    @Override
    public void buildElements(boolean hasDownloaded) {
        // The only element, at index 0; the index-0 cases in the element callbacks below refer to
        // it, and hasDownloaded is passed straight through.
        addElement(new DownloadVideoElement(0, message, this, hasDownloaded));
    }

    @Override
    public void onSuccess() {
        TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());

        final OnVideoEvent event = new OnVideoEvent(
                message.getChatId(), message.getMsgId(), message.getMsgType(),
                0, null);
        // Path and size are read from the message's entity, not from the videoEntity field, which
        // restoreVideoEntity may have replaced.
        event.videoPath = message.getVideoEntity().videoPath;
        event.videoSize = message.getVideoEntity().videoSize;

        HiApplication.getEventBus().post(event);
        LogUtil.d("DownloadTransactionCluster", "tc_fin| d- ci=" + message.getVideoEntity().toString());
    }

    @Override
    public void onCancelled() {
        TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());

        final OnVideoEvent event = new OnVideoEvent(
                message.getChatId(), message.getMsgId(), message.getMsgType(),
                0, null);
        HiApplication.getEventBus().post(event);
        LogUtil.d("DownloadTransactionCluster", "tc_cel| d- cancel");
    }

    @Override
    public void onError() {
        TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());

        final OnVideoEvent event = new OnVideoEvent(
                message.getChatId(), message.getMsgId(), message.getMsgType(),
                0, null);
        HiApplication.getEventBus().post(event);
        LogUtil.e("DownloadTransactionCluster", "tc_fai| d- fail");
    }

    @Override
    public void onStepAdvanced() {
        TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());
        LogUtil.d("DownloadTransactionCluster", "tce_fin| d-finish");
    }

    @Override
    public void onElementError(int elementIndex, int errorCode) {
        switch (elementIndex) {
            case 0:
                TransactionClusterDao.getInstance().update("msg_id", this, message.getMsgId());

                // Error code 2101 posts an event with 2 and "expiration" in place of 0 and null;
                // every other code posts the same plain event that the other callbacks use.
                if (errorCode == 2101) {
                    final OnVideoEvent event = new OnVideoEvent(message.getChatId(),
                            message.getMsgId(), message.getMsgType(), 2, "expiration");
                    HiApplication.getEventBus().post(event);
                } else {
                    final OnVideoEvent event = new OnVideoEvent(
                            message.getChatId(), message.getMsgId(), message.getMsgType(),
                            0, null);
                    HiApplication.getEventBus().post(event);
                }
                break;
        }
        LogUtil.e("DownloadTransactionCluster", "e_evt| d- index=" + elementIndex + ":code=" + errorCode);
    }

    @Override
    public void onElementStarted(int elementIndex) {
        switch (elementIndex) {
            case 0:
                final OnVideoEvent event = new OnVideoEvent(
                        message.getChatId(), message.getMsgId(), message.getMsgType(),
                        0, null);
                HiApplication.getEventBus().post(event);
                break;
        }
        LogUtil.d("DownloadTransactionCluster", "e_sat| d- index=" + elementIndex);
    }

    @Override
    public void onElementCompleted(int elementIndex) {
        switch (elementIndex) {
            case 0:
                // Stores the serialized entity of the message against its type and id once element
                // 0 has completed.
                ChatManager.updateVideoMessage(message.getMsgType(), message.getMsgId(),
                        message.getVideoEntity().serialize());
                break;
        }
    }

    @Override
    public String getVideoKey() {
        // Serialized form of the entity this cluster holds, or an empty string when it holds none.
        return videoEntity == null ? "" : videoEntity.serialize();
    }

    @Override
    public void restoreVideoEntity(String videoJson) {
        // Null or empty JSON leaves the current entity in place.
        if (!TextUtils.isEmpty(videoJson)) {
            videoEntity = VideoEntity.deserialize(videoJson);
        }
    }

    @Override
    public int getType() {
        // 0 marks a download cluster; UploadTransactionCluster returns 1.
        return 0;
    }
}
