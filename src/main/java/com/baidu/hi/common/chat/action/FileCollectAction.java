/*
 * Collects the shared file attached to a message through FShareLogic.collectFile, and ignores the
 * click when the message has no file share.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

public class FileCollectAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    @Nullable
    private final FShareFile fShareFile;

    public FileCollectAction(@NonNull final Context context, @NonNull final ChatInformation chatInformation) {
        this.context = context;
        // The file share is read once here, so a later change to the message's file share is not
        // seen by onClick.
        this.fShareFile = chatInformation.getFileShare();
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        if (fShareFile != null) {
            FShareLogic.getInstance().collectFile(context, fShareFile, chatInformation);
        }
    }
}
