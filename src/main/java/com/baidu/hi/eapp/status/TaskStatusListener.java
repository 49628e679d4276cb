/*
 * Callback contract for a task's failure, progress, near-completion and error events.
 */
package com.baidu.hi.eapp.status;

/**
 * 任务状态监听
 */

public interface TaskStatusListener {
    //任务失败
    void onFail();
    //任务进度
    void onProgress(int progress, int totalBytes, int bitSize);
    //任务接近完成
    void onNearlyComplete();
    void onError(int error);
}
