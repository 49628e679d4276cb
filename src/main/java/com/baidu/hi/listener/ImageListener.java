package com.baidu.hi.listener;

import com.baidu.hi.entity.ChatInformation;

/**
 * Follows an image upload: its progress, its result and the state of the message carrying it.
 */
public interface ImageListener {

    /** result 1 is success; md5 and thumbUrl name the uploaded image. */
    void onUploadResult(int result, String md5, String localPath, String thumbUrl);

    void onResultCode(int result, String md5);

    void onMessageStatus(ChatInformation info);

    void onProgress(int percent, String requestId);
}
