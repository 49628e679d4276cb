/*
 * Saves the shared file attached to a message through FShareLogic.saveFile, and ignores the click
 * when there is no file share.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

/**
 * 文件消息-保存到文件
 */
public class FileSaveAction implements ChatItemAction {

    @NonNull
    private final ChatInformation chatInformation;

    @Nullable
    private final FShareFile fShareFile;

    /**
     * The context parameter is accepted but not stored, since saveFile takes no context.
     */
    public FileSaveAction(@NonNull final Context context, @NonNull final ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
        this.fShareFile = chatInformation.getFileShare();
    }

    @Override
    public void onClick() {
        if (fShareFile != null) {
            FShareLogic.getInstance().saveFile(fShareFile, chatInformation);
        }
    }
}
