package com.baidu.hi.utils;

import android.content.Context;

import com.baidu.hi.file.db.FShareFileDao;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

/** Starts the download of a shared file by its fid. */
public class FileDownloadUtil {

    /**
     * @param sptId       the id the file is kept under: the group in a group chat, else its owner
     * @param groupSender who sent a group chat's video; null otherwise
     */
    public static void startDownload(Context context, String fid, String sptId, String groupSender) {
        FShareFile file = FShareFileDao.getInstance().queryByFileId(fid);
        if (file == null) {
            file = new FShareFile();
            file.fileId = fid;
            file.targetId = Long.parseLong(sptId);
            file.targetType = groupSender != null ? 2 : 1;
            file.ownerId = groupSender != null ? Long.parseLong(groupSender) : file.targetId;
        }
        FShareLogic.getInstance().downloadFileWithChatInfo(context, file, null);
    }
}
