/*
 * Uploads a local file into a group's shared file space in three ordered network steps and stops
 * at the first step that does not return SUCCESS. doWork fills in the shared FShareFile through
 * prepareFile. requestGroupUploadSign then gets a sign, file id and url from the file-share
 * service, uploadToBos sends the bytes to BOS with that sign and url, and setGroupUploadSuccess
 * confirms the upload with the file-share service. Each step checks pause and cancel first and
 * registers its task in fileShareLoaders or bosLoaders, so cancelSubTasks can stop it. Missing
 * required fields or a null response throw FileTransactionNullPointerException instead of
 * returning a code.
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
import com.baidu.hi.file.bos.response.BosUploadResponse;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.task.BosUploadTask;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFuCode;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.loader.GroupGetUploadSignLoader;
import com.baidu.hi.file.fileshare.loader.GroupSetUploadSuccessLoader;
import com.baidu.hi.file.fileshare.response.GroupGetUploadSignResponse;
import com.baidu.hi.file.fileshare.response.GroupSetUploadSuccessResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.task.GroupGetUploadSignTask;
import com.baidu.hi.file.fileshare.task.GroupSetUploadSuccessTask;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

/**
 * 群共享文件上传事务
 *
 */
public class GroupUploadFileTransaction extends FileTransaction {
    /**
     * The single FShareFile that every step reads and writes. prepareFile returns this same
     * object, so the sign, fileId, url and etag set by one step are what the next step reads.
     */
    private final FShareFile shareFile;

    /**
     * The given shareFile is held by reference and changed in place by doWork.
     */
    GroupUploadFileTransaction(final FShareFile shareFile, final boolean shouldPutInServerSide) {
        this.shareFile = shareFile;
    }

    @Override
    public TransactionCode doWork() {
        TransactionCode rtErrorCode;

        // A file that already has an id gets this transaction's hashCode written to its stored
        // transfer row before any work starts. A file without an id gets its hash when
        // requestGroupUploadSign inserts the record.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            FileDbManager.getInstance().updateTaskHash(shareFile.fileId, hashCode());
        }

        // prepareFile receives the file's own path and target, so those fields are rewritten with
        // the same values while owner, name, type, hashes and size are filled in.
        FShareFile file = prepareFile(shareFile.filePath,
                shareFile.targetId, shareFile.targetType);

        File fileCheck = new File(file.filePath);

        // Only the file's presence on disk decides NOT_EXISTED here. The FAILED status that
        // prepareFile sets for a missing path is not read.
        if (!fileCheck.exists()) {
            rtErrorCode = TransactionCode.NOT_EXISTED;
        } else {
            // Runs before the requests because every step passes file.report to its result report.
            fillReport(false, file);

            rtErrorCode = requestGroupUploadSign(file);

            // A later step runs only after SUCCESS from the one before. FAST_UPLOAD, PAUSED,
            // CANCELLED or an error code from the sign step is returned unchanged, so the BOS
            // upload and the confirm call are skipped.
            if (rtErrorCode == TransactionCode.SUCCESS) {
                rtErrorCode = uploadToBos(file);
                if (rtErrorCode == TransactionCode.SUCCESS) {
                    rtErrorCode = setGroupUploadSuccess(file);

                    if (rtErrorCode == TransactionCode.SUCCESS) {
                        rtErrorCode = TransactionCode.SUCCESS;
                    }
                }
            }
        }

        return rtErrorCode;
    }

    @Override
    public String getName() {
        return "GroupUploadFileTransaction";
    }

    /**
     * Mutates and returns shareFile itself. If getFileHashInfo returns null, md5 and bmd5 become
     * empty and fileSize becomes 0, which makes requestGroupUploadSign throw later because it
     * needs a positive size and non-empty hashes.
     */
    private FShareFile prepareFile(final String filePath, final long targetId,
                                   final int targetType) {
        FShareFile file = shareFile;
        file.targetId = targetId;
        file.targetType = targetType;
        // Owner id and name come from the account logged in when the upload runs.
        file.ownerId = AccountManager.getInstance().getCurrentImid();
        file.ownerName = AccountManager.getInstance().getAccount();
        file.fileName = FileUtil.getFileName(filePath);
        file.filePath = filePath;
        file.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(filePath));
        file.loadType = FileLoadType.UPLOAD;

        if (new File(filePath).exists()) {
            BosFileUtil.FileHashInfo hashInfo = BosFileUtil.getFileHashInfo(filePath);
            file.md5 = (hashInfo != null ? hashInfo.md5 : "");
            file.bmd5 = (hashInfo != null ? hashInfo.bmd5 : "");
            file.fileSize = (hashInfo != null ? hashInfo.size : 0);
            file.status = FileStatus.PROCESSING;
        } else {
            file.status = FileStatus.FAILED;
        }

        LogUtil.i(getName(), "Prepare FShare file: " + file.toString());
        return file;
    }

    /**
     * 请求获取上传文件的sign，fid，url信息
     *
     * @param file 要上传的文件
     * @return 事务的返回状态
     */
    private TransactionCode requestGroupUploadSign(final FShareFile file) {
        TransactionCode rtErrorCode;

        // Pause is tested before cancel, so a transaction flagged both ways reports PAUSED. No
        // request is sent in either case.
        if (isPaused()) {
            rtErrorCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            rtErrorCode = TransactionCode.CANCELLED;
        } else if (file == null || file.uid == -1L || file.targetId <= 0
                || file.fileName == null || file.fileName.length() <= 0
                || file.fileSize <= 0 || file.md5 == null || file.md5.length() <= 0
                || file.bmd5 == null || file.bmd5.length() <= 0) {
            // Required inputs are a non-null file, a uid other than -1, a positive targetId and
            // fileSize, and a non-empty name, md5 and bmd5. Any of these missing throws rather
            // than returning an error code.
            throw new FileTransactionNullPointerException(
                    getName() + "getGroupUploadSign: GroupGetUploadSignLoader error");
        } else {
            markStartTime();

            //  初始化群文件上传获取sign的请求
            GroupGetUploadSignLoader loader = new GroupGetUploadSignLoader(file.uid, file.targetId, file.fileName,
                    file.fileSize, file.md5, BosHostConfig.getBosHost(), file.bmd5);
            LogUtil.i(getName(), "getGroupUploadSign: " + loader.toString());

            GroupGetUploadSignTask task = new GroupGetUploadSignTask(loader);

            // Registered before getResult waits, so cancelSubTasks can reach this request while it
            // is outstanding.
            fileShareLoaders.add(task);

            GroupGetUploadSignResponse response = (GroupGetUploadSignResponse) task.getResult();

            // A canceled loader maps to PAUSED or CANCELLED from the transaction's flags. If
            // neither flag is set, the response is handled as usual below.
            if (loader.canceled) {
                if (isPaused()) {
                    return TransactionCode.PAUSED;
                } else if (isCancelled()) {
                    return TransactionCode.CANCELLED;
                }
            }

            // The failure is reported with FShareRespCode.ERROR before throwing, so it is recorded
            // even though no code is returned.
            if (response == null) {
                reportFileShareResult(
                        2,
                        FShareRespCode.ERROR,
                        "get GroupGetUploadSignResponse error",
                        file.report, loader, task);

                throw new FileTransactionNullPointerException(
                        getName() + " get GroupGetUploadSignResponse error");
            } else {
                // The raw service code is kept for every non-null response, whichever branch
                // follows.
                shareErrorCode = response.respCode.getCode();

                String errorDescription;

                // OK splits on fuCode. SEND_TIMEOUT becomes TIMEOUT, BDUSS_EXPIRE becomes
                // BDUSS_ERROR, EXCEED_QUOTA becomes NO_SPACE, and any other code becomes
                // SERVER_ERROR.
                switch (response.respCode) {
                    case OK:
                        if (response.fuCode == FShareFuCode.FALSE) {
                            //  不支持秒传功能的情况
                            if (response.sign != null && response.sign.length() > 0
                                    && response.fid != null && response.fid.length() > 0
                                    && response.url != null && response.url.length() > 0) {
                                //  保存sign信息到file
                                file.sign = response.sign;
                                // Only this branch stores sign and url, both of which uploadToBos
                                // requires. If any of sign, fid or url is empty, the step falls to
                                // SERVER_ERROR without storing anything.
                                file.fileId = response.fid;
                                // The response url is used as a suffix appended to the base from
                                // BosHostConfig.getBosUrl().
                                file.url = BosHostConfig.getBosUrl() + response.url;

                                notifyStart(file.fileId);

                                //  设置相关状态
                                rtErrorCode = TransactionCode.SUCCESS;

                                errorDescription = "getGroupUploadSign: Save sign";

                                LogUtil.i(this.getName(), errorDescription);

                                // A record is inserted only when the database has no row for this
                                // fid, so a retried upload does not add a second row. The
                                // FileAddTransferingEvent is posted only together with a new
                                // record.
                                if (TextUtils.isEmpty(file.fileId) || FileDbManager.getInstance().
                                        queryByFid(file.fileId) == null) {
                                    TransferRecord record = new TransferRecord();
                                    record.setGid(file.targetId);
                                    record.setUid(file.ownerId);
                                    record.setTargetId(file.targetId);
                                    record.setFid(file.fileId);
                                    record.setStatus(1);
                                    record.setTransferType(1);
                                    record.setPath(file.filePath);
                                    record.setName(file.fileName);
                                    record.setMd5(file.md5);
                                    record.setBmd5(file.bmd5);
                                    record.setDirPath(file.dirPath);
                                    record.setTargetType(file.targetType);
                                    record.setTime(System.currentTimeMillis());
                                    record.setSize(file.fileSize);
                                    record.setNickName(AccountManager.getInstance().getCurrentDisplayName());
                                    // The same hash doWork writes through updateTaskHash, which
                                    // ties the row to this running transaction.
                                    record.setTaskHash(hashCode());
                                    FileDbManager.getInstance().insert(record);
                                    HiApplication.getEventBus().post(new FileAddTransferingEvent(file.fileId,
                                            file.ownerName, file.fileSize, 1,
                                            System.currentTimeMillis(), 1, record));
                                }
                            } else {
                                errorDescription = "getGroupUploadSign: Get Group Upload Sign Response. Server error. " + response.respCode.getCode();
                                LogUtil.i(this.getName(), errorDescription);
                                rtErrorCode = TransactionCode.SERVER_ERROR;
                            }
                        } else {
                            //  支持秒传功能的情况
                            file.fileId = response.fid;

                            errorDescription = "initFShareFile: Get Group Upload Sign Response. Fast upload " + response.respCode.getCode();
                            LogUtil.i(this.getName(), errorDescription);

                            // This record, unlike the one in the normal branch, gets no time,
                            // nickname or task hash, and no FileAddTransferingEvent is posted.
                            if (TextUtils.isEmpty(file.fileId) ||
                                    FileDbManager.getInstance().queryByFid(file.fileId) == null) {
                                TransferRecord record = new TransferRecord();
                                record.setGid(file.targetId);
                                record.setUid(file.ownerId);
                                record.setTargetId(file.targetId);
                                record.setFid(file.fileId);
                                record.setStatus(1);
                                record.setTransferType(1);
                                record.setPath(file.filePath);
                                record.setName(file.fileName);
                                record.setMd5(file.md5);
                                record.setBmd5(file.bmd5);
                                record.setDirPath(file.dirPath);
                                record.setTargetType(file.targetType);
                                record.setSize(file.fileSize);
                                FileDbManager.getInstance().insert(record);
                            }
                            file.report.setTransferType(2);
                            // FAST_UPLOAD is returned from doWork as the final code, since it is
                            // not SUCCESS.
                            rtErrorCode = TransactionCode.FAST_UPLOAD;
                        }
                        break;
                    case SEND_TIMEOUT:
                        errorDescription = "getGroupUploadSign: Get Group Upload Sign Response. Timeout. " + response.respCode.getCode();
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.TIMEOUT;
                        break;
                    case BDUSS_EXPIRE:
                        errorDescription = "getGroupUploadSign: BDUSS_EXPIRE. " + response.respCode.getCode();
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.BDUSS_ERROR;
                        break;
                    case EXCEED_QUOTA:
                        errorDescription = "getGroupUploadSign: NO_SPACE. " + response.respCode.getCode();
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.NO_SPACE;
                        break;
                    default:
                        errorDescription = "getGroupUploadSign: Get Group Upload Sign Response. Server error. " + response.respCode.getCode();
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.SERVER_ERROR;
                        break;
                }

                // Every non-null response is reported exactly once, with the description chosen by
                // the switch.
                reportFileShareResult(2,
                        response.respCode, errorDescription,
                        file.report, loader, task);
            }
        }

        return rtErrorCode;
    }

    /**
     * 上传file中的文件到bos上
     *
     * @param file 要上传的file
     */
    private TransactionCode uploadToBos(final FShareFile file) {
        TransactionCode rtErrorCode;

        // Same pause-before-cancel order as the sign step.
        if (isPaused()) {
            rtErrorCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            rtErrorCode = TransactionCode.CANCELLED;
        } else if (file.filePath == null || file.filePath.length() <= 0) {
            throw new FileTransactionNullPointerException(
                    getName() + "startUploadFile: BOSUploadLoader error");
        } else {
            File uploadFile = new File(file.filePath);

            // url and sign come from requestGroupUploadSign, and size and bmd5 come from
            // prepareFile. The existence check is repeated in case the file vanished after
            // doWork's check.
            if (!uploadFile.exists() || file.url == null || file.url.length() <= 0
                    || file.fileSize <= 0 || file.bmd5 == null || file.bmd5.length() <= 0
                    || file.sign == null || file.sign.length() <= 0) {
                throw new FileTransactionNullPointerException(
                        getName() + "startUploadFile: BOSUploadLoader error");
            }

            markStartTime();

            //  上传文件到bos服务器获取response
            BosUploadLoader loader = new BosUploadLoader(
                    uploadFile, file.url,
                    file.fileSize, file.bmd5,
                    file.sign);

            LogUtil.i(getName(), "startUploadFile: " + loader.toString());

            BosUploadTask task =
                    new BosUploadTask(loader);

            // Added before the listener is set and before getResult waits, so cancelSubTasks can
            // cancel the running upload.
            bosLoaders.add(task);

            // The listener starts from 0, so the first callback with any whole percent above 0 is
            // forwarded.
            task.setProgressListener(new GroupUploadProgressListener(0));

            // A pause or cancel set while the upload ran is returned before the respCode is mapped.
            BosUploadResponse response = (BosUploadResponse) task.getResult();

            // These returns happen before bosResponseCode is set and before any result is
            // reported.
            if (isPaused()) {
                return TransactionCode.PAUSED;
            } else if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }


            String errorDescription;

            if (response == null) {
                reportBosResultWithFlag(false, BosRespCode.ERROR,
                        "startUploadFile: BOSUploadResponse error",
                        file.report, loader, task);
                throw new FileTransactionNullPointerException(
                        getName() + "startUploadFile: BOSUploadResponse error");
            } else {
                // Keeps the raw BOS code for every non-null response.
                bosResponseCode = response.respCode.getCode();

                switch (response.respCode) {
                    case SUCCESS:
                        // A SUCCESS response without an etag counts as SERVER_ERROR. The etag is
                        // stored on the file but is not sent by setGroupUploadSuccess.
                        if (response.etag != null && response.etag.length() > 0) {
                            file.etag = response.etag;
                            LogUtil.i(this.getName(), "startUploadFile: etag " + response.etag);

                            errorDescription = "startUploadFile: get response success. " + response.respCode;
                            LogUtil.i(this.getName(), errorDescription);
                            rtErrorCode = TransactionCode.SUCCESS;
                        } else {
                            errorDescription = "startUploadFile: get response server error. " + response.respCode;
                            LogUtil.i(this.getName(), errorDescription);
                            rtErrorCode = TransactionCode.SERVER_ERROR;
                        }
                        break;
                    case SEND_TIMEOUT:
                        errorDescription = "startUploadFile: get response timeout. " + response.respCode;
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.TIMEOUT;
                        break;
                    default:
                        errorDescription = "startUploadFile: get response server error. " + response.respCode;
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.SERVER_ERROR;
                        break;
                }

                reportBosResultWithFlag(false, response.respCode, errorDescription,
                        file.report, loader, task);
            }
        }

        return rtErrorCode;
    }

    /**
     * 请求设置群文件上传成功
     *
     * @param file 要上传的文件
     * @return 事务的返回状态
     */
    private TransactionCode setGroupUploadSuccess(final FShareFile file) {
        TransactionCode rtErrorCode;

        if (isPaused()) {
            rtErrorCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            rtErrorCode = TransactionCode.CANCELLED;
        } else if (file.targetId <= 0
                || file.fileId == null || file.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(
                    getName() + "setGroupUploadSuccess: GroupSetUploadSuccessLoader error");
        } else {
            markStartTime();

            //  初始化设置群文件上传成功的请求，及task
            GroupSetUploadSuccessLoader loader = new GroupSetUploadSuccessLoader(file.uid, file.targetId, file.fileId);
            LogUtil.i(getName(), "setGroupUploadSuccess: " + loader.toString());

            GroupSetUploadSuccessTask task = new GroupSetUploadSuccessTask(loader);

            fileShareLoaders.add(task);

            // Waits for the confirm response. The loader check below turns a pause or cancel
            // during the wait into that code.
            GroupSetUploadSuccessResponse response = (GroupSetUploadSuccessResponse) task.getResult();

            if (loader.canceled) {
                if (isPaused()) {
                    return TransactionCode.PAUSED;
                } else if (isCancelled()) {
                    return TransactionCode.CANCELLED;
                }
            }

            String errorDescription;

            if (response == null) {
                reportFileShareResult(7,
                        FShareRespCode.ERROR,
                        "setGroupUploadSuccess: groupSetUploadSuccessResponse error",
                        file.report, loader, task);
                throw new FileTransactionNullPointerException(
                        getName() + "setGroupUploadSuccess: groupSetUploadSuccessResponse error");
            } else {
                // Maps like the sign step but has no EXCEED_QUOTA case, so a quota code here
                // becomes SERVER_ERROR. shareErrorCode is not updated by this step.
                switch (response.respCode) {
                    case OK:
                        errorDescription = "setGroupUploadSuccess:  success. " + response.respCode;
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.SUCCESS;
                        break;
                    case SEND_TIMEOUT:
                        errorDescription = "setGroupUploadSuccess:  timeout. " + response.respCode;
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.TIMEOUT;
                        break;
                    case BDUSS_EXPIRE:
                        errorDescription = "setGroupUploadSuccess: BDUSS_EXPIRE. " + response.respCode.getCode();
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.BDUSS_ERROR;
                        break;
                    default:
                        errorDescription = "setGroupUploadSuccess:  server error. " + response.respCode;
                        LogUtil.i(this.getName(), errorDescription);
                        rtErrorCode = TransactionCode.SERVER_ERROR;
                        break;
                }

                reportFileShareResult(7,
                        response.respCode, errorDescription,
                        file.report, loader, task);
            }

        }
        return rtErrorCode;
    }

    /**
     * 取消FShare，bos任务
     */
    @Override
    public void cancelSubTasks() {
        // Every registered FShare and BOS task is cancelled when the transaction is paused, and
        // again when it is cancelled. When neither flag is set nothing is cancelled, and when both
        // are set each task's cancel runs twice.
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask loader : fileShareLoaders) {
                    loader.cancel();
                }
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable loader : bosLoaders) {
                    loader.cancel();
                }
            }
        }

        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask loader : fileShareLoaders) {
                    loader.cancel();
                }
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable loader : bosLoaders) {
                    loader.cancel();
                }
            }
        }
    }

    /**
     * 群文件上传进度监听
     */
    private class GroupUploadProgressListener implements BosProgressListener {
        /**
         * Last percent passed on to listeners, so they only ever see increases.
         */
        private int percent;

        GroupUploadProgressListener(final int percent) {
            this.percent = percent;
        }

        @Override
        public void onProgress(final long completedBytes, final long totalBytes) {
            // A report where completed exceeds total is dropped.
            if (totalBytes >= completedBytes) {
                // The multiplication is done in long before dividing, so 3,500 of 10,000 bytes
                // gives 350,000 / 10,000 = 35, not 0.
                int newPercent = (int) (100 * completedBytes / totalBytes);

                // Only a strictly higher whole percent is forwarded. A repeated 35 or a drop back
                // to 34 is dropped.
                if (newPercent > this.percent) {
                    this.percent = newPercent;

                    //  进度有变化时，回调
                    LogUtil.i(getName(), "Upload Progress: " + this.percent);
                    if (getListeners() != null) {
                        for (FShareProgressListener listener : getListeners()) {
                            if (listener != null) {
                                listener.onProgress(this.percent);
                            }
                        }
                    }
                }
            }
        }
    }
}
