/*
 * Uploads a local video file to object storage in parts and then shares it to a target, all as one
 * transaction. doWork hashes the file into an FShareFile and asks the server to start an upload.
 * If the server reports the object as already present, it goes straight to sharing. Otherwise it
 * splits the file into parts, gets a signature for each part and uploads it, then sends the
 * collected etags to finish the upload, and finally shares the file. The FShareFile carries
 * fileId, uploadId, url and the part list from step to step. Each network call is registered in
 * fileShareLoaders or bosLoaders so that cancelSubTasks can stop it, and each step checks the
 * pause and cancel flags before doing any work.
 */
package com.baidu.hi.video.download;

import android.text.TextUtils;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.bos.BosHostConfig;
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
import com.baidu.hi.file.fileshare.FSharePart;
import com.baidu.hi.file.fileshare.FShareCompletePart;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FShareSignResult;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.transaction.FileTransaction;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.loader.VideoGetUploadPartSignLoader;
import com.baidu.hi.video.loader.VideoInitUploadLoader;
import com.baidu.hi.video.loader.VideoNotifyMultiplePartUploadLoader;
import com.baidu.hi.video.loader.VideoShareLoader;
import com.baidu.hi.video.processor.VideoGetUploadPartSignProcessor;
import com.baidu.hi.video.processor.VideoIntiMultipleUploadProcessor;
import com.baidu.hi.video.processor.VideoNotifyMultiplePartUploadProcessor;
import com.baidu.hi.video.processor.VideoShareProcessor;
import com.baidu.hi.video.result.VideoInitUploadResult;
import com.baidu.hi.video.result.VideoNotifyResult;
import com.baidu.hi.video.result.VideoShareResult;
import com.baidu.hi.video.result.VideoUploadPartSignResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the whole sequence inside doWork and reports the outcome as a TransactionCode. Calls that
 * run into missing or malformed data throw FileTransactionNullPointerException instead of
 * returning a code.
 */
public class VideoUploadMultiplePartTransaction extends FileTransaction {

    private final String filePath;
    private final long targetId;
    private final int targetType;
    /**
     * Written in place as the steps progress: md5 after hashing, fid after a successful init, and
     * uploadStatus once sharing succeeds.
     */
    private final VideoEntity videoEntity;

    /**
     * Only stores the inputs; no file access or network work happens until doWork.
     */
    public VideoUploadMultiplePartTransaction(final String filePath, final long targetId, final int targetType, final VideoEntity videoEntity) {
        this.filePath = filePath;
        this.targetId = targetId;
        this.targetType = targetType;
        this.videoEntity = videoEntity;
    }

    /**
     * Steps run strictly in order, because each one needs fields the previous one set on
     * shareFile: init sets fileId and uploadId, signing sets url and each part's sign, and upload
     * sets each part's etag.
     */
    @Override
    public TransactionCode doWork() {
        TransactionCode resultCode;
        FShareFile shareFile = buildFShareFile(filePath, targetId, targetType);
        // Copied before init is attempted, so the entity gets the hash even if the upload later
        // fails; it is null when the file is missing or could not be hashed.
        videoEntity.md5 = shareFile.md5;
        resultCode = initVideoFile2(shareFile);
        if (resultCode == TransactionCode.SUCCESS || resultCode == TransactionCode.FAST_UPLOAD ||
                resultCode == TransactionCode.OBJECT_EXIST) {
            videoEntity.fid = shareFile.fileId;
        } else {
            LogUtil.e("VideoUploadMultiplePartTransaction", "video upload video initVideoFile() error");
            return resultCode;
        }

        // Only a fresh upload (SUCCESS) sends the parts; the other accepted codes mean the server
        // already holds the object, so only sharing remains.
        if (resultCode == TransactionCode.SUCCESS) {
            resultCode = preparePartList(shareFile);
            if (resultCode == TransactionCode.SUCCESS) {
                // Parts go one at a time, sign then upload. The first failing part ends doWork
                // with its code, and earlier parts keep the etags already set on them.
                for (FShareFilePart part : shareFile.partList) {
                    TransactionCode signTransactionCode = signPart(shareFile, part);
                    if (signTransactionCode != TransactionCode.SUCCESS) {
                        resultCode = signTransactionCode;
                        return resultCode;
                    }
                    TransactionCode uploadPartCode = uploadPart(shareFile, part);
                    if (uploadPartCode != TransactionCode.SUCCESS) {
                        resultCode = uploadPartCode;
                        return resultCode;
                    }
                }
            } else {
                return resultCode;
            }
            // The completion notice is sent only after every part has its etag, since it reports
            // all of them.
            resultCode = notifyMultipartUpload(shareFile);
            if (resultCode != TransactionCode.SUCCESS) {
                return resultCode;
            }
        }
        resultCode = shareVideoFile(shareFile);
        if (resultCode == TransactionCode.SUCCESS) {
            // Marks the entity uploaded only after the share call succeeds, not when the bytes
            // finish uploading.
            videoEntity.uploadStatus = 1;
        }
        return resultCode;
    }

    /**
     * Builds the upload descriptor from the current account and the file. A missing file is marked
     * FAILED and is not hashed, which initVideoFile2 turns into COMPRESSED_FILE_NOT_EXSIT.
     */
    private FShareFile buildFShareFile(String filePath, long targetId, int targetType) {
        FShareFile shareFile = new FShareFile();
        shareFile.targetId = targetId;
        shareFile.targetType = targetType;
        shareFile.uid = AccountManager.getInstance().getCurrentImid();
        shareFile.userName = AccountManager.getInstance().getAccount();
        shareFile.fileName = FileUtil.getFileName(filePath);
        shareFile.filePath = filePath;
        shareFile.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(filePath));
        shareFile.loadType = FileLoadType.UPLOAD;
        File f = new File(filePath);
        if (f.exists()) {
            // A null hash result leaves md5 and bmd5 null and size 0 while the status is still
            // PENDING, so initVideoFile2 throws on its field check instead of returning a code.
            BosFileUtil.FileHashInfo hashInfo = BosFileUtil.getFileHashInfo(filePath);
            shareFile.md5 = (hashInfo != null) ? hashInfo.md5 : null;
            shareFile.bmd5 = (hashInfo != null) ? hashInfo.bmd5 : null;
            shareFile.fileSize = (hashInfo != null) ? hashInfo.size : 0;
            shareFile.status = FileStatus.PENDING;
        } else {
            shareFile.status = FileStatus.FAILED;
        }
        LogUtil.i(getName(), "Prepare FShare file: " + shareFile.toString());

        return shareFile;
    }

    /**
     * Asks the server to start an upload and stores the returned fid and uploadId on shareFile.
     * The code it returns decides whether doWork uploads parts (SUCCESS), skips to sharing
     * (FAST_UPLOAD), or stops.
     */
    private TransactionCode initVideoFile2(FShareFile shareFile) {
        TransactionCode resultCode;

        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else if (shareFile != null && shareFile.status != FileStatus.FAILED) {
            // Every field the init request sends must be present; a non-positive targetId or an
            // empty name or hash counts as a programming error and throws.
            if (shareFile.targetId <= 0 || shareFile.fileName == null || shareFile.fileName.length() <= 0
                    || shareFile.fileSize <= 0 || shareFile.md5 == null || shareFile.md5.length() <= 0
                    || TextUtils.isEmpty(shareFile.bmd5)) {
                throw new FileTransactionNullPointerException(getName() + " init VideoInitMultipleUploadResponse error");
            }

            // 初始化
            VideoInitUploadLoader loader = new VideoInitUploadLoader(shareFile.fileName, shareFile.fileSize,
                    shareFile.md5, shareFile.bmd5, BosHostConfig.getBosHost());
            VideoIntiMultipleUploadProcessor processor = new VideoIntiMultipleUploadProcessor(loader);
            // Registered before the result is read so that cancelSubTasks can cancel this request
            // while it is in flight.
            fileShareLoaders.add(processor);
            VideoInitUploadResult result = (VideoInitUploadResult) processor.getResult();

            // A cancelled loader is mapped to PAUSED or CANCELLED according to the transaction
            // flag. If neither flag is set, it falls through to the null and response-code
            // handling below.
            if (loader.canceled) {
                if (isPaused()) {
                    resultCode = TransactionCode.PAUSED;
                    return resultCode;
                } else if (isCancelled()) {
                    resultCode = TransactionCode.CANCELLED;
                    return resultCode;
                }
            }

            if (result == null) {
                throw new FileTransactionNullPointerException(getName() + " get VideoInitMultipleUploadResponse error");
            }
            LogUtil.i(getName(), "initFShareFile: " + result.toString());

            switch (result.respCode) {
                case OK:
                    // A fresh upload needs both ids: uploadId is what the part signing, part
                    // upload and completion calls are keyed on.
                    if (result.fid == null || result.fid.length() <= 0 || result.uploadId == null || result.uploadId.length() <= 0) {
                        resultCode = TransactionCode.SERVER_ERROR;
                        LogUtil.e(getName(), "initVideoFile: init Video File Response. Server error " + result.respCode.getCode());
                    } else {
                        shareFile.fileId = result.fid;
                        shareFile.uploadId = result.uploadId;
                        LogUtil.i(getName(), "initVideoFile: Get Init Group FShare File Response." + result.toString());
                        LogUtil.i(getName(), "initVideoFile: init Video File Response. Success " + shareFile.toString());
                        resultCode = TransactionCode.SUCCESS;
                    }
                    break;
                case FILE_EXIST:
                // For an object the server already has, only fid is required; uploadId is copied
                // as given, possibly empty, because no parts will be sent.
                case FAST_UPLOAD:
                    if (result.fid == null || result.fid.length() <= 0) {
                        resultCode = TransactionCode.SERVER_ERROR;
                        LogUtil.e(getName(), "initVideoFile: init Video File Response. Server error " + result.respCode.getCode());
                    } else {
                        shareFile.fileId = result.fid;
                        shareFile.uploadId = result.uploadId;
                        LogUtil.i(getName(), "initVideoFile: init Video File Response." + result.toString());
                        LogUtil.i(getName(), "initVideoFile: init Video File Response. Success " + shareFile.toString());
                        resultCode = TransactionCode.FAST_UPLOAD;
                    }
                    break;
                case SEND_TIMEOUT:
                    LogUtil.e(getName(), "initVideoFile: init Video File Response. Timeout. " + result.respCode.getCode());
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                default:
                    // 服务器错误
                    LogUtil.e(getName(), "initVideoFile: init Video File Response. Server error. " + result.respCode.getCode());
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;
            }

        } else {
            // Reached when shareFile is null or was marked FAILED because the file did not exist.
            resultCode = TransactionCode.COMPRESSED_FILE_NOT_EXSIT;
        }

        return resultCode;
    }

    /**
     * Fills shareFile.partList with each part's number, offset, size and md5. An existing
     * non-empty list is kept as is, so parts are computed at most once per FShareFile.
     */
    private TransactionCode preparePartList(FShareFile shareFile) {
        TransactionCode resultCode;
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else if (shareFile.partList != null && !shareFile.partList.isEmpty()) {
            LogUtil.i(getName(), "PrepareFSharePart: Already has part list.");
            resultCode = TransactionCode.SUCCESS;
        } else {
            // 开始分包和计算MD5
            List<PartMd5> partMd5s = BosFileUtil.getPartMd5List(shareFile);
            // A null or empty split is reported as PREPARE_PARTS_ERROR rather than thrown, so
            // doWork simply returns it.
            if (partMd5s == null || partMd5s.isEmpty()) {
                LogUtil.i(getName(), "PrepareFSharePart: Can not get part list.");
                resultCode = TransactionCode.PREPARE_PARTS_ERROR;
            } else {
                List<FShareFilePart> parts = new ArrayList<>();
                for (PartMd5 partMd5 : partMd5s) {
                    // Only number, md5, start and size are known here; sign is added by signPart
                    // and etag by uploadPart.
                    FShareFilePart part = new FShareFilePart(partMd5.getPartNumber());
                    part.setMd5(partMd5.getMd5());
                    part.setStart(partMd5.getPartStart());
                    part.setSize(partMd5.getPartSize());
                    parts.add(part);
                }
                shareFile.partList = parts;

                resultCode = TransactionCode.SUCCESS;
                LogUtil.i(getName(), "PrepareFSharePart: Init part list success.");
            }
        }
        return resultCode;
    }

    /**
     * Requests an upload signature for a single part. On success it saves the signature on the
     * part and sets shareFile.url, which uploadPart needs.
     */
    private TransactionCode signPart(FShareFile shareFile, FShareFilePart part) {
        TransactionCode resultCode;
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else {
            // 构造请求参数
            List<FSharePart> shareParts = new ArrayList<>();
            // The request holds exactly this one part, so a valid reply must also list exactly one
            // sign result.
            FSharePart shareSend = new FSharePart();
            shareSend.partNum = part.getNum();
            shareSend.bmd5 = part.getMd5();
            shareParts.add(shareSend);

            VideoGetUploadPartSignLoader loader = new VideoGetUploadPartSignLoader(shareFile.fileId,
                    BosHostConfig.getBosHost(), shareFile.uploadId, shareParts);
            VideoGetUploadPartSignProcessor processor = new VideoGetUploadPartSignProcessor(loader);
            fileShareLoaders.add(processor);
            VideoUploadPartSignResult signResult = (VideoUploadPartSignResult) processor.getResult();

            if (loader.canceled) {
                if (isPaused()) {
                    resultCode = TransactionCode.PAUSED;
                    return resultCode;
                } else if (isCancelled()) {
                    resultCode = TransactionCode.CANCELLED;
                    return resultCode;
                }
            }
            if (signResult == null) {
                throw new FileTransactionNullPointerException(getName() + " get VideoGetUploadPartSignResponse error");
            }

            switch (signResult.respCode) {
                case OK:
                    // The reply is rejected when the number of sign results differs from the
                    // number of parts requested, or when it has no upload path.
                    if (signResult.signResults == null || signResult.signResults.isEmpty() ||
                            loader.parts == null || loader.parts.size() != signResult.signResults.size() ||
                            TextUtils.isEmpty(signResult.url)) {
                        // 服务器错误
                        LogUtil.e(getName(), "videoGroupUploadPartSign: Get Video Part Sign Response. Server error. " + signResult.respCode.getCode());
                        resultCode = TransactionCode.SERVER_ERROR;
                    } else {
                        // 请求成功
                        LogUtil.i(getName(), "videoGroupUploadPartSign: Get Video Part Sign Response. Success.");
                        // Overwritten on every part with the storage host URL plus the returned
                        // path; uploadPart reads whatever the latest sign call stored here.
                        shareFile.url = BosHostConfig.getBosUrl() + signResult.url;
                        FShareSignResult signInfo = null;
                        boolean found = false;
                        // Matched by part number rather than by position, so a reply that does not
                        // name this part ends in SERVER_ERROR even when its count is right.
                        for (FShareSignResult item : signResult.signResults) {
                            if (part.getNum() == item.partNum) {
                                signInfo = item;
                                found = true;
                                break;
                            }
                        }
                        if (found && signInfo != null && signInfo.sign != null && signInfo.sign.length() > 0) {
                            part.setSign(signInfo.sign);
                            //update sign for multipart
                            LogUtil.i(getName(), "videoGroupUploadPartSign: Save part sign: partNum=" + part.getNum() + " partSign:" + part.getSign());
                            resultCode = TransactionCode.SUCCESS;
                        } else {
                            resultCode = TransactionCode.SERVER_ERROR;
                        }
                    }
                    break;
                case SEND_TIMEOUT:
                    LogUtil.e(getName(), "videoGroupUploadPartSign: Get Video Part Sign Response. Timeout. " + signResult.respCode.getCode());
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                default:
                    // 服务器错误
                    LogUtil.e(getName(), "videoGroupUploadPartSign: Get Video Part Sign Response. Server error. " + signResult.respCode.getCode());
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;
            }
        }
        return resultCode;
    }

    /**
     * Sends one part's bytes to object storage using the sign obtained for it, and stores the
     * returned etag on the part. It also sets up a listener that reports this part's progress as a
     * share of the whole file.
     */
    private TransactionCode uploadPart(FShareFile shareFile, FShareFilePart part) {
        // 上传BOS
        TransactionCode resultCode;

        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else {
            if (shareFile.filePath == null || shareFile.filePath.length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartLoader error");
            }
            File file = new File(shareFile.filePath);
            // Any missing piece from the earlier steps (url, uploadId, sign, md5, offset or size)
            // throws, so signPart must have succeeded for this part first.
            if (!file.exists() || shareFile.url == null || shareFile.url.length() <= 0 || shareFile.uploadId == null
                    || shareFile.uploadId.length() <= 0 || part.getNum() == -1
                    || part.getSize() <= 0 || part.getStart() == -1 || part.getMd5() == null
                    || part.getMd5().length() <= 0 || part.getSign() == null || part.getSign().length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartLoader error");
            }

            BosUploadPartLoader loader = new BosUploadPartLoader(file, shareFile.url, shareFile.uploadId,
                    part.getNum(), part.getSize(), part.getStart(), part.getMd5(), part.getSign());
            LogUtil.i(getName(), "startUploadFile: " + loader.toString());

            // Progress is weighted by size. Each full part counts as 100 units and the last part
            // counts in proportion to the first part's size. All three stay 100 when there is a
            // single part.
            int totalPartsSize = 100;
            int lastPartScale = 100;
            int partSize = 100;
            if (shareFile.partList.size() > 1) {
                FShareFilePart part0 = shareFile.partList.get(0);
                long shareFileLastPartSize = shareFile.partList.get(shareFile.partList.size() - 1).getSize();
                // Example: three parts where the first is 5 MB and the last 2 MB give
                // lastPartScale 2*100/5 = 40 and totalPartsSize 100*2+40 = 240.
                lastPartScale = (int) (shareFileLastPartSize * 100L / part0.getSize());
                totalPartsSize = 100 * (shareFile.partList.size() - 1) + lastPartScale;
            }
            // Part numbers are compared with the list size, so with numbering from 1 this is the
            // last part and it gets the reduced weight.
            if (shareFile.partList.size() == part.getNum()) {
                partSize = lastPartScale;
            }

            // Where this part starts, in tenths of a percent. In the example above, part 2 starts
            // at (2-1)*100*1000/240 = 416, so nowPercent is 41. Part 1, or a part numbered 0,
            // starts at 0.
            int totalPercent = part.getNum() != 0 ? ((part.getNum() - 1) * 100 * 1000 / totalPartsSize) : 0;
            int nowPercent = totalPercent / 10;
            LogUtil.i(getName(), "startDownloadPart. totalPartsSize:" + totalPartsSize + " nowPartSize:" + partSize + " percent:" + nowPercent + " milli:" + totalPercent);

            BosUploadPartTask task = new BosUploadPartTask(loader);
            task.setProgressListener(new UploadProgressListener(nowPercent, totalPercent, partSize, totalPartsSize));
            // Registered so that a pause or cancel can stop the transfer through cancelSubTasks.
            bosLoaders.add(task);
            BosUploadPartResponse result = (BosUploadPartResponse) task.getResult();

            if (result == null) {
                throw new FileTransactionNullPointerException(getName() + "startUploadFile: init BOSUploadPartResponse error");
            }

            switch (result.respCode) {
                case SUCCESS:
                    // The etag is required because notifyMultipartUpload sends it back for each
                    // part to finish the upload.
                    if (result.etag == null || result.etag.length() <= 0) {
                        resultCode = TransactionCode.SERVER_ERROR;
                        LogUtil.i(getName(), "startUploadFile: get response server error. " + result.respCode);
                    } else {
                        part.setEtag(result.etag);
                        LogUtil.i(getName(), "startUploadFile: save etag: " + result.etag);
                        LogUtil.i(getName(), "startUploadFile: get response success. " + result.respCode);
                        resultCode = TransactionCode.SUCCESS;
                    }
                    break;
                case SEND_TIMEOUT:
                    LogUtil.i(getName(), "startUploadFile: get response timeout. " + result.respCode);
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                default:
                    LogUtil.i(getName(), "startUploadFile: get response server error. " + result.respCode);
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;
            }
        }
        return resultCode;
    }

    /**
     * Tells the server that every part is uploaded, sending each part's number and etag in
     * partList order, so that the server can finish the upload identified by fileId and uploadId.
     */
    private TransactionCode notifyMultipartUpload(FShareFile shareFile) {
        // 通知上传完成
        TransactionCode resultCode;
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else {
            List<FShareCompletePart> completeParts = new ArrayList<>();
            for (FShareFilePart part : shareFile.partList) {
                FShareCompletePart completePart = new FShareCompletePart();
                completePart.etag = part.getEtag();
                completePart.partNum = part.getNum();
                completeParts.add(completePart);
            }
            // An empty part list or missing ids throws instead of returning a code.
            if (completeParts.isEmpty() || shareFile.targetId <= 0 ||
                    shareFile.fileId == null || shareFile.fileId.length() <= 0 || shareFile.uploadId == null || shareFile.uploadId.length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "videoNotifyMultipartUpload: init init videoNotifyMultipartUploadLoader error");
            }

            VideoNotifyMultiplePartUploadLoader loader = new VideoNotifyMultiplePartUploadLoader(shareFile.fileId, shareFile.uploadId, completeParts);
            VideoNotifyMultiplePartUploadProcessor processor = new VideoNotifyMultiplePartUploadProcessor(loader);
            fileShareLoaders.add(processor);
            VideoNotifyResult result = (VideoNotifyResult) processor.getResult();

            // Same cancel handling as the other requests: a cancelled loader becomes PAUSED or
            // CANCELLED according to the transaction flag.
            if (loader.canceled) {
                if (isPaused()) {
                    resultCode = TransactionCode.PAUSED;
                    return resultCode;
                } else if (isCancelled()) {
                    resultCode = TransactionCode.CANCELLED;
                    return resultCode;
                }
            }
            if (result == null) {
                throw new FileTransactionNullPointerException(getName() + "videoNotifyMultipartUpload: init videoNotifyMultipartUploadResponse error");
            }

            switch (result.respCode) {
                case OK:
                    LogUtil.i(getName(), "videoNotifyMultipartUpload:  success. " + result.respCode);
                    resultCode = TransactionCode.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    LogUtil.i(getName(), "videoNotifyMultipartUpload:  timeout. " + result.respCode);
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                default:
                    LogUtil.i(getName(), "videoNotifyMultipartUpload:  server error. " + result.respCode);
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;
            }
        }
        return resultCode;
    }

    /**
     * Shares an uploaded file to its target. It is static and does not check the pause or cancel
     * flags. Its processor is not added to fileShareLoaders, so cancelSubTasks cannot stop this
     * call.
     */
    public static TransactionCode shareVideoFile(FShareFile shareFile) {
        TransactionCode resultCode;
        // Missing identity, a FAILED file or a non-positive target returns ERROR rather than
        // throwing; only missing name, size or hashes throw.
        if (shareFile == null || TextUtils.isEmpty(shareFile.fileId) || shareFile.status == FileStatus.FAILED || shareFile.targetId <= 0) {
            resultCode = TransactionCode.ERROR;
        } else {
            if (shareFile.fileName == null || shareFile.fileName.length() <= 0 || shareFile.fileSize <= 0 ||
                    shareFile.md5 == null || shareFile.md5.length() <= 0 || TextUtils.isEmpty(shareFile.bmd5)) {
                throw new FileTransactionNullPointerException("VideoUploadMultiplePartTransaction init VideoShareResponse error");
            }

            VideoShareLoader loader = new VideoShareLoader(shareFile);
            VideoShareProcessor processor = new VideoShareProcessor(loader);
            VideoShareResult result = (VideoShareResult) processor.getResult();
            if (result == null) {
                throw new FileTransactionNullPointerException("VideoUploadMultiplePartTransaction get VideoShareResponse error");
            }
            LogUtil.i("VideoUploadMultiplePartTransaction", "video share: " + result.toString());

            switch (result.respCode) {
                case OK:
                    resultCode = TransactionCode.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    LogUtil.e("VideoUploadMultiplePartTransaction", "video share: video share. Timeout. " + result.respCode.getCode());
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                default:
                    // 服务器错误
                    LogUtil.e("VideoUploadMultiplePartTransaction", "video share: video share. Server error. " + result.respCode.getCode());
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;
            }
        }
        return resultCode;
    }

    @Override
    public String getName() {
        return "VideoUploadMultiplePartTransaction";
    }

    /**
     * Cancels every registered request and part transfer when the transaction is paused or
     * cancelled. The steps then see their loader's canceled flag and return PAUSED or CANCELLED.
     * The two branches do the same thing.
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
            // 取消fileShareLoader
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask task : fileShareLoaders) {
                    task.cancel();
                }
            }
            // 取消BOSLoader
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable cancelable : bosLoaders) {
                    cancelable.cancel();
                }
            }
        }
    }

    /**
     * Turns the byte progress of one part into overall percent of the file and notifies the
     * transaction's listeners only when the whole-percent value goes up.
     */
    private class UploadProgressListener implements BosProgressListener {
        /**
         * The last whole percent reported. It starts at the part's starting percent, so nothing is
         * reported until progress passes that point.
         */
        private int percent;
        /**
         * The part's starting point in tenths of a percent, as computed in uploadPart.
         */
        private final int baseOffset;
        /**
         * This part's weight: 100, or lastPartScale for the last part.
         */
        private final int partScale;
        /**
         * The weight of all parts together (totalPartsSize); the onProgress parameter with the
         * same name is the part's byte size.
         */
        private final int totalSize;


        UploadProgressListener(int percent, int baseOffset, int partScale, int totalSize) {
            this.percent = percent;
            this.baseOffset = baseOffset;
            this.partScale = partScale;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long uploadSize, long totalSize) {
            // Calls where the uploaded bytes exceed the part's total are ignored.
            if (totalSize >= uploadSize) {
                //Scale as total percent
                int newPercent = baseOffset + (int) (uploadSize * 1000 * partScale / totalSize / this.totalSize);
                newPercent = newPercent / 10;
                // Equal or lower values are dropped, so listeners only ever see increasing
                // percentages.
                if (newPercent > percent) {
                    percent = newPercent;
                    LogUtil.i(getName(), "upload progress: " + percent);
                    // notify listeners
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
}
