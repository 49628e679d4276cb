/*
 * Sends a to-do task as a chat message: buildMessageChat first saves the task locally, starts its
 * upload to the server with the new local id, then builds a task message for chat type 1 or 6.
 * getChatInformation restores a saved message's task from the local store, copying the server id
 * and times into its body. Any other chat type, a failed insert or a missing task yields null.
 * setTask must be called before building.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.db.TaskSender;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;

/**
 * Todo任务消息
 * 
 */
public class TodoMessage extends BaseMessage {

    /**
     * Set by the caller before building, and replaced by getChatInformation with the task read
     * back from the local store.
     */
    private OATask task;

    public OATask getTask() {
        return task;
    }

    public void setTask(OATask task) {
        this.task = task;
    }

    @Override
    public ChatMessage buildMessageChat() {
        ChatMessage chatMessage;
        // A negative id means the insert failed; null is returned and nothing is uploaded.
        long testPaperID = TaskLogic.getInstance().insertTask(task);

        if (testPaperID < 0) {
            LogUtil.i("TodoMessage", "Can not insert task into db");
            return null;
        }
        LogUtil.i("TodoMessage", "start upload task to server " + testPaperID);
        // The local id is set before the upload starts, so the uploader and the later
        // getChatInformation lookup both see it.
        task.localId = testPaperID;
        TaskSender.getInstance().uploadTask(task, "baiduid");
        // Both message kinds are built with send status 5.
        int sendStatus = 5;
        int chatType = getChatType();
        long senderId = getSenderId();
        // Only chat types 1 and 6 are supported; any other type is logged and gives null.
        switch (chatType) {
            case 1:
                chatMessage = ChatMessage
                        .makeTaskMessage(senderId, task.targetId, task, sendStatus,
                                1,
                                0,
                                34);
                break;
            case 6:
                chatMessage = ChatMessage.makeGroupTaskMessage(senderId, task.targetId, task, sendStatus,
                        6,
                        0,
                        34);
                break;
            default:
                LogUtil.e("TodoMessage", "create TODO MessageChat with error chat type. ");
                return null;
        }
        return chatMessage;
    }

    /**
     * Mirrors buildMessageChat: type 1 gives single-chat information, 6 gives topic information,
     * and others give null.
     */
    @Override
    public ChatInformation createChatInformation(final ChatMessage message, final long receiveEventId) {
        ChatInformation chatInfo;
        long senderId = getSenderId();
        int chanType = getChatType();
        switch (chanType) {
            case 1:
                chatInfo = ChatManager.createSingleChatInformation(senderId, receiveEventId, message);
                break;
            case 6:
                chatInfo = ChatManager.createTopicChatInformation(senderId, receiveEventId, message);
                break;
            default:
                LogUtil.e("TodoMessage", "create TODO ChatInformation with error chat type. ");
                return null;
        }
        return chatInfo;
    }

    /**
     * Returns null when the message has no task, when its local id is negative, or when the local
     * store has no task with that id. On success the stored server id and times are copied in, the
     * body XML is rebuilt, and this message's task is replaced.
     */
    @Override
    public ChatInformation getChatInformation() {
        ChatInformation chatInfo = super.getChatInformation();

        OATask tempTask = chatInfo.getOaTask();
        if (tempTask == null) {
            LogUtil.e("TodoMessage", "fail message todo task not found. ");
            return null;
        }
        // 本地记录存在时，用数据库中的任务信息补全
        if (tempTask.localId >= 0) {
            OATask oaTask = TaskLogic.getInstance().getTaskByLocalId(tempTask.localId);
            if (oaTask != null) {
                tempTask.taskId = oaTask.taskId;
                tempTask.startTime = oaTask.startTime;
                tempTask.updateTime = oaTask.updateTime;
                chatInfo.setMsgBody(tempTask.toXml());
                chatInfo.setOaTask(tempTask);
                setTask(tempTask);
                return chatInfo;
            }
        }
        LogUtil.e("TodoMessage", "fail message todo task not found in DB. ");
        return null;
    }

    /**
     * Waits only while the task has no server id yet, a taskId of 0; task must be set here.
     */
    @Override
    public boolean isNeedWaitingFileTransfer() {
        return super.isNeedWaitingFileTransfer() && 0 == task.taskId;
    }
}
