/*
 * Callbacks a DownloadItem makes as its task starts, moves by whole percent, completes or fails.
 */
package com.baidu.hi.download;

/**
 * 下载监听器
 *
 */
public interface DownloadListener {
    void onStart(DownloadItem item);

    void onProgress(DownloadItem item, int progress);

    void onComplete(DownloadItem item);

    void onError(DownloadItem item);
}
