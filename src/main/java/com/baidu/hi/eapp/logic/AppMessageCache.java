package com.baidu.hi.eapp.logic;

import com.baidu.hi.eapp.entity.EappTaskKey;
import com.baidu.hi.eapp.status.StatusCallBackListener;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app-task messages (booth cards) of the chats: the failed ones by task id, the progress
 * pollers of the running ones, and the last progress by message key.
 */
public final class AppMessageCache {

    private static final AppMessageCache INSTANCE = new AppMessageCache();

    private final Map<String, ChatInformation> failedTasks = new ConcurrentHashMap<>();
    private final Map<String, TaskProgressPoller> pollers = new ConcurrentHashMap<>();
    private final Map<String, Integer> progress = new ConcurrentHashMap<>();

    private AppMessageCache() {
    }

    public static AppMessageCache getInstance() {
        return INSTANCE;
    }

    public Map<String, TaskProgressPoller> getPollers() {
        return pollers;
    }

    public boolean containsTask(String taskId) {
        return taskId != null && (failedTasks.containsKey(taskId) || pollers.containsKey(taskId));
    }

    public void putTask(String taskId, ChatInformation message) {
        if (taskId != null) {
            stopPoller(taskId);
            failedTasks.put(taskId, message);
        }
    }

    public void removeTask(String taskId) {
        if (taskId != null) {
            failedTasks.remove(taskId);
            stopPoller(taskId);
        }
    }

    public void removeFromCache(ChatInformation message) {
        progress.remove(message.getMsgKey());
        removeTask(message.taskId);
    }

    /** A card shown while still processing gets a poller, unless one runs already. */
    public synchronized void addProcessingMessage(ChatInformation message) {
        BoothCard card = message.getCustomMessage();
        String taskId = card != null ? card.getTaskId() : message.taskId;
        if (card == null || taskId == null || pollers.containsKey(taskId)) {
            return;
        }
        TaskProgressPoller poller = new TaskProgressPoller(new StatusCallBackListener(message),
                new EappTaskKey(taskId, card.getAgentId()));
        pollers.put(taskId, poller);
        poller.requestProgress();
    }

    public void updateProgress(String msgKey, int percent, int totalBytes, int bitSize) {
        if (msgKey != null) {
            progress.put(msgKey, percent);
        }
    }

    /** The server has the file; its result message ends the task. */
    public void notifyNearlyComplete(String taskId, String msgKey) {
        if (msgKey != null) {
            progress.put(msgKey, 99);
        }
        stopPoller(taskId);
    }

    public void notifyError(String taskId, int error, int messageRes) {
        stopPoller(taskId);
        ToastUtil.showToast(messageRes);
    }

    /** Back on the network: the failed tasks are polled again. */
    public void downloadFail() {
        List<ChatInformation> retry = new ArrayList<>(failedTasks.values());
        failedTasks.clear();
        for (ChatInformation message : retry) {
            addProcessingMessage(message);
        }
    }

    /** Messages that arrived carrying a task id finish that task. */
    public void updateTaskMessages(Map<String, List<ChatMessage>> messagesByOwner) {
        for (List<ChatMessage> messages : messagesByOwner.values()) {
            for (ChatMessage message : messages) {
                if (message.taskId != null) {
                    removeTask(message.taskId);
                }
            }
        }
    }

    private void stopPoller(String taskId) {
        TaskProgressPoller poller = taskId == null ? null : pollers.remove(taskId);
        if (poller != null) {
            poller.cancel();
        }
    }
}
