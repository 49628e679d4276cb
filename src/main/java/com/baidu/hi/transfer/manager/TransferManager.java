package com.baidu.hi.transfer.manager;

import com.baidu.hi.transfer.task.AudioTransferTask;
import com.baidu.hi.utils.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * One queue of transfer tasks per type ("audio" uploads, "audio_download" ...), worked off one
 * task at a time by a thread of its own, so the transfers of a type never compete.
 */
public class TransferManager {
    private static final String TAG = "TransferManager";
    private static final Map<String, TransferManager> MANAGERS = new HashMap<>();

    private final String type;
    private final LinkedList<AudioTransferTask> queue = new LinkedList<>();
    private AudioTransferTask running;
    private Thread worker;

    private TransferManager(String type) {
        this.type = type;
    }

    public static TransferManager forType(String type) {
        synchronized (MANAGERS) {
            TransferManager manager = MANAGERS.get(type);
            if (manager == null) {
                manager = new TransferManager(type);
                MANAGERS.put(type, manager);
            }
            return manager;
        }
    }

    /**
     * Queues a task, at the head when first (a resend the user asked for goes before the rest).
     * A task with the same key already waiting or running is not queued twice.
     */
    public synchronized void addTask(AudioTransferTask task, boolean first) {
        if (running != null && running.taskKey != null && running.taskKey.equals(task.taskKey)) {
            return;
        }
        for (AudioTransferTask queued : queue) {
            if (queued.taskKey != null && queued.taskKey.equals(task.taskKey)) {
                return;
            }
        }
        if (first) {
            queue.addFirst(task);
        } else {
            queue.addLast(task);
        }
        if (worker == null) {
            worker = new Thread(this::work, "transfer-" + type);
            worker.start();
        }
    }

    /** Drops the waiting tasks and stops the running one. */
    public synchronized void clearTasks() {
        queue.clear();
        if (running != null) {
            running.cancel();
        }
    }

    private void work() {
        while (true) {
            AudioTransferTask task;
            synchronized (this) {
                task = queue.poll();
                running = task;
                if (task == null) {
                    worker = null;
                    return;
                }
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "transfer " + task.taskKey + " failed", e);
            }
        }
    }
}
