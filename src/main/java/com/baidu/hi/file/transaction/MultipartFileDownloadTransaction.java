/*
 * Downloads a shared file into the app's download directory in parts and records it as a transfer
 * in the local database. doWork runs the steps in a fixed order. prepareLocalFile settles the
 * local path and the database row. prepareParts builds the part list, or trims it on resume, and
 * splitPartLists groups the parts by network type. Each group gets one download signature from
 * fetchDownloadSign before downloadPart fetches its parts. The shared FShareFile carries the path,
 * url, parts and signs from step to step, and PartProgressListener sends progress to the
 * registered FShareProgressListeners.
 */
package com.baidu.hi.file.transaction;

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
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.response.TopicGetDownloadSignResponse;
import com.baidu.hi.file.fileshare.task.TopicGetDownloadSignTask;
import com.baidu.hi.file.fileshare.loader.TopicGetDownloadSignLoader;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 文件下载事务
 * </p>
 */
public class MultipartFileDownloadTransaction extends FileTransaction {
    
    // 文件名
    private String fileName;
    // 文件类型
    private String fileType;
    // 文件ID
    private String fileId;
    // 文件大小
    private long fileSize;
    // 目标ID
    private long targetId;
    // 目标类型
    private int targetType;
    // 所有者ID
    private long ownerId;
    // 文件作用域
    private String shareKey;
    // 断点续传标志
    private boolean resume = false;
    // 文件下载对象
    private FShareFile fshareFile;

    /**
     * Keeps the given FShareFile; when it is null, doWork builds one from this class's own fields
     * instead. resume switches prepareLocalFile, prepareParts and splitPartLists to their
     * continue-from-disk branches.
     */
    public MultipartFileDownloadTransaction(FShareFile fShareFile, boolean resume) {
        fshareFile = fShareFile;
        this.resume = resume;
    }

    /**
     * Returns the first code that is not SUCCESS unchanged, so PAUSED, CANCELLED, ALREADY_EXIST
     * and every error code end the run at the step that produced them. The file size on disk is
     * compared only after every group has been downloaded.
     */
    @Override
    public TransactionCode doWork() {
        FShareFile fShareFile;
        if (fshareFile == null) {
            fShareFile = createFShareFile(fileName, fileType, fileId, fileSize, targetId, targetType, ownerId, shareKey);
        } else {
            fShareFile = fshareFile;
        }

        // 格式化上报内容
        fillReport(true, fShareFile);
        // A resumed run is tagged in its report with its own transfer type before any step runs.
        if (resume) {
            fShareFile.report.setTransferType(5);
        }

        // Step01: 预处理本地文件
        TransactionCode step01 = prepareLocalFile(fShareFile);
        if (step01 != TransactionCode.SUCCESS) {
            return step01;
        }

        // 准备分片
        TransactionCode step02 = prepareParts(fShareFile);
        if (step02 != TransactionCode.SUCCESS) {
            return step02;
        }

        // isFirst is true only for the first group's signature request, which fetchDownloadSign
        // sends as 0; every later group sends 1.
        boolean isFirst = true;
        for (List<FShareFilePart> subFilePartList : splitPartLists(fShareFile)) {
            // Step02: 请求签名
            TransactionCode step03 = fetchDownloadSign(fShareFile, subFilePartList, isFirst);
            if (step03 != TransactionCode.SUCCESS) {
                return step03;
            }
            isFirst = false;

            // A failed part ends both loops and its code is returned, so the later parts and
            // groups are not requested.
            boolean needRelease = false;
            TransactionCode step04 = TransactionCode.SUCCESS;
            for (FShareFilePart partToBeDownloaded : subFilePartList) {
                step04 = downloadPart(fShareFile, partToBeDownloaded);
                if (step04 != TransactionCode.SUCCESS) {
                    needRelease = true;
                    break;
                }
            }
            if (needRelease) {
                return step04;
            }
        }

        TransactionCode step05 = validateFile(fShareFile);
        if (step05 != TransactionCode.SUCCESS) {
            return step05;
        }

        return TransactionCode.SUCCESS;
    }

    @Override
    public String getName() {
        return "TopicDownloadMultipartFileTransaction";
    }

    /**
     * Left empty, so pause and cancel take effect only at the next isPaused or isCancelled check
     * inside a step.
     */
    @Override
    public void cancelSubTasks() {
    }

    /**
     * 构建文件下载对象
     *
     * @return 文件下载对象
     */
    private FShareFile createFShareFile(String fileName, String fileType, String fileId, long fileSize, long targetId, int targetType, long ownerId, String specificShareKey) {
        // 文件全局对象
        FShareFile fShareFile = new FShareFile();

        fShareFile.targetId = targetId;
        fShareFile.targetType = targetType;
        fShareFile.fileId = fileId;
        fShareFile.ownerId = ownerId;
        fShareFile.shareKey = specificShareKey;

        // The stored name is fileName with fileType appended unchanged, and the local path is
        // built from that combined name, so buildLocalPath can throw here.
        fShareFile.fileName = fileName + fileType;
        fShareFile.filePath = buildLocalPath(fShareFile.fileName);
        String mimeType = FileUtil.getExtension(fileType);
        fShareFile.fileType = FileTypeMatcher.getFileType(mimeType);
        fShareFile.loadType = FileLoadType.DOWNLOAD;
        // url stays null until fetchDownloadSign stores the signed address.
        fShareFile.url = null;
        fShareFile.fileSize = fileSize;
        fShareFile.status = FileStatus.PENDING;

        LogUtil.i(getName(), "prepareDownloadFShareFile: " + fShareFile.toString());
        return fShareFile;
    }

    /**
     * 构建下载目录内的本地文件路径
     *
     * @param name 文件名
     * @return 本地文件路径
     */
    private String buildLocalPath(String name) {
        // The returned path is the plain concatenation; canonical paths are used only for the
        // containment check below.
        String path = Constant.FILE_DOWNLOAD_DIR + name;
        try {
            String dirPath = new File(Constant.FILE_DOWNLOAD_DIR).getCanonicalPath();
            // Adding the separator makes the prefix test match whole directories, so a sibling
            // directory whose name merely starts with the download directory's name does not pass.
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            String targetPath = new File(path).getCanonicalPath();
            // A name that resolves outside the download directory, for example through "..", makes
            // this method throw instead of returning a path.
            if (!targetPath.startsWith(dirPath)) {
                throw new FileTransactionNullPointerException(getName()
                        + "buildLocalPath: invalid file name");
            }
        } catch (IOException e) {
            // A failure to resolve the canonical path also becomes an unchecked exception, so the
            // caller never gets a path.
            throw new FileTransactionNullPointerException(getName()
                    + "buildLocalPath: can not resolve file path");
        }
        return path;
    }

    /**
     * 预处理本地文件
     *
     * @param fShareFile 文件下载对象
     * @return 处理结果
     */
    private TransactionCode prepareLocalFile(final FShareFile fShareFile) {
        // 暂停事务检查
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        
        // 事务取消检查
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        
        // 检查本地文件路径
        fShareFile.filePath = buildLocalPath(fShareFile.fileName);
        
        // 检查本地文件是否存在
        File file = new File(fShareFile.filePath);
        if (file.exists()) {

            // On resume an existing file is kept, and only a file already at full size ends the
            // run with ALREADY_EXIST; any other length continues so that prepareParts can skip the
            // parts already present.
            if (resume) {
                // 比较本地文件大小与全局文件无误
                if (file.length() == fShareFile.fileSize) {
                    return TransactionCode.ALREADY_EXIST;
                }
            } else {
                // 重命名逻辑
                if ( BosFileUtil.renameIfExists(fShareFile)) {
                    // Listeners get filePath as it stands after renameIfExists returned true.
                    if (getListeners() != null) {

                        for (FShareProgressListener progressListener : getListeners()) {
                            if (progressListener != null) {

                                // RENAMED is sent through onFinish with the new path, but the run
                                // itself continues and downloads to that path.
                                progressListener.onFinish(TransactionCode.RENAMED, fShareFile.filePath);

                            }
                        }
                    }
                }
            }

        } else {
            // With no file on disk, the database row for this file id is given the current path.
            FileDbManager.getInstance().updatePath(fShareFile.fileId, fShareFile.filePath);
        }

        // An existing row for the file id is reused and claimed by this transaction's hashCode. An
        // empty file id always takes the insert branch.
        if (!TextUtils.isEmpty(fShareFile.fileId) && FileDbManager.getInstance().queryByFid(fShareFile.fileId) != null) {
            LogUtil.e("TopicDownloadMultipartFileTransaction", "---renameFShareFile--DB Already");
            //记录当前下载任务id
            FileDbManager.getInstance().updateTaskHash(fShareFile.fileId, this.hashCode());
        } else {
            LogUtil.e("TopicDownloadMultipartFileTransaction", "---renameFShareFile--add DB");
            // 构建下载对象

            TransferRecord transferRecord = new TransferRecord();
            // gid is filled with the target id, so it holds the same value as targetId.
            transferRecord.setGid(fShareFile.targetId);
            transferRecord.setOwnerId(fShareFile.ownerId);
            transferRecord.setTargetId(fShareFile.targetId);
            transferRecord.setFid(fShareFile.fileId);
            transferRecord.setStatus(1);
            transferRecord.setTransferType(2);
            transferRecord.setPath(fShareFile.filePath);
            transferRecord.setName(fShareFile.fileName);
            transferRecord.setOwnerName(fShareFile.ownerName);
            transferRecord.setTargetType(fShareFile.targetType);
            transferRecord.setTime(System.currentTimeMillis());
            transferRecord.setSize(fShareFile.fileSize);
            transferRecord.setShareKey(fShareFile.shareKey);
            transferRecord.setTaskHash(this.hashCode());
            // The new row is then posted on the application event bus together with the file id,
            // share key, size and a timestamp.
            FileDbManager.getInstance().insert(transferRecord);

            long when = System.currentTimeMillis();
            HiApplication.getEventBus().post(
                    new FileAddTransferingEvent(fShareFile.fileId, fShareFile.shareKey, fShareFile.fileSize,
                                               1, when,
                            2, transferRecord));
        }

        return TransactionCode.SUCCESS;
    }

    /**
     * 检查文件分片完整性
     *
     * @param fShareFile 文件下载对象
     * @return 处理结果
     */
    TransactionCode prepareParts(final FShareFile fShareFile) {

        // 暂停事务检查
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }

        // 事务取消检查
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        // A part list that is already present is kept. On resume, whole parts already on disk are
        // skipped (downloadedParts). resumeParts is a subList view of partList.
        if (fShareFile.partList != null && !fShareFile.partList.isEmpty()) {
            if (resume) {
                int needGetPart = downloadedParts(fShareFile.filePath, fShareFile.fileSize);
                // needGetPart must lie between 0 and the part count, or subList throws
                // IndexOutOfBoundsException.
                fShareFile.resumeParts = fShareFile.partList.subList(needGetPart,fShareFile.partList.size());
            }
            LogUtil.i(getName(), "prepareFShareFileParts: Already has part list.");
            return TransactionCode.SUCCESS;
        }

        // Parts are 262144 bytes. The split size and the divisor in downloadedParts must stay
        // equal, or resume starts at the wrong part.
        List<FShareFilePart> partList = BosFileUtil.splitParts(fShareFile.fileSize, 262144);

        // A null or empty split result returns PREPARE_PARTS_ERROR, which stops doWork before any
        // signature is requested.
        boolean isPartListReady = (partList != null && !partList.isEmpty());
        if (isPartListReady) {
            fShareFile.partList = partList;
            LogUtil.i(getName(), "prepareFShareFileParts: Init part list success.");
            if (resume) {
                // An equal size never reaches this point, because prepareLocalFile already returned
                // ALREADY_EXIST.
                int needGetPart = downloadedParts(fShareFile.filePath, fShareFile.fileSize);
                fShareFile.resumeParts = fShareFile.partList.subList(needGetPart,fShareFile.partList.size());
            }
            return TransactionCode.SUCCESS;
        } else {
            LogUtil.i(getName(), "prepareDownloadFShareFile: Can not get part list.");
            return TransactionCode.PREPARE_PARTS_ERROR;
        }
    }

    /**
     * 确定文件分片组
     *
     * @param fShareFile 文件下载对象
     * @return 文件分片组
     */
    private List<List<FShareFilePart>> splitPartLists(FShareFile fShareFile) {
        // Both checks throw rather than return a code, so doWork ends with an exception.
        if (HiApplication.context == null) {
            throw new FileTransactionNullPointerException(getName()
                    + "prepareSubFilePartLists: Can not get context");
        }

        if (fShareFile == null || (fShareFile.partList == null || fShareFile.partList.isEmpty())) {
            throw new FileTransactionNullPointerException(getName()
                    + "prepareSubFilePartLists: can not get Part List");
        }

        List<List<FShareFilePart>> subFilePartsList = new ArrayList<>();

        // 按照网络状态进行分组
        int groupSize = 2;
        // Group size follows the network type: 10 parts on Wi-Fi, 5 on 4G, 1 on 2G and 2 for any
        // other type. Each signature covers one group.
        BOSNetworkTypeUtil.NetworkType networkType = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);
        switch (networkType) {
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

        // On resume this groups resumeParts, which prepareParts must have set; a fresh run groups
        // the whole partList.
        if(resume) {
            int partSize = fShareFile.resumeParts.size();
            // groupCount rounds up: 23 parts at group size 5 give 4 full groups plus one more, so
            // 5 groups.
            int groupCount = partSize / groupSize;
            if (partSize % groupSize != 0) {
                ++groupCount;
            }

            for (int i = 0; i < groupCount; ++i) {
                int fromIndex = i * groupSize;
                // toIndex is really a length, either the full group size or the remainder; for 23
                // parts at size 5 the last group spans indices 20 to 23, which is three parts.
                int toIndex = partSize - fromIndex > groupSize ? groupSize : partSize - fromIndex;
                // The groups are subList views, so signs set on a group land on the same part
                // objects that partList holds.
                List<FShareFilePart> subPartList = fShareFile.resumeParts.subList(fromIndex, fromIndex + toIndex);

                subFilePartsList.add(subPartList);

                String msg = "prepareSubFilePartLists: resumePartList Sublist "
                        + subPartList.toString();
                LogUtil.i(getName(), msg);
            }
        }else {
            int partSize = fShareFile.partList.size();
            int groupCount = partSize / groupSize;
            if (partSize % groupSize != 0) {
                ++groupCount;
            }

            for (int i = 0; i < groupCount; ++i) {
                int fromIndex = i * groupSize;
                int toIndex = partSize - fromIndex > groupSize ? groupSize : partSize - fromIndex;
                List<FShareFilePart> subPartList = fShareFile.partList.subList(fromIndex, fromIndex + toIndex);

                subFilePartsList.add(subPartList);

                String msg = "prepareSubFilePartLists: partList Sublist "
                        + subPartList.toString();
                LogUtil.i(getName(), msg);
            }
        }

        return subFilePartsList;
    }

    /**
     * 请求签名
     *
     * @param fShareFile 文件下载对象
     * @return 请求结果
     */
    private TransactionCode fetchDownloadSign(FShareFile fShareFile, List<FShareFilePart> subFilePartList, boolean isFirst) {

        // 暂停事务检查
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }

        // 事务取消检查
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        // A missing share id, a non-positive target id or an empty file id throws instead of
        // returning an error code.
        if (fShareFile == null || fShareFile.shareId == -1 || fShareFile.targetId <= 0 || fShareFile.fileId == null || fShareFile.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName()
                    + "getTopicDownloadSign: init TopicGetDownloadSignLoader error");
        }

        markStartTime();

        // 构建请求内容
        TopicGetDownloadSignLoader fileShareDownloadSignLoader = new TopicGetDownloadSignLoader(fShareFile.shareId,
                                                             fShareFile.targetId, fShareFile.fileId,
                isFirst ? 0 : 1,
                BosHostConfig.getBosHost());
        LogUtil.i(getName(), "getTopicDownloadSign: " + fileShareDownloadSignLoader.toString());

        // 请求下载签名
        TopicGetDownloadSignTask fileShareDownloadSignTask = new TopicGetDownloadSignTask(fileShareDownloadSignLoader);
        // The task is kept in fileShareLoaders, where an overriding cancelSubTasks can cancel it.
        fileShareLoaders.add(fileShareDownloadSignTask);

        // getResult blocks until the response arrives. A null response is reported as ERROR and
        // then thrown.
        TopicGetDownloadSignResponse response = (TopicGetDownloadSignResponse) fileShareDownloadSignTask.getResult();
        if (response == null) {
            String msg = "init TopicGetDownloadSignResponse error";
            reportFileShareResult(3, FShareRespCode.ERROR, msg, fShareFile.report,
                                  fileShareDownloadSignLoader, fileShareDownloadSignTask);

            throw new FileTransactionNullPointerException(getName()
                    + "getTopicDownloadSign: init TopicGetDownloadSignProcessor error");
        }

        // The raw server code is kept in shareErrorCode whatever the outcome.
        shareErrorCode = response.respCode.getCode();
        TransactionCode transactionCode = TransactionCode.SUCCESS;
        String msg = "";
        switch (response.respCode) {
            case OK:
                msg = "getTopicDownloadSign: get response success. " + response.respCode;
                LogUtil.i(getName(), msg);

                // An OK response that lacks either the sign or the url is treated as SERVER_ERROR.
                if (response.sign == null || response.sign.length() <= 0
                        || response.url == null || response.url.length() <= 0) {
                    transactionCode = TransactionCode.SERVER_ERROR;
                    break;
                }

                // url is overwritten for every group, so each group's parts are fetched from the
                // address that came with that group's own sign.
                fShareFile.url = BosHostConfig.getBosUrl() + response.url;

                // Every part in this group gets the same sign; parts of later groups stay unsigned
                // until their own request.
                for (FShareFilePart fShareFilePart : subFilePartList) {
                    fShareFilePart.setSign(response.sign);
                }

                transactionCode = TransactionCode.SUCCESS;
                break;

            case FILE_NOEXIST:
                msg = "getTopicDownloadSign: get response file not existed on server. " + response.respCode;
                LogUtil.e(getName(), msg);
                transactionCode = TransactionCode.NOT_EXISTED;
                break;

            case SEND_TIMEOUT:
                msg = "getTopicDownloadSign: get response timeout. " + response.respCode;
                LogUtil.e(getName(), msg);
                transactionCode = TransactionCode.TIMEOUT;
                break;

            case GET_NETWORK_ERROR:
                msg = "getTopicDownloadSign: get response network error. " + response.respCode;
                LogUtil.e(getName(), msg);
                transactionCode = TransactionCode.NETWORK_ERROR;
                break;
            case BDUSS_EXPIRE:
                msg = "getTopicDownloadSign: get response BDUSS_EXPIRE. " + response.respCode;
                LogUtil.e(getName(), msg);
                transactionCode = TransactionCode.BDUSS_ERROR;
                break;

            default:
                msg = "getTopicDownloadSign: get response server error. " + response.respCode;
                LogUtil.e(getName(), msg);
                transactionCode = TransactionCode.SERVER_ERROR;
                break;
        }
        // Every non-null response is reported once, with its message, before the mapped code is
        // returned.
        reportFileShareResult(3, response.respCode, msg, fShareFile.report, fileShareDownloadSignLoader, fileShareDownloadSignTask);
        return transactionCode;
    }

    /**
     * 下载文件分片
     *
     * @param fShareFile 文件下载对象
     * @param partToBeDownloaded 文件分片
     * @return 下载结果
     */
    TransactionCode downloadPart(FShareFile fShareFile, FShareFilePart partToBeDownloaded) {

        // 暂停事务检查
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
    
        // 事务取消检查
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        // Requires that fetchDownloadSign has run for this part. The path, url and sign must be
        // non-empty, and the part must have a start and a positive size.
        if (fShareFile.filePath == null
                || fShareFile.filePath.length() <= 0
                || fShareFile.url == null
                || fShareFile.url.length() <= 0
                || partToBeDownloaded.getStart() == -1
                || partToBeDownloaded.getSize() <= 0
                || partToBeDownloaded.getSign() == null
                || partToBeDownloaded.getSign().length() <= 0) {

            throw new FileTransactionNullPointerException(getName()
                    + "startDownloadPart: init BOSDownloadLoader error");
        } else {
            markStartTime();

            BosDownloadLoader bosDownloadLoader = new BosDownloadLoader(fShareFile.filePath, fShareFile.url,
                                                                        partToBeDownloaded.getStart(),
                                                                        partToBeDownloaded.getSize(),
                                                                        partToBeDownloaded.getSign());
            
            int partSize = fShareFile.partList.size();

            // Progress is weighted in hundredths of a full part. Each full part weighs 100, and
            // the last part weighs its size relative to the first. With 3 parts whose first is
            // 262144 bytes and last 131072, nowPartSize is 50 and totalPartsSize is 250; a single
            // part weighs 100 of 100.
            int totalPartsSize = 100;
            int nowPartSize = 100;
            if (partSize > 1) {
                nowPartSize = (int)(fShareFile.partList.get(partSize - 1).getSize()*100/fShareFile.partList.get(0).getSize());
                totalPartsSize = nowPartSize + 100*(partSize-1);
            }

            // The last part's weight is used only when this part's number equals the part count;
            // every other part weighs 100.
            if(partSize != partToBeDownloaded.getNum()){
                nowPartSize = 100;
            }
            // milliBase is the share of all earlier parts, in tenths of a percent. For part 2 of
            // the example, 100000 * 1 / 250 = 400, so this part's progress starts at 40%.
            int previousNum = (partToBeDownloaded.getNum()==0)?0:(partToBeDownloaded.getNum()-1);
            int milliBase = 100000 * previousNum / totalPartsSize;

            int basePercent = milliBase / 10;
            LogUtil.i(getName(), "startDownloadPart. totalPartsSize:"+(totalPartsSize)
                            +" nowPartSize:"+(nowPartSize)
                            +" percent:"+(basePercent)
                            +" milli:"+(milliBase));

            BOSDownloadProcessor downloadProcessor = new BOSDownloadProcessor(bosDownloadLoader);
            PartProgressListener listener = new PartProgressListener(basePercent,milliBase,nowPartSize,totalPartsSize);
            downloadProcessor.setProgressListener(listener);

            // getResult blocks until the part is done. A null response is reported as ERROR and
            // then thrown.
            BosDownloadResponse response = (BosDownloadResponse) downloadProcessor.getResult();

            // 检查响应内容非空
            if (response == null) {
                reportBosResult(BosRespCode.ERROR, "startDownloadPart: init BOSDownloadResponse error",
                        fShareFile.report, bosDownloadLoader, downloadProcessor);
                throw new FileTransactionNullPointerException(getName()
                        + "startDownloadPart: init BOSDownloadResponse error");
            } else {
                // bosResponseCode keeps the raw code. PART_SUCCESS and SUCCESS both count as
                // success, timeout and network errors map to their own codes, and every other code
                // maps to SERVER_ERROR.
                bosResponseCode = response.respCode.getCode();
                TransactionCode transactionCode = TransactionCode.SUCCESS;
                String msg = "";
                switch (response.respCode) {
                    case PART_SUCCESS:
                    case SUCCESS:
                        msg = "startDownloadPart: get response success. " + response.respCode;
                        LogUtil.i(getName(), msg);
                        transactionCode = TransactionCode.SUCCESS;
                        break;
                    case SEND_TIMEOUT:
                        msg = "startDownloadPart: get response timeout. " + response.respCode;
                        LogUtil.e(getName(), msg);
                        transactionCode = TransactionCode.TIMEOUT;
                        break;
                    case GET_NETWORK_ERROR:
                        msg = "startDownloadPart: get response network error. " + response.respCode;
                        LogUtil.e(getName(), msg);
                        transactionCode = TransactionCode.NETWORK_ERROR;
                        break;
                    default:
                        msg = "startDownloadPart: get response server error. " + response.respCode;
                        LogUtil.e(getName(), msg);
                        transactionCode = TransactionCode.SERVER_ERROR;
                        break;
                }

                reportBosResult(response.respCode, msg, fShareFile.report, bosDownloadLoader, downloadProcessor);
                return transactionCode;
            }
        }
    }

    /**
     * 最后检查本地文件大小
     *
     * @param fShareFile 文件下载对象
     */
    private TransactionCode validateFile(FShareFile fShareFile){
        // Invalid arguments throw, including a non-positive fileSize.
        if(fShareFile == null || fShareFile.filePath == null || fShareFile.filePath.length() == 0 || fShareFile.fileSize <= 0){
            throw new FileTransactionNullPointerException(getName()
                    + "validateFile: param error");
        }

        File file = new File(fShareFile.filePath);
        // Only an exact length match succeeds; a missing, shorter or longer file gives
        // LOCAL_GET_FILE_ERROR.
        if (file.exists()) {
            long length = file.length();
            LogUtil.e("TopicDownloadMultipartFileTransaction",
                    "---validateFile--" + length + "|" + fShareFile.fileSize);
            if (length == fShareFile.fileSize) {
                return TransactionCode.SUCCESS;
            }
        }

        return TransactionCode.LOCAL_GET_FILE_ERROR;
    }

    /**
     * Maps one part's byte progress onto whole-file progress in tenths of a percent, using the
     * weights computed in downloadPart. Listeners are notified only when the whole percent grows.
     */
    private class PartProgressListener implements BosProgressListener {

        /**
         * Highest percent this listener has reported so far. Each part gets a new listener, so the
         * count starts at 0 again for every part.
         */
        private int percent = 0;

        private final int milliBase;
        private final int nowPartSize;
        private final int totalPartsSize;

        PartProgressListener(int percent, final int milliBase, final int  nowPartSize, final int totalPartsSize) {
            this.milliBase = milliBase;
            this.nowPartSize = nowPartSize;
            this.totalPartsSize = totalPartsSize;
        }

        @Override
        public void onProgress(long downSize, long sumSize) {
            // Callbacks that report more bytes downloaded than the total are ignored.
            if (sumSize >= downSize) {
                // For part 2 of the example at half done, 1000 * 0.5 * 100 / 250 = 200, plus
                // milliBase 400, gives 600, which is 60%. When the last part completes, 1000 * 50
                // / 250 = 200 plus 800 reaches 1000, which is 100%.
                int fileCurrentProgress = (int) (1000*downSize*nowPartSize /sumSize /totalPartsSize) +milliBase;
                int currentPercent = fileCurrentProgress/10;
                if(currentPercent > percent) {
                    percent = currentPercent;

                    if (getListeners() != null) {
                        for (FShareProgressListener progressListener : getListeners()) {
                            if (progressListener != null) {
                                progressListener.onProgress(percent);
                            }
                        }
                    }
                }
            }
        }
    }
}
