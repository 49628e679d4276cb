/*
 * Uploads one local file to a topic target in 5 MB parts, going through a file-share service for
 * the session, signs and completion, and through object storage for the bytes, and resumes from
 * parts stored in the database. doWork runs the steps in a fixed order: prepareFile fills the
 * shared FShareFile from the account and a hash of the file, initFShareFile reuses a stored
 * fileId, upload token and URL or asks the service for them, and prepareParts builds the part
 * list. Each unsent part is then signed and uploaded, and completeMultipartUpload sends the stored
 * etags. doWork stops at the first code that isn't SUCCESS; bad preconditions or a null response
 * throw FileTransactionNullPointerException instead, and every network task is registered so
 * cancelSubTasks can cancel it.
 */
package com.baidu.hi.file.transaction;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.file.db.FShareFileDao;
import com.baidu.hi.file.db.FShareUploadPartDao;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.bos.PartMd5;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.loader.BosUploadPartLoader;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.task.BosUploadPartTask;
import com.baidu.hi.file.bos.response.BosUploadPartResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.fileshare.FShareCompletePart;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FShareFuCode;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.FSharePart;
import com.baidu.hi.file.fileshare.FShareSignResult;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.response.TopicGetInitMultiUploadResponse;
import com.baidu.hi.file.fileshare.response.TopicGetUploadPartSignResponse;
import com.baidu.hi.file.fileshare.response.TopicSetCompleteMultipartUploadResponse;
import com.baidu.hi.file.fileshare.loader.TopicGetInitMultiUploadLoader;
import com.baidu.hi.file.fileshare.loader.TopicGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.loader.TopicSetCompleteMultipartUploadLoader;
import com.baidu.hi.file.fileshare.task.TopicGetInitMultiUploadTask;
import com.baidu.hi.file.fileshare.task.TopicGetUploadPartSignTask;
import com.baidu.hi.file.fileshare.task.TopicSetCompleteMultipartUploadTask;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Transaction: Topic Upload File.
 */
public class TopicUploadMultipartFileTransaction extends FileTransaction {
    /**
     * The entity this transaction fills and uploads; the reference is final but prepareFile and
     * the later steps change its fields in place, so the local file in doWork is this same object.
     */
    private final FShareFile shareFile;

    /**
     * Constructor to initialize FShare file.
     *
     * @param shareFile the FShare file entity.
     */
    public TopicUploadMultipartFileTransaction(FShareFile shareFile, boolean isResume) {
        this.shareFile = shareFile;
    }

    /**
     * Runs the steps in order and returns the first code other than SUCCESS, or SUCCESS once
     * completion is accepted. Every step after initFShareFile relies on the fileId and uploadToken
     * it set or restored, and exceptions thrown by any step propagate to the caller.
     */
    @Override
    public TransactionCode doWork() {
        // A file known from an earlier run gets its stored task hash updated to this instance's
        // hashCode, the same value a new TransferRecord is given in initFShareFile.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            FileDbManager.getInstance().updateTaskHash(shareFile.fileId, hashCode());
        }
        // The arguments are shareFile's own path and target, so they are written back unchanged;
        // the returned object is shareFile itself.
        FShareFile file = prepareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);
        TransactionCode result;

        //-----------------------1. Check up file exists----------------------
        // checkup file exist.
        if (!new File(file.filePath).exists()) {
            // prepareFile has already marked the file FAILED in this case; returning here gives
            // the specific NOT_EXISTED code instead of the ERROR initFShareFile would return.
            return TransactionCode.NOT_EXISTED;
        }
        // Fill the file report.
        fillReport(false, file);
        //-----------------------2. Get initialize multipart upload---------------------
        result = initFShareFile(file);
        // FAST_UPLOAD is not SUCCESS either, so a fast-channel file ends here. No parts are
        // prepared, uploaded or completed.
        if (result != TransactionCode.SUCCESS) {
            return result;
        }
        //-----------------------3. Prepare uploading parts-----------------------------
        result = prepareParts(file);
        if (result != TransactionCode.SUCCESS) {
            return result;
        }
        //-----------------------4. Upload parts (set before each part: get sign)-----------------------
        int finishedPartsNum = FShareUploadPartDao.getInstance().getUploadedPartCount(file.fileId, file.uploadToken);
        for (FShareFilePart part : file.partList) {
            // Skip the existed part.
            if (part.getNum() < finishedPartsNum + 1) {
                file.report.setTransferType(5);
                continue;
            }
            // 1. Get part sign.
            result = getPartSign(file, part);
            if (result != TransactionCode.SUCCESS) {
                return result;
            }
            // 2. Upload part.
            result = uploadPart(file, part);
            // Only a part that uploaded with SUCCESS reaches the save below, so each stored part
            // carries the etag uploadPart set on it.
            if (result != TransactionCode.SUCCESS) {
                return result;
            }
            // 3. Save complete part.
            FShareUploadPartDao.getInstance().save(part);
            // Save the finish member of the FShare file.
            file.uploadedPartCount++;
        }
        //-----------------------5. Complete upload parts (sign)-----------------------------
        result = completeMultipartUpload(file);
        // Completion reads its parts from the database rather than partList, so parts stored by an
        // earlier run are sent as well.
        if (result != TransactionCode.SUCCESS) {
            return result;
        }
        // No error, upload is successful.
        return TransactionCode.SUCCESS;
    }

    /**
     * Used as the log tag and as the prefix of every exception message thrown in this transaction.
     */
    @Override
    public String getName() {
        return "TopicUploadMultipartFileTransaction";
    }

    /**
     * Fills shareFile from the current account and the file on disk and returns the same object.
     * When the file is missing, md5, bmd5 and size are left as they were and status becomes
     * FAILED. A null hash result gives empty md5 strings and size 0, which the fresh-init check in
     * initFShareFile rejects by throwing unless the resume path returns first.
     */
    private FShareFile prepareFile(String filePath, long targetId, int targetType) {
        shareFile.targetId = targetId;
        shareFile.targetType = targetType;
        shareFile.ownerId = AccountManager.getInstance().getCurrentImid();
        shareFile.userName = AccountManager.getInstance().getAccount();
        shareFile.ownerName = AccountManager.getInstance().getCurrentDisplayName();
        shareFile.fileName = FileUtil.getFileName(filePath);
        shareFile.filePath = filePath;
        shareFile.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(filePath));
        // Just upload only, not download.
        shareFile.loadType = FileLoadType.UPLOAD;

        if (new File(filePath).exists()) {
            BosFileUtil.FileHashInfo hashInfo = BosFileUtil.getFileHashInfo(filePath);
            shareFile.md5 = (hashInfo != null) ? hashInfo.md5 : "";
            shareFile.bmd5 = (hashInfo != null) ? hashInfo.bmd5 : "";
            shareFile.fileSize = (hashInfo != null) ? hashInfo.size : 0;
            shareFile.status = FileStatus.PROCESSING;
        } else {
            shareFile.status = FileStatus.FAILED;
        }
        LogUtil.i(getName(), "Prepare FShare file: " + shareFile.toString());
        return shareFile;
    }

    /**
     * Obtains the fileId, upload token and upload URL the later steps need. A complete stored set
     * is reused without contacting the service; otherwise the init request is sent and its answer
     * mapped to a TransactionCode. OK with a fast-upload code yields FAST_UPLOAD, which ends
     * doWork, while OK on the normal channel saves the file, notifies start and adds a transfer
     * record.
     */
    private TransactionCode initFShareFile(FShareFile file) {
        // check transaction status
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        if (file == null || file.status == FileStatus.FAILED) {
            return TransactionCode.ERROR;
        }
        // A fileId carried in from outside counts only if the database still has it: the three
        // fields are replaced from the stored row, and all become null when no row exists, which
        // forces a fresh init below.
        if (!TextUtils.isEmpty(file.fileId)) {
            FShareFile shareFile = FShareFileDao.getInstance().queryByFileId(file.fileId);
            file.fileId = shareFile == null ? null : shareFile.fileId;
            file.uploadToken = shareFile == null ? null : shareFile.uploadToken;
            file.url = shareFile == null ? null : shareFile.url;
        }
        // Resume path: with all three fields present and the file on disk, the earlier session is
        // reused, so no init request, no report and no markStartTime happen in this step.
        if (!TextUtils.isEmpty(file.fileId) && !TextUtils.isEmpty(file.uploadToken) && !TextUtils.isEmpty(file.url)) {
            File realSize = new File(file.filePath);
            if (realSize.exists()) {
                // Parts of 5 MB each.
                int filePart = (int) (realSize.length() / 5242880L);
                int part = (realSize.length() % 5242880L == 0) ? filePart : filePart + 1;
                // These counts only feed the log line; doWork reads the stored count again itself.
                int i = FShareUploadPartDao.getInstance().getUploadedPartCount(file.fileId, file.uploadToken);
                // Uploading continues after the finished parts; with every part stored, doWork
                // skips them all and sends the completion.
                LogUtil.i(getName(), "initFShareFile: resume, stored parts " + i + "/" + part);
                return TransactionCode.SUCCESS;
            }
        }

        // Reached only on a fresh init; a missing target, name, size or md5 throws rather than
        // returning a code.
        if (file.targetId <= 0 || file.fileName == null || file.fileName.length() <= 0
                || file.fileSize <= 0 || file.md5 == null || file.md5.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + " init TopicGetInitMultiUploadLoader error");
        }
        // Mark enter time point.
        markStartTime();

        // The init request identifies the file to the target by name, size and md5.
        TopicGetInitMultiUploadLoader loader = new TopicGetInitMultiUploadLoader(
                file.uid, file.targetId, file.fileName, file.fileSize, file.md5
        );
        LogUtil.i(getName(), "initFShareFile: " + loader.toString());
        TopicGetInitMultiUploadTask task = new TopicGetInitMultiUploadTask(loader);
        // Registering the task lets cancelSubTasks cancel it while the response is awaited; it is
        // never removed from this list.
        fileShareLoaders.add(task);

        // After getResult returns, a canceled loader ends the step with PAUSED or CANCELLED only
        // when the transaction is in that state; a loader canceled otherwise falls through to the
        // response checks below.
        TopicGetInitMultiUploadResponse response = (TopicGetInitMultiUploadResponse) task.getResult();
        // Pause or cancel, return directly.
        if (loader.canceled) {
            // check transaction status
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }
        // Report exception and then abandon uploading.
        if (response == null) {
            // The null response is reported, with the same first argument 14 as the other report
            // of this step, before throwing, so the failure reaches the report although no code is
            // returned.
            reportFileShareResult(14, FShareRespCode.ERROR,
                    "get TopicGetInitMultiuploadResponse error", file.report, loader, task);
            throw new FileTransactionNullPointerException(getName() + " get TopicGetInitMultiuploadResponse error");
        }

        // process response results.
        LogUtil.i(getName(), "initFShareFile: " + response.toString());
        String tips;
        TransactionCode result;
        // Every branch sets both tips and result, and all of them reach the single report call
        // after the switch.
        switch (response.respCode) {
            case OK:
                // Fast channel
                if (response.fuCode != FShareFuCode.FALSE) {
                    file.report.setTransferType(2);
                    result = TransactionCode.FAST_UPLOAD;
                    file.fileId = response.fid;
                    tips = "initFShareFile: Get Init Topic FShare File Response. Fast upload " + response.respCode.getCode();
                    LogUtil.i(getName(), tips);
                    break;
                } else {
                    // Normal channel
                    if (response.fid == null || response.fid.length() <= 0 || response.uploadToken == null
                            || response.uploadToken.length() <= 0
                            || response.url == null || response.url.length() <= 0) {
                        // An OK answer missing fid, token or url is treated as a server error and
                        // nothing is saved.
                        tips = "initFShareFile: Get Init Topic FShare File Response. Server error "
                                + response.respCode.getCode();
                        LogUtil.e(getName(), tips);
                        result = TransactionCode.SERVER_ERROR;
                        break;
                    }
                    file.fileId = response.fid;
                    file.uploadToken = response.uploadToken;
                    // The service returns a path; the stored url is that path appended to the
                    // configured storage base URL.
                    file.url = BosHostConfig.getBosUrl() + response.url;
                    LogUtil.i(getName(), "initFShareFile: Get Init Topic FShare File Response." + response.toString());
                    tips = "initFShareFile: Get Init Topic FShare File Response. Success " + file.toString();
                    LogUtil.i(getName(), tips);
                    // Save to DB and notify start.
                    FShareFileDao.getInstance().save(file);
                    // The row saved just above is where uploadPart and a later resume read the url
                    // and token from; start is announced only after it exists.
                    notifyStart(file.fileId);

                    // added file upload record.
                    if (TextUtils.isEmpty(file.fileId) ||
                            FileDbManager.getInstance().queryByFid(file.fileId) == null) {
                        // A transfer record is added only when none exists for this fid, so a
                        // repeated init for the same fid adds no second record. Both gid and uid
                        // take the target id.
                        TransferRecord record = new TransferRecord();
                        record.setGid(file.targetId);
                        record.setOwnerId(file.ownerId);
                        record.setUid(file.targetId);
                        record.setFid(file.fileId);
                        record.setStatus(1);
                        record.setTransferType(1);
                        record.setPath(file.filePath);
                        record.setName(file.fileName);
                        record.setMd5(file.md5);
                        record.setBmd5(file.bmd5);
                        record.setFileType(file.fileType.getCode());
                        record.setTargetType(file.targetType);
                        record.setTime(System.currentTimeMillis());
                        record.setSize(file.fileSize);
                        record.setNickName(AccountManager.getInstance().getCurrentDisplayName());

                        // The record carries this instance's hashCode, matching the task hash
                        // doWork updates for a known fileId.
                        record.setTaskHash(hashCode());
                        FileDbManager.getInstance().insert(record);
                        // The event is posted after the insert and carries the inserted record.
                        HiApplication.getEventBus().post(
                                new FileAddTransferingEvent(
                                        file.fileId,
                                        file.userName,
                                        file.fileSize,
                                        1,
                                        System.currentTimeMillis(),
                                        1,
                                        record
                                )
                        );
                    }

                    result = TransactionCode.SUCCESS;
                    break;
                }
            // The OK case ends in a break on every path, so it never falls into this case.
            case SEND_TIMEOUT:
                tips = "initFShareFile: Get Init Topic FShare File Response. Timeout. " + response.respCode.getCode();
                LogUtil.e(getName(), tips);
                result = TransactionCode.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                tips = "initFShareFile: Get Init Topic FShare File Response. BDUSS_EXPIRE. " + response.respCode.getCode();
                LogUtil.i(getName(), tips);
                result = TransactionCode.BDUSS_ERROR;
                break;
            // Only this step maps a quota answer to NO_SPACE; the sign and completion steps send
            // it to their default SERVER_ERROR.
            case EXCEED_QUOTA:
                tips = "initFShareFile: Get Init Topic FShare File Response. BDUSS_EXPIRE. " + response.respCode.getCode();
                LogUtil.i(getName(), tips);
                result = TransactionCode.NO_SPACE;
                break;
            default:
                tips = "initFShareFile: Get Init Topic FShare File Response. Server error. " + response.respCode.getCode();
                LogUtil.e(getName(), tips);
                result = TransactionCode.SERVER_ERROR;
                break;
        }
        // Report the result.
        reportFileShareResult(14, response.respCode, tips, file.report, loader, task);
        return result;
    }

    /**
     * Builds the part list from BosFileUtil.getPartMd5List, one FShareFilePart per entry, each
     * tagged with the fileId and with the upload token as its upload id. A list already filled is
     * kept as is, and a null list from the helper yields PREPARE_PARTS_ERROR. An empty helper list
     * gives an empty part list and SUCCESS, leaving the upload loop nothing to do.
     */
    private TransactionCode prepareParts(FShareFile file) {
        // check transaction status
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        if (file.partList != null && !file.partList.isEmpty()) {
            LogUtil.i(getName(), "PrepareFSharePart: Already has part list.");
            return TransactionCode.SUCCESS;
        }
        // get and process part md5.
        List<PartMd5> partMd5List = BosFileUtil.getPartMd5List(file);
        if (partMd5List != null) {
            // init part list.
            List<FShareFilePart> filePartList = new ArrayList<>();
            for (PartMd5 partMd5 : partMd5List) {
                // Part number, offset, size and md5 come straight from the helper's entry; the
                // sign and etag are filled later by getPartSign and uploadPart.
                FShareFilePart part = new FShareFilePart(partMd5.getPartNumber());
                part.setFileId(file.fileId);
                part.setUploadId(file.uploadToken);
                part.setMd5(partMd5.getMd5());
                part.setStart(partMd5.getPartStart());
                part.setSize(partMd5.getPartSize());
                filePartList.add(part);
            }
            file.partList = filePartList;
            LogUtil.i(getName(), "PrepareFSharePart: Init part list success.");
            return TransactionCode.SUCCESS;
        }
        LogUtil.i(getName(), "PrepareFSharePart: Can not get part list.");
        return TransactionCode.PREPARE_PARTS_ERROR;
    }

    /**
     * Requests the storage sign for one part and stores it on the part. The request lists just
     * this part, the number of signs returned must equal the number of parts the loader holds, and
     * the sign whose partNum matches is used. An empty matching sign or no match at all returns
     * SERVER_ERROR.
     */
    private TransactionCode getPartSign(FShareFile file, FShareFilePart part) {
        // check transaction status
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // A uid of -1, a non-positive target or a missing fileId is rejected by throwing.
        if (file == null || file.uid == -1 || file.targetId <= 0 || file.fileId == null ||
                file.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() +
                    "getTopicUploadSign: init TopicGetUploadPartSignLoader error");
        }
        // Mark enter time point.
        markStartTime();

        List<FSharePart> partList = new ArrayList<>();
        FSharePart sharePart = new FSharePart();
        sharePart.partNum = part.getNum();
        // The part's md5 is sent in the bmd5 field.
        sharePart.bmd5 = part.getMd5();
        partList.add(sharePart);

        // The sign is requested for the configured storage host and this upload token.
        TopicGetUploadPartSignLoader loader = new TopicGetUploadPartSignLoader(
                file.uid, file.targetId, file.fileId,
                BosHostConfig.getBosHost(), file.uploadToken, partList
        );
        LogUtil.i(getName(), "getTopicUploadPartSign: " + loader.toString());
        TopicGetUploadPartSignTask task = new TopicGetUploadPartSignTask(loader);
        fileShareLoaders.add(task);
        TopicGetUploadPartSignResponse response = (TopicGetUploadPartSignResponse) task.getResult();

        // Pause or cancel, return directly.
        if (loader.canceled) {
            // check transaction status
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }
        // Report exception and then abandon uploading.
        if (response == null) {
            reportFileShareResult(3, FShareRespCode.ERROR,
                    "get TopicGetUploadPartSignResponse error", file.report, loader, task);
            throw new FileTransactionNullPointerException(getName() + " get TopicGetUploadPartSignResponse error");
        }
        // The response code is kept in shareErrorCode before mapping, whatever the outcome.
        shareErrorCode = response.respCode.getCode();
        TransactionCode result;
        String tips;
        switch (response.respCode) {
            case OK:
                if (response.signs == null || response.signs.isEmpty() ||
                        loader.parts == null || loader.parts.size() != response.signs.size()) {
                    tips = "getTopicUploadPartSign: Get Topic FShare File Sign Response. Server error. " +
                            response.respCode.getCode();
                    LogUtil.e(getName(), tips);
                    result = TransactionCode.SERVER_ERROR;
                } else {
                    LogUtil.i(getName(), "getTopicUploadPartSign: Get Topic FShare File Sign Response. Success.");
                    // Example: for part 4 with a single sign for part 4, the loop saves that sign
                    // and returns SUCCESS; if the single sign is for part 5, nothing matches and
                    // SERVER_ERROR stays.
                    result = TransactionCode.SERVER_ERROR;
                    tips = "getTopicUploadPartSign: Get Topic FShare File Sign Response. Success.";
                    for (FShareSignResult sign : response.signs) {
                        if (part.getNum() != sign.partNum) {
                            continue;
                        }
                        if (sign.sign == null || sign.sign.length() <= 0) {
                            break;
                        }
                        part.setSign(sign.sign);
                        tips = "getTopicUploadPartSign: Save part sign: partNum=" + part.getNum() +
                                " partSign:" + part.getSign();
                        LogUtil.i(getName(), tips);
                        result = TransactionCode.SUCCESS;
                        break;
                    }
                }
                break;
            case SEND_TIMEOUT:
                tips = "getTopicUploadPartSign: Get Topic FShare File Sign Response. Timeout. " + response.respCode.getCode();
                LogUtil.e(getName(), tips);
                result = TransactionCode.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                tips = "getTopicUploadPartSign: Get Topic FShare File Sign Response. BDUSS_EXPIRE. " + response.respCode.getCode();
                LogUtil.i(getName(), tips);
                result = TransactionCode.BDUSS_ERROR;
                break;
            default:
                tips = "getTopicUploadPartSign: Get Topic FShare File Sign Response. Server error. " + response.respCode.getCode();
                LogUtil.e(getName(), tips);
                result = TransactionCode.SERVER_ERROR;
                break;
        }
        // Report the result.
        reportFileShareResult(3, response.respCode, tips, file.report, loader, task);
        return result;
    }

    /**
     * Sends one part's bytes to object storage and, on success, keeps the returned etag on the
     * part for doWork to save. It also attaches a listener that maps this part's progress onto the
     * whole file. The task stays in bosLoaders only while the request runs, so cancelSubTasks
     * reaches it only then.
     */
    private TransactionCode uploadPart(FShareFile file, FShareFilePart part) {
        // check transaction status
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        if (file.filePath == null || file.filePath.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() +
                    "startUploadFile: init BOSUploadPartLoader error");
        }
        File fileReq = new File(file.filePath);
        // The url is reloaded from the stored file row, replacing the value in memory; with no row
        // it becomes null and the check below throws.
        FShareFile shareFile = FShareFileDao.getInstance().queryByFileId(file.fileId);
        file.url = shareFile == null ? null : shareFile.url;
        // The part fields set by prepareParts and the sign from getPartSign must all be present,
        // otherwise the method throws instead of returning a code.
        if (!fileReq.exists() || file.url == null || file.url.length() <= 0 || file.uploadToken == null || file.uploadToken.length() <= 0 ||
                part.getNum() == -1 || part.getSize() <= 0 || part.getStart() == -1 || part.getMd5() == null ||
                part.getMd5().length() <= 0 || part.getSign() == null || part.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(getName() +
                    "startUploadFile: init BOSUploadPartLoader error");
        }

        // Mark enter time Point.
        markStartTime();

        BosUploadPartLoader loader = new BosUploadPartLoader(
                fileReq, file.url, file.uploadToken,
                part.getNum(), part.getSize(), part.getStart(),
                part.getMd5(), part.getSign()
        );
        LogUtil.i(getName(), "startUploadFile: " + loader.toString());
        BosUploadPartTask task = new BosUploadPartTask(loader);
        bosLoaders.add(task);

        // Parts of 5 MB each; the last part may be smaller.
        int partTotalNum = (int) (file.fileSize / 5242880L);
        if (file.fileSize % 5242880L != 0) {
            partTotalNum += 1;
        }
        int totalPartsSize = 100;
        int lastPartSize = 100;
        int nowPartSize = 100;
        // Progress weights: each full part weighs 100, the last part weighs its remainder as a
        // percentage of a full part, and a file of one part weighs 100 in total. Example: 12582912
        // bytes gives 3 parts, remainder 2097152, lastPartSize 2097152 * 100 / 5242880 = 40 and
        // totalPartsSize 40 + 2 * 100 = 240.
        if (partTotalNum > 1) {
            long remainSize = file.fileSize % 5242880L;
            // A remainder of 0 means the last part is full, so it weighs 100 rather than 0.
            remainSize = remainSize == 0 ? 5242880L : remainSize;
            lastPartSize = (int) (remainSize * 100 / 5242880L);
            totalPartsSize = lastPartSize + (partTotalNum - 1) * 100;
        }
        // Only the last part takes the smaller weight; every other part keeps 100.
        if (partTotalNum == part.getNum()) {
            nowPartSize = lastPartSize;
        }
        // initialPermille is the share, in thousandths, of the parts before this one. Example:
        // part 3 of the 12582912-byte file gives 2 * 100000 / 240 = 833, so basePercent is 83;
        // part 1 starts at 0.
        int temp = part.getNum() == 0 ? 0 : part.getNum() - 1;
        int initialPermille = temp * 100000 / totalPartsSize;
        int basePercent = initialPermille / 10;
        String tips = "startUploadPart. totalPartsSize:" + totalPartsSize
                + " nowPartSize:" + nowPartSize
                + " percent:" + basePercent
                + " milli:" + initialPermille;
        LogUtil.i(getName(), tips);
        // The listener is attached before getResult so it can report during the transfer.
        task.setProgressListener(new PartProgressListener(basePercent, initialPermille, nowPartSize, totalPartsSize));
        BosUploadPartResponse response = (BosUploadPartResponse) task.getResult();

        // Report exception and then abandon uploading.
        if (response == null) {
            reportBosResultWithFlag(true, BosRespCode.ERROR,
                    "startUploadFile: init BOSUploadPartResponse error", file.report, loader, task);
            // The task leaves bosLoaders on this null path as well as on the normal path below, so
            // a finished part is not canceled later.
            bosLoaders.remove(task);
            throw new FileTransactionNullPointerException(getName() +
                    "startUploadFile: init BOSUploadPartResponse error");
        }
        // The storage response code is kept in bosResponseCode before mapping.
        bosResponseCode = response.respCode.getCode();
        TransactionCode result;
        switch (response.respCode) {
            case SUCCESS:
                // A success without an etag is treated as a server error, since completion sends
                // each part's etag.
                if (response.etag == null || response.etag.length() <= 0) {
                    tips = "startUploadFile: get response server error. " + response.respCode;
                    LogUtil.i(getName(), tips);
                    result = TransactionCode.SERVER_ERROR;
                } else {
                    part.setEtag(response.etag);
                    LogUtil.i(getName(), "startUploadFile: save etag: " + response.etag);
                    tips = "startUploadFile: get response success. " + response.respCode;
                    LogUtil.i(getName(), tips);
                    result = TransactionCode.SUCCESS;
                }
                break;
            case SEND_TIMEOUT:
                tips = "startUploadFile: get response timeout. " + response.respCode;
                LogUtil.i(getName(), tips);
                result = TransactionCode.TIMEOUT;
                break;
            default:
                tips = "startUploadFile: get response server error. " + response.respCode;
                LogUtil.i(getName(), tips);
                result = TransactionCode.SERVER_ERROR;
                break;
        }
        // Report the result.
        reportBosResultWithFlag(true, response.respCode, tips, file.report, loader, task);
        bosLoaders.remove(task);
        return result;
    }

    /**
     * Asks the service to join the uploaded parts, sending each stored part's number and etag. The
     * part list is reloaded from the database for this fileId and token and replaces
     * file.partList, so parts sent in earlier runs count as well as this run's. No stored parts,
     * or a missing target, fileId or token, throws.
     */
    private TransactionCode completeMultipartUpload(FShareFile file) {
        // check transaction status
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        List<FShareCompletePart> completePartList = new ArrayList<>();
        file.partList = FShareUploadPartDao.getInstance().queryParts(file.fileId, file.uploadToken);
        for (FShareFilePart part : file.partList) {
            FShareCompletePart completePart = new FShareCompletePart();
            completePart.etag = part.getEtag();
            completePart.partNum = part.getNum();
            completePartList.add(completePart);
        }
        if (completePartList.isEmpty() ||
                file.targetId <= 0 || file.fileId == null || file.fileId.length() <= 0 ||
                file.uploadToken == null || file.uploadToken.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() +
                    "setTopicCompleteMultipartUpload: init tpoicSetCompleteMultipartUploadLoader error");
        }
        // Mark enter time point.
        markStartTime();

        TopicSetCompleteMultipartUploadLoader loader = new TopicSetCompleteMultipartUploadLoader(
                file.uid, file.targetId, file.fileId, file.uploadToken, completePartList
        );
        LogUtil.i(getName(), "setTopicCompleteMultipartUpload: " + loader.toString());
        TopicSetCompleteMultipartUploadTask task = new TopicSetCompleteMultipartUploadTask(loader);
        fileShareLoaders.add(task);

        TopicSetCompleteMultipartUploadResponse response =
                (TopicSetCompleteMultipartUploadResponse) task.getResult();
        // Pause or cancel, return directly.
        if (loader.canceled) {
            // check transaction status
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }
        // Report exception and then abandon uploading.
        if (response == null) {
            // Reported with 7, the same first argument as the other report of this step, before
            // throwing.
            reportFileShareResult(7, FShareRespCode.ERROR,
                    "get opicSetCompleteMultipartUploadResponse error", file.report, loader, task);
            throw new FileTransactionNullPointerException(getName() +
                    "setTopicCompleteMultipartUpload: init topicSetCompleteMultipartUploadResponse error");
        }
        // Global FShare Result Process.
        TransactionCode shareResult;
        String tips;
        switch (response.respCode) {
            case OK:
                tips = "setTopicCompleteMultipartUpload:  success. " + response.respCode;
                LogUtil.i(getName(), tips);
                shareResult = TransactionCode.SUCCESS;
                break;
            case SEND_TIMEOUT:
                tips = "setTopicCompleteMultipartUpload:  timeout. " + response.respCode;
                LogUtil.i(getName(), tips);
                shareResult = TransactionCode.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                tips = "setTopicCompleteMultipartUpload: BDUSS_EXPIRE. " + response.respCode.getCode();
                LogUtil.i(getName(), tips);
                shareResult = TransactionCode.BDUSS_ERROR;
                break;
            default:
                tips = "setTopicCompleteMultipartUpload:  server error. " + response.respCode;
                LogUtil.i(getName(), tips);
                shareResult = TransactionCode.SERVER_ERROR;
                break;
        }
        // Report the result.
        reportFileShareResult(7, response.respCode, tips, file.report, loader, task);
        return shareResult;
    }

    /**
     * Cancels every registered file-share task and every storage task still running, but only when
     * the transaction is paused or cancelled; otherwise it does nothing. fileShareLoaders also
     * keeps finished tasks, so they receive cancel() too, and if both checks pass each task is
     * canceled twice.
     */
    @Override
    public void cancelSubTasks() {
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask task : fileShareLoaders) {
                    task.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable cancelable : bosLoaders) {
                    cancelable.cancel();
                }
            }
        }
        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask task : fileShareLoaders) {
                    task.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable cancelable : bosLoaders) {
                    cancelable.cancel();
                }
            }
        }
    }

    /**
     * Turns one part's byte progress into whole-file percent and passes each increase to the
     * transaction's listeners and its progress field. basePermille is the permille done before
     * this part, and partWeight and totalSize are the weights computed in uploadPart.
     */
    private class PartProgressListener implements BosProgressListener {

        /**
         * Last percent sent by this listener; it starts at 0 for each part, so the first value
         * above 0 is sent.
         */
        private int percent = 0;

        private final int basePermille;
        private final int partWeight;
        private final int totalSize;


        PartProgressListener(int basePercent, int basePermille, int partWeight, int totalSize) {
            this.basePermille = basePermille;
            this.partWeight = partWeight;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long currentSize, long totalSize) {
            // The parameter totalSize is the part's byte size and shadows the weight field, which
            // is read as this.totalSize; a callback reporting more bytes than the total is
            // ignored.
            if (totalSize < currentSize) {
                return;
            }
            // Example for part 3 of the 12582912-byte file: halfway gives (833 + 1048576 * 1000 *
            // 40 / 2097152 / 240) / 10 = (833 + 83) / 10 = 91, and the end gives (833 + 166) / 10
            // = 99. The product is computed as long, so it does not overflow for 5 MB parts.
            int newPercent = (basePermille + (int) (currentSize * 1000 * partWeight / totalSize / this.totalSize)) / 10;
            // Only strict increases are passed on; repeated or smaller values are dropped.
            if (newPercent <= percent) {
                return;
            }
            percent = newPercent;
            // progress is the transaction's own field, updated alongside the listeners.
            progress = percent;
            LogUtil.i(getName(), "Upload Progress: " + percent);
            if (getListeners() != null) {
                for (FShareProgressListener listener : getListeners()) {
                    if (listener != null) {
                        listener.onProgress(percent);
                    }
                }
            }
        }
    }
}
