package com.baidu.hi.listener;

import com.baidu.hi.entity.ChatInformation;

/**
 * Told how an image upload ended.
 */
public interface UploadImageListener {

    void onSuccess(ChatInformation chatInformation);

    void onFailure(int code, String msg);
}
