/*
 * Uploads one local file to a group or discussion-group target in up to four sequential network
 * steps: request an upload signature, send the bytes to BOS storage, tell the server the upload
 * finished, then share the file. doWork runs the steps in that order and returns the first code
 * that is not SUCCESS. A FAST_UPLOAD result from the signature step skips the byte upload and the
 * notify step. Every step reads and writes the same FShareFile object, so the sign, url, fileId
 * and etag set by one step feed the next. Pause and cancel are checked before most steps, and
 * cancelSubTasks cancels the tasks recorded in the inherited fileShareLoaders and bosLoaders
 * lists.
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
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.loader.GetUploadSignLoader;
import com.baidu.hi.file.fileshare.loader.NotifyUploadLoader;
import com.baidu.hi.file.fileshare.loader.ShareFileLoader;
import com.baidu.hi.file.fileshare.response.GetUploadSignResponse;
import com.baidu.hi.file.fileshare.response.NotifyUploadResponse;
import com.baidu.hi.file.fileshare.response.ShareFileResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.task.GetUploadSignTask;
import com.baidu.hi.file.fileshare.task.NotifyUploadTask;
import com.baidu.hi.file.fileshare.task.ShareFileTask;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

/**
 * 为用户上传Hi的群或者Hi的讨论组文件。
 *
 * <p/>
 * 文件上传过程：获取上传的签名、将文件上传到BOS服务器、（上传成功）文件分享。
 *
 */
public class OneShotFileUploadTransaction extends FileTransaction {

    /**
     * 待分享文件
     */
    private FShareFile shareFile;


    /**
     * 构造函数。
     *
     * @param file 待分享文件
     */
    public OneShotFileUploadTransaction(final FShareFile file, final boolean bId) {
        // Stores the caller's object by reference, not a copy. prepareFile and the later steps
        // overwrite its fields, so the caller sees the server-assigned ids, hashes and status
        // afterwards.
        shareFile = file;
    }

    /**
     * 文件上传过程：获取上传的签名、将文件上传到BOS服务器、（上传成功）文件分享。
     */
    @Override
    public TransactionCode doWork() {
        // When the file already has an id, its stored record is re-tagged with this transaction's
        // hashCode. This is the same value that a newly inserted record gets through setTaskHash,
        // so the row points at the transaction now running.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            FileDbManager.getInstance().updateTaskHash(shareFile.fileId, this.hashCode());
        }

        // 准备上传的文件
        final FShareFile fShareFile = prepareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);
        // prepareFile returns shareFile itself, so fShareFile and shareFile are the same object
        // from here on. The file is checked again here because prepareFile only marks a missing
        // file as FAILED and does not stop the work.
        final File file = new File(fShareFile.filePath);
        TransactionCode tranCode = TransactionCode.SUCCESS;
        // A missing file ends the transaction with NOT_EXISTED before any report is filled or any
        // request is sent.
        if (!file.exists()) {
            tranCode = TransactionCode.NOT_EXISTED;
            return tranCode;
        }

        // Runs before the first request. Every later step passes fShareFile.report to its report
        // helper.
        fillReport(false, fShareFile);

        // 获取上传Sign
        tranCode = getUploadSign(fShareFile);
        // Only SUCCESS and FAST_UPLOAD let the work go on. PAUSED, CANCELLED, TIMEOUT and the
        // other codes become the transaction's result. getUploadSign can also throw
        // FileTransactionNullPointerException, and that exception propagates out of doWork.
        if (tranCode != TransactionCode.SUCCESS && tranCode != TransactionCode.FAST_UPLOAD) {
            return tranCode;
        }

        // FAST_UPLOAD is produced when the server answers FAST_UPLOAD or FILE_EXIST. In that case
        // the upload and notify steps are skipped and control goes straight to sharing, with the
        // fid taken from the signature response.
        if (tranCode == TransactionCode.SUCCESS) {
            // 上传文件
            tranCode = uploadToBos(fShareFile);
            // After a failed upload the notify step is not run, so the server is only told about
            // files whose upload returned SUCCESS with an etag.
            if (tranCode != TransactionCode.SUCCESS) {
                return tranCode;
            }

            // 上传成功，通知服务器
            tranCode = notifyUploadComplete(fShareFile);
            if (tranCode != TransactionCode.SUCCESS) {
                return tranCode;
            }
        }

        // 分享文件
        tranCode = shareFile(fShareFile);
        // Sharing is the last step. Its code is returned unchanged whenever it is not SUCCESS.
        if (tranCode != TransactionCode.SUCCESS) {
            return tranCode;
        }

        // Reached only when every step that ran returned SUCCESS.
        return TransactionCode.SUCCESS;
    }

    /**
     * 获取事务名字。
     *
     * @return 事务名字
     */
    @Override
    public String getName() {
        // Used as the log tag and as the prefix of exception messages by every step except
        // shareFile, which writes the same text as a literal.
        return "UserUploadOneShotFileTransaction";
    }

    /**
     * 准备上传的文件对象。
     *
     * @param filePath   文件绝对地址
     * @param targetId   目标群/讨论组ID
     * @param targetType 目标群/讨论组类型
     * @return FShareFile对象
     */
    private FShareFile prepareFile(final String filePath, final long targetId, final int targetType) {
        // 构造分享对象
        final FShareFile fShareFile = shareFile;
        // These assignments write into the caller's object because fShareFile aliases shareFile.
        // When doWork calls this method, targetId and targetType are copied back onto themselves.
        fShareFile.targetId = targetId;
        fShareFile.targetType = targetType;
        // The owner is always the account logged in at preparation time, whatever owner the
        // incoming object carried.
        fShareFile.ownerId = AccountManager.getInstance().getCurrentImid();
        fShareFile.ownerName = AccountManager.getInstance().getCurrentDisplayName();
        fShareFile.fileName = FileUtil.getFileName(filePath);

        // 文件路径和类型
        fShareFile.filePath = filePath;
        // The file type is matched from the path's extension only, not from the content.
        fShareFile.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(filePath));
        fShareFile.loadType = FileLoadType.UPLOAD;
        fShareFile.fileId = shareFile.fileId;

        // 获取文件md5、bmd5和大小
        final File file = new File(filePath);
        // Hashes and size are computed only for an existing file. If getFileHashInfo returns null,
        // md5 and bmd5 become empty and the size becomes 0. getUploadSign then throws, because it
        // requires non-empty hashes and a positive size.
        if (file.exists()) {
            final BosFileUtil.FileHashInfo hashInfo = BosFileUtil.getFileHashInfo(filePath);
            fShareFile.md5 = hashInfo != null ? hashInfo.md5 : "";
            fShareFile.bmd5 = hashInfo != null ? hashInfo.bmd5 : "";
            fShareFile.fileSize = hashInfo != null ? hashInfo.size : 0;
            fShareFile.status = FileStatus.PROCESSING;
        } else {
            // A FAILED status also makes shareFile return ERROR without sending a request. In
            // practice doWork already stops with NOT_EXISTED for a missing file.
            fShareFile.status = FileStatus.FAILED;
        }


        // Logs the full prepared object, including hashes and target, before any request is made.
        LogUtil.i(getName(), "Prepare FShare file: " + fShareFile.toString());

        return fShareFile;
    }

    /**
     * 获取上传Sign。
     *
     * @param fShareFile 上传的文件
     * @return 事务结果
     */
    private TransactionCode getUploadSign(final FShareFile fShareFile) {
        TransactionCode tranCode = TransactionCode.ERROR;

        // Pause is checked before cancel here and in every later check. When both flags are set,
        // PAUSED is the code returned.
        if (isPaused()) {
            tranCode = TransactionCode.PAUSED;
            return tranCode;
        }

        if (isCancelled()) {
            tranCode = TransactionCode.CANCELLED;
            return tranCode;
        }

        // The inputs are validated by throwing rather than by returning a code. For example, a
        // zero-byte file gets fileSize 0 from prepareFile and fails here. A parentDirId of exactly
        // -1 is rejected, but other negative values pass this check.
        if (null == fShareFile || fShareFile.parentDirId == -1 || null == fShareFile.fileName
                || fShareFile.fileName.length() <= 0 || fShareFile.fileSize <= 0 || null == fShareFile.md5
                || fShareFile.md5.length() <= 0 || null == fShareFile.bmd5
                || fShareFile.bmd5.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "getFShareUploadSign: UserGetUploadOneShotLoader"
                    + " error");
        }

        // Called right before each request built in this class except sharing, so each step marks
        // its own start.
        markStartTime();

        // The request carries the size and both hashes computed in prepareFile, the BOS host from
        // BosHostConfig, and the target id and type.
        final GetUploadSignLoader getUploadSignLoader = new GetUploadSignLoader(fShareFile.parentDirId,
                fShareFile.fileName, fShareFile.fileSize, fShareFile.md5, fShareFile.bmd5,
                BosHostConfig.getBosHost(), fShareFile.targetId, fShareFile.targetType);

        LogUtil.i(getName(), "getFShareUploadSign: " + getUploadSignLoader.toString());

        final GetUploadSignTask getUploadSignTask = new GetUploadSignTask(getUploadSignLoader);
        // The task is recorded before getResult runs, so cancelSubTasks, called while the request
        // is in progress, can cancel it.
        fileShareLoaders.add(getUploadSignTask);
        final GetUploadSignResponse getUploadSignResponse = (GetUploadSignResponse) getUploadSignTask.getResult();

        // The pause and cancel flags are consulted only when the loader reports it was canceled.
        // If it was canceled but neither flag is set, the response is handled as usual below.
        if (getUploadSignLoader.canceled) {
            if (isPaused()) {
                tranCode = TransactionCode.PAUSED;
                return tranCode;
            }

            if (isCancelled()) {
                tranCode = TransactionCode.CANCELLED;
                return tranCode;
            }
        }

        String errorMsg = "";
        // A null response is reported with FShareRespCode.ERROR under step code 2, and then an
        // exception is thrown. The ERROR set just above is never returned.
        if (null == getUploadSignResponse) {
            tranCode = TransactionCode.ERROR;
            reportFileShareResult(2, FShareRespCode.ERROR, "get UserGetUploadOneShotResponse error",
                    fShareFile.report, getUploadSignLoader, getUploadSignTask);
            throw new FileTransactionNullPointerException(getName() + " get UserGetUploadOneShotResponse error");
        } else {
            // The server's raw code is kept in the inherited shareErrorCode for every non-null
            // response, including OK.
            shareErrorCode = getUploadSignResponse.respCode.getCode();
            switch (getUploadSignResponse.respCode) {
                case OK:
                    // An OK answer is usable only if sign, fid and url are all non-empty. If any
                    // one is missing, the result becomes SERVER_ERROR and nothing is saved.
                    if (null == getUploadSignResponse.sign
                            || getUploadSignResponse.sign.length() <= 0
                            || null == getUploadSignResponse.fid
                            || getUploadSignResponse.fid.length() <= 0
                            || null == getUploadSignResponse.url
                            || getUploadSignResponse.url.length() <= 0) {
                        // 返回数据错误。
                        errorMsg = "getFShareUploadSign: Server error. " + getUploadSignResponse.respCode.getCode();
                        LogUtil.i(getName(), errorMsg);
                        tranCode = TransactionCode.SERVER_ERROR;
                        break;
                    }

                    // 保存上传签名
                    fShareFile.sign = getUploadSignResponse.sign;
                    // uploadToBos needs sign and url. notifyUploadComplete and shareFile need
                    // fileId, which is replaced here by the server's fid.
                    fShareFile.fileId = getUploadSignResponse.fid;

                    // 填充上传URL
                    fShareFile.url = BosHostConfig.getBosUrl() + getUploadSignResponse.url;

                    // The upload URL, set just above, is the configured BOS base URL with the
                    // server's relative url appended. notifyStart receives the fid, which was just
                    // checked to be non-empty.
                    notifyStart(fShareFile.fileId);

                    errorMsg = "getFShareUploadSign: Save sign.";
                    LogUtil.i(getName(), errorMsg);
                    // A record is inserted only when none exists for this fid. The fid was
                    // verified non-empty above, so the database query decides. A resumed upload
                    // whose record already exists skips both the insert and the event.
                    if (TextUtils.isEmpty(fShareFile.fileId)
                            || FileDbManager.getInstance().queryByFid(fShareFile.fileId) == null) {
                        // 写入数据库
                        final TransferRecord tr = new TransferRecord();
                        tr.setGid(fShareFile.targetId);
                        tr.setUid(fShareFile.ownerId);
                        tr.setTargetId(fShareFile.targetId);
                        tr.setFid(fShareFile.fileId);
                        tr.setStatus(1);
                        tr.setTransferType(1);
                        tr.setPath(fShareFile.filePath);
                        tr.setName(fShareFile.fileName);
                        tr.setMd5(fShareFile.md5);
                        tr.setBmd5(fShareFile.bmd5);
                        tr.setExtra(fShareFile.extra);
                        tr.setTargetType(fShareFile.targetType);
                        tr.setTime(System.currentTimeMillis());
                        tr.setSize(fShareFile.fileSize);
                        tr.setOwner(AccountManager.getInstance().getAccount());
                        // Ties the new row to this transaction through the same hashCode that
                        // doWork passes to updateTaskHash on a later run.
                        tr.setTaskHash(this.hashCode());
                        // The FileAddTransferingEvent posted next carries the record that was just
                        // inserted.
                        FileDbManager.getInstance().insert(tr);
                        // 新增一条数据
                        HiApplication.getEventBus().post(new FileAddTransferingEvent(fShareFile.fileId,
                                fShareFile.ownerName,
                                fShareFile.fileSize,
                                1,
                                System.currentTimeMillis(),
                                1,
                                tr));
                    }

                    tranCode = TransactionCode.SUCCESS;
                    break;
                // Both codes are handled as an instant upload. Only a fid is required because no
                // bytes will be sent, so a missing sign or url does not matter here.
                case FAST_UPLOAD:
                case FILE_EXIST:
                    if (null == getUploadSignResponse.fid
                            || getUploadSignResponse.fid.length() <= 0) {
                        // 返回数据错误。
                        errorMsg = "getFShareUploadSign: Server error " + getUploadSignResponse.respCode.getCode();
                        LogUtil.e(getName(), errorMsg);
                        tranCode = TransactionCode.SERVER_ERROR;
                        break;
                    }

                    fShareFile.fileId = getUploadSignResponse.fid;
                    // 秒传成功
                    errorMsg = "getFShareUploadSign: FAST_UPLOAD." + getUploadSignResponse.toString();
                    LogUtil.i(getName(), errorMsg);
                    // 有task存在则不插入数据库
                    if (TextUtils.isEmpty(fShareFile.fileId)
                            || FileDbManager.getInstance().queryByFid(fShareFile.fileId) == null) {

                        // This record differs from the one in the OK branch. It has no time, owner
                        // or task hash set, and no FileAddTransferingEvent is posted for it.
                        final TransferRecord tr = new TransferRecord();
                        tr.setGid(fShareFile.targetId);
                        tr.setUid(fShareFile.ownerId);
                        tr.setTargetId(fShareFile.targetId);
                        tr.setFid(fShareFile.fileId);
                        tr.setStatus(1);
                        tr.setTransferType(1);
                        tr.setPath(fShareFile.filePath);
                        tr.setName(fShareFile.fileName);
                        tr.setMd5(fShareFile.md5);
                        tr.setBmd5(fShareFile.bmd5);
                        tr.setExtra(fShareFile.extra);
                        tr.setTargetType(fShareFile.targetType);
                        tr.setSize(fShareFile.fileSize);
                        FileDbManager.getInstance().insert(tr);
                    }

                    // The report's transfer type is set to 2 only on this instant-upload branch.
                    fShareFile.report.setTransferType(2);

                    // doWork reads FAST_UPLOAD as the signal to skip uploadToBos and
                    // notifyUploadComplete.
                    tranCode = TransactionCode.FAST_UPLOAD;
                    break;
                // Server codes map to transaction codes as follows: SEND_TIMEOUT to TIMEOUT,
                // BDUSS_EXPIRE to BDUSS_ERROR, EXCEED_QUOTA to NO_SPACE, and any other code to
                // SERVER_ERROR.
                case SEND_TIMEOUT:
                    // 超时。
                    errorMsg = "getFShareUploadSign: Timeout. " + getUploadSignResponse.respCode.getCode();
                    LogUtil.i(getName(), errorMsg);
                    tranCode = TransactionCode.TIMEOUT;
                    break;
                case BDUSS_EXPIRE:
                    errorMsg = "getFShareUploadSign: BDUSS_EXPIRE. " + getUploadSignResponse.respCode.getCode();
                    LogUtil.i(getName(), errorMsg);
                    tranCode = TransactionCode.BDUSS_ERROR;
                    break;
                case EXCEED_QUOTA:
                    errorMsg = "getFShareUploadSign: EXCEED_QUOTA. " + getUploadSignResponse.respCode.getCode();
                    LogUtil.i(getName(), errorMsg);
                    tranCode = TransactionCode.NO_SPACE;
                    break;
                default:
                    // 服务器错误。
                    errorMsg = "getFShareUploadSign: Server error. " + getUploadSignResponse.respCode.getCode();
                    LogUtil.i(getName(), errorMsg);
                    tranCode = TransactionCode.SERVER_ERROR;
                    break;
            }
            // Every non-null response is reported once, with step code 2 and the message of its
            // branch, successes included. The report sits after the switch so that all break paths
            // reach it.
            reportFileShareResult(2, getUploadSignResponse.respCode, errorMsg, fShareFile.report,
                    getUploadSignLoader, getUploadSignTask);
        }

        return tranCode;
    }

    /**
     * 将文件上传到Bos服务器。
     *
     * @param fShareFile 待上传文件
     * @return 事务结果
     */
    private TransactionCode uploadToBos(final FShareFile fShareFile) {
        TransactionCode tranCode = TransactionCode.ERROR;

        // Returns before touching the file or the network if the transaction was paused or
        // cancelled after the signature step.
        if (isPaused()) {
            tranCode = TransactionCode.PAUSED;
            return tranCode;
        }

        if (isCancelled()) {
            tranCode = TransactionCode.CANCELLED;
            return tranCode;
        }

        // The path is checked on its own first because new File(null) throws NullPointerException
        // before the combined check below could run.
        if (null == fShareFile.filePath || fShareFile.filePath.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadLoader error");
        }

        final File file = new File(fShareFile.filePath);
        // This needs url and sign from a successful getUploadSign, plus bmd5 and a positive size
        // from prepareFile. Calling it after an instant upload or a failed signature step
        // therefore throws.
        if (!file.exists() || null == fShareFile.url || fShareFile.url.length() <= 0 || fShareFile.fileSize <= 0
                || null == fShareFile.bmd5 || fShareFile.bmd5.length() <= 0 ||
                null == fShareFile.sign || fShareFile.sign.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadLoader error");
        }

        markStartTime();

        final BosUploadLoader uploader = new BosUploadLoader(file, fShareFile.url, fShareFile.fileSize,
                fShareFile.bmd5, fShareFile.sign);

        LogUtil.i(getName(), "startUploadFile: " + uploader.toString());

        final BosUploadTask bosUploadTask = new BosUploadTask(uploader);
        // The task is recorded in bosLoaders so that cancelSubTasks can stop the transfer while
        // getResult is running.
        bosLoaders.add(bosUploadTask);
        // The reporter starts at 0, so listeners first hear about the transfer when it reaches 1
        // percent.
        bosUploadTask.setProgressListener(new ProgressReporter(0));
        final BosUploadResponse response = (BosUploadResponse) bosUploadTask.getResult();

        // Unlike the signature and notify steps, pause and cancel are checked whenever the
        // response is null or not SUCCESS, without looking at a canceled flag on the loader.
        if (null == response || response.respCode != BosRespCode.SUCCESS) {
            if (isPaused()) {
                tranCode = TransactionCode.PAUSED;
                return tranCode;
            }

            if (isCancelled()) {
                tranCode = TransactionCode.CANCELLED;
                return tranCode;
            }
        }

        String errorMsg = "";
        if (null == response) {
            tranCode = TransactionCode.ERROR;
            //进行错误上报
            reportBosResultWithFlag(false, BosRespCode.ERROR, "startUploadFile: BOSUploadResponse " +
                    "error", fShareFile.report, uploader, bosUploadTask);
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: BOSUploadResponse error");
        } else {
            // The raw BOS code is kept in the inherited bosResponseCode for every non-null
            // response.
            bosResponseCode = response.respCode.getCode();
            switch (response.respCode) {
                case SUCCESS:
                    // A SUCCESS response without an etag counts as SERVER_ERROR. When the etag is
                    // present, it is stored on the file.
                    if (null == response.etag || response.etag.length() <= 0) {
                        errorMsg = "startUploadFile: get response server error. " + response.respCode;
                        LogUtil.i(getName(), errorMsg);
                        tranCode = TransactionCode.SERVER_ERROR;
                        break;
                    }

                    // 保存etag
                    fShareFile.etag = response.etag;

                    LogUtil.i(getName(), "startUploadFile: etag " + response.etag);

                    errorMsg = "startUploadFile: get response success. " + response.respCode;
                    LogUtil.i(getName(), errorMsg);

                    tranCode = TransactionCode.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    errorMsg = "startUploadFile: get response timeout. " + response.respCode;
                    LogUtil.i(getName(), errorMsg);
                    tranCode = TransactionCode.TIMEOUT;
                    break;
                default:
                    errorMsg = "startUploadFile: get response server error. " + response.respCode;
                    LogUtil.i(getName(), errorMsg);
                    tranCode = TransactionCode.SERVER_ERROR;
                    break;
            }

            // Every non-null response is reported through reportBosResultWithFlag with the flag
            // false and the message of its branch.
            reportBosResultWithFlag(false, response.respCode, errorMsg, fShareFile.report, uploader,
                    bosUploadTask);
        }

        return tranCode;
    }

    /**
     * 通知服务器文件上传完成。
     *
     * @param fShareFile 上传的文件
     * @return 事务结果
     */
    private TransactionCode notifyUploadComplete(final FShareFile fShareFile) {
        TransactionCode tranCode = TransactionCode.ERROR;

        if (isPaused()) {
            tranCode = TransactionCode.PAUSED;
            return tranCode;
        }

        if (isCancelled()) {
            tranCode = TransactionCode.CANCELLED;
            return tranCode;
        }

        // This step needs a positive targetId and the fid saved by getUploadSign. A missing value
        // throws instead of returning a code.
        if (fShareFile.targetId <= 0 || null == fShareFile.fileId || fShareFile.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "setNotifyUpload: UserSetNotifyUploadLoader "
                    + "error");
        }

        markStartTime();

        final NotifyUploadLoader notifyUploadLoader = new NotifyUploadLoader(fShareFile.fileId,
                fShareFile.targetId, fShareFile.targetType);

        LogUtil.i(getName(), "setNotifyUpload: " + notifyUploadLoader.toString());

        final NotifyUploadTask notifyUploadTask = new NotifyUploadTask(notifyUploadLoader);
        // Recorded like the signature task so that cancelSubTasks can reach it while getResult is
        // running.
        fileShareLoaders.add(notifyUploadTask);
        final NotifyUploadResponse response = (NotifyUploadResponse) notifyUploadTask.getResult();

        // As in getUploadSign, the pause and cancel flags are checked only when the loader itself
        // was canceled.
        if (notifyUploadLoader.canceled) {
            if (isPaused()) {
                tranCode = TransactionCode.PAUSED;
                return tranCode;
            }

            if (isCancelled()) {
                tranCode = TransactionCode.CANCELLED;
                return tranCode;
            }
        }

        String errorMsg = "";
        // A null response is reported under step code 7 with FShareRespCode.ERROR, and then an
        // exception is thrown.
        if (null == response) {
            tranCode = TransactionCode.ERROR;
            reportFileShareResult(7, FShareRespCode.ERROR, "userUpload notifyUploadResponse error",
                    fShareFile.report, notifyUploadLoader, notifyUploadTask);
            throw new FileTransactionNullPointerException(getName() + "setNotifyUpload: notifyUploadResponse " +
                    "error");
        } else {
            // There is no EXCEED_QUOTA case in this step, so that code and any other unlisted code
            // become SERVER_ERROR.
            switch (response.respCode) {
                case OK:
                    errorMsg = "setNotifyUpload:  success. " + response.respCode;
                    LogUtil.i(getName(), errorMsg);
                    tranCode = TransactionCode.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    errorMsg = "setNotifyUpload:  timeout. " + response.respCode;
                    LogUtil.e(getName(), errorMsg);
                    tranCode = TransactionCode.TIMEOUT;
                    break;
                case BDUSS_EXPIRE:
                    errorMsg = "setNotifyUpload:  BDUSS_EXPIRE. " + response.respCode;
                    LogUtil.e(getName(), errorMsg);
                    tranCode = TransactionCode.BDUSS_ERROR;
                    break;
                default:
                    // 服务器返回错误。
                    errorMsg = "setNotifyUpload:  server error. " + response.respCode;
                    LogUtil.e(getName(), errorMsg);
                    tranCode = TransactionCode.SERVER_ERROR;
                    break;
            }

            // Every non-null response is reported once with step code 7, successes included.
            reportFileShareResult(7, response.respCode, errorMsg, fShareFile.report, notifyUploadLoader,
                    notifyUploadTask);
        }

        return tranCode;
    }

    /**
     * 通知服务器文件分享。
     *
     * @param fShareFile 上传的文件
     * @return 事务结果
     */
    private TransactionCode shareFile(final FShareFile fShareFile) {
        TransactionCode tranCode = TransactionCode.ERROR;

        // Returns ERROR without a report for a null file, any negative parentDirId, or a FAILED
        // status. This step has no pause or cancel check of its own.
        if (fShareFile == null || fShareFile.parentDirId <= -1 || fShareFile.status == FileStatus.FAILED) {
            return tranCode;
        }

        // Requires a fid, a positive target, a name and a positive size. On the instant-upload
        // path the fid comes from the FAST_UPLOAD or FILE_EXIST response.
        if (TextUtils.isEmpty(fShareFile.fileId) || (fShareFile.targetId <= 0) || TextUtils.isEmpty(fShareFile
                .fileName) || fShareFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException("UserUploadOneShotFileTransaction init UserSetShareResponse "
                    + "error");
        }

        // The loader receives the whole FShareFile, not selected fields. This task is not added to
        // fileShareLoaders, so cancelSubTasks does not reach it.
        final ShareFileLoader shareFileLoader = new ShareFileLoader(fShareFile);
        final ShareFileTask shareFileTask = new ShareFileTask(shareFileLoader);
        final ShareFileResponse shareFileResponse = (ShareFileResponse) shareFileTask.getResult();

        String errorMsg = "";
        if (null == shareFileResponse) {
            tranCode = TransactionCode.ERROR;
            reportFileShareResult(11, FShareRespCode.ERROR, "get UserSetShareResponse error",
                    fShareFile.report, shareFileLoader, shareFileTask);
            throw new FileTransactionNullPointerException("UserUploadOneShotFileTransaction get UserSetShareResponse "
                    + "error");
        } else {
            LogUtil.i("UserUploadOneShotFileTransaction", "file share: " + shareFileResponse.toString());

            switch (shareFileResponse.respCode) {
                case OK:
                    // 更新文件ID
                    fShareFile.fileId = shareFileResponse.fid;
                    errorMsg = "shareFile: success. " + shareFileResponse.respCode.getCode();
                    LogUtil.i("UserUploadOneShotFileTransaction", errorMsg);
                    tranCode = TransactionCode.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    // 超时
                    errorMsg = "shareFile: Timeout. " + shareFileResponse.respCode.getCode();
                    LogUtil.e("UserUploadOneShotFileTransaction", errorMsg);
                    tranCode = TransactionCode.TIMEOUT;
                    break;
                case BDUSS_EXPIRE:
                    // BDUSS过期
                    errorMsg = "shareFile: BDUSS_EXPIRE. " + shareFileResponse.respCode.getCode();
                    LogUtil.e("UserUploadOneShotFileTransaction", errorMsg);
                    tranCode = TransactionCode.BDUSS_ERROR;
                    break;
                default:
                    // 服务器出错
                    errorMsg = "shareFile: Server error. " + shareFileResponse.respCode.getCode();
                    LogUtil.e("UserUploadOneShotFileTransaction", errorMsg);
                    tranCode = TransactionCode.SERVER_ERROR;
                    break;
            }

            // Every non-null response is reported with step code 11 and the message of its branch.
            reportFileShareResult(11, shareFileResponse.respCode, errorMsg, fShareFile.report, shareFileLoader,
                    shareFileTask);
        }

        return tranCode;
    }

    /**
     * Bos loader类处理进度。
     *
     */
    private class ProgressReporter implements BosProgressListener {

        /**
         * 上一次更新的进度百分比。
         */
        private int preProcessPercent;

        /**
         * 构造函数。
         *
         * @param percent 上一次更新的百分比进度值。
         */
        ProgressReporter(final int percent) {
            // Holds the last percent that was delivered, so only higher values reach the
            // listeners.
            this.preProcessPercent = percent;
        }

        /**
         * 处理进度事件。
         *
         * @param transferedBytes 已传输字节
         * @param totalBytes      总字节
         */
        @Override
        public void onProgress(final long transferedBytes, final long totalBytes) {
            // Callbacks that claim more bytes than the total are ignored.
            if (totalBytes < transferedBytes) {
                return;
            }
            // The multiplication happens in long before the division, so small fractions do not
            // truncate to 0 first. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
            int percent = (int) ((transferedBytes * 100) / totalBytes);
            // Only a strictly higher percent is delivered. A repeated 25 is dropped, and a jump
            // from 25 to 40 delivers only 40, so listeners can see gaps but never see a value
            // twice or go backwards.
            if (percent > preProcessPercent) {
                preProcessPercent = percent;
                // Listeners come from the inherited getListeners. A null list and null entries are
                // skipped.
                if (getListeners() != null) {
                    for (FShareProgressListener listener : getListeners()) {
                        if (listener != null) {
                            listener.onProgress(preProcessPercent);
                        }
                    }
                }
            }
        }
    }

    /**
     * 停止正在进行的操作
     */
    @Override
    public void cancelSubTasks(){
        // Nothing is cancelled unless the transaction is already paused or cancelled. Every
        // recorded task gets cancel, including tasks that have already finished.
        if(isPaused()){
            if(null != fileShareLoaders && fileShareLoaders.size() > 0){
                for(FShareTask cancelable : fileShareLoaders){
                    cancelable.cancel();
                }
            }
            if(null != bosLoaders && bosLoaders.size() > 0){
                for(BosCancelable cancelable : bosLoaders){
                    cancelable.cancel();
                }
            }
        }
        // This branch cancels the same tasks as the pause branch. When both flags are set, each
        // recorded task receives cancel twice.
        if(isCancelled()){
            if(null != fileShareLoaders && fileShareLoaders.size() > 0){
                for(FShareTask cancelable : fileShareLoaders){
                    cancelable.cancel();
                }
            }
            if(null != bosLoaders && bosLoaders.size() > 0){
                for(BosCancelable cancelable : bosLoaders){
                    cancelable.cancel();
                }
            }
        }
    }
}
