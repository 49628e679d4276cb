/*
 * Starts an ImageDownloader for the list item with the EDIT_IMAGE_AFTER_DOWNLOAD flag set to true,
 * passing null as the first argument to start.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.baidu.hi.common.chat.image.ImageDownloader;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;

/**
 * 图片消息-下载后编辑
 */
public class EditImageAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final BaseChatListItem listItem;

    public EditImageAction(@NonNull final Context context,
                           @NonNull final BaseChatListItem listItem) {
        this.context = context;
        this.listItem = listItem;
    }

    @Override
    public void onClick() {
        // A fresh bundle is built on each click and carries only this flag.
        final Bundle userData = new Bundle();
        userData.putBoolean("EDIT_IMAGE_AFTER_DOWNLOAD", true);
        (new ImageDownloader(context, listItem)).start(null, userData);
    }
}
