/*
 * Runs one group-file upload as up to three steps driven by doWork. fetchUploadSign asks the
 * file-share service for a file id, sign and upload URL, uploadFile sends the bytes to storage
 * with those values, and reportUploadSuccess tells the service the upload finished. Each step
 * returns a TransactionCode, and the next step runs only on SUCCESS, so the first other code
 * becomes the result. One FShareFile instance is filled by prepareFile and then extended by each
 * step (sign, fileId, url, etag), so the steps depend on running in this order. Each step checks
 * pause and cancel first and registers its network task in fileShareLoaders or bosLoaders, where
 * cancelSubTasks can stop it.
 */
package com.baidu.hi.file.transaction;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.loader.BosUploadLoader;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.task.BosUploadTask;
import com.baidu.hi.file.bos.response.BosUploadResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFuCode;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.loader.TopicGetUploadSignLoader;
import com.baidu.hi.file.fileshare.loader.TopicSetUploadSuccessLoader;
import com.baidu.hi.file.fileshare.response.TopicGetUploadSignResponse;
import com.baidu.hi.file.fileshare.response.TopicSetUploadSuccessResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.task.TopicGetUploadSignTask;
import com.baidu.hi.file.fileshare.task.TopicSetUploadSuccessTask;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

/**
 * 群文件上传整个流程事务
 *
 */
public class TopicUploadFileTransaction extends FileTransaction {
    // 群文件
    private final FShareFile shareFile;

    /**
     * 构造函数
     *
     * @param shareFile 群文件信息
     */
    TopicUploadFileTransaction(final FShareFile shareFile, final boolean isStatusChanged) {
        this.shareFile = shareFile;
    }

    @Override
    public TransactionCode doWork() {
        // The task hash is written here only when shareFile already carries a fileId; without one,
        // the hash is stored on the record that fetchUploadSign inserts once the server returns an
        // id.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            // 设置该条消息的任务ID
            FileDbManager.getInstance().updateTaskHash(shareFile.fileId, hashCode());
        }
        // NOT_EXISTED stays the result when the local file is missing: prepareFile then marks the
        // file FAILED and no network step runs.
        TransactionCode resultCode = TransactionCode.NOT_EXISTED;
        // prepareFile fills and returns the same shareFile instance, so file and shareFile are one
        // object from here on.
        FShareFile file = prepareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);
        File uploadFile = new File(file.filePath);
        if (uploadFile.exists()) {
            // Report data is filled before the first request because every step passes file.report
            // to its result reporting.
            fillReport(false, file);
            // 1.获取群文件上传凭证
            resultCode = fetchUploadSign(file);
            if (resultCode == TransactionCode.SUCCESS) {
                // 2.上传文件
                resultCode = uploadFile(file);
                if (resultCode == TransactionCode.SUCCESS) {
                    // 3.上传文件成功后需要告诉服务器
                    resultCode = reportUploadSuccess(file);
                    if (resultCode == TransactionCode.SUCCESS) {
                        resultCode = TransactionCode.SUCCESS;
                    }
                }
            }
        }
        return resultCode;
    }

    @Override
    public String getName() {
        return "TopicUploadFileTransaction";
    }

    /**
     * 准备上传文件
     *
     * @param filePath 文件路径
     * @param targetTid 群ID
     * @param targetType 群类型
     * @return FShareFile
     */
    private FShareFile prepareFile(String filePath, long targetTid, int targetType) {
        // uid and userName always come from the signed-in account, replacing any values the caller
        // set.
        shareFile.targetId = targetTid;
        shareFile.targetType = targetType;
        shareFile.uid = AccountManager.getInstance().getCurrentImid();
        shareFile.userName = AccountManager.getInstance().getAccount();

        shareFile.fileName = FileUtil.getFileName(filePath);
        shareFile.filePath = filePath;
        shareFile.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(filePath));
        shareFile.loadType = FileLoadType.UPLOAD;
        File file = new File(filePath);
        if (file.exists()) {
            // If no hash info is returned, md5 becomes empty and fileSize 0, which makes
            // fetchUploadSign's precondition check throw instead of sending a request.
            BosFileUtil.FileHashInfo hashInfo = BosFileUtil.getFileHashInfo(filePath);
            shareFile.md5 = hashInfo != null ? hashInfo.md5 : "";
            shareFile.bmd5 = hashInfo != null ? hashInfo.bmd5 : "";
            shareFile.fileSize = hashInfo != null ? hashInfo.size : 0;
            // Status is set to PROCESSING or FAILED here, but doWork decides whether to go on by
            // checking the file again, not by reading this status.
            shareFile.status = FileStatus.PROCESSING;
        } else {
            // 所在机器无此文件或文件目录不对
            shareFile.status = FileStatus.FAILED;
        }
        LogUtil.i(getName(), "Prepare FShare file: " + shareFile.toString());
        return shareFile;
    }

    /**
     * 获取群文件上传的sign
     *
     * @param file 群文件信息
     * @return TransactionCode
     */
    private TransactionCode fetchUploadSign(FShareFile file) {
        TransactionCode resultCode;
        // Pause is checked before cancel, so a transaction that is both paused and cancelled
        // returns PAUSED.
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else {
            TopicGetUploadSignTask topicGetUploadSignTask = null;
            // Bad input throws FileTransactionNullPointerException rather than returning a code:
            // logId must not be -1, targetId must be positive, and name, md5 and a positive size
            // are required; bmd5 is passed on without being checked here.
            if (file == null || file.logId == -1|| file.targetId <= 0 || file.fileName == null
                    || file.fileName.length() <= 0 || file.fileSize <= 0 || file.md5 == null || file.md5.length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "getTopicUploadSign: TopicGetUploadSignLoader error");
            }
            markStartTime();
            TopicGetUploadSignLoader topicGetUploadSignLoader = new TopicGetUploadSignLoader(file.logId, file.targetId,
                    file.fileName, file.fileSize, file.md5, BosHostConfig.getBosHost(), file.bmd5);
            LogUtil.i(getName(), "getTopicUploadSign: " + topicGetUploadSignLoader.toString());
            topicGetUploadSignTask = new TopicGetUploadSignTask(topicGetUploadSignLoader);
            // The task is registered before getResult so cancelSubTasks can reach it while the
            // request is pending.
            fileShareLoaders.add(topicGetUploadSignTask);
            TopicGetUploadSignResponse topicGetUploadSignResponse =
                    (TopicGetUploadSignResponse) topicGetUploadSignTask.getResult();
            // A canceled loader is turned into PAUSED or CANCELLED from the transaction's flags;
            // if the loader was canceled but neither flag is set, handling falls through to the
            // response checks below.
            if (topicGetUploadSignLoader.canceled
                    && isPaused()) {
                return TransactionCode.PAUSED;
            } else if (topicGetUploadSignLoader.canceled
                    && isCancelled()) {
                return TransactionCode.CANCELLED;
            }
            // A missing response is reported under step code 2 with FShareRespCode.ERROR and then
            // ends the transaction with an exception.
            if (topicGetUploadSignResponse == null) {
                reportFileShareResult(2,
                        FShareRespCode.ERROR, "get TopicGetUploadSignResponse error", file.report, topicGetUploadSignLoader,
                        topicGetUploadSignTask);
                throw new FileTransactionNullPointerException(getName() + " get TopicGetUploadSignResponse error");
            }
            // The raw server code is stored for every response, including OK.
            shareErrorCode = topicGetUploadSignResponse.respCode.getCode();
            String msg;
            switch (topicGetUploadSignResponse.respCode) {
                case OK:
                    // 秒传标志
                    if (topicGetUploadSignResponse.fuCode == FShareFuCode.FALSE) {
                        // 非秒传
                        if (topicGetUploadSignResponse.fid == null || topicGetUploadSignResponse.fid.length() <= 0
                                || topicGetUploadSignResponse.sign == null || topicGetUploadSignResponse.sign.length() <= 0
                                || topicGetUploadSignResponse.url == null || topicGetUploadSignResponse.url.length() <= 0) {
                            msg = "getTopicUploadSign: Get Topic Upload Sign Response. Server error. " + topicGetUploadSignResponse.respCode.getCode();
                            LogUtil.i(getName(), msg);
                            // server error
                            resultCode = TransactionCode.SERVER_ERROR;
                        } else {
                            file.sign = topicGetUploadSignResponse.sign;
                            file.fileId = topicGetUploadSignResponse.fid;
                            // The url from the response is appended to the base storage URL from
                            // BosHostConfig to form the full upload address.
                            file.url = BosHostConfig.getBosUrl() + topicGetUploadSignResponse.url;
                            notifyStart(file.fileId);
                            msg = "getTopicUploadSign: Save sign";
                            LogUtil.i(getName(), msg);
                            // A record is inserted only when no row exists yet for this fid, so
                            // running the step again for the same fid does not add a second row.
                            if (TextUtils.isEmpty(file.fileId) || FileDbManager.getInstance().queryByFid(file.fileId) == null) {
                                // 保存一条任务记录
                                TransferRecord transferRecord = new TransferRecord();
                                transferRecord.setGid(file.targetId);
                                transferRecord.setUid(file.uid);
                                transferRecord.setTargetId(file.targetId);
                                transferRecord.setFid(file.fileId);
                                transferRecord.setStatus(1);
                                transferRecord.setTransferType(1);
                                transferRecord.setPath(file.filePath);
                                transferRecord.setName(file.fileName);
                                transferRecord.setMd5(file.md5);
                                transferRecord.setBmd5(file.bmd5);
                                transferRecord.setRemark(file.remark);
                                transferRecord.setTargetType(file.targetType);
                                transferRecord.setTime(System.currentTimeMillis());
                                transferRecord.setSize(file.fileSize);
                                transferRecord.setNickName(AccountManager.getInstance().getCurrentDisplayName());
                                // The hash ties the record to this transaction object, matching
                                // what doWork writes for files that already had an id.
                                transferRecord.setTaskHash(hashCode());
                                FileDbManager.getInstance().insert(transferRecord);
                                // Only this path posts FileAddTransferingEvent; the fast path
                                // below inserts its record without posting an event.
                                HiApplication.getEventBus().post(
                                        new FileAddTransferingEvent(file.fileId, file.userName, file.fileSize,
                                                1,
                                                System.currentTimeMillis(),
                                                1,
                                                transferRecord));
                            }
                            resultCode = TransactionCode.SUCCESS;
                        }
                    } else {
                        // On the fast path the fid is taken without validation and no sign or url
                        // is stored, because no bytes are sent.
                        file.fileId = topicGetUploadSignResponse.fid;
                        msg = "initFShareFile: Get Topic Upload Sign Response. Fast upload " + topicGetUploadSignResponse.respCode.getCode();
                        LogUtil.i(getName(), msg);
                        if (TextUtils.isEmpty(file.fileId)
                                || FileDbManager.getInstance().queryByFid(file.fileId) == null) {
                            // 秒传情况下需要保存一条任务记录
                            TransferRecord transferRecord = new TransferRecord();
                            transferRecord.setGid(file.targetId);
                            transferRecord.setUid(file.uid);
                            transferRecord.setTargetId(file.targetId);
                            transferRecord.setFid(file.fileId);
                            transferRecord.setStatus(1);
                            transferRecord.setTransferType(1);
                            transferRecord.setPath(file.filePath);
                            transferRecord.setName(file.fileName);
                            transferRecord.setMd5(file.md5);
                            transferRecord.setBmd5(file.bmd5);
                            transferRecord.setRemark(file.remark);
                            transferRecord.setTargetType(file.targetType);
                            transferRecord.setSize(file.fileSize);
                            FileDbManager.getInstance().insert(transferRecord);
                        }
                        // Transfer type 2 is set on the report only on this path, marking the fast
                        // upload in what gets reported.
                        file.report.setTransferType(2);
                        // FAST_UPLOAD is not SUCCESS, so doWork stops here and returns it;
                        // uploadFile and reportUploadSuccess never run for a fast upload.
                        resultCode = TransactionCode.FAST_UPLOAD;
                    }
                    break;
                // Each non-OK code maps to its own TransactionCode; codes not listed, including
                // any other failure, become SERVER_ERROR.
                case SEND_TIMEOUT:
                    msg = "getTopicUploadSign: Get Topic Upload Sign Response. Timeout. " + topicGetUploadSignResponse.respCode.getCode();
                    LogUtil.i(getName(), msg);
                    //timeout
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                case BDUSS_EXPIRE:
                    msg = "getTopicUploadSign: BDUSS_EXPIRE. " + topicGetUploadSignResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.BDUSS_ERROR;
                    break;
                case EXCEED_QUOTA:
                    msg = "getTopicUploadSign: NO_SPACE. " + topicGetUploadSignResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.NO_SPACE;
                    break;
                default:
                    msg = "getTopicUploadSign: Get Topic Upload Sign Response. Server error. " + topicGetUploadSignResponse.respCode.getCode();
                    LogUtil.i(getName(), msg);
                    //server error
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;

            }
            // Every response that reaches here is reported exactly once under step code 2, with
            // the message of the branch taken.
            reportFileShareResult(2, topicGetUploadSignResponse.respCode,
                    msg, file.report, topicGetUploadSignLoader, topicGetUploadSignTask);
        }
        return resultCode;
    }

    /**
     * 上传文件
     *
     * @param file 群文件消息
     * @return TransactionCode
     */
    private TransactionCode uploadFile(FShareFile file) {
        TransactionCode resultCode;
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else {
            String msg;
            // The path is checked before the File is built, so an empty path throws before any
            // file access.
            if (file.filePath == null || file.filePath.length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadLoader error");
            }
            File uploadFile = new File(file.filePath);
            // These fields come from prepareFile (size, bmd5) and fetchUploadSign (url, sign); the
            // upload uses bmd5 while md5 is only sent in the sign request.
            if (!uploadFile.exists() || file.url == null || file.url.length() <= 0
                    || file.fileSize <= 0 || file.bmd5 == null || file.bmd5.length() <= 0
                    || file.sign == null || file.sign.length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadLoader error");
            }
            markStartTime();
            BosUploadLoader bosUploadLoader = new BosUploadLoader(uploadFile, file.url, file.fileSize, file.bmd5, file.sign);
            LogUtil.i(getName(), "startUploadFile: " + bosUploadLoader.toString());
            BosUploadTask bosUploadTask = new BosUploadTask(bosUploadLoader);
            // The listener starts at 0 percent, so the first callback above 0 percent is passed on
            // to the listeners.
            bosUploadTask.setProgressListener(new UploadProgressListener(0));
            // Registering the task lets cancelSubTasks cancel the upload while getResult is
            // pending.
            bosLoaders.add(bosUploadTask);
            BosUploadResponse bosUploadResponse = (BosUploadResponse) bosUploadTask.getResult();

            // A missing upload response is reported with BosRespCode.ERROR and then ends the
            // transaction with an exception.
            if (bosUploadResponse == null) {
                msg = "startUploadFile: BOSUploadResponse error";
                reportBosResultWithFlag(false, BosRespCode.ERROR, msg, file.report, bosUploadLoader, bosUploadTask);
                throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadResponse error");
            }
            bosResponseCode = bosUploadResponse.respCode.getCode();
            switch (bosUploadResponse.respCode) {
                case SUCCESS:
                    // Storage success without an etag counts as SERVER_ERROR, so an upload is only
                    // accepted with an etag to store.
                    if (bosUploadResponse.etag == null || bosUploadResponse.etag.length() <= 0) {
                        msg = "startUploadFile: get response server error. " + bosUploadResponse.respCode;
                        LogUtil.i(getName(), msg);
                        resultCode = TransactionCode.SERVER_ERROR;
                    } else {
                        // 保存etag
                        file.etag = bosUploadResponse.etag;
                        LogUtil.i(getName(), "startUploadFile: save etag: " + bosUploadResponse.etag);
                        msg = "startUploadFile: get response success. " + bosUploadResponse.respCode;
                        LogUtil.i(getName(), msg);
                        resultCode = TransactionCode.SUCCESS;
                    }
                    break;
                case SEND_TIMEOUT:
                    msg = "startUploadFile: get response timeout. " + bosUploadResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                default:
                    msg = "startUploadFile: get response server error. " + bosUploadResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;
            }
            // The storage result is reported once per response, with the message chosen in the
            // switch above.
            reportBosResultWithFlag(false, bosUploadResponse.respCode, msg, file.report, bosUploadLoader, bosUploadTask);
        }
        return resultCode;
    }

    /**
     * 通知服务器上传结果
     *
     * @param file 群文件信息
     * @return TransactionCode
     */
    private TransactionCode reportUploadSuccess(FShareFile file) {
        TransactionCode resultCode;
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else {
            TopicSetUploadSuccessTask topicSetUploadSuccessTask = null;
            String msg;
            // Only targetId and a non-empty fileId are required here; logId is passed on without a
            // check.
            if (file.targetId <= 0 || file.fileId == null || file.fileId.length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "setTopicUploadSuccess: TopicSetUploadSuccessLoader error");
            }
            markStartTime();
            TopicSetUploadSuccessLoader topicSetUploadSuccessLoader = new TopicSetUploadSuccessLoader(
                    file.logId, file.targetId, file.fileId);
            LogUtil.i(getName(), "setTopicUploadSuccess: " + topicSetUploadSuccessLoader.toString());
            topicSetUploadSuccessTask = new TopicSetUploadSuccessTask(topicSetUploadSuccessLoader);
            fileShareLoaders.add(topicSetUploadSuccessTask);
            TopicSetUploadSuccessResponse topicSetUploadSuccessResponse = (TopicSetUploadSuccessResponse) topicSetUploadSuccessTask.getResult();
            // As in fetchUploadSign, a canceled loader becomes PAUSED or CANCELLED from the
            // transaction flags; otherwise the response is examined.
            if (topicSetUploadSuccessLoader.canceled
                    && isPaused()) {
                return TransactionCode.PAUSED;
            } else if (topicSetUploadSuccessLoader.canceled
                    && isCancelled()) {
                return TransactionCode.CANCELLED;
            }
            if (topicSetUploadSuccessResponse == null) {
                // Results of this step are reported under step code 7, kept apart from the sign
                // request's code 2.
                reportFileShareResult(7,
                        FShareRespCode.ERROR, "get topicSetUploadSuccessResponse error", file.report, topicSetUploadSuccessLoader,
                        topicSetUploadSuccessTask);
                throw new FileTransactionNullPointerException(getName() + "setTopicUploadSuccess: topicSetUploadSuccessResponse error");
            }
            // This switch has no EXCEED_QUOTA case, so a quota code here becomes SERVER_ERROR.
            switch (topicSetUploadSuccessResponse.respCode) {
                case OK:
                    // 文件上传transaction完成本次，并返回成功
                    msg = "setTopicUploadSuccess:  success. " + topicSetUploadSuccessResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    msg = "setTopicUploadSuccess:  timeout. " + topicSetUploadSuccessResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                case BDUSS_EXPIRE:
                    msg = "setTopicUploadSuccess: BDUSS_EXPIRE. " + topicSetUploadSuccessResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.BDUSS_ERROR;
                    break;
                default:
                    msg = "setTopicUploadSuccess:  server error. " + topicSetUploadSuccessResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;
            }
            reportFileShareResult(7, topicSetUploadSuccessResponse.respCode,
                    msg, file.report, topicSetUploadSuccessLoader, topicSetUploadSuccessTask);
        }
        return resultCode;
    }

    @Override
    public void cancelSubTasks() {
        // Pause and cancel stop the same set of tasks; the paused or cancelled flag then decides
        // which code the interrupted step returns. The lists are not cleared, so every task added
        // so far gets cancel called.
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask fShareTask : fileShareLoaders) {
                    fShareTask.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable bosTask : bosLoaders) {
                    bosTask.cancel();
                }
            }
        }
        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask fShareTask : fileShareLoaders) {
                    fShareTask.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable bosTask : bosLoaders) {
                    bosTask.cancel();
                }
            }
        }
    }

    /**
     * 上传进度监听
     *
     */
    private class UploadProgressListener implements BosProgressListener {
        /**
         * Holds the last percentage sent to listeners, so only strictly increasing values are
         * passed on.
         */
        private int percent;

        /**
         * 构造函数
         *
         * @param percent 文件上传百分比
         */
        UploadProgressListener(final int percent) {
            this.percent = percent;
        }

        @Override
        public void onProgress(long bytesWritten, long total) {
            // Callbacks where more bytes are written than the total are ignored.
            if (total >= bytesWritten) {
                // The multiplication is done in long so large files don't overflow; for example
                // 250 of 1000 bytes gives 100 * 250 / 1000 = 25.
                int newPercent = (int) ((long) 100 * bytesWritten / total);
                // Repeated or lower values are dropped: after 25, a callback at 251 of 1000 bytes
                // still gives 25 and is not reported.
                if (newPercent > percent) {
                    percent = newPercent;
                    LogUtil.i(getName(), "Upload Progress: " + percent);
                    if (getListeners() != null) {
                        for (FShareProgressListener listener: getListeners()) {
                            if (listener != null) {
                                listener.onProgress(percent);
                            }
                        }
                    }
                }
            }
        }
    }
}
