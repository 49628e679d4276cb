/*
 * Maps the chat item action to FShareLogic.pauseFile for the message's shared file. It does
 * nothing when the message has no file-share object. The file is read once, at construction time.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

public class FileShareSaveAction implements ChatItemAction {
    private final FShareFile fShareFile;
    private final ChatInformation chatInformation;

    public FileShareSaveAction(ChatInformation chatInformation) {
        fShareFile = chatInformation.getFileShare();
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        if (fShareFile != null) {
            FShareLogic.getInstance().pauseFile(fShareFile, chatInformation);
        }
    }
}
