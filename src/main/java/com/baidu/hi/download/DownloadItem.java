/*
 * Holds one download's id, url, save path, type, sizes and percentage progress. start() submits a
 * new DownloadTask to the given executor. That task reports sizes, start, completion and error
 * back through the package-private methods, which pass each event on to the listener when one is
 * set. Progress is reset to 0 on start and on error, and is set to 100 on completion.
 */
package com.baidu.hi.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 表示一个下载条目，通过url唯一
 *
 */
public class DownloadItem {
    private int id;       //编号
    private String mName;
    private int type;   //下载的资源类型，1 表示表情
    private int mProgress;    //下载进度(百分比)
    private long mTotalSize;
    private long downloadedSize;
    private String mUrl; //下载地址
    private String savePath;
    private DownloadListener listener;
    private DownloadTask task;
    private Future<?> future;

    public int getId() {
        return id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int getType() {
        return type;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    void setTotalSize(final long totalSize) {
        mTotalSize = totalSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    void updateDownloadedSize(final long downloadedSize) {
        this.downloadedSize = downloadedSize;
        int oldProgress = mProgress;
        // Integer division truncates, so 512 of 2048 bytes gives 25 and 2047 of 2048 gives 99; a
        // total of 0 yields 0 instead of dividing by zero. onProgress fires only when the whole
        // percentage changes, not on every chunk.
        this.mProgress = mTotalSize == 0 ? 0 : (int) (this.downloadedSize * 100 / mTotalSize);
        if (mProgress != oldProgress) {
            notifyProgress(mProgress);
        }
    }

    public DownloadItem(final int mID, final String mUrl, final String mSavePath) {
        id = mID;
        this.mUrl = mUrl;
        savePath = mSavePath;
        mProgress = 0;
        type = 1;
    }

    /**
     * cancel() and getTask() use the task created here, so start() must run first.
     */
    public void start(final ExecutorService service) {
        task = new DownloadTask(this );
        future = service.submit(task);
    }

    public void cancel() {
        task.cancel();
    }

    public DownloadTask getTask() {
        return task;
    }

    public void setListener(final DownloadListener l) {
        listener = l;
    }

    void notifyStart() {
        if (listener != null) {
            listener.onStart(this );
        }
        // Progress is cleared after the callback, so onStart still sees any progress left from an
        // earlier run.
        mProgress = 0;
    }

    private void notifyProgress(final int p) {
        if (listener != null) {
            listener.onProgress(this, p);
        }
    }

    void notifyComplete() {
        if (listener != null) {
            listener.onComplete(this );
        }
        // Setting 100 after onComplete is what lets DownloadQueue.cancelOrComplete treat this item
        // as finished instead of cancelling it.
        mProgress = 100;
    }

    void notifyError() {
        if (listener != null) {
            listener.onError(this );
        }
        mProgress = 0;
    }

}
