/*
 * Uploads a local file to a chat target in parts, resuming after parts already stored, and then
 * shares the uploaded file. doWork fills the shared FShareFile, then either registers the upload
 * with the server or reuses a stored fileId and uploadId. Unless the server answers with a fast
 * upload, it then builds the part list and signs, uploads and saves each remaining part in turn.
 * Next it sends the completion notice listing every stored part with its etag, and finally shares
 * the file. Every step checks pause and cancel first, and registers its request task so
 * cancelSubTasks can stop it from another thread; a missing response throws instead of returning a
 * code.
 */
package com.baidu.hi.file.transaction;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.file.db.FShareFileDao;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.db.FShareUploadPartDao;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.bos.PartMd5;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.task.BosUploadPartTask;
import com.baidu.hi.file.bos.response.BosUploadPartResponse;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.loader.BosUploadPartLoader;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FShareCompletePart;
import com.baidu.hi.file.fileshare.FSharePart;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.FShareSignResult;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.response.InitMultipartUploadResponse;
import com.baidu.hi.file.fileshare.response.NotifyMultipartUploadResponse;
import com.baidu.hi.file.fileshare.response.ShareFileResponse;
import com.baidu.hi.file.fileshare.response.UploadPartSignResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.task.InitMultipartUploadTask;
import com.baidu.hi.file.fileshare.task.NotifyMultipartUploadTask;
import com.baidu.hi.file.fileshare.task.ShareFileTask;
import com.baidu.hi.file.fileshare.task.UploadPartSignTask;
import com.baidu.hi.file.fileshare.loader.InitMultipartUploadLoader;
import com.baidu.hi.file.fileshare.loader.NotifyMultipartUploadLoader;
import com.baidu.hi.file.fileshare.loader.ShareFileLoader;
import com.baidu.hi.file.fileshare.loader.UploadPartSignLoader;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one upload as a chain of blocking request steps, each returning a TransactionCode; doWork
 * stops at the first code other than SUCCESS, except that FAST_UPLOAD from init jumps straight to
 * sharing.
 */
public class UserUploadMultipartFileTransaction extends FileTransaction {

    /**
     * The one FShareFile this transaction fills and passes to every step; prepareShareFile returns
     * this same object, so fileId, uploadId, url, parts and report written by one step are seen by
     * the next and kept across retries of doWork.
     */
    private FShareFile shareFile;

    public UserUploadMultipartFileTransaction(FShareFile file, boolean isGroupChat) {
        shareFile = file;
    }

    @Override
    public TransactionCode doWork() {
        // Only a task that already has a fileId gets its stored record rebound to this
        // transaction's hash; a new upload gets its record in initMultipartUpload instead.
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            FileDbManager.getInstance().updateTaskHash(shareFile.fileId, hashCode());
        }

        FShareFile file = prepareShareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);
        TransactionCode responseCode;

        // prepareShareFile has already set FAILED for a missing file; this check returns
        // NOT_EXISTED before any request is made.
        if (!new File(file.filePath).exists()) {
            responseCode = TransactionCode.NOT_EXISTED;
        } else {
            fillReport(false, file);

            responseCode = initMultipartUpload(file);

            // FAST_UPLOAD skips the part list, part uploads and completion notice, so only
            // shareUploadedFile runs for it.
            if (responseCode == TransactionCode.SUCCESS || responseCode == TransactionCode.FAST_UPLOAD) {

                if (responseCode == TransactionCode.SUCCESS) {
                    responseCode = preparePartList(file);
                    if (responseCode != TransactionCode.SUCCESS) {
                        return responseCode;
                    }

                    // The stored count is read once, before the loop; parts saved inside the loop
                    // don't change it.
                    int maxPartNum = FShareUploadPartDao.getInstance().getUploadedPartCount(file.fileId, file.uploadId);

                    // A part is skipped when its number is at most the stored count: with 2 parts
                    // stored, parts numbered 1 and 2 are skipped and part 3 is the first to be
                    // signed and sent.
                    for (FShareFilePart part : file.parts) {
                        // parts already uploaded earlier are skipped
                        if (part.getNum() < maxPartNum + 1) {
                            file.report.setTransferType(5);
                            continue;
                        }

                        // Signing must come before uploadPart, which throws if the part has no
                        // sign or the file has no url.
                        responseCode = signPart(file, part);
                        if (responseCode != TransactionCode.SUCCESS) {
                            return responseCode;
                        }

                        responseCode = uploadPart(file, part);
                        if (responseCode != TransactionCode.SUCCESS) {
                            return responseCode;
                        }

                        // A part is stored only after its upload returned SUCCESS with an etag, so
                        // an interrupted run resumes after the last stored part and the completion
                        // notice, which reads stored parts back, gets every etag.
                        FShareUploadPartDao.getInstance().save(part);

                        // Counts only parts sent in this run; skipped parts are not added.
                        file.uploadedPartCount++;
                    }

                    // The completion notice is sent only after every remaining part returned
                    // SUCCESS; any failing part returns its code before this point.
                    responseCode = notifyMultipartUpload(file);
                    if (responseCode != TransactionCode.SUCCESS) {
                        return responseCode;
                    }
                }

                responseCode = shareUploadedFile(file);
                if (responseCode == TransactionCode.SUCCESS) {
                    responseCode = TransactionCode.SUCCESS;
                }
            }
        }

        return responseCode;
    }

    /**
     * Writes the target, account, name, type and content hashes into shareFile itself; doWork
     * passes in shareFile's own path and target, so those keep their values. When getFileHashInfo
     * returns null, md5 and bmd5 become empty and size 0, which makes a new upload throw in
     * initMultipartUpload's field check.
     */
    private FShareFile prepareShareFile(String filePath, long targetId, int targetType) {
        FShareFile file = shareFile;
        file.targetId = targetId;
        file.targetType = targetType;
        file.uid = AccountManager.getInstance().getCurrentImid();
        file.userName = AccountManager.getInstance().getAccount();
        file.fileName = FileUtil.getFileName(filePath);
        file.filePath = filePath;
        file.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(filePath));
        file.loadType = FileLoadType.UPLOAD;
        file.fileId = shareFile.fileId;

        // Hashing reads the file, and runs only when the file exists; otherwise status FAILED
        // makes initMultipartUpload return ERROR.
        if (new File(filePath).exists()) {
            BosFileUtil.FileHashInfo fileInfo = BosFileUtil.getFileHashInfo(filePath);
            file.md5 = fileInfo != null ? fileInfo.md5 : "";
            file.bmd5 = fileInfo != null ? fileInfo.bmd5 : "";
            file.fileSize = fileInfo != null ? fileInfo.size : 0;
            file.status = FileStatus.PROCESSING;
        } else {
            file.status = FileStatus.FAILED;
        }

        LogUtil.i(getName(), "Prepare FShare file: " + file.toString());

        return file;
    }

    /**
     * Gets a fileId and uploadId: from the stored FShareFile row when one matches, otherwise from
     * the init request. Returns SUCCESS to upload parts, FAST_UPLOAD when the server needs no part
     * data, or a failure code; throws when required fields are empty or no response comes back.
     */
    private TransactionCode initMultipartUpload(FShareFile file) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        TransactionCode responseCode;

        if (file == null || file.status == FileStatus.FAILED) {
            return TransactionCode.ERROR;
        }

        // A fileId with no stored row is cleared together with uploadId, so the resume check below
        // fails and a fresh init request is made.
        if (!TextUtils.isEmpty(file.fileId)) {
            FShareFile dbFile = FShareFileDao.getInstance().queryByFileId(file.fileId);
            file.fileId = dbFile == null ? null : dbFile.fileId;
            file.uploadId = dbFile == null ? null : dbFile.uploadId;
        }

        // Resume path: the server is not called. The part count is recomputed from the current
        // file length and compared with the saved parts. Example: 12 MB gives 2 full parts plus a
        // remainder, so 3 parts. SUCCESS is returned either way, so uploading continues after the
        // saved parts and the completion notice is sent.
        if (!TextUtils.isEmpty(file.fileId) && !TextUtils.isEmpty(file.uploadId)) {
            File newFile = new File(file.filePath);
            if (newFile.exists()) {
                // parts are 5 MB each
                int total = (int) (newFile.length() / 5242880L);
                int currentTotal = newFile.length() % 5242880L != 0 ? total + 1 : total;

                int count = FShareUploadPartDao.getInstance().getUploadedPartCount(file.fileId, file.uploadId);

                LogUtil.i(getName(), "initFShareFile: resume, stored parts " + count + "/" + currentTotal);
                return TransactionCode.SUCCESS;
            }
        }

        // Only the request path needs these fields; any empty one throws rather than returning a
        // code.
        if (file.targetId <= 0 || file.fileName == null || file.fileName.length() <= 0 || file.fileSize <= 0
                || file.md5 == null || file.md5.length() <= 0 || TextUtils.isEmpty(file.bmd5)) {
            throw new FileTransactionNullPointerException(getName() + " init UserGetInitMultiUploadLoader error");
        }

        markStartTime();

        InitMultipartUploadLoader loader =
                new InitMultipartUploadLoader(file.fileName, file.fileSize, file.md5, file.bmd5, BosHostConfig.getBosHost(),
                        file.targetId, file.targetType);

        LogUtil.i(getName(), "initFShareFile: " + loader.toString());

        InitMultipartUploadTask task = new InitMultipartUploadTask(loader);
        // Registered before getResult so that a pause or cancel arriving while the request runs
        // reaches this task through cancelSubTasks.
        fileShareLoaders.add(task);
        InitMultipartUploadResponse ret = (InitMultipartUploadResponse) task.getResult();
        // A cancelled loader maps to PAUSED before CANCELLED; if it was cancelled but neither flag
        // is set now, the response is handled as usual.
        if (loader.canceled) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }

        // A null response is reported with an error code first, then thrown, so the report exists
        // even though no TransactionCode is returned.
        if (ret == null) {
            reportFileShareResult(12, FShareRespCode.ERROR, "get UserGetInitMultiuploadResponse error", file.report,
                    loader, task);
            throw new FileTransactionNullPointerException(getName() + " get UserGetInitMultiuploadResponse error");
        }
        LogUtil.i(getName(), "initFShareFile: " + ret.toString());

        String message;
        switch (ret.respCode) {
            case OK:
                // OK counts as success only with both ids present; one empty id turns OK into
                // SERVER_ERROR.
                if (ret.fid != null && ret.fid.length() > 0 && ret.uploadId != null && ret.uploadId.length() > 0) {
                    file.fileId = ret.fid;
                    file.uploadId = ret.uploadId;

                    message = "initFShareFile: Get Init User FShare File Response. Success " + file.toString();
                    LogUtil.i(getName(), message);

                    // This stored row is what the lookup above finds on a later run, which lets a
                    // retried transaction resume with the same uploadId.
                    FShareFileDao.getInstance().save(file);
                    notifyStart(file.fileId);

                    // A transfer record and the add event are created only when no record for this
                    // fid exists yet, so a repeated init for the same fid adds no second entry.
                    if (TextUtils.isEmpty(file.fileId) || FileDbManager.getInstance().queryByFid(file.fileId) == null) {
                        TransferRecord t = new TransferRecord();
                        t.setGid(file.targetId);
                        t.setUid(file.uid);
                        t.setTargetId(file.targetId);
                        t.setFid(file.fileId);
                        t.setStatus(1);
                        t.setTransferType(1);
                        t.setPath(file.filePath);
                        t.setName(file.fileName);
                        t.setMd5(file.md5);
                        t.setBmd5(file.bmd5);
                        t.setExtra(file.extra);
                        t.setTargetType(file.targetType);
                        t.setTime(System.currentTimeMillis());
                        t.setSize(file.fileSize);
                        t.setOwner(AccountManager.getInstance().getAccount());
                        // The task hash links the record to this transaction, as updateTaskHash
                        // does for a resumed one.
                        t.setTaskHash(hashCode());

                        FileDbManager.getInstance().insert(t);
                        HiApplication.getEventBus().post(
                                new FileAddTransferingEvent(file.fileId, file.userName, file.fileSize, 1, System.currentTimeMillis(), 1, t));
                    }
                    responseCode = TransactionCode.SUCCESS;
                } else {
                    message = "initFShareFile: Get Init User FShare File Response. Server error "
                            + ret.respCode.getCode();
                    LogUtil.e(getName(), message);
                    responseCode = TransactionCode.SERVER_ERROR;
                }
                break;
            case SEND_TIMEOUT:
                message = "initFShareFile: Get Init User FShare File Response. Timeout. " + ret.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                message = "initFShareFile: Get Init User FShare File Response. BDUSS_EXPIRE. "
                        + ret.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.BDUSS_ERROR;
                break;
            // Both codes need only a fid; uploadId is copied as given, possibly empty, since the
            // FAST_UPLOAD result skips every step that uses it.
            case FAST_UPLOAD:
            case FILE_EXIST:
                if (ret.fid != null && ret.fid.length() > 0) {
                    file.report.setTransferType(2);
                    file.fileId = ret.fid;
                    file.uploadId = ret.uploadId;

                    message = "initFShareFile: Get Init User FShare File Response. Success "
                            + file.toString();
                    LogUtil.i(getName(), message);
                    responseCode = TransactionCode.FAST_UPLOAD;
                } else {
                    message = "initFShareFile: Get Init User FShare File Response. Server error "
                            + ret.respCode.getCode();
                    LogUtil.e(getName(), message);
                    responseCode = TransactionCode.SERVER_ERROR;
                }
                break;
            // Quota errors map to NO_SPACE and are logged as info, unlike the other failures.
            case EXCEED_QUOTA:
                message = "initFShareFile: Get Init User FShare File Response. EXCEED_QUOTA. " + ret.respCode.getCode();
                LogUtil.i(getName(), message);
                responseCode = TransactionCode.NO_SPACE;
                break;
            default:
                message = "initFShareFile: Get Init User FShare File Response. Server error. " + ret.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // Every branch of the switch is reported with the same code 12 and its own message, so
        // successes and failures both reach the report.
        reportFileShareResult(12, ret.respCode, message, file.report, loader, task);

        return responseCode;
    }

    /**
     * Builds one FShareFilePart per PartMd5 entry, copying number, md5, start and size and tagging
     * each with the current ids; a list already on the file is kept as is, so retries don't
     * recompute part hashes.
     */
    private TransactionCode preparePartList(FShareFile file) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        TransactionCode responseCode = TransactionCode.SUCCESS;

        if (file.parts == null || file.parts.isEmpty()) {
            List<PartMd5> partList = BosFileUtil.getPartMd5List(file);
            // A null list gives PREPARE_PARTS_ERROR; an empty non-null list gives SUCCESS with no
            // parts, so doWork goes straight to the completion notice.
            if (partList != null) {
                List<FShareFilePart> parts = new ArrayList<>();
                for (PartMd5 part : partList) {
                    FShareFilePart filePart = new FShareFilePart(part.getPartNumber());
                    filePart.setFileId(file.fileId);
                    filePart.setUploadId(file.uploadId);
                    filePart.setMd5(part.getMd5());
                    filePart.setStart(part.getPartStart());
                    filePart.setSize(part.getPartSize());
                    parts.add(filePart);
                }
                file.parts = parts;
                responseCode = TransactionCode.SUCCESS;
                LogUtil.i(getName(), "PrepareFSharePart: Init part list success.");
            } else {
                responseCode = TransactionCode.PREPARE_PARTS_ERROR;
                LogUtil.i(getName(), "PrepareFSharePart: Can not get part list.");
            }
        } else {
            LogUtil.i(getName(), "PrepareFSharePart: Already has part list.");
        }

        return responseCode;
    }

    /**
     * Requests a sign for one part only, since the request list holds a single entry, and stores
     * it on the part; the response also supplies the path that becomes file.url for the upload.
     */
    private TransactionCode signPart(FShareFile file, FShareFilePart part) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        markStartTime();

        TransactionCode responseCode;

        List<FSharePart> partList = new ArrayList<>();
        FSharePart filePart = new FSharePart();
        filePart.partNum = part.getNum();
        filePart.bmd5 = part.getMd5();
        partList.add(filePart);
        UploadPartSignLoader loader =
                new UploadPartSignLoader(file.fileId, file.uploadId, BosHostConfig.getBosHost(), partList, file.targetId,
                        file.targetType);
        UploadPartSignTask task = new UploadPartSignTask(loader);
        fileShareLoaders.add(task);
        UploadPartSignResponse ret = (UploadPartSignResponse) task.getResult();
        // Same pause-before-cancel handling as the other requests after a cancelled loader.
        if (loader.canceled) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }

        if (ret == null) {
            reportFileShareResult(3, FShareRespCode.ERROR, "get UserGetUploadPartSignResponse error", file.report, loader,
                    task);
            throw new FileTransactionNullPointerException(getName() + " get UserGetUploadPartSignResponse error");
        }

        String message;
        switch (ret.respCode) {
            case OK:
                // Success needs a non-empty sign list as long as the request list, here one entry,
                // plus a non-empty url.
                if (ret.signs != null && !ret.signs.isEmpty() && loader.parts != null
                        && loader.parts.size() == ret.signs.size() && !TextUtils.isEmpty(ret.url)) {
                    LogUtil.i(getName(), "userUserUploadPartSign: Get User Part Sign Response. Success.");
                    message = "userUserUploadPartSign: Get User Part Sign Response. Success.";

                    // file.url is overwritten by each successful sign, so uploadPart always uses
                    // the url from the latest sign response.
                    file.url =  BosHostConfig.getBosUrl() + ret.url;
                    // Starts as SERVER_ERROR and becomes SUCCESS only if the response holds a
                    // non-empty sign for this part's number; a missing or empty one leaves
                    // SERVER_ERROR.
                    responseCode = TransactionCode.SERVER_ERROR;
                    for (FShareSignResult sign : ret.signs) {
                        if (part.getNum() == sign.partNum) {
                            if (sign.sign != null && sign.sign.length() > 0) {
                                part.setSign(sign.sign);
                                message = "userUserUploadPartSign: Save part sign: partNum=" + part.getNum()
                                        + " partSign:" + part.getSign();
                                LogUtil.i(getName(), message);

                                responseCode = TransactionCode.SUCCESS;
                            }
                            break;
                        }
                    }
                } else {
                    message = "userUserUploadPartSign: Get User Part Sign Response. Server error. " + ret.respCode.getCode();
                    LogUtil.e(getName(), message);
                    responseCode = TransactionCode.SERVER_ERROR;
                }
                break;
            case SEND_TIMEOUT:
                message = "userUserUploadPartSign: Get User Part Sign Response. Timeout. " + ret.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                message = "userUserUploadPartSign: Get User Part Sign Response. BDUSS_EXPIRE. " + ret.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.BDUSS_ERROR;
                break;
            default:
                message = "userUserUploadPartSign: Get User Part Sign Response. Server error. " + ret.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // The report uses code 3 for every branch.
        reportFileShareResult(3, ret.respCode, message, file.report, loader, task);

        return responseCode;
    }

    /**
     * Sends one part's byte range, given by start and size, with its md5 and sign, and stores the
     * returned etag on the part; also sets up progress so the whole file moves from 0 toward 100
     * percent across parts.
     */
    private TransactionCode uploadPart(FShareFile file, FShareFilePart part) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        if (file.filePath == null || file.filePath.length() <= 0) {
            throw new FileTransactionNullPointerException(
                    getName() + "startUploadFile: init BOSUploadPartLoader error");
        }

        File mFile = new File(file.filePath);

        // Any of these gaps throws: a sign or url missing here means signPart was skipped or
        // failed, and -1 in number or start marks an unset part.
        if (!mFile.exists() || file.url == null || file.url.length() <= 0 || file.uploadId == null
                || file.uploadId.length() <= 0 || part.getNum() == -1 || part.getSize() <= 0 || part.getStart() == -1
                || part.getMd5() == null || part.getMd5().length() <= 0 || part.getSign() == null
                || part.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(
                    getName() + "startUploadFile: init BOSUploadPartLoader error");
        }

        markStartTime();

        TransactionCode responseCode;

        BosUploadPartLoader loader =
                new BosUploadPartLoader(mFile, file.url, file.uploadId, part.getNum(), part.getSize(),
                        part.getStart(), part.getMd5(), part.getSign());
        LogUtil.i(getName(), "startUploadFile: " + loader.toString());

        // progress weights: a full 5 MB part counts 100, the last part its share of 100
        int total = (int) (file.fileSize / 5242880L);
        int totalSize = 100;
        int size = 100;
        int nowPartSize = 100;
        int currentTotal = file.fileSize % 5242880L != 0 ? total + 1 : total;
        // With a single part, totalSize, size and nowPartSize all stay 100, so that part alone
        // goes from 0 toward 100 percent.
        if (currentTotal > 1) {
            long currentSize = file.fileSize % 5242880L == 0 ? 5242880L
                    : (file.fileSize % 5242880L);
            size = (int) (currentSize * 100 / 5242880L);
            totalSize = (currentTotal - 1) * 100 + size;
        }
        // Only the last part gets the smaller weight; in the 12 MB case part 3 gets nowPartSize 40
        // and the others keep 100.
        if (currentTotal == part.getNum()) {
            nowPartSize = size;
        }
        int currentNum = 0;
        if (part.getNum() != 0) {
            currentNum = part.getNum() - 1;
        }
        // Progress reached before this part, in tenths of a percent: for part 3 of the 12 MB file,
        // 2 parts done gives 2*100000/240 = 833, so 83 percent; part 2 starts at 416, so 41
        // percent.
        int milli = currentNum * 100000 / totalSize;
        int currentPercent = milli / 10;

        LogUtil.i(getName(), "startUploadPart. totalPartsSize:" + totalSize + " nowPartSize:" + nowPartSize + " percent:" + currentPercent + " milli:" + milli);
        BosUploadPartTask task = new BosUploadPartTask(loader);
        task.setProgressListener(new PartProgressListener(currentPercent, milli, nowPartSize, totalSize));
        // Registered so cancelSubTasks can stop the upload while it runs; it is removed on both
        // the null and the normal path once getResult returns.
        bosLoaders.add(task);

        BosUploadPartResponse ret = (BosUploadPartResponse) task.getResult();

        if (ret == null) {
            reportBosResultWithFlag(true, BosRespCode.ERROR, "startUploadFile: init BOSUploadPartResponse error",
                    file.report, loader, task);
            bosLoaders.remove(task);
            throw new FileTransactionNullPointerException(
                    getName() + "startUploadFile: init BOSUploadPartResponse error");
        }

        String message;
        switch (ret.respCode) {
            case SUCCESS:
                // An etag is required because the completion notice lists each stored part by its
                // etag.
                if (ret.etag != null && ret.etag.length() > 0) {
                    part.setEtag(ret.etag);
                    LogUtil.i(getName(), "startUploadFile: save etag: " + ret.etag);

                    message = "startUploadFile: get response success. " + ret.respCode;
                    LogUtil.i(getName(), message);
                    responseCode = TransactionCode.SUCCESS;
                } else {
                    message = "startUploadFile: get response server error. " + ret.respCode;
                    LogUtil.i(getName(), message);
                    responseCode = TransactionCode.SERVER_ERROR;
                }
                break;
            case SEND_TIMEOUT:
                message = "startUploadFile: get response timeout. " + ret.respCode;
                LogUtil.i(getName(), message);
                responseCode = TransactionCode.TIMEOUT;
                break;
            default:
                message = "startUploadFile: get response server error. " + ret.respCode;
                LogUtil.i(getName(), message);
                responseCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // Upload results go through the Bos report call with its flag set to true, not through the
        // code-numbered report calls used for the other requests.
        reportBosResultWithFlag(true, ret.respCode, message, file.report, loader, task);
        bosLoaders.remove(task);

        return responseCode;
    }

    /**
     * Sends the completion notice with the number and etag of every part stored for this fileId
     * and uploadId, so parts from earlier runs are included alongside this run's.
     */
    private TransactionCode notifyMultipartUpload(FShareFile file) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        TransactionCode responseCode = TransactionCode.SUCCESS;

        List<FShareCompletePart> parts = new ArrayList<>();
        // The in-memory list is replaced by the stored parts, which carry the etags saved after
        // each upload.
        file.parts = FShareUploadPartDao.getInstance().queryParts(file.fileId, file.uploadId);
        for (FShareFilePart part : file.parts) {
            FShareCompletePart p = new FShareCompletePart();
            p.etag = part.getEtag();
            p.partNum = part.getNum();
            parts.add(p);
        }
        // An empty stored list or a missing id or target throws before any request is made.
        if (parts.isEmpty() || file.targetId <= 0 || file.fileId == null || file.fileId.length() <= 0
                || file.uploadId == null || file.uploadId.length() <= 0) {
            throw new FileTransactionNullPointerException(
                    getName() + "userNotifyMultipartUpload: init init userSetNotifyMultipartUploadLoader error");
        }

        markStartTime();

        NotifyMultipartUploadLoader loader =
                new NotifyMultipartUploadLoader(file.fileId, file.uploadId, parts, file.targetId, file.targetType);
        NotifyMultipartUploadTask task = new NotifyMultipartUploadTask(loader);
        fileShareLoaders.add(task);
        NotifyMultipartUploadResponse ret = (NotifyMultipartUploadResponse) task.getResult();
        if (loader.canceled) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }

        if (ret == null) {
            reportFileShareResult(7, FShareRespCode.ERROR, "init userSetNotifyMultipartUploadResponse error",
                    file.report, loader, task);
            throw new FileTransactionNullPointerException(getName()
                    + "userNotifyMultipartUpload: init userSetNotifyMultipartUploadResponse error");
        }

        String message;
        switch (ret.respCode) {
            case OK:
                message = "userSetNotifyMultipartUpload:  success. " + ret.respCode;
                LogUtil.i(getName(), message);
                responseCode = TransactionCode.SUCCESS;
                break;
            case SEND_TIMEOUT:
                message = "userSetNotifyMultipartUpload:  timeout. " + ret.respCode;
                LogUtil.i(getName(), message);
                responseCode = TransactionCode.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                message = "userSetNotifyMultipartUpload:  BDUSS_EXPIRE. " + ret.respCode;
                LogUtil.i(getName(), message);
                responseCode = TransactionCode.BDUSS_ERROR;
                break;
            default:
                message = "userSetNotifyMultipartUpload:  server error. " + ret.respCode;
                LogUtil.i(getName(), message);
                responseCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // The report uses code 7 for every branch.
        reportFileShareResult(7, ret.respCode, message, file.report, loader, task);

        return responseCode;
    }

    /**
     * Last step, used after both a full and a fast upload: shares the uploaded file with the
     * target and replaces fileId with the fid the server returns.
     */
    private TransactionCode shareUploadedFile(FShareFile file) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        TransactionCode responseCode;

        // A shareId of -1 or below, a null file or a FAILED status returns ERROR with no request
        // and no report.
        if (file == null || file.shareId <= -1 || file.status == FileStatus.FAILED) {
            return TransactionCode.ERROR;
        }

        // Missing ids, name, target or size throw rather than return a code.
        if (TextUtils.isEmpty(file.fileId) || file.targetId <= 0 || file.fileName == null
                || file.fileName.length() <= 0 || file.fileSize <= 0) {
            throw new FileTransactionNullPointerException("UserUploadMultipartFileTransaction init userSetShareResponse error");
        }

        ShareFileLoader shareFileLoader = new ShareFileLoader(file);
        ShareFileTask shareFileTask = new ShareFileTask(shareFileLoader);
        fileShareLoaders.add(shareFileTask);
        ShareFileResponse response = (ShareFileResponse) shareFileTask.getResult();
        if (shareFileLoader.canceled) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }

        if (response == null) {
            reportFileShareResult(11, FShareRespCode.ERROR, "get userSetShareResponse error",
                    file.report, shareFileLoader, shareFileTask);
            throw new FileTransactionNullPointerException("UserUploadMultipartFileTransaction get userSetShareResponse error");
        }

        LogUtil.i(getName(), "user share: " + response.toString());

        String message;
        switch (response.respCode) {
            case OK:
                // The shared file's fid replaces the upload fid on success; other codes keep the
                // old fileId.
                file.fileId = response.fid;
                message = "file share: file share. success. " + response.respCode.getCode();
                LogUtil.i(getName(), message);
                responseCode = TransactionCode.SUCCESS;
                break;
            case SEND_TIMEOUT:
                message = "user share: user share. Timeout. " + response.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.TIMEOUT;
                break;
            case BDUSS_EXPIRE:
                message = "user share: user share. BDUSS_EXPIRE. " + response.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.BDUSS_ERROR;
                break;
            default:
                message = "user share: user share. Server error. " + response.respCode.getCode();
                LogUtil.e(getName(), message);
                responseCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // The report uses code 11 for every branch.
        reportFileShareResult(11, response.respCode, message, file.report, shareFileLoader,
                shareFileTask);

        return responseCode;
    }

    @Override
    public String getName() {
        return "UserUploadMultipartFileTransaction";
    }

    /**
     * Cancels every registered request task when the transaction is paused or cancelled; when
     * neither flag is set it does nothing. Each blocked step then sees its loader's canceled flag
     * and returns PAUSED or CANCELLED.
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
                for (BosCancelable task : bosLoaders) {
                    task.cancel();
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
                for (BosCancelable task : bosLoaders) {
                    task.cancel();
                }
            }
        }
    }

    /**
     * Turns byte progress within one part into whole-file percent, using the weights from
     * uploadPart, and passes each new higher value to the transaction's listeners.
     */
    private class PartProgressListener implements BosProgressListener {

        /**
         * Last percent sent; starts at 0 for every part, so the first callback with progress
         * reports the part's starting offset at once.
         */
        private int percent = 0;
        /**
         * Progress before this part in tenths of a percent, for example 833 for part 3 of the 12
         * MB file.
         */
        private final int offsetMilli;
        /**
         * This part's share of totalWeight: 100 for a full part, 40 for the last part of the 12 MB
         * file.
         */
        private final int partWeight;
        private final int totalWeight;

        PartProgressListener(int initPercent, int offsetMilli, int partWeight, int totalWeight) {
            this.offsetMilli = offsetMilli;
            this.partWeight = partWeight;
            this.totalWeight =totalWeight;
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            // Callbacks reporting more bytes than the total are ignored.
            if (totalSize >= bytesWritten) {
                // Tenths of a percent covered by this part so far: for the 40-weight last part
                // fully sent, 1000*40/240 = 166, so currentMilli = 999 and the percent is 99.
                long milli = bytesWritten * 1000 * partWeight / totalSize / totalWeight;
                int currentMilli = (int) milli + offsetMilli;
                int nowPercent = currentMilli / 10;

                // Only rising values are sent, so listeners never see the percent go back or
                // repeat within one part.
                if (nowPercent > percent) {
                    percent = nowPercent;

                    if (getListeners() != null) {
                        for (FShareProgressListener l : getListeners()) {
                            if (l != null) {
                                l.onProgress(percent);
                            }
                        }
                    }
                }
            }
        }
    }
}
