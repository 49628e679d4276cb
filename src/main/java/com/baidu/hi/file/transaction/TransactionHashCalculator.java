package com.baidu.hi.file.transaction;

import com.baidu.hi.file.fileshare.FShareFile;

/**
 * 用于计算任务的哈希值。
 */

public class TransactionHashCalculator {

    /**
     * Each method builds a new transaction only to read its hashCode(). That constructor also
     * registers the instance with FileTransactionManager under the same value. The result matches
     * a running transaction's key only if the class's hashCode() depends on these arguments.
     */
    public int hashPicWebAppUpload(String chatId, String fileName, long fileSize, boolean isChatPic) {
        return new PicWebAppUploadTransaction(chatId, fileName, fileSize, isChatPic).hashCode();
    }

    public int hashGroupUploadFile(FShareFile fShareFile, boolean isBackground) {
        return new GroupUploadFileTransaction(fShareFile, isBackground).hashCode();
    }

    public int hashGroupUploadMultipartFile(FShareFile fShareFile, boolean isBackground) {
        return new GroupUploadMultipartFileTransaction(fShareFile, isBackground).hashCode();
    }

    public int hashTopicUploadMultipartFile(FShareFile fShareFile, boolean isBackground) {
        return new TopicUploadMultipartFileTransaction(fShareFile, isBackground).hashCode();
    }

    public int hashTopicUploadFile(FShareFile fShareFile, boolean isBackground) {
        return new TopicUploadFileTransaction(fShareFile, isBackground).hashCode();
    }

    public int hashUserUploadMultipartFile(FShareFile fShareFile, boolean isBackground) {
        return new UserUploadMultipartFileTransaction(fShareFile, isBackground).hashCode();
    }

    public int hashOneShotFileUpload(FShareFile fShareFile, boolean isBackground) {
        return new OneShotFileUploadTransaction(fShareFile, isBackground).hashCode();
    }

    public int hashGroupDownload(FShareFile fShareFile, boolean isBackground) {
        return new GroupDownloadTransaction(fShareFile, isBackground).hashCode();
    }

    public int hashUserDownloadFile(FShareFile fShareFile, boolean isBackground) {
        return new UserDownloadFileTransaction(fShareFile, isBackground).hashCode();
    }

    public int hashSingleFileDownload(FShareFile fShareFile, boolean isBackground) {
        return new SingleFileDownloadTransaction(fShareFile, isBackground).hashCode();
    }
}
