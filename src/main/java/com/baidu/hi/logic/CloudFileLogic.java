package com.baidu.hi.logic;

import com.baidu.hi.cloud.download.CloudFileDownloadTransaction;
import com.baidu.hi.common.Constant;
import com.baidu.hi.dispatcher.MessageDispatcher;
import com.baidu.hi.entity.CloudFileInfo;
import com.baidu.hi.file.fileshare.FShareFile;

import java.io.File;

/**
 * The cloud files of messages as they are on the device: a downloaded one lies in the cloud
 * download folder under its file name.
 */
public final class CloudFileLogic {

    private static final CloudFileLogic INSTANCE = new CloudFileLogic();

    private final MessageDispatcher downloads = new MessageDispatcher();

    private CloudFileLogic() {
    }

    public static CloudFileLogic getInstance() {
        return INSTANCE;
    }

    /** The file with its downloaded copy (fileLocal), or null when it was not downloaded. */
    public CloudFileInfo findCloudFile(CloudFileInfo info) {
        if (info.fileName == null) {
            return null;
        }
        File local = localFile(info.fileName);
        if (!local.exists()) {
            return null;
        }
        CloudFileInfo found = info.copy();
        found.fileLocal = local.getAbsolutePath();
        return found;
    }

    /** Fetches the file (its size in bytes) into the cloud download folder, where findCloudFile finds it. */
    public void download(CloudFileInfo info) {
        FShareFile file = new FShareFile();
        file.fileId = info.fileId;
        file.fileName = info.fileName;
        file.fileSize = Long.parseLong(info.fileSizeText);
        file.filePath = localFile(info.fileName).getAbsolutePath();
        downloads.execute(new CloudFileDownloadTransaction(file));
    }

    private static File localFile(String fileName) {
        return new File(Constant.CLOUD_DOWNLOAD_PATH, new File(fileName).getName());
    }
}
