/*
 * Callbacks a chat screen offers the sending side: adding a row at the end, clearing input and
 * reply view, thumbnail, upload progress and status updates.
 */
package com.baidu.hi.common.message;

import android.app.Activity;

import com.baidu.hi.entity.ChatInformation;

/**
 * 发消息时聊天界面要做的事.
 */
public interface ChatUiCallback {
    Activity getActivity();

    void insertItemIntoEnd(ChatInformation chatInformation);

    void dismissReplyMsgView();

    void clearEditText();

    void uploadImageThumbnail(String thumbnailPath, String oldThumbnailPath);

    void uploadImageProgress(int percentage, String filePath);

    void updateMessageStatus(ChatInformation chatInformation);
}
