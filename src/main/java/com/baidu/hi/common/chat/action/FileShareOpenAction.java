/*
 * Opens a shared file from a chat message if FShareLogic reports its download as complete.
 * Otherwise it hands the message, the file, and the list adapter to FShareActivity through static
 * fields and starts that activity. The file object is read from the message once, in the
 * constructor, which needs a non-null ChatInformation.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.content.Intent;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.widget.ChatListView;

public class FileShareOpenAction implements ChatItemAction {

    private final FShareFile fShareFile;
    private final Context context;
    private final ChatInformation chatInformation;
    private final ChatListView chatListView;

    public FileShareOpenAction(Context context, ChatInformation chatInformation, ChatListView chatListView) {
        this.chatInformation = chatInformation;
        this.fShareFile = chatInformation.getFileShare();
        this.context = context;
        this.chatListView = chatListView;
    }

    @Override
    public void onClick() {
        if (FShareLogic.getInstance().isFileDownloadComplete(fShareFile)) {
            FShareLogic.getInstance().openFile(context, fShareFile, chatInformation);
        } else {
            // 已完成状态的文件重置为待下载
            if (fShareFile != null && fShareFile.status == FileStatus.FINISHED) {
                fShareFile.status = FileStatus.NOT_EXISTED;
                fShareFile.loadType = FileLoadType.DOWNLOAD;
            }
            // These static fields must be set before startActivity, since they are how
            // FShareActivity receives its data. The adapter is used as the file retrieve callback
            // only when a list view exists.
            FShareActivity.chatInformation = chatInformation;
            if (chatListView != null) {
                FShareActivity.fileRetrieveCallback = chatListView.getListAdapter();
            }
            Intent intent = new Intent();
            intent.setClass(context, FShareActivity.class);
            FShareActivity.setFShareFile(fShareFile);
            context.startActivity(intent);
        }
    }
}
