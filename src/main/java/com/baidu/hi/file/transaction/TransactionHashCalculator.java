package com.baidu.hi.file.transaction;

import com.baidu.hi.file.fileshare.FShareFile;

/**
 * 用于计算任务的哈希值。
 */

public class TransactionHashCalculator {
    private static final long LARGE_FILE_SIZE = 5L * 1024 * 1024;

    /*
     * Each method builds a new transaction and returns its hashCode(). That constructor also
     * registers the instance with FileTransactionManager under the same value, so the result is the
     * key the caller looks the transaction up by. Target types: 1 and 7 "other", 2 group, 6 user;
     * files over 5 MiB use the large (multipart) transactions, smaller downloads one request.
     */
    public int createTransaction(String callbackSuffix, String filePath, long agentId, boolean useLegacyCallback) {
        return new PicWebAppUploadTransaction(callbackSuffix, filePath, agentId, useLegacyCallback).hashCode();
    }

    public int createLargeOtherTransaction(FShareFile fShareFile, boolean reuse) {
        return new UserUploadMultipartFileTransaction(fShareFile, reuse).hashCode();
    }

    public int createLargeGroupTransaction(FShareFile fShareFile, boolean reuse) {
        return new GroupUploadMultipartFileTransaction(fShareFile, reuse).hashCode();
    }

    public int createLargeUserTransaction(FShareFile fShareFile, boolean reuse) {
        return new TopicUploadMultipartFileTransaction(fShareFile, reuse).hashCode();
    }

    public int createOtherTransaction(FShareFile fShareFile, boolean reuse) {
        return new OneShotFileUploadTransaction(fShareFile, reuse).hashCode();
    }

    public int createGroupTransaction(FShareFile fShareFile, boolean reuse) {
        return new GroupUploadFileTransaction(fShareFile, reuse).hashCode();
    }

    public int createUserTransaction(FShareFile fShareFile, boolean reuse) {
        return new TopicUploadFileTransaction(fShareFile, reuse).hashCode();
    }

    public int createDownloadOtherTransaction(FShareFile fShareFile, boolean resume) {
        return fShareFile.fileSize > LARGE_FILE_SIZE ? new UserDownloadMultipartFileTransaction(fShareFile, resume).hashCode()
                : new UserDownloadFileTransaction(fShareFile, resume).hashCode();
    }

    public int createDownloadGroupTransaction(FShareFile fShareFile, boolean resume) {
        return fShareFile.fileSize > LARGE_FILE_SIZE ? new GroupFileDownloadTransaction(fShareFile, resume).hashCode()
                : new GroupDownloadTransaction(fShareFile, resume).hashCode();
    }

    public int createDownloadUserTransaction(FShareFile fShareFile, boolean resume) {
        return fShareFile.fileSize > LARGE_FILE_SIZE ? new MultipartFileDownloadTransaction(fShareFile, resume).hashCode()
                : new SingleFileDownloadTransaction(fShareFile, resume).hashCode();
    }
}
