/*
 * Receives an eapp task's status, progress and error code, plain status messages, and changes to
 * its chat entity and card.
 */
package com.baidu.hi.eapp.status;

import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;

public interface EappTaskListener {
    void onTaskStatus(String taskId, int status, int progress, int errorCode);
    void onMessage(int status, int progress);
    void onTaskEntityChanged(ChatInformation taskEntity, BoothCard card);
}
