/*
 * Uploads a local file to a group share in numbered parts and keeps enough state in local stores
 * to resume an interrupted upload. doWork fills in the shared FShareFile, asks the share service
 * to open a multipart upload or learns that a fast upload is possible, and builds the part list.
 * For each part not yet stored, it requests a sign and then sends the bytes through a BOS part
 * upload. It finishes by sending every stored part's etag back to the service. Each step after
 * prepareFile checks pause and cancel first and returns a TransactionCode, and the first
 * non-SUCCESS code ends doWork. Running sub-tasks are registered in fileShareLoaders and
 * bosLoaders so that cancelSubTasks can stop them.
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
import com.baidu.hi.file.bos.PartMd5;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.loader.BosUploadPartLoader;
import com.baidu.hi.file.bos.response.BosUploadPartResponse;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.task.BosUploadPartTask;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.db.FShareFileDao;
import com.baidu.hi.file.db.FShareUploadPartDao;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.fileshare.FShareCompletePart;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FShareFuCode;
import com.baidu.hi.file.fileshare.FSharePart;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.FShareSignResult;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.loader.GroupGetInitMultiUploadLoader;
import com.baidu.hi.file.fileshare.loader.GroupGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.loader.GroupSetCompleteMultipartUploadLoader;
import com.baidu.hi.file.fileshare.response.GroupGetInitMultiUploadResponse;
import com.baidu.hi.file.fileshare.response.GroupGetUploadPartSignResponse;
import com.baidu.hi.file.fileshare.response.GroupSetCompleteMultipartUploadResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.task.GroupGetInitMultiUploadTask;
import com.baidu.hi.file.fileshare.task.GroupGetUploadPartSignTask;
import com.baidu.hi.file.fileshare.task.GroupSetCompleteMultipartUploadTask;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 群共享分片上传文件
 */
public class GroupUploadMultipartFileTransaction extends FileTransaction {
    /**
     * The one FShareFile this transaction works on; prepareFile returns this same object, so every
     * step below reads and mutates it, including fileId, uploadId, url, parts and report.
     */
    private final FShareFile shareFile;

    /**
     * Only the file object is kept; everything else about it is recomputed by prepareFile on each
     * doWork run.
     */
    GroupUploadMultipartFileTransaction(FShareFile fShareFile, boolean noQuota)  {
        shareFile = fShareFile;
    }

    @Override
    public String getName() {
        // Used as the log tag for every LogUtil call in this class.
        return GroupUploadMultipartFileTransaction.class.getSimpleName();
    }

    @Override
    public TransactionCode doWork()  {
        // Only a resumed file already has a fid; its transfer record is relinked to this
        // transaction's hashCode, the same value initUpload writes into new records.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            FileDbManager.getInstance().updateTaskHash(shareFile.fileId, hashCode());
        }
        // The arguments are read from shareFile itself, so target id and type keep their values
        // while the path-derived fields and hashes are refreshed.
        FShareFile fShareFile = prepareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);
        // prepareFile also marks a missing file FAILED, but this check returns NOT_EXISTED before
        // initUpload would see that status.
        if (!new File(fShareFile.filePath).exists()) {
            return TransactionCode.NOT_EXISTED;
        }
        fillReport(false, fShareFile);
        //################start file init#########################//
        TransactionCode initCode = initUpload(fShareFile);
        if (initCode != TransactionCode.SUCCESS) {
            return initCode;
        }
        //#################end file init##########################//
        //###############start prepare part list#############################//
        TransactionCode prepareCode = preparePartList(fShareFile);
        if (prepareCode != TransactionCode.SUCCESS) {
            return prepareCode;
        }
        //###############end prepare part list#############################//
        //###############start upload part#############################//
        int nextPartNum = FShareUploadPartDao.getInstance().getUploadedPartCount(fShareFile.fileId,
                fShareFile.uploadId) + 1;

        // Parts below nextPartNum count as already sent. This relies on the stored parts being the
        // lowest numbers: 3 stored parts gives nextPartNum 4, so parts 1 to 3 are skipped and part
        // 4 is the first one signed and sent.
        for (FShareFilePart fShareFilePart : fShareFile.parts) {
            if (fShareFilePart.getNum() < nextPartNum) {
                // Any skipped part marks the report with transfer type 5.
                fShareFile.report.setTransferType(5);
                continue;
            }
            // The sign must come first because uploadPart throws when the part has no sign.
            TransactionCode signCode = requestPartSign(fShareFile, fShareFilePart);
            if (signCode != TransactionCode.SUCCESS) {
                return signCode;
            }

            TransactionCode uploadCode = uploadPart(fShareFile, fShareFilePart);
            if (uploadCode != TransactionCode.SUCCESS) {
                return uploadCode;
            }

            // The part is persisted, now carrying its etag, only after both sign and upload
            // succeed. A part that fails stays unsaved, so the next run sends it again.
            // completeUpload later reads the etags from this store.
            FShareUploadPartDao.getInstance().save(fShareFilePart);
            // Counts only parts sent in this run; skipped parts are not added.
            fShareFile.uploadedPartCount++;
        }
        //###############end upload part#############################//
        //###############complete upload#############################//

        TransactionCode completeCode = completeUpload(fShareFile);
        if (completeCode == TransactionCode.SUCCESS) {
            return TransactionCode.SUCCESS;
        }
        return completeCode;
    }

    /**
     * 准备文件信息
     * @param filePath
     * @param gid 群id
     * @return FShareFile
     */
    private FShareFile prepareFile(String filePath, long gid, int targetType) {
        // Target id, type and owner are written first. The path fields follow, and md5, bmd5 and
        // size come last, read from the file.
        shareFile.targetId = gid;
        shareFile.targetType = targetType;
        // The owner is the currently signed-in account, both as id and as account name.
        shareFile.ownerId = AccountManager.getInstance().getCurrentImid();
        shareFile.ownerName = AccountManager.getInstance().getAccount();
        shareFile.fileName = FileUtil.getFileName(filePath);
        shareFile.filePath = filePath;
        shareFile.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(filePath));
        shareFile.loadType = FileLoadType.UPLOAD;

        // When getFileHashInfo returns null, md5 becomes "" and size 0; a fresh init then throws
        // at the field check in initUpload.
        if (new File(filePath).exists()) {
            BosFileUtil.FileHashInfo fileHashInfo = BosFileUtil.getFileHashInfo(filePath);
            shareFile.md5 = (fileHashInfo != null) ? fileHashInfo.md5 : "";
            shareFile.bmd5 = (fileHashInfo != null) ? fileHashInfo.bmd5 : "";
            shareFile.fileSize = (fileHashInfo != null) ? fileHashInfo.size : 0;
            shareFile.status = FileStatus.PROCESSING;
        } else {
            // A FAILED status makes initUpload return ERROR.
            shareFile.status = FileStatus.FAILED;
        }

        LogUtil.i(getName(), "Prepare FShare file: " + shareFile.toString());

        return shareFile;
    }

    /**
     * Returns SUCCESS either when a stored upload can be resumed or after the server opens a new
     * multipart upload. Returns FAST_UPLOAD when the server reports fuCode other than FALSE. Auth,
     * quota, timeout and other server codes map to their own TransactionCodes. Pause is tested
     * before cancel, so PAUSED wins when both flags are set.
     */
    private TransactionCode initUpload(FShareFile fShareFile)  {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        if ((fShareFile == null) || (fShareFile.status == FileStatus.FAILED)) {
            return TransactionCode.ERROR;
        }
        // A known fid is checked against FShareFileDao. If no row exists, fileId, uploadId and url
        // are all nulled, which forces a fresh init below.
        if (!TextUtils.isEmpty(fShareFile.fileId)) {
            FShareFile file = FShareFileDao.getInstance().queryByFileId(fShareFile.fileId);
            fShareFile.fileId = (file == null) ? null : file.fileId;
            fShareFile.uploadId = (file == null) ? null : file.uploadId;
            fShareFile.url = (file == null) ? null : file.url;
        }
        // Resume only when all three ids survive. Fewer stored parts than ceil(length / 5 MiB)
        // continues the part upload. Otherwise doWork skips every part and still calls
        // completeUpload. A 12 MiB file with 3 stored parts goes straight to completeUpload.
        if (!TextUtils.isEmpty(fShareFile.fileId) && !TextUtils.isEmpty(fShareFile.uploadId)
                && !TextUtils.isEmpty(fShareFile.url)) {
            // When the file has vanished, the resume path is skipped and a new init is requested
            // instead.
            File file = new File(fShareFile.filePath);
            if (file.exists()) {
                // Integer division plus a rounding step: an exact 10 MiB file gives 2 with
                // remainder 0 and stays at 2 parts.
                int totalPartSize = (int) (file.length() / (5 * 1024 * 1024));
                totalPartSize = (file.length() % (5 * 1024 * 1024) == 0) ? totalPartSize : totalPartSize + 1;
                int uploadPartSize = FShareUploadPartDao.getInstance().getUploadedPartCount(fShareFile.fileId,
                        fShareFile.uploadId);

                LogUtil.i(getName(), "initFShareFile: resume, stored parts " + uploadPartSize + "/" + totalPartSize);
                return TransactionCode.SUCCESS;
            }
        }
        //###############start file init#########################//
        if ((fShareFile.targetId <= 0) || (fShareFile.fileName == null) || (fShareFile.fileName.length() <= 0)
                || (fShareFile.fileSize <= 0) || (fShareFile.md5 == null) || (fShareFile.md5.length() <= 0)) {
            // Missing input throws here instead of returning a code; a size of 0 from a failed
            // hash ends up here.
            throw new FileTransactionNullPointerException(getName() + " init GroupGetInitMultiUploadLoader error");
        }
        markStartTime();
        GroupGetInitMultiUploadLoader initLoader = new GroupGetInitMultiUploadLoader(fShareFile.requestId,
                fShareFile.targetId, fShareFile.fileName, fShareFile.fileSize, fShareFile.md5);
        LogUtil.i(getName(), "initFShareFile: " + initLoader.toString());
        GroupGetInitMultiUploadTask initTask = new GroupGetInitMultiUploadTask(initLoader);
        // Registered so that cancelSubTasks can cancel the request while it is running.
        fileShareLoaders.add(initTask);
        GroupGetInitMultiUploadResponse initResponse = (GroupGetInitMultiUploadResponse) initTask.getResult();
        // A canceled loader returns PAUSED or CANCELLED according to the transaction's flags. If
        // neither flag is set, the response is handled normally.
        if (initLoader.canceled) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }

        // A null response is still reported as step 14 with ERROR before the exception is thrown.
        if (initResponse == null) {
            reportFileShareResult(14, FShareRespCode.ERROR, "get GroupGetInitMultiuploadResponse error",
                    fShareFile.report, initLoader, initTask);
            throw new FileTransactionNullPointerException(getName() + " get GroupGetInitMultiuploadResponse error");
        }
        LogUtil.i(getName(), "initFShareFile: " + initResponse.toString());
        String printMessage;
        TransactionCode initCode;
        switch (initResponse.respCode) {
            case OK:
                // FALSE means the content is not already on the server, so a real part upload
                // follows. That needs a fid, an uploadId and a url, all non-empty; missing any of
                // them is treated as SERVER_ERROR.
                if (initResponse.fuCode == FShareFuCode.FALSE) { // can't fast upload, upload part next
                    if ((initResponse.fid == null) || (initResponse.fid.length() <= 0)
                            || (initResponse.uploadId == null) || (initResponse.uploadId.length() <= 0)
                            || (initResponse.url == null) || (initResponse.url.length() <= 0)) {

                        printMessage = "initFShareFile: Get Init Group FShare File Response. Server error "
                                + initResponse.respCode.getCode();
                        LogUtil.e(getName(), printMessage);
                        initCode = TransactionCode.SERVER_ERROR;
                        break;
                    }
                    fShareFile.fileId = initResponse.fid;
                    fShareFile.uploadId = initResponse.uploadId;
                    // The server returns a path; the stored url is the BOS base plus that path,
                    // and uploadPart reads this full url back from the DAO.
                    fShareFile.url = BosHostConfig.getBosUrl() + initResponse.url;
                    printMessage = "initFShareFile: Get Init Group FShare File Response. Success "
                            + fShareFile.toString();
                    LogUtil.i(getName(), "initFShareFile: Get Init Group FShare File Response." + initResponse.toString());
                    LogUtil.i(getName(), printMessage);
                    // The ids are saved before any part is sent, so an interrupted run can take
                    // the resume path at the top of this method.
                    FShareFileDao.getInstance().save(fShareFile);

                    notifyStart(fShareFile.fileId);

                    // A transfer record is created only when none exists for this fid, so an
                    // existing record is never duplicated.
                    if (!TextUtils.isEmpty(fShareFile.fileId)
                            && FileDbManager.getInstance().queryByFid(fShareFile.fileId) != null) {
                        //已存在则不做处理
                    } else {
                        TransferRecord record = new TransferRecord();
                        record.setGid(fShareFile.targetId);
                        record.setUid(fShareFile.ownerId);
                        record.setTargetId(fShareFile.targetId);
                        record.setFid(fShareFile.fileId);
                        record.setStatus(1);
                        record.setTransferType(1);
                        record.setPath(fShareFile.filePath);
                        record.setName(fShareFile.fileName);
                        record.setMd5(fShareFile.md5);
                        record.setBmd5(fShareFile.bmd5);
                        record.setDirPath(fShareFile.dirPath);
                        record.setTargetType(fShareFile.targetType);
                        record.setTime(System.currentTimeMillis());
                        record.setSize(fShareFile.fileSize);
                        record.setOwner(AccountManager.getInstance().getAccount());
                        // Same hashCode that doWork uses in updateTaskHash, which ties the record
                        // to this transaction.
                        record.setTaskHash(hashCode());
                        FileDbManager.getInstance().insert(record);
                        // The add event is posted only together with a newly inserted record.
                        HiApplication.getEventBus().post(new FileAddTransferingEvent(fShareFile.fileId,
                                fShareFile.ownerName, fShareFile.fileSize,
                                1, System.currentTimeMillis(), 1, record));
                    }
                    initCode = TransactionCode.SUCCESS;
                } else { // can fast upload, upload part finished.
                    // Fast upload sets only the fid and transfer type 2. uploadId and url stay
                    // unset, and doWork stops on FAST_UPLOAD.
                    fShareFile.report.setTransferType(2);
                    fShareFile.fileId = initResponse.fid;

                    printMessage = "initFShareFile: Get Init Group FShare File Response. Fast upload "
                            + initResponse.respCode.getCode();
                    LogUtil.i(getName(), printMessage);
                    initCode = TransactionCode.FAST_UPLOAD;
                }
                break;
            case BDUSS_EXPIRE:
                printMessage = "initFShareFile: BDUSS_EXPIRE. " + initResponse.respCode.getCode();
                LogUtil.i(getName(), printMessage);
                initCode = TransactionCode.BDUSS_ERROR;
                break;
            case EXCEED_QUOTA:
                printMessage = "initFShareFile: NO_SPACE. " + initResponse.respCode.getCode();
                LogUtil.i(getName(), printMessage);
                initCode = TransactionCode.NO_SPACE;
                break;
            case SEND_TIMEOUT:
                printMessage = "initFShareFile: Get Init Group FShare File Response. Timeout. "
                        + initResponse.respCode.getCode();
                LogUtil.e(getName(), printMessage);
                initCode = TransactionCode.TIMEOUT;
                break;
            default:
                printMessage = "initFShareFile: Get Init Group FShare File Response. Server error. "
                        + initResponse.respCode.getCode();
                LogUtil.e(getName(), printMessage);
                initCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // Every branch, including the error codes, is reported as step 14 with the raw response
        // code and the message built above.
        reportFileShareResult(14, initResponse.respCode, printMessage, fShareFile.report,
                initLoader, initTask);
        //################end file init#########################//
        return initCode;
    }

    /**
     * An existing non-empty part list is kept as is. Otherwise the list comes from
     * BosFileUtil.getPartMd5List, and each entry is copied into an FShareFilePart carrying the
     * current fileId and uploadId.
     */
    private TransactionCode preparePartList(FShareFile fShareFile)  {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        if ((fShareFile.parts != null) && (!fShareFile.parts.isEmpty())) {
            LogUtil.i(getName(), "PrepareFSharePart: Already has part list.");
            return TransactionCode.SUCCESS;
        }

        // Only null is treated as failure here. An empty list yields SUCCESS with no parts, and
        // doWork then goes straight to completeUpload.
        List<PartMd5> md5List = BosFileUtil.getPartMd5List(fShareFile);
        if (md5List == null) {
            LogUtil.i(getName(), "PrepareFSharePart: Can not get part list.");
            return TransactionCode.PREPARE_PARTS_ERROR;
        }

        List<FShareFilePart> partList = new ArrayList<>();
        for (PartMd5 part : md5List) {
            // Each part records the fileId and uploadId set by initUpload; doWork's call order
            // guarantees they are filled before this runs.
            FShareFilePart filePart = new FShareFilePart(part.getPartNumber());
            filePart.setFileId(fShareFile.fileId);
            filePart.setUploadId(fShareFile.uploadId);
            filePart.setMd5(part.getMd5());
            filePart.setStart(part.getPartStart());
            filePart.setSize(part.getPartSize());
            partList.add(filePart);
        }

        fShareFile.parts = partList;

        LogUtil.i(getName(), "PrepareFSharePart: Init part list success.");
        return TransactionCode.SUCCESS;
    }

    /**
     * Requests a sign for one part by sending a one-element FSharePart list. It then picks the
     * sign whose partNum matches this part and stores it on the part for uploadPart.
     */
    private TransactionCode requestPartSign(FShareFile fShareFile, FShareFilePart fShareFilePart)  {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        //get upload sign
        if ((fShareFile == null) || (fShareFile.requestId == -1) ||
                (fShareFile.targetId <= 0) || (fShareFile.fileId == null)
                || (fShareFile.fileId.length() <= 0)) {
            // A requestId of -1 counts as missing, along with an empty target id or fid; any of
            // these throws instead of returning a code.
            throw new FileTransactionNullPointerException(getName()
                    + "getGroupUploadSign: init GroupGetUploadPartSignLoader error");
        }
        markStartTime();
        List<FSharePart> shareParts = new ArrayList<>();
        FSharePart sharePart = new FSharePart();
        sharePart.partNum = fShareFilePart.getNum();
        sharePart.bmd5 = fShareFilePart.getMd5();
        shareParts.add(sharePart);
        GroupGetUploadPartSignLoader signLoader = new GroupGetUploadPartSignLoader(fShareFile.requestId,
                fShareFile.targetId, fShareFile.fileId, BosHostConfig.getBosHost(), fShareFile.uploadId, shareParts);
        LogUtil.i(getName(), "getGroupUploadPartSign: " + signLoader.toString());
        GroupGetUploadPartSignTask signTask = new GroupGetUploadPartSignTask(signLoader);
        // Registered so that cancelSubTasks can cancel the request while it is running.
        fileShareLoaders.add(signTask);
        GroupGetUploadPartSignResponse signResponse =
                (GroupGetUploadPartSignResponse) signTask.getResult();
        if (signLoader.canceled) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }
        if (signResponse == null) {
            reportFileShareResult(3, FShareRespCode.ERROR, "get GroupGetUploadPartSignResponse error",
                    fShareFile.report, signLoader, signTask);
            throw new FileTransactionNullPointerException(getName() + " get GroupGetUploadPartSignResponse error");
        }
        // Keeps this step's raw response code in the inherited shareErrorCode field, whatever the
        // outcome.
        shareErrorCode = signResponse.respCode.getCode();
        String printMessage;
        TransactionCode signCode;
        switch (signResponse.respCode) {
            case OK:
                // The response must hold exactly as many signs as parts were sent, which is one
                // here; anything else is SERVER_ERROR.
                if ((signResponse.signs == null) || (signResponse.signs.isEmpty())
                        || (signLoader.parts == null)
                        || (signLoader.parts.size() != signResponse.signs.size())) {

                    printMessage = "getGroupUploadPartSign: Get Group FShare File Sign Response. Server error. "
                            + signResponse.respCode.getCode();
                    LogUtil.e(getName(), printMessage);
                    signCode = TransactionCode.SERVER_ERROR;
                    break;
                }
                printMessage = "getGroupUploadPartSign: Get Group FShare File Sign Response. Success.";
                LogUtil.i(getName(), printMessage);
                // Starts as SERVER_ERROR so that an OK response without a non-empty sign for this
                // part number still fails.
                signCode = TransactionCode.SERVER_ERROR;
                for (FShareSignResult signResult : signResponse.signs) {
                    // The first sign with a matching partNum decides the result. An empty sign
                    // there stops the search and leaves SERVER_ERROR.
                    if (fShareFilePart.getNum() != signResult.partNum) {
                        continue;
                    }

                    if ((signResult.sign != null) && (signResult.sign.length() > 0)) {
                        fShareFilePart.setSign(signResult.sign);
                        LogUtil.i(getName(), "getGroupUploadPartSign: Save part sign: partNum="
                                + fShareFilePart.getNum() + " partSign:" + fShareFilePart.getSign());
                        signCode = TransactionCode.SUCCESS;
                    }
                    break;
                }
                break;
            case BDUSS_EXPIRE:
                printMessage = "getGroupUploadPartSign: Get Group FShare File Sign Response. BDUSS_EXPIRE. "
                        + signResponse.respCode.getCode();
                LogUtil.i(getName(), printMessage);
                signCode = TransactionCode.BDUSS_ERROR;
                break;
            case SEND_TIMEOUT:
                printMessage = "getGroupUploadPartSign: Get Group FShare File Sign Response. Timeout. "
                        + signResponse.respCode.getCode();
                LogUtil.e(getName(), printMessage);
                signCode = TransactionCode.TIMEOUT;
                break;
            default:
                printMessage = "getGroupUploadPartSign: Get Group FShare File Sign Response. Server error. "
                        + signResponse.respCode.getCode();
                LogUtil.e(getName(), printMessage);
                signCode = TransactionCode.SERVER_ERROR;
                break;
        }

        // Reported as step 3 for every branch.
        reportFileShareResult(3, signResponse.respCode, printMessage, fShareFile.report, signLoader, signTask);
        return signCode;
    }

    /**
     * Sends one part's bytes to BOS and stores the returned etag on the part. Unlike the
     * share-service tasks, the BOS task is removed from bosLoaders once its result is handled.
     */
    private TransactionCode uploadPart(FShareFile fShareFile, FShareFilePart fShareFilePart)  {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        if ((fShareFile.filePath == null) || (fShareFile.filePath.length() <= 0))  {
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartLoader error");
        }
        File partFile = new File(fShareFile.filePath);
        // The url is read from FShareFileDao on every call, so the full url saved by initUpload is
        // used. A missing row sets url to null, which throws below.
        FShareFile file = FShareFileDao.getInstance().queryByFileId(fShareFile.fileId);
        fShareFile.url = (file == null) ? null : file.url;

        // A part number or start of -1, a non-positive size, or an empty md5 or sign all throw
        // rather than return a code.
        if ((!partFile.exists())
                || (fShareFile.url == null) || (fShareFile.url.length() <= 0)
                || (fShareFile.uploadId == null) || (fShareFile.uploadId.length() <= 0)
                || (fShareFilePart.getNum() == -1) || (fShareFilePart.getSize() <= 0)
                || (fShareFilePart.getStart() == -1)
                || (fShareFilePart.getMd5() == null)
                || (fShareFilePart.getMd5().length() <= 0)
                || (fShareFilePart.getSign() == null)
                || (fShareFilePart.getSign().length() <= 0)) {
            throw  new FileTransactionNullPointerException(getName()
                    + "startUploadFile: init BOSUploadPartLoader error");
        }

        markStartTime();

        // The loader gets the whole file along with the part's start offset, size, md5 and sign.
        BosUploadPartLoader uploadLoader = new BosUploadPartLoader(partFile, fShareFile.url,
                fShareFile.uploadId, fShareFilePart.getNum(), fShareFilePart.getSize(),
                fShareFilePart.getStart(), fShareFilePart.getMd5(), fShareFilePart.getSign());
        LogUtil.i(getName(), "startUploadFile: " + uploadLoader.toString());
        BosUploadPartTask uploadTask = new BosUploadPartTask(uploadLoader);
        bosLoaders.add(uploadTask);

        // Progress weights: each full 5 MiB part weighs 100, and the last part weighs its size as
        // a percentage of 5 MiB. For 12 MiB there are 3 parts, the last weighs 2*100/5 = 40, and
        // totalPartsSize = 40 + 2*100 = 240.
        int totalSizePercent = (int) (fShareFile.fileSize / (5 * 1024 * 1024));
        totalSizePercent = fShareFile.fileSize % (5 * 1024 * 1024) == 0 ? totalSizePercent : totalSizePercent + 1;
        int partSizePercent = 100;
        int totalPartsSize = 100;
        int lastPointPartSizePercent = 100;
        if (totalSizePercent > 1) {
            lastPointPartSizePercent = (int) (((fShareFile.fileSize % (5 * 1024 * 1024) == 0)
                    ? (5 * 1024 * 1024) : fShareFile.fileSize % (5 * 1024 * 1024)) * 100 / (5 * 1024 * 1024));
            totalPartsSize = lastPointPartSizePercent + (totalSizePercent - 1) * 100;
        }
        // Only the last part number gets the reduced weight; in the 12 MiB case part 3 has
        // partSizePercent 40 and parts 1 and 2 have 100.
        if (totalSizePercent == fShareFilePart.getNum()) {
            partSizePercent = lastPointPartSizePercent;
        }
        // milliBalance is the progress, in tenths of a percent, already earned by earlier parts.
        // Part 3 of 12 MiB gives 2*100000/240 = 833 and percent 83, while part 2 gives 416. Part
        // number 0 is treated like part 1 and gives 0.
        int milliBalance = (fShareFilePart.getNum() == 0 ? 0 : (fShareFilePart.getNum() - 1))
                * 100000 / totalPartsSize;
        int percent = milliBalance / 10;
        LogUtil.i(getName(), "startUploadPart. totalPartsSize:" + totalPartsSize + " nowPartSize:"
                + partSizePercent + " percent:" + percent + " milli:" + milliBalance);

        uploadTask.setProgressListener(new UploadProgressListener(percent, milliBalance, partSizePercent,
                totalPartsSize));

        // Takes the upload result; a null response is reported and the task is removed from
        // bosLoaders before the exception is thrown.
        BosUploadPartResponse uploadResponse = (BosUploadPartResponse) uploadTask.getResult();
        uploadLoader.getClass();
        if (uploadResponse == null) {
            reportBosResultWithFlag(true, BosRespCode.ERROR, "startUploadFile: init BOSUploadPartResponse error",
                    fShareFile.report, uploadLoader, uploadTask);
            bosLoaders.remove(uploadTask);
            throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartResponse error");
        }
        // Keeps the raw BOS code in the inherited bosResponseCode field, whatever the outcome.
        bosResponseCode = uploadResponse.respCode.getCode();
        String printMessage;
        TransactionCode uploadCode;
        switch (uploadResponse.respCode) {
            case SUCCESS:
                // A success without an etag counts as SERVER_ERROR, because completeUpload must
                // send each part's etag.
                if ((uploadResponse.etag == null) || (uploadResponse.etag.length() <= 0)) {
                    printMessage = "startUploadFile: get response server error. " + uploadResponse.respCode;
                    LogUtil.i(getName(), printMessage);
                    uploadCode = TransactionCode.SERVER_ERROR;
                    break;
                }
                fShareFilePart.setEtag(uploadResponse.etag);
                LogUtil.i(getName(), "startUploadFile: save etag: " + uploadResponse.etag);
                printMessage = "startUploadFile: get response success. " + uploadResponse.respCode;
                LogUtil.i(getName(), printMessage);
                uploadCode = TransactionCode.SUCCESS;
                break;
            case SEND_TIMEOUT:
                printMessage = "startUploadFile: get response timeout. " + uploadResponse.respCode;
                LogUtil.i(getName(), printMessage);
                uploadCode = TransactionCode.TIMEOUT;
                break;
            default:
                printMessage = "startUploadFile: get response server error. " + uploadResponse.respCode;
                LogUtil.i(getName(), printMessage);
                uploadCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // The result is reported first and the task is removed from bosLoaders afterwards, for
        // every response code.
        reportBosResultWithFlag(true, uploadResponse.respCode, printMessage, fShareFile.report, uploadLoader,
                uploadTask);
        bosLoaders.remove(uploadTask);
        return uploadCode;
    }

    /**
     * The part list is rebuilt from FShareUploadPartDao, not from memory, so parts saved by
     * earlier runs are included with their etags. Each part becomes an FShareCompletePart holding
     * its number and etag, and the list is sent in one request.
     */
    private TransactionCode completeUpload(FShareFile fShareFile)  {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        List<FShareCompletePart> completeParts = new ArrayList<>();
        // Replaces the in-memory list with the stored parts for this fid and uploadId.
        fShareFile.parts = FShareUploadPartDao.getInstance().queryParts(fShareFile.fileId, fShareFile.uploadId);
        for (FShareFilePart part : fShareFile.parts) {
            FShareCompletePart completePart = new FShareCompletePart();
            completePart.etag = part.getEtag();
            completePart.partNum = part.getNum();
            completeParts.add(completePart);
        }
        // No stored parts, or a missing target id, fid or uploadId, throws. This is also what
        // happens when doWork reaches this point without having saved any part.
        if (completeParts.isEmpty() || (fShareFile.targetId <= 0) || (fShareFile.fileId == null)
                || (fShareFile.fileId.length() <= 0) || (fShareFile.uploadId == null)
                || (fShareFile.uploadId.length() <= 0)) {
            throw new FileTransactionNullPointerException(getName()
                    + "setGroupCompleteMultipartUpload: init GroupSetCompleteMultipartUploadLoader error");
        }
        markStartTime();

        GroupSetCompleteMultipartUploadLoader completeLoader = new GroupSetCompleteMultipartUploadLoader(
                fShareFile.requestId, fShareFile.targetId, fShareFile.fileId, fShareFile.uploadId, completeParts);

        LogUtil.i(getName(), "setGroupCompleteMultipartUpload: " + completeLoader.toString());

        GroupSetCompleteMultipartUploadTask completeTask = new GroupSetCompleteMultipartUploadTask(completeLoader);
        fileShareLoaders.add(completeTask);
        GroupSetCompleteMultipartUploadResponse completeResponse =
                (GroupSetCompleteMultipartUploadResponse) completeTask.getResult();
        if (completeLoader.canceled) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }
        if (completeResponse == null) {
            reportFileShareResult(7, FShareRespCode.ERROR, "get groupSetCompleteMultipartUploadResponse error",
                    fShareFile.report, completeLoader, completeTask);
            throw new FileTransactionNullPointerException(getName()
                    + "setGroupCompleteMultipartUpload: init groupSetCompleteMultipartUploadResponse error");
        }
        String printMessage;
        TransactionCode completeCode;
        switch (completeResponse.respCode) {
            case OK:
                printMessage = "setGroupCompleteMultipartUpload:  success. " + completeResponse.respCode;
                LogUtil.i(getName(), printMessage);
                completeCode = TransactionCode.SUCCESS;
                break;
            case BDUSS_EXPIRE:
                printMessage = "setGroupCompleteMultipartUpload. BDUSS_EXPIRE. "
                        + completeResponse.respCode.getCode();
                LogUtil.i(getName(), printMessage);
                completeCode = TransactionCode.BDUSS_ERROR;
                break;
            case SEND_TIMEOUT:
                printMessage = "setGroupCompleteMultipartUpload:  timeout. " + completeResponse.respCode;
                LogUtil.i(getName(), printMessage);
                completeCode = TransactionCode.TIMEOUT;
                break;
            default:
                printMessage = "setGroupCompleteMultipartUpload:  server error. " + completeResponse.respCode;
                LogUtil.i(getName(), printMessage);
                completeCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // Reported as step 7 for every branch.
        reportFileShareResult(7, completeResponse.respCode, printMessage,
                fShareFile.report, completeLoader, completeTask);
        return  completeCode;
    }

    @Override
    public void cancelSubTasks() {
        if (isPaused()) {
            if ((fileShareLoaders != null) && (fileShareLoaders.size() > 0)) {
                for (FShareTask fShareTask : fileShareLoaders) {
                    fShareTask.cancel();
                }
            }
            if ((bosLoaders != null) && (bosLoaders.size() > 0)) {
                for (BosCancelable cancelable : bosLoaders) {
                    cancelable.cancel();
                }
            }
        }

        if (isCancelled()) {
            if ((fileShareLoaders != null) && (fileShareLoaders.size() > 0)) {
                for (FShareTask fShareTask : fileShareLoaders) {
                    fShareTask.cancel();
                }
            }
            if ((bosLoaders != null) && (bosLoaders.size() > 0)) {
                for (BosCancelable cancelable : bosLoaders) {
                    cancelable.cancel();
                }
            }
        }
    }

    /**
     * Maps the byte progress of one part onto the progress of the whole file.
     */
    private class UploadProgressListener implements BosProgressListener {
        /**
         * Progress, in tenths of a percent, earned by earlier parts, e.g. 833 for part 3 of a 12
         * MiB file.
         */
        private final int milliBase;
        /**
         * This part's weight: 100 for a full part, or the last part's share such as 40.
         */
        private final int partSize;
        /**
         * Weighted total of all parts, e.g. 240; the constructor fills it from realTotal, and the
         * onProgress argument of the same name shadows it.
         */
        private final int totalSize;
        /**
         * Last published whole percent; starts at 0 for each new listener, which is created once
         * per part.
         */
        private int percent = 0;

        /**
         * The first argument is not stored; totalSize is taken from realTotal.
         */
        UploadProgressListener(int totalSize, int milliBase, int partSize, int realTotal) {
            this.milliBase = milliBase;
            this.partSize = partSize;
            this.totalSize = realTotal;
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            // Calls that report more bytes written than the total are ignored.
            if (totalSize >= bytesWritten) {
                // The product is computed in long before the division, and only the final value is
                // cast to int.
                int curPer = (int) (1000 * bytesWritten * partSize / totalSize / this.totalSize);
                int totalCurPer = (curPer + milliBase) / 10;
                // Only increases are published, so listeners never see progress move backwards
                // within a part.
                if (totalCurPer > percent) {
                    percent = totalCurPer;
                } else {
                    return;
                }
                // Also updates the inherited progress field before notifying the registered
                // listeners, skipping null entries.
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
}
