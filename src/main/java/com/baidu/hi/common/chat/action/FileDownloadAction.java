/*
 * Starts a download of a message's shared file or video through FileDownloadUtil. The file id, a
 * space id and an extra uid argument are chosen from the message type and chat kind. Messages of
 * neither kind are ignored.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.FileDownloadUtil;

/**
 * 文件消息-下载
 */
public class FileDownloadAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    public FileDownloadAction(@NonNull final Context context, @NonNull final ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        if (chatInformation.isFileShareType()) {
            // A file share uses its fileId, and isMsgInOut serves as the owner flag.
            openFile(chatInformation.getFileShare().fileId, chatInformation.oppositeUid, false,
                    chatInformation.isMsgInOut(), chatInformation.isGroupMsg(), chatInformation.oppositeOwner);
        } else if (chatInformation.isType44To46()) {
            // The owner flag is false unless the type is 44 or 45; for example, type 46 passes
            // false. The check reads getMsgType() and the msgType field.
            if (chatInformation.getMsgType() != 45 &&
                    chatInformation.msgType != 44) {
                openFile(chatInformation.getVideoEntity().fid, chatInformation.oppositeUid, true, false,
                        chatInformation.isGroupMsg(), chatInformation.oppositeOwner);
            } else {
                openFile(chatInformation.getVideoEntity().fid, chatInformation.oppositeUid, true, true,
                        chatInformation.isGroupMsg(), chatInformation.oppositeOwner);
            }
        }
    }

    private void openFile(final String fid, final long oppositeUid, boolean isVideo, boolean oppositeOwner,
                          boolean isGroupChat, final long groupId) {
        // In a group chat the space id is the groupId argument, which callers fill from the
        // message's oppositeOwner field. Otherwise it is oppositeUid when the owner flag is set,
        // or else the current account's imid.
        final long sptId = isGroupChat ? groupId : oppositeOwner ? oppositeUid
                : AccountManager.getInstance().getCurrentImid();
        // The extra argument is oppositeUid as text only for a video in a group chat, and null
        // otherwise.
        FileDownloadUtil.startDownload(context, fid, String.valueOf(sptId), isVideo && isGroupChat ? "" + oppositeUid : null);
    }
}
