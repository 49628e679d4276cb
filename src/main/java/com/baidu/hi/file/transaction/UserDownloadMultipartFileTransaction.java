/*
 * Downloads one shared file into the app's download directory in parts, either from the start or
 * by resuming a partial local file. doWork runs the steps in order: build or reuse the FShareFile,
 * check the local file and register a transfer record, split the file into 262144-byte parts, and
 * group the parts by network type. For each group it then fetches a download sign and URL and
 * downloads every part in that group, and at the end it compares the file's length with the
 * expected size. The first step that returns anything but SUCCESS ends the run with that code. The
 * sign and part processors are kept in fileShareLoaders and bosLoaders, so cancelSubTasks can
 * interrupt a request that is in progress.
 */
package com.baidu.hi.file.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.bos.processor.BOSDownloadProcessor;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.response.FileSignResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.processor.FileSignProcessor;
import com.baidu.hi.file.fileshare.loader.FileSignLoader;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance runs one download; the resuming flag fixed at construction decides whether an
 * existing local file is kept and continued or renamed aside.
 */
public class UserDownloadMultipartFileTransaction extends FileTransaction {

    /**
     * When true, the report is marked as a resumed transfer, a local file of the full size ends
     * the run as ALREADY_EXIST, and only the parts after those already on disk are fetched.
     */
    private boolean resuming = false;

    /**
     * Download description from the caller; when null, doWork builds a new one from the fields
     * below.
     */
    private FShareFile shareFile;

    /**
     * This field and the ones down to shareKey are passed to prepareDownloadFile and are read only
     * when shareFile is null.
     */
    private String fileName;

    private String fileType;

    private String fileId;

    private long fileSize;

    private long targetId;

    private int targetType;

    private long sessionKey;

    private String shareKey;

    /**
     * Turns byte progress within one part into a whole-file percentage for the listeners. Offset
     * and fraction are both kept in per-mille (0 to 1000) and divided by 10 only at the end, so
     * integer division loses less.
     */
    private class DownloadProgressListener implements BosProgressListener {

        /**
         * Per-mille of the whole file covered by the parts before this one, as computed in
         * downloadPart.
         */
        private final int baseOffset;
        /**
         * Weight of this part: 100 for a full part, or for the last part its size as a percentage
         * of the first part.
         */
        private final int partSize;
        /**
         * Sum of the weights of all parts, so partSize / totalSize is this part's share of the
         * file.
         */
        private final int totalSize ;
        /**
         * Highest percent sent so far; listeners hear only increases, so reported progress within
         * a part never goes backwards.
         */
        private int percent = 0;

        DownloadProgressListener(int percent, int progress, int partSize, int totalSize) {
            this.baseOffset = progress;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long writtenBytes, long totalBytes) {
            LogUtil.i("UserDownloadMultipartFileTransaction", "onProgress:  writtenBytes:" + writtenBytes + " totalBytes:" + totalBytes);
            int temp = 0;
            // Skips callbacks whose written count exceeds the total, which would push the value
            // past this part's share.
            if (totalBytes >= writtenBytes) {
                // With partSize 50, totalSize 250, baseOffset 800 and half the part written:
                // 131072*50*1000/262144 = 25000, then /250 = 100, plus 800 gives 900, and /10
                // gives 90 percent.
                temp = (int) ((writtenBytes * partSize * 1000 / totalBytes / totalSize) + baseOffset)/10;
                if (temp > this.percent) {
                    this.percent = temp;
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

    public UserDownloadMultipartFileTransaction(FShareFile shareFile, boolean resuming) {
        this.shareFile = shareFile;
        this.resuming = resuming;
    }

    /**
     * Returns the first non-SUCCESS code from any step, or SUCCESS after validation; the
     * exceptions that the steps throw are not caught here.
     */
    @Override
    public TransactionCode doWork() {
        // step#1: 创建FShareFile文件
        FShareFile downloadFile;

        if (this.shareFile == null) {
            downloadFile = prepareDownloadFile(fileName, fileType, fileId, fileSize, targetId, targetType, sessionKey, shareKey);
        } else {
            downloadFile = shareFile;
        }
        // The report is filled before any check, so even a run that stops early has report data.
        fillReport(true, downloadFile);
        if(resuming){
            downloadFile.report.setTransferType(5);
        }
        //step#1-1: 检查本地文件是否存在
        TransactionCode code = checkLocalFile(downloadFile);
        // ALREADY_EXIST, PAUSED and CANCELLED from the local check also end the run here, before
        // any network request.
        if (code != TransactionCode.SUCCESS ) {
            return code;
        }
        // step#2: 准备文件节点列表
        code = prepareParts(downloadFile);
        if (code != TransactionCode.SUCCESS) {
            return code;
        }
        // step#3: 对节点列表分组处理
        List<List<FShareFilePart>> partListGroups = splitPartLists(downloadFile);

        // step#4: 通过网络下载文件
        boolean firstPartList = true;
        // One sign request is made per group, and the sign and URL it returns apply only to that
        // group's parts. The grouped parts are the file's own part objects, so the sign is stored
        // on them directly.
        for (List<FShareFilePart> partList : partListGroups) {
            // download sign
            code = fetchDownloadSign(downloadFile, partList, firstPartList);
            if (code != TransactionCode.SUCCESS) {
                return code;
            }
            firstPartList = false;

            // download part list
            for (FShareFilePart part : partList) {
                code = downloadPart(downloadFile, part);
                if (code != TransactionCode.SUCCESS) {
                    return code;
                }
            }
        }

        // step#5: 检验保存文件
        code = validateFile(downloadFile);
        // Even when every part reports success, a final length mismatch turns the run into
        // LOCAL_GET_FILE_ERROR.
        if (code != TransactionCode.SUCCESS) {
            return code;
        }
        return TransactionCode.SUCCESS;
    }

    /**
     * fileName comes without an extension and fileType supplies it: "report" with "pdf" gives
     * "report.pdf". The extension is normalized and mapped to a file-type category, and sign and
     * extra start empty, so a sign must be fetched before any part is downloaded.
     */
    private FShareFile prepareDownloadFile(String fileName, String fileType, String fileId, long fileSize, long targetId, int targetType, long sessionKey, String shareKey) {
        FShareFile file = new FShareFile();
        file.targetId = targetId;
        file.targetType = targetType;
        file.fileId = fileId;
        file.sessionKey = sessionKey;
        file.shareKey = shareKey;
        file.fileName = fileName + "." + fileType;
        // checkLocalFile rebuilds this same path from fileName, so caller-supplied and built files
        // both end up in the download directory.
        file.filePath = buildDownloadPath(file.fileName);
        // setFileType
        file.fileType = FileTypeMatcher.getFileType(FileUtil.normalizeExtension(fileType));
        file.loadType = FileLoadType.DOWNLOAD;
        // initial the signCache as null
        file.sign = null;
        // initial the extraInfo as null
        file.extra = null;
        file.fileSize = fileSize;
        file.status = FileStatus.PENDING;
        LogUtil.i(getName(), "prepareDownloadFShareFile: " + file.toString());
        return file;
    }
    
    /**
     * Resolves the target path, handles a file already on disk, and makes sure a database transfer
     * record for this fileId points at this transaction.
     */
    private TransactionCode checkLocalFile(FShareFile file) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // Rebuilt from the name on every run, so any earlier filePath on a caller-supplied
        // FShareFile is replaced by the download-directory path.
        file.filePath = buildDownloadPath(file.fileName);
        File localFile = new File(file.filePath);
        if (localFile.exists()) {
            // When resuming, a file of exactly fileSize bytes counts as finished; a shorter or
            // longer file is left in place so its parts can be continued.
            if (resuming) {
                if (localFile.length() == file.fileSize) {
                    return TransactionCode.ALREADY_EXIST;
                }
            } else {
                // Listeners get file.filePath as it stands after BosFileUtil.renameIfExists has run.
                if (BosFileUtil.renameIfExists(file) && getListeners() != null) {
                    for (FShareProgressListener listener : getListeners()) {
                        if (listener != null) {
                            listener.onFinish(TransactionCode.RENAMED, file.filePath);
                        }
                    }
                }
            }
        } else {
            // No file on disk yet, so the stored record for this fileId is pointed at the path
            // about to be written.
            FileDbManager.getInstance().updatePath(file.fileId, file.filePath);
        }
        // An existing record only gets this transaction's hashCode as its task hash. Otherwise a
        // new record is inserted and announced on the event bus with the same status and transfer
        // type values.
        if (!TextUtils.isEmpty(file.fileId) && FileDbManager.getInstance().queryByFid(file.fileId) != null) {
            FileDbManager.getInstance().updateTaskHash(file.fileId, this.hashCode());
        } else {
            // gid and targetId both take file.targetId.
            TransferRecord transferRecord = new TransferRecord();
            transferRecord.setGid(file.targetId);
            transferRecord.setSessionKey(file.sessionKey );
            transferRecord.setTargetId(file.targetId);
            transferRecord.setFid(file.fileId);
            transferRecord.setStatus(1);
            transferRecord.setTransferType(2);
            transferRecord.setPath(file.filePath);
            transferRecord.setName(file.fileName);
            transferRecord.setMd5(file.md5);
            transferRecord.setTargetType(file.targetType);
            transferRecord.setTime(System.currentTimeMillis());
            transferRecord.setSize(file.fileSize);
            transferRecord.setShareKey(file.shareKey);
            transferRecord.setTaskHash(this.hashCode());
            FileDbManager.getInstance().insert(transferRecord);
            HiApplication.getEventBus().post(new FileAddTransferingEvent(file.fileId, file.shareKey, file.fileSize, 1,
                    System.currentTimeMillis(), 2, transferRecord));
        }
        return TransactionCode.SUCCESS;
    }

    /**
     * Parts are split only once per FShareFile, so a second run on the same file, for example
     * after a pause, reuses the existing list.
     */
    TransactionCode prepareParts(FShareFile file) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // has prepared already
        if (file.parts != null && !file.parts.isEmpty()) {
            // When resuming, resumeParts is a subList view that starts after the count
            // downloadedParts reports for the file on disk: with 10 parts and 4 reported done it
            // holds parts at indices 4 to 9.
            if (resuming) {
                int completedPartsCount = downloadedParts(file.filePath, file.fileSize);
                file.resumeParts = file.parts.subList(completedPartsCount, file.parts.size());
            }
            LogUtil.i(getName(), "prepareFShareFileParts: Already has part list.");
            return TransactionCode.SUCCESS;
        }

        // not prepared ever
        List<FShareFilePart> partList = BosFileUtil.splitParts(file.fileSize, 262144);
        // splitParts is asked for 262144-byte parts; a null or empty result fails with
        // PREPARE_PARTS_ERROR, so the resuming branch below never works on an empty list.
        if (partList != null && !partList.isEmpty()) {
            file.parts = partList;
            LogUtil.i(getName(), "prepareFShareFileParts: Init part list success.");
            if (resuming) {
                int completedPartsCount = downloadedParts(file.filePath, file.fileSize);
                file.resumeParts = file.parts.subList(completedPartsCount, file.parts.size());
            }
            return TransactionCode.SUCCESS;
        }
        LogUtil.i(getName(), "prepareDownloadFShareFile: Can not get part list.");
        return TransactionCode.PREPARE_PARTS_ERROR;
    }
    
    /**
     * 给定的节点list按网络类型拆分成小组
     */
    private List<List<FShareFilePart>> splitPartLists(FShareFile downloadFile) {

        // Throws FileTransactionNullPointerException, rather than returning a code, when the
        // application context or the part list is missing.
        Context context = HiApplication.context;
        if (context == null) {
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: Can not get context");
        }

        if (downloadFile == null || downloadFile.parts == null || downloadFile.parts.isEmpty()) {
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: can not get Part List");
        }
        
        List<List<FShareFilePart>> partListGroups = new ArrayList<List<FShareFilePart>>();
        // 每组节点数,未知网络类型时为2
        int groupSize = 2;
        // Faster networks get larger groups, so fewer sign requests are made for the same number
        // of parts.
        switch (BOSNetworkTypeUtil.getNetworkType(context)) {
        case TYPE_WIFI:
            groupSize = 10;
            break;
        case TYPE_4G:
            groupSize = 5;
            break;
        case TYPE_2G:
            groupSize = 1;
            break;
        default:
            break;
        }

        List<FShareFilePart> partList;
        // Resuming groups only resumeParts. An empty resumeParts gives no groups, so doWork goes
        // straight to validateFile.
        if (resuming) {
            partList = downloadFile.resumeParts;
            int allPartsNum = partList.size();
            // Ceiling division: 23 parts with groupSize 5 gives 23/5 = 4, and the remainder 3 adds
            // one more, making 5 groups.
            int partGroupNum = allPartsNum / groupSize;
            if (allPartsNum % groupSize != 0) {
                partGroupNum += 1;
            }
            int i;
            for (i = 0; i < partGroupNum; i++) {
                // Every group is full except possibly the last: for i = 4 above, 23 - 20 = 3, so
                // the last group is subList(20, 23).
                int size = groupSize < allPartsNum - i * groupSize ? groupSize : allPartsNum - i * groupSize;
                // Each group is a view over the same list, not a copy, so the part objects stay
                // shared with the file.
                List<FShareFilePart> subList = partList.subList(i * groupSize, i * groupSize + size);
                partListGroups.add(subList);
                LogUtil.i(getName(), "prepareSubFilePartLists: resumePartList Sublist " +subList.toString());
            }
        } else {
            partList = downloadFile.parts;
            int allPartsNum = partList.size();
            int partGroupNum = allPartsNum / groupSize;
            if (allPartsNum % groupSize != 0) {
                partGroupNum += 1;
            }

            int i;
            for (i = 0; i < partGroupNum; i++) {
                int size = groupSize < allPartsNum - i * groupSize ? groupSize : allPartsNum - i * groupSize;
                List<FShareFilePart> subList = partList.subList(i * groupSize, i * groupSize + size);
                partListGroups.add(subList);
                LogUtil.i(getName(), "prepareSubFilePartLists: partList Sublist " +subList.toString());
            }
        }

        return partListGroups;
    }

    /**
     * 获取文件下载票据和下载地址
     */
    private TransactionCode fetchDownloadSign(FShareFile downloadFile, List<FShareFilePart> downloadPartList, boolean first) {
        // Asks the file-share service for one sign and a relative URL, which are then used for a
        // whole group of parts.
        String reportMSG;
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // A uid of -1 or an empty fileId is thrown as an exception instead of being returned as a
        // code.
        if (downloadFile == null || downloadFile.uid == -1l
                || downloadFile.fileId == null || downloadFile.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "getFileDownloadSign: init UserGetDownloadSignLoader error");
        }

        markStartTime();
        long preloadTargetId = 0;
        // preloadTargetId stays 0 for target types 1 and 7 and is the target id for any other
        // type; the loader also receives targetId and targetType themselves.
        if (downloadFile.targetType != 1 && downloadFile.targetType != 7 ) {
            preloadTargetId = downloadFile.targetId;
        }

        // create the loader
        FileSignLoader loader = new FileSignLoader(downloadFile.uid, downloadFile.sessionKey, downloadFile.fileId, preloadTargetId, BosHostConfig.getBosHost(), downloadFile.targetId, downloadFile.targetType);
        LogUtil.i(getName(), "getFileDownloadSign: " + loader.toString());
        // create the processor
        FileSignProcessor processor = new FileSignProcessor(loader);
        // Registered in fileShareLoaders so cancelSubTasks can stop this request.
        fileShareLoaders.add(processor);
        FileSignResponse response = (FileSignResponse) processor.getResult();

        // After a cancelled request, a pause or cancel is returned before the response is
        // examined; if neither flag is set, the response is handled normally.
        if (loader.canceled) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }

        // A null response is still reported, as ERROR, before the exception is thrown.
        if (response == null) {
            reportFileShareResult(3, FShareRespCode.ERROR, "init UserGetDownloadSignReponse error", downloadFile.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + "getFileDownloadSign: init UserGetDownloadSignProcessor error");
        }


        // The raw service code is kept in the inherited shareErrorCode whatever the outcome.
        shareErrorCode = response.respCode.getCode();
        TransactionCode code;
        // get response and return result
        switch (response.respCode) {
            case OK:
                reportMSG = "getFileDownloadSign: get response success. " + response.respCode;
                LogUtil.i(getName(), reportMSG);
                // OK still fails as SERVER_ERROR when the sign or url is empty; the break skips
                // setting signs, but the result is reported below.
                if (response.sign == null || response.sign.length() <= 0 || response.url == null || response.url.length() <= 0) {
                    code = TransactionCode.SERVER_ERROR;
                    break;
                } else {
                    // Each group's response replaces the URL. The sign is then copied onto every
                    // part of the group, and downloadPart refuses a part without one.
                    downloadFile.url = BosHostConfig.getBosUrl() + response.url;
                }

                for (FShareFilePart part : downloadPartList) {
                    part.setSign(response.sign);
                }
                code = TransactionCode.SUCCESS;
                break;

            case FILE_NOEXIST:
            case DOUBLE_FILE_NOEXIST:
                reportMSG = "getFileDownloadSign: get response file not existed on server. " + response.respCode;
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.NOT_EXISTED;
                break;
            case SHARE_EXPIRATION:
                reportMSG = "getFileDownloadSign: get response file share expiration on server. " + response.respCode;
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.SHARE_EXPIRATION;
                break;
            case SEND_TIMEOUT:
                reportMSG = "getFileDownloadSign: get response timeout. " + response.respCode;
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.TIMEOUT;
                break;
            case GET_NETWORK_ERROR:
                reportMSG = "getFileDownloadSign: get response network error. " + response.respCode;
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.NETWORK_ERROR;
                break;
            case BDUSS_EXPIRE:
                reportMSG = "getFileDownloadSign: get response BDUSS_EXPIRE. " + response.respCode.getCode();
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.BDUSS_ERROR;
                break;
            default:
                reportMSG = "getFileDownloadSign: get response server error. " + response.respCode;
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.SERVER_ERROR;
                break;
        }
        // 上报传输结果
        reportFileShareResult(3, response.respCode, reportMSG, downloadFile.report, loader, processor);
        // Any path that reaches the switch reports exactly once, with its message, before the code
        // is returned.
        return code;
    }

    /** 
     * 下载文件片
     */
    TransactionCode downloadPart(FShareFile downloadFile, FShareFilePart part) {
        // Fetches one part's byte range into the local file, using the URL and the part's sign
        // from the group request.
        String reportMSG;
        if (isPaused()) { 
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // A missing path or URL, an unset start, a non-positive size or an empty sign is thrown as
        // an exception, not returned as a code.
        if (downloadFile.filePath == null|| downloadFile.filePath.length() <= 0 
                || downloadFile.url == null || downloadFile.url.length() <= 0
                || part.getStart() == -1 || part.getSize() <= 0 || part.getSign() == null || part.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadLoader error");
        }
        //  Initialize Loader
        BosDownloadLoader loader = new BosDownloadLoader(downloadFile.filePath, downloadFile.url, part.getStart(), part.getSize(), part.getSign());
        // The timer starts only once the inputs have passed the check, so time spent validating is
        // not counted.
        markStartTime();

        // set process listener
        int totalPartsSize = 100;
        // Each full part weighs 100 and the last part weighs its size relative to the first. A
        // single part keeps both values at 100 and so covers the whole 0 to 1000 per-mille range.
        int nowPartSize = 100;
        int percent = 0;
        int milli = 0;
        int totalPart = downloadFile.parts.size();
        if (totalPart > 1) {
            // 最后一片相对首片的大小百分比
            nowPartSize = (int)(downloadFile.parts.get(totalPart-1).getSize() * 100 / downloadFile.parts.get(0).getSize());
            // With part sizes 262144, 262144 and 131072: nowPartSize = 131072*100/262144 = 50, and
            // totalPartsSize = 50 + 2*100 = 250.
            totalPartsSize = nowPartSize + (totalPart-1)*100;
        }
        int partNum = part.getNum();
        // Part numbers are taken as counting from 1: only the part whose number equals the part
        // count keeps the last-part weight, and every other part weighs 100.
        if (totalPart != partNum) {
            nowPartSize = 100;
        }
        // Part numbers 0 and 1 both give an offset of 0.
        if (partNum != 0) partNum--;
        // Part 3 of the example gives milli = 2*100000/250 = 800, so percent is 80, and its own
        // bytes add up to 200 more per-mille. Part 2 gives 400.
        milli = partNum * 100000/totalPartsSize;
        percent = milli/10;
        LogUtil.i(getName(), "startDownloadPart. totalPartsSize:" + totalPartsSize + " nowPartSize:" + nowPartSize + " percent:" + percent + " milli:" + milli);
        BOSDownloadProcessor processor = new BOSDownloadProcessor(loader);
        // The offset is built from the full part list even when resuming, so a resumed download
        // reports progress for the whole file, not only the remaining parts.
        processor.setProgressListener(new DownloadProgressListener(percent, milli, nowPartSize, totalPartsSize));
        // Registered so cancelSubTasks can stop this request; it is removed again after the result
        // is reported.
        bosLoaders.add(processor);
        BosDownloadResponse response = (BosDownloadResponse)processor.getResult();
        // A pause or cancel seen after the request returns takes priority over its response, and
        // nothing is reported in that case.
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        if (response == null) {
            // 上报传输结果
            reportBosResult(BosRespCode.ERROR, "startDownloadPart: init BOSDownloadResponse error", downloadFile.report, loader, processor);
            bosLoaders.remove(processor);
            throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadResponse error");
        }
        

        // The raw storage-service code is kept in the inherited bosResponseCode.
        bosResponseCode = response.respCode.getCode();
        TransactionCode code;
        // get response and return result
        switch (response.respCode) {
            // A full success and a partial success both count as this part being done.
            case SUCCESS :
            case PART_SUCCESS:
                reportMSG = "startDownloadPart: get response success. " + response.respCode;
                LogUtil.i(getName(), reportMSG);
                code = TransactionCode.SUCCESS;
                break;
            case SEND_TIMEOUT:
                reportMSG = "startDownloadPart: get response timeout. " + response.respCode;
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.TIMEOUT;
                break;
            case GET_NETWORK_ERROR:
                reportMSG = "startDownloadPart: get response network error. " + response.respCode;
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.NETWORK_ERROR;
                break;
            default:
                reportMSG = "startDownloadPart: get response server error. " + response.respCode;
                LogUtil.e(getName(), reportMSG);
                code = TransactionCode.SERVER_ERROR;
                break;
        }
        // 上报传输结果
        reportBosResult(response.respCode, reportMSG, downloadFile.report, loader, processor);
        // Removed only after reporting, so a cancel arriving in between can still reach this
        // processor.
        bosLoaders.remove(processor);
        
        return code;
    }
    
    /** 
     * 检验本地文件是否存在且大小一致
     */
    private TransactionCode validateFile(FShareFile downloadFile) {
        // Throws when the path is missing or the expected size is not positive. Otherwise it
        // succeeds only when the file exists with exactly fileSize bytes, so a short or oversized
        // file gives LOCAL_GET_FILE_ERROR.
        if (downloadFile == null || downloadFile.filePath == null || downloadFile.filePath.length() == 0 || downloadFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException(getName() + "validateFile: param error");
        }
        
        File file = new File(downloadFile.filePath);
        if (file.exists()) {
            long realFileLength = file.length();
            LogUtil.e("UserDownloadMultipartFileTransaction","--validateFile--" + realFileLength +"|" + downloadFile.fileSize);
            if (realFileLength == downloadFile.fileSize) {
                return TransactionCode.SUCCESS;
            }
        }
        return TransactionCode.LOCAL_GET_FILE_ERROR;
    }

    /**
     * Keeps only the last path component: "a/b.txt" becomes FILE_DOWNLOAD_DIR plus "b.txt", so a
     * name holding directories cannot place the file outside the download directory.
     */
    private static String buildDownloadPath(String fileName) {
        if (fileName == null) {
            return Constant.FILE_DOWNLOAD_DIR + fileName;
        }
        return Constant.FILE_DOWNLOAD_DIR + new File(fileName).getName();
    }

    @Override
    public String getName() {
        // Used as the log tag and as the prefix of every exception message in this class.
        return "UserDownloadMultipartFileTransaction";
    }

    /**
     * Cancels every registered sign and part processor when the transaction is paused or
     * cancelled, and does nothing if neither flag is set. The interrupted step then sees the flag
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
}
