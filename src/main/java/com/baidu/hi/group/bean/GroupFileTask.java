/*
 * Fields fixed at construction (identity, paths, callback) are final, and the progress fields are
 * mutable for an uploader to update as chunks go out. The callback and the upload options are
 * transient, so Java serialization leaves them out; GroupFileStore in turn stores only the plain
 * fields.
 */
package com.baidu.hi.group.bean;

import com.baidu.hi.http.UploadOptions;

/**
 * One file a group app uploads in chunks: where the file is, where it goes, and how far it got.
 * Status: 1 done, 2 uploading, 3 stopped, 4 failed.
 */
public class GroupFileTask {

    /** Told of the task's progress (bytes per second) and of each change of its status. */
    public interface Callback {
        void onProgress(GroupFileTask task, int speed);

        void onStateChanged(GroupFileTask task);
    }

    private final String taskId;
    private final String name;
    private final String filePath;
    private final String url;
    private final String callbackId;
    private final transient Callback callback;
    private transient UploadOptions uploadOptions;
    /**
     * Starts at 0 until setStatus is called, which is none of the codes 1 to 4 listed above.
     */
    private int status;
    /**
     * Stored as given; no range is enforced here.
     */
    private float progress;
    /**
     * chunkIndex and finishedSize record how far the upload got; the class does not keep them
     * consistent with each other or with progress.
     */
    private int chunkIndex;
    private long finishedSize;

    public GroupFileTask(String taskId, String name, String filePath, String url, String callbackId, Callback callback) {
        this.taskId = taskId;
        this.name = name;
        this.filePath = filePath;
        this.url = url;
        this.callbackId = callbackId;
        this.callback = callback;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public Callback getCallback() {
        return callback;
    }

    public UploadOptions getUploadOptions() {
        return uploadOptions;
    }

    public void setUploadOptions(UploadOptions uploadOptions) {
        this.uploadOptions = uploadOptions;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public void setChunkIndex(int chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    public long getFinishedSize() {
        return finishedSize;
    }

    public void setFinishedSize(long finishedSize) {
        this.finishedSize = finishedSize;
    }

    @Override
    public String toString() {
        // Leaves out url, callbackId and the callback.
        return "GroupFileTask [taskId=" + taskId + ", name=" + name + ", filePath=" + filePath + ", status=" + status
                + ", progress=" + progress + ", chunkIndex=" + chunkIndex + ", finishedSize=" + finishedSize + "]";
    }
}
