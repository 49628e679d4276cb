package com.baidu.hi.transfer.cache;

import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.transfer.manager.TransferManager;
import com.baidu.hi.transfer.task.AudioTransferTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The voice messages waiting for their upload and the running voice downloads, both keyed by the
 * audio file's md5. A download task put here is queued on its type's TransferManager; a task
 * leaves again through AudioTransferTask.clear().
 */
public class AudioMessageCache {
    private static final AudioMessageCache INSTANCE = new AudioMessageCache();

    private final Map<String, ChatMessage> messages = new HashMap<>();
    private final Map<String, AudioTransferTask> tasks = new HashMap<>();

    public static AudioMessageCache getInstance() {
        return INSTANCE;
    }

    public synchronized void putMessage(String md5, ChatMessage message) {
        messages.put(md5, message);
    }

    public synchronized ChatMessage getMessage(String md5) {
        return messages.get(md5);
    }

    public void putTask(String md5, AudioTransferTask task) {
        synchronized (this) {
            tasks.put(md5, task);
        }
        TransferManager.forType(task.type).addTask(task, false);
    }

    public synchronized AudioTransferTask getTask(String md5) {
        return tasks.get(md5);
    }

    /** Forgets the task (and the sent message) of this md5 when it is the given task's. */
    public synchronized void remove(String md5, AudioTransferTask task) {
        if (tasks.get(md5) == task) {
            tasks.remove(md5);
        }
        if (task.transferType == AudioTransferTask.UPLOAD) {
            messages.remove(md5);
        }
    }

    public synchronized void clear() {
        messages.clear();
        tasks.clear();
    }

    public synchronized String getCacheInfo() {
        return "messages=" + messages.keySet() + ", tasks=" + tasks.keySet();
    }
}
