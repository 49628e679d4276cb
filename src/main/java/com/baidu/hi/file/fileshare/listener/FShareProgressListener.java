package com.baidu.hi.file.fileshare.listener;

import com.baidu.hi.file.transaction.TransactionCode;

/**
 * What a file transfer tells its watchers: start (with the file id), percent done, and one finish.
 */
public interface FShareProgressListener {
    void onStart(String fileId);

    void onProgress(int percent);

    void onFinish(TransactionCode code, String message);
}
