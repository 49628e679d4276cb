/*
 * Opens the shared file attached to a message through FShareLogic.openFile, and ignores the click
 * when the message has no file share.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

/**
 * 文件消息-打开
 *
 */
public class FileOpenAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    @Nullable
    private final FShareFile fShareFile;

    public FileOpenAction(@NonNull final Context context, @NonNull final ChatInformation chatInformation) {
        this.context = context;
        // The file share is captured at construction, so onClick uses the value the message held
        // at that time.
        this.fShareFile = chatInformation.getFileShare();
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        if (fShareFile != null) {
            FShareLogic.getInstance().openFile(context, fShareFile, chatInformation);
        }
    }
}
