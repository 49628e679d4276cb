/*
 * Bridges task events for one chat message to its UI state: each callback edits the task's
 * BoothCard, sets sentStatus (5 while processing, 6 on failure), saves the message through
 * FShareLogic and informs AppMessageCache, with session refreshes on failure and near completion.
 * When the task has no BoothCard, the card updates are skipped, though onFail still caches the
 * task.
 */
package com.baidu.hi.eapp.status;

import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.AppMessageCache;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ChatSessionManager;
import com.baidu.hi.utils.LogUtil;

/**
 * 	任务状态的回调
 */
public class StatusCallBackListener implements TaskStatusListener {
    private final ChatInformation mTask;

    public StatusCallBackListener(ChatInformation task) {
        mTask = task;
    }

    @Override
    public void onFail() {
        changeTaskStatus();
        // Runs even when changeTaskStatus skipped the card, so a failed task is always stored
        // under its taskId.
        AppMessageCache.getInstance().putTask(mTask.taskId, mTask);
    }

    @Override
    public void onProgress(int progress, int totalBytes, int bitSize) {
        BoothCard boothCard = mTask.getCustomMessage();
        if (boothCard != null) {
            boothCard.setFileStatus(FileStatus.PROCESSING);
            mTask.sentStatus = 5;
            // A progress of 0 or below leaves the card's last value, but the cache still gets the
            // raw value.
            if (progress > 0) {
                boothCard.setProgress(progress);
            }
            FShareLogic.getInstance().updateChatMsgWithContent(mTask, boothCard);
            AppMessageCache.getInstance().updateProgress(mTask.getMsgKey(), progress, totalBytes, bitSize);
        }
    }

    @Override
    public void onNearlyComplete() {
        BoothCard boothCard = mTask.getCustomMessage();
        if (boothCard != null) {
            LogUtil.d("StatusCallBackListener", "--boothCard--" + boothCard);
            boothCard.setFileStatus(FileStatus.PROCESSING);
            mTask.sentStatus = 5;
            // Pinned to 99 regardless of the actual byte count.
            boothCard.setProgress(99);
            FShareLogic.getInstance().updateChatMsgWithContent(mTask, boothCard);
            AppMessageCache.getInstance().notifyNearlyComplete(mTask.taskId, mTask.getMsgKey());
            ChatSessionManager.getInstance().refreshSession(mTask.getChatId(), mTask.msgType);
        }
    }

    @Override
    public void onError(int error) {
        changeTaskStatus();
        // Codes other than 400, 401 and 403 only mark the task failed, with no notification.
        switch (error) {
            case 400:
                AppMessageCache.getInstance().notifyError(mTask.taskId, error, R.string.app_not_support);
                break;
            case 401:
                AppMessageCache.getInstance().notifyError(mTask.taskId, error, R.string.not_in_corp);
                break;
            case 403:
                AppMessageCache.getInstance().notifyError(mTask.taskId, error, R.string.not_use_app);
                break;
        }
    }

    private void changeTaskStatus() {
        BoothCard boothCard = mTask.getCustomMessage();
        if (boothCard != null) {
            boothCard.setFileStatus(FileStatus.FAILED);
            mTask.sentStatus = 6;
            // The stored sent status is updated before the message content is saved and the
            // session refreshed.
            ChatManager.getInstance().updateSentStatus(mTask, 6);
            FShareLogic.getInstance().updateChatMsgWithContent(mTask, boothCard);
            ChatSessionManager.getInstance().refreshSession(mTask.getChatId(), mTask.msgType);
        }
    }
}
