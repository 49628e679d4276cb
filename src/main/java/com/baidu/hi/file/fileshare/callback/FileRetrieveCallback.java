package com.baidu.hi.file.fileshare.callback;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;

/**
 * The screen that shows file messages: a transfer's result, its percent (by file id) and messages
 * for the user (a kind and a string resource).
 */
public interface FileRetrieveCallback {
    void onResult(ChatInformation chatInfo, FShareFile file);

    void onProgress(String fileId, int percent);

    void onMessage(int kind, int resId);
}
