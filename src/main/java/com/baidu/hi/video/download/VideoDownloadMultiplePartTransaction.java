/*
 * Downloads a video in fixed-size parts into a local file and then copies the finished file to a
 * new name. doWork runs the stages in a fixed order: prepare the local path, split the file into
 * parts, group the parts into batches, and for each batch fetch a download sign and then download
 * its parts one by one. Finally it checks the file length and records the new path on the
 * VideoEntity. Each stage checks the pause and cancel flags first and returns early with the
 * matching code. Each running request is registered in fileShareLoaders or bosLoaders so that
 * cancelSubTasks can stop it.
 */
package com.baidu.hi.video.download;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.processor.BOSDownloadProcessor;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.io.FileCopier;
import com.baidu.hi.file.transaction.FileTransaction;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.loader.VideoGetDownloadSignLoader;
import com.baidu.hi.video.processor.VideoGetDownloadSignProcessor;
import com.baidu.hi.video.result.VideoSignResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every failure surfaces either as a TransactionCode returned from doWork or as a
 * FileTransactionNullPointerException thrown when a required value is missing.
 */
public class VideoDownloadMultiplePartTransaction extends FileTransaction {

    /**
     * Download parameters taken from the constructor; createDownloadFile copies them into a new
     * FShareFile when no shareFile is already set.
     */
    private long targetId = 0;
    private int targetType = 0;
    private String fileId = "";
    private long fileSize = 0;
    private long senderId = 0;
    private String shareCode = "";
    private String fileName = "";
    private String fileType = "";

    /**
     * When non-null, doWork reuses this record, with its path and part list, instead of building a
     * new one.
     */
    private FShareFile shareFile = null;
    /**
     * Switches the local-file and part stages from rename-on-clash to continuing an existing
     * partial file.
     */
    private boolean resuming = false;

    /**
     * Receives the final local path and download state once finalizeFile succeeds.
     */
    private VideoEntity message;

    public VideoDownloadMultiplePartTransaction(String fileName, String fileType, String fileId, long fileSize, long targetId,
                                         int targetType, long senderId, String shareCode, VideoEntity message) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileId = fileId;
        this.fileSize = fileSize;

        this.targetId = targetId;
        this.targetType = targetType;
        this.senderId = senderId;
        this.shareCode = shareCode;
        this.message = message;
    }

    /**
     * The first non-SUCCESS code from any stage is returned at once, so later stages run only
     * after every earlier stage has succeeded.
     */
    @Override
    public TransactionCode doWork() {
        TransactionCode result;

        FShareFile shareFile;

        if (this.shareFile == null)
            shareFile = createDownloadFile(fileName, fileType, fileId, fileSize, targetId, targetType, senderId, shareCode);
        else
            shareFile = this.shareFile;

        result = prepareLocalFile(shareFile, message);
        if (result != TransactionCode.SUCCESS) return result;

        result = prepareParts(shareFile);
        if (result != TransactionCode.SUCCESS) return result;

        // Every batch shares one sign request, so the batch size set by the network type also sets
        // how many parts each sign covers.
        List<List<FShareFilePart>> partsList = buildSubPartLists(shareFile);

        // Only the first batch's sign request is made with isFirst true; every later batch passes
        // false.
        boolean getSign = true;
        for (List<FShareFilePart> myPartList : partsList) {
            if (getSign) {
                result = fetchDownloadSign(shareFile, myPartList, true);
                if (result != TransactionCode.SUCCESS) return result;
                getSign = false;
            } else {
                result = fetchDownloadSign(shareFile, myPartList, false);
                if (result != TransactionCode.SUCCESS) return result;
            }

            // Parts in a batch download one after another, and a single failing part aborts the
            // rest of the file.
            for (final FShareFilePart part : myPartList) {
                result = downloadPart(shareFile, part);
                if (result != TransactionCode.SUCCESS) {
                    return result;
                }
            }
        }

        // This is reached even when there are no batches at all, for example when resuming with
        // zero remaining parts, so the length check there decides the result.
        result = finalizeFile(shareFile, message);
        return result;
    }

    /**
     * Builds a PENDING download record for a file under the video download directory, with the
     * file type taken from the normalised extension.
     */
    private FShareFile createDownloadFile(String fileName, String fileType, String fileId, long fileSize,
                                     long targetId, int targetType, long senderId, String shareCode) {
        FShareFile shareFile = new FShareFile();

        shareFile.targetId = targetId;
        shareFile.targetType = targetType;
        shareFile.fileId = fileId;
        shareFile.ownerId = senderId;
        shareFile.shareKey = shareCode;
        // localFileName strips any directory part, so the joined name plus extension always ends
        // up directly inside VIDEO_DOWNLOAD_DIR.
        shareFile.fileName = localFileName(fileName + "." + fileType);
        shareFile.filePath = Constant.VIDEO_DOWNLOAD_DIR + shareFile.fileName;
        shareFile.fileType = FileTypeMatcher.getFileType(FileUtil.normalizeExtension(fileType));
        shareFile.loadType = FileLoadType.DOWNLOAD;
        shareFile.extra = null;
        shareFile.fileSize = fileSize;
        shareFile.status = FileStatus.PENDING;

        LogUtil.i(getName(), "prepareDownloadFShareFile: " + shareFile.toString());
        return shareFile;
    }

    /**
     * Picks the local path and resolves a clash with an existing file before any network request.
     * The PAUSED check comes before CANCELLED, so PAUSED wins when both flags are set.
     */
    private TransactionCode prepareLocalFile(FShareFile shareFile, VideoEntity videoEntity) {
        TransactionCode result;
        if (isPaused()) {
            result = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            result = TransactionCode.CANCELLED;
        } else {

            // A reused shareFile may arrive without a path, so one is rebuilt from its file name.
            if (shareFile.filePath == null || shareFile.filePath.length() == 0) {
                shareFile.filePath = Constant.VIDEO_DOWNLOAD_DIR + localFileName(shareFile.fileName);
            }

            File localFile = new File(shareFile.filePath);

            if (localFile.exists()) {
                // A partial file is kept for resuming, but a file that already has the full
                // expected size ends the transaction with ALREADY_EXIST and no download.
                if (resuming) {
                    if (localFile.length() == shareFile.fileSize) {
                        return TransactionCode.ALREADY_EXIST;
                    }
                } else {
                    // When not resuming, renameIfExists may change shareFile.filePath. Listeners
                    // are told RENAMED with the new path only when it reports true.
                    if (BosFileUtil.renameIfExists(shareFile)
                            && getListeners() != null) {
                        for (FShareProgressListener listener : getListeners()) {
                            if (listener != null)
                                listener.onFinish(TransactionCode.RENAMED,shareFile.filePath);
                        }
                    }
                }
            } else {
                // The database path is recorded only for a file that does not exist yet.
                FileDbManager.getInstance().updatePath(shareFile.fileId, shareFile.filePath);
            }

            result = TransactionCode.SUCCESS;
        }

        return result;
    }

    /**
     * Ensures shareFile.partList holds the file split into 262144-byte parts. When resuming, it
     * also sets resumeParts to the parts not yet fully on disk.
     */
    TransactionCode prepareParts(FShareFile shareFile) {
        TransactionCode result;

        if (isPaused()) {
            result = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            result = TransactionCode.CANCELLED;
        } else {
            // An existing part list, for example on a reused shareFile, is kept as is and only the
            // resume slice is recomputed.
            if (shareFile.partList != null && !shareFile.partList.isEmpty()) {
                if (resuming) {
                    // The resume index is the count of whole parts already on disk. For example, a
                    // 600000-byte local file gives 600000 / 262144 = 2, so downloading restarts at
                    // part index 2 and the partial third part is fetched again.
                    int beginindex = 0;
                    File localFile = new File(shareFile.filePath);
                    if (localFile.exists()) {
                        long rangeBegin = localFile.length();
                        if (rangeBegin > 0)
                            beginindex = (int) (rangeBegin / 262144);
                    }
                    // subList returns a view backed by partList, so resumeParts always reflects
                    // the same part objects.
                    shareFile.resumeParts = shareFile.partList.subList(beginindex, shareFile.partList.size());
                }
                LogUtil.i(getName(), "prepareFShareFileParts: Already has part list.");
                result = TransactionCode.SUCCESS;
            } else {
                // A null or empty split, such as for a zero-size file, fails this stage with
                // PREPARE_PARTS_ERROR.
                List<FShareFilePart> partList = BosFileUtil.splitParts(shareFile.fileSize, 262144);
                if (partList != null && !partList.isEmpty()) {
                    shareFile.partList = partList;
                    LogUtil.i(getName(), "prepareFShareFileParts: Init part list success.");
                    if (resuming) {
                        int beginindex = 0;
                        File localFile = new File(shareFile.filePath);
                        if (localFile.exists()) {
                            long rangeBegin = localFile.length();
                            if (rangeBegin > 0)
                                beginindex = (int) (rangeBegin / 262144);
                        }
                        shareFile.resumeParts = shareFile.partList.subList(beginindex, shareFile.partList.size());
                    }
                    result = TransactionCode.SUCCESS;
                } else {
                    LogUtil.i(getName(), "prepareDownloadFShareFile: Can not get part list.");
                    result = TransactionCode.PREPARE_PARTS_ERROR;
                }
            }
        }

        return result;
    }

    /**
     * Cuts the part list, or resumeParts when resuming, into consecutive batches. The batch length
     * depends on the current network type. It throws when there is no application context or no
     * part list.
     */
    private List<List<FShareFilePart>> buildSubPartLists(FShareFile shareFile) {
        if (HiApplication.context == null)
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: Can not get context");

        if (shareFile == null
                || shareFile.partList == null || shareFile.partList.isEmpty())
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: can not get Part List");

        List<List<FShareFilePart>> result = new ArrayList<>();
        // maxRequests is the number of parts per batch: 10 on Wi-Fi, 5 on 4G, 1 on 2G and 2 on any
        // other network type.
        int maxRequests = 2;

        BOSNetworkTypeUtil.NetworkType networkType = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);
        switch (networkType) {
            case TYPE_WIFI: {
                maxRequests = 10;
                break;
            }
            case TYPE_4G: {
                maxRequests = 5;
                break;
            }
            case TYPE_2G: {
                maxRequests = 1;
                break;
            }
            default: {
                break;
            }
        }

        if (resuming) {
            int maxSize = shareFile.resumeParts.size();

            // The batch count is the ceiling of parts / batch length. For example, 23 parts on 4G
            // gives 23 / 5 = 4, plus 1 for the remainder of 3, so 5 batches.
            int requests = maxSize / maxRequests;
            if ((maxSize % maxRequests) != 0)
                requests++;

            for (int j = 0; j < requests; ++j) {
                // childnum first holds the batch's start index and is then replaced by its length:
                // the full batch length, or whatever is left for the last batch. With 23 parts and
                // 5 per batch, j = 4 starts at 20 and takes 3.
                int childnum = (j * maxRequests);
                if (maxRequests < (maxSize - childnum))
                    childnum = maxRequests;
                else
                    childnum = maxSize - childnum;

                // These batches are views over resumeParts, so signs set on them land on the
                // shared part objects.
                List<FShareFilePart> subList = shareFile.resumeParts.subList(j * maxRequests, j * maxRequests + childnum);
                result.add(subList);
                LogUtil.i(getName(), "prepareSubFilePartLists: resumePartList Sublist " + subList.toString());
            }
        } else {
            int maxSize = shareFile.partList.size();

            int requests = maxSize / maxRequests;
            if ((maxSize % maxRequests) != 0)
                requests++;

            for (int j = 0; j < requests; ++j) {
                int childnum = (j * maxRequests);
                if (maxRequests < (maxSize - childnum))
                    childnum = maxRequests;
                else
                    childnum = maxSize - childnum;

                List<FShareFilePart> subList = shareFile.partList.subList(j * maxRequests, j * maxRequests + childnum);
                result.add(subList);
                LogUtil.i(getName(), "prepareSubFilePartLists: partList Sublist " + subList.toString());
            }
        }

        return result;
    }

    /**
     * Requests a download sign and path for the file and applies them to one batch. On OK with a
     * non-empty sign and url, the method sets shareFile.url to the BOS base URL plus the returned
     * path and gives every part in the batch that sign. Each later batch overwrites shareFile.url.
     */
    private TransactionCode fetchDownloadSign(FShareFile shareFile, List<FShareFilePart> subPartList, boolean isFirst) {
        TransactionCode result;

        if (isPaused()) {
            result = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            result = TransactionCode.CANCELLED;
        } else {

            // An ownerId of -1 or an empty fileId means the request cannot be built, so this
            // throws instead of returning a code.
            if (shareFile == null
                    || shareFile.ownerId == -1
                    || shareFile.fileId == null || shareFile.fileId.length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "getVideoDownloadSign: init VideoGetDownloadSignLoader error");
            }

            VideoGetDownloadSignLoader downloadSignLoader
                    = new VideoGetDownloadSignLoader(shareFile.ownerId, shareFile.targetId, shareFile.fileId,
                    BosHostConfig.getBosHost());

            VideoGetDownloadSignProcessor downloadSignProcessor =
                    new VideoGetDownloadSignProcessor(downloadSignLoader);
            // Registering the processor lets cancelSubTasks cancel this sign request while
            // getResult is pending.
            fileShareLoaders.add(downloadSignProcessor);

            VideoSignResult getDownloadSignResponse = (VideoSignResult) downloadSignProcessor.getResult();

            // the request may have been interrupted by a pause or cancel
            if (downloadSignLoader.canceled) {
                // If the loader was cancelled while neither flag is set, the code falls through to
                // the response handling below.
                if (isPaused()) {
                    return TransactionCode.PAUSED;
                } else if (isCancelled()) {
                    return TransactionCode.CANCELLED;
                }
            }

            if (getDownloadSignResponse == null) {
                throw new FileTransactionNullPointerException(getName() + "getVideoDownloadSign: init VideoGetDownloadSignProcessor error");
            }

            // The raw server code is kept in shareErrorCode even when it maps to a generic
            // TransactionCode.
            shareErrorCode = getDownloadSignResponse.respCode.getCode();

            switch (getDownloadSignResponse.respCode) {
                case OK: {
                    LogUtil.i(getName(),
                            "getVideoDownloadSign: get response success. " + getDownloadSignResponse.respCode);
                    // An OK response without both sign and url is treated as SERVER_ERROR.
                    if (getDownloadSignResponse.sign == null || getDownloadSignResponse.sign.length() <= 0
                            || getDownloadSignResponse.url == null || getDownloadSignResponse.url.length() <= 0) {
                        result = TransactionCode.SERVER_ERROR;
                    } else {
                        shareFile.url = BosHostConfig.getBosUrl() + getDownloadSignResponse.url;
                        for (FShareFilePart part : subPartList)
                            part.setSign(getDownloadSignResponse.sign);

                        return TransactionCode.SUCCESS;
                    }
                    break;
                }
                case FILE_NOEXIST: {
                    LogUtil.i(getName(),
                            "getVideoDownloadSign: get response file not existed on server. " + getDownloadSignResponse.respCode);
                    result = TransactionCode.NOT_EXISTED;
                    break;
                }
                case SHARE_EXPIRATION: {
                    LogUtil.i(getName(),
                            "getVideoDownloadSign: get response file share expiration on server. " + getDownloadSignResponse.respCode);
                    result = TransactionCode.SHARE_EXPIRATION;
                    break;
                }
                case SEND_TIMEOUT: {
                    LogUtil.i(getName(),
                            "getVideoDownloadSign: get response timeout. " + getDownloadSignResponse.respCode);
                    result = TransactionCode.TIMEOUT;
                    break;
                }
                case GET_NETWORK_ERROR: {
                    LogUtil.i(getName(),
                            "getVideoDownloadSign: get response network error. " + getDownloadSignResponse.respCode);
                    result = TransactionCode.NETWORK_ERROR;
                    break;
                }
                default: {
                    LogUtil.i(getName(),
                            "getVideoDownloadSign: get response server error. " + getDownloadSignResponse.respCode);
                    result = TransactionCode.SERVER_ERROR;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Downloads one signed part into the local file at the part's start offset. Progress is
     * reported through a DownloadProgressListener built from the part's place in the whole file.
     * Every response is mapped to a TransactionCode.
     */
    TransactionCode downloadPart(FShareFile shareFile, FShareFilePart part) {
        TransactionCode result;
        if (isPaused()) {
            result = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            result = TransactionCode.CANCELLED;
        } else {
            // The part must already have a sign from fetchDownloadSign and the file a url, or this
            // throws.
            if (shareFile.filePath == null || shareFile.filePath.length() <= 0
                    || shareFile.url == null || shareFile.url.length() <= 0
                    || part.getStart() == -1
                    || part.getSize() <= 0
                    || part.getSign() == null || part.getSign().length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadLoader error");
            }

            BosDownloadLoader downloadLoader
                    = new BosDownloadLoader(shareFile.filePath, shareFile.url, part.getStart(),
                    part.getSize(), part.getSign());

            // Progress weights use 100 units for a full part. When there is one part, both the
            // part and the total weigh 100.
            int totalPartsSize = 100;
            int nowPartSize = 100;
            int totalParts = shareFile.partList.size();

            // the last part may be smaller than the others, weight it by its size
            if (totalParts > 1) {
                // The last part is weighted by its size relative to the first. For example, with 5
                // parts where the last is 131072 bytes, nowPartSize = 100 * 131072 / 262144 = 50
                // and totalPartsSize = 50 + 400 = 450.
                nowPartSize = (int) (100 * shareFile.partList.get(totalParts - 1).getSize()
                        / shareFile.partList.get(0).getSize());
                totalPartsSize = nowPartSize + 100 * (totalParts - 1);
            }

            // Part numbers are compared with the part count, so only the part whose number equals
            // the count keeps the reduced weight; all others count 100.
            if (totalParts != part.getNum()) {
                nowPartSize = 100;
            }

            // num is the count of parts before this one; a part number of 0 is treated like the
            // first part.
            int num = 0;
            if (part.getNum() != 0) {
                num = part.getNum() - 1;
            }

            // milliPercent is the progress before this part in tenths of a percent. For part 5 of
            // the example above, num = 4, so 400000 / 450 = 888, and percent = 88.
            int milliPercent = num * 100000 / totalPartsSize;
            int percent = milliPercent / 10;
            LogUtil.i(getName(), "startDownloadPart. totalPartsSize:" + totalPartsSize
                    + " nowPartSize:" + nowPartSize
                    + " percent:" + percent
                    + " milli:" + milliPercent);
            BOSDownloadProcessor downloadProcessor
                    = new BOSDownloadProcessor(downloadLoader);

            // The listener starts from the percent already reached, so it reports only once
            // progress rises above that value.
            downloadProcessor.setProgressListener(new DownloadProgressListener(percent, milliPercent, nowPartSize, totalPartsSize));
            bosLoaders.add(downloadProcessor);

            BosDownloadResponse response = (BosDownloadResponse) downloadProcessor.getResult();

            // Pause and cancel are checked after the request returns and before the response, so
            // an interrupted part reports PAUSED or CANCELLED, not a network error.
            if (isPaused()) {
                return TransactionCode.PAUSED;
            } else if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }

            if (response == null) {
                bosLoaders.remove(downloadProcessor);
                throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadResponse error");
            }

            // The raw storage response code is kept in bosResponseCode for callers to inspect.
            bosResponseCode = response.respCode.getCode();

            switch (response.respCode) {
                case SUCCESS:
                case PART_SUCCESS: {
                    LogUtil.i(getName(),
                            "startDownloadPart: get response success. " + response.respCode);
                    // Every branch removes the finished processor, so bosLoaders holds only
                    // requests still running when cancelSubTasks is called.
                    bosLoaders.remove(downloadProcessor);
                    result = TransactionCode.SUCCESS;
                    break;
                }
                case SEND_TIMEOUT: {
                    LogUtil.i(getName(),
                            "startDownloadPart: get response timeout. " + response.respCode);
                    bosLoaders.remove(downloadProcessor);
                    result = TransactionCode.TIMEOUT;
                    break;
                }
                case GET_NETWORK_ERROR: {
                    LogUtil.i(getName(),
                            "startDownloadPart: get response network error. " + response.respCode);
                    bosLoaders.remove(downloadProcessor);
                    result = TransactionCode.NETWORK_ERROR;
                    break;
                }
                default: {
                    LogUtil.i(getName(),
                            "startDownloadPart: get response server error. " + response.respCode);
                    bosLoaders.remove(downloadProcessor);
                    result = TransactionCode.SERVER_ERROR;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Accepts the download only when the local file exists and its length equals the expected
     * fileSize. It then copies the file to a new .mp4 path and points shareFile and the
     * VideoEntity at it. Any other length returns LOCAL_GET_FILE_ERROR.
     */
    private TransactionCode finalizeFile(FShareFile shareFile, VideoEntity videoEntity) {
        if (shareFile == null || shareFile.filePath == null
                || shareFile.filePath.length() == 0
                || shareFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException(getName() + "validateFile: param error");
        }

        File localFile = new File(shareFile.filePath);

        if (localFile.exists() && localFile.length() == shareFile.fileSize) {
            //更换文件名
            String oldPath = shareFile.filePath;
            // The new name is the current time in milliseconds followed by the entity's videoKey,
            // which keeps it different from the part-download file name.
            String newPath = Constant.VIDEO_DOWNLOAD_DIR + System.currentTimeMillis() + videoEntity.videoKey + ".mp4";
            FileCopier.copy(oldPath, newPath, true);
            shareFile.filePath = newPath;
            videoEntity.localPath = shareFile.filePath;
            videoEntity.downloadState = 1;
            return TransactionCode.SUCCESS;
        } else {
            return TransactionCode.LOCAL_GET_FILE_ERROR;
        }
    }

    @Override
    public String getName() {
        return "VideoDownloadMultiplePartTransaction";
    }

    /**
     * Reduces a name to its last path segment, treating both slash kinds as separators, so
     * "a\\b/c.mp4" becomes "c.mp4". A null name, an empty segment, "." or ".." throws, so a path
     * built from the result stays in the download directory.
     */
    private String localFileName(String name) {
        String base = name == null ? "" : new File(name.replace('\\', '/')).getName();
        if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
            throw new FileTransactionNullPointerException(getName() + "localFileName: invalid file name");
        }
        return base;
    }



    /**
     * Cancels every registered sign request and part download when the transaction is paused or
     * cancelled. Each blocked stage then sees the flag and returns PAUSED or CANCELLED.
     */
    @Override
    public void cancelSubTasks() {
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask task : fileShareLoaders)
                    task.cancel();
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable task : bosLoaders)
                    task.cancel();
            }
        }

        if (isCancelled()) {
            //cancelled
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask task : fileShareLoaders)
                    task.cancel();
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable task : bosLoaders)
                    task.cancel();
            }
        }
    }

    /**
     * Converts one part's byte progress into a whole-file percentage using the weights computed in
     * downloadPart. Listeners are notified only when that percentage grows.
     */
    private class DownloadProgressListener implements BosProgressListener {
        /**
         * The last percentage reported, which starts at the percent reached before this part.
         */
        private int percent;

        /**
         * The progress in tenths of a percent before this part; it is added to the part's own
         * share before dividing by 10.
         */
        private final int baseOffset;
        private final int partSize;
        private final int totalSize;

        DownloadProgressListener(int percent, int base, int part, int total) {
            this.percent = percent;
            this.baseOffset = base;
            this.partSize = part;
            this.totalSize = total;
        }

        /**
         * Reports are skipped when current exceeds total.
         */
        @Override
        public void onProgress(long current, long total) {
            if (total >= current) {
                // Scales this part's fraction by its weight over the total weight, in tenths of a
                // percent. For the 50-unit last part at half-way, 0.5 * 1000 * 50 / 450 = 55, and
                // 55 + 888 = 943, which gives 94.
                int testPercent = ((int) (current * 1000 * partSize / total / totalSize) + baseOffset) / 10;

                if (testPercent > percent) {
                    percent = testPercent;
                    LogUtil.i(getName(), "Download Progress: " + percent);

                    if (null != getListeners()) {
                        for (FShareProgressListener listener : getListeners()) {
                            if (null != listener)
                                listener.onProgress(percent);
                        }
                    }
                }
            }
        }
    }
}
