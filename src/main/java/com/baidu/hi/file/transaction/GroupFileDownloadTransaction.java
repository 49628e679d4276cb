/*
 * Downloads a group-shared file in 262144-byte parts, with doWork running each step in order and
 * stopping at the first result other than SUCCESS. It first places the target under the download
 * directory and records it in the transfer database. It then builds the part list, dropping
 * leading parts already on disk when resuming, and groups the parts by network type. For each
 * group it fetches a sign and URL, then downloads that group's parts one by one. Progress goes to
 * listeners as a per-part weighted percentage, and the result is accepted only when the local
 * length equals the expected size.
 */
package com.baidu.hi.file.transaction;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.processor.BOSDownloadProcessor;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.loader.GroupGetDownloadSignLoader;
import com.baidu.hi.file.fileshare.processor.GroupGetDownloadSignProcessor;
import com.baidu.hi.file.fileshare.response.GroupGetDownloadSignResponse;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 群共享文件分片下载：
 * 1.登记下载记录到数据库
 * 2.按256K生成文件分片
 * 3.根据网络类型将分片分组，每组先获取下载sign再逐片下载
 * 4.下载完成后校验本地文件大小
 */
public class GroupFileDownloadTransaction extends FileTransaction {
    /**
     * When true, an already complete local file ends the run with ALREADY_EXIST, a partial one is
     * kept rather than renamed, parts already on disk are skipped through resumeParts, and the
     * report's transfer type is set to 5.
     */
    private boolean resume = false;
    private FShareFile shareFile;
    // shareFile 为空时，用以下字段创建下载文件
    private String fileName;
    private String fileType;
    private String fileId;
    private long fileSize;
    private long targetId;
    private int targetType;
    private long ownerId;
    /**
     * Becomes FShareFile.md5, which later feeds the database record's checksum and the
     * add-transfer event.
     */
    private String checksum;

    /**
     * Stores only the file and the resume flag; no disk, database or network work happens until
     * doWork runs.
     */
    public GroupFileDownloadTransaction(FShareFile shareFile, boolean isResume) {
        this.shareFile = shareFile;
        resume = isResume;
    }

    @Override
    public String getName() {
        // Used as the log tag and as the prefix of every FileTransactionNullPointerException
        // message thrown in this class.
        return "DownloadGroupFileTransaction";
    }

    @Override
    public void cancelSubTasks() {

    }

    @Override
    public TransactionCode doWork() {
        FShareFile file = null;
        if (shareFile == null) {
            file = createShareFile(fileName, fileType, fileId, fileSize, targetId, targetType, ownerId, checksum);
        } else {
            file = shareFile;
        }
        // Fills file.report before any step so the later sign and part report calls write into it;
        // the resume case then overrides its transfer type.
        fillReport(true, file);
        if (resume) {
            file.report.setTransferType(5);
        }
        TransactionCode code = registerTransferRecord(file);
        if (code == TransactionCode.SUCCESS) {
            code = preparePartList(file);
            if (code == TransactionCode.SUCCESS) {
                boolean isFirst = true;
                List<List<FShareFilePart>> subPartList = buildSubPartLists(file);
                for (List<FShareFilePart> list : subPartList) {
                    code = fetchDownloadSign(file, list, isFirst);
                    if (code != TransactionCode.SUCCESS) {
                        return code;
                    }
                    isFirst = false;
                    // Parts inside a group download one after another, all using the sign just
                    // fetched for that group.
                    for (FShareFilePart part : list) {
                        code = downloadPart(file, part);
                        if (code != TransactionCode.SUCCESS) {
                            return code;
                        }
                    }
                }
                // Reached only after every group and part returned SUCCESS; a length mismatch here
                // turns the whole download into LOCAL_GET_FILE_ERROR.
                code = validateFile(file);
                if (code == TransactionCode.SUCCESS) {
                    code = TransactionCode.SUCCESS;
                }
            }
        }
        return code;
    }

    /**
     * 根据各字段创建用于下载的 FShareFile。
     */
    private FShareFile createShareFile(final String fileName, final String fileType, final String fileId,
                                       final long fileSize, final long targetId, final int targetType,
                                       final long ownerId, final String checksum) {
        FShareFile file = new FShareFile();
        file.targetId = targetId;
        file.targetType = targetType;
        file.fileId = fileId;
        file.ownerId = ownerId;
        file.md5 = checksum;
        // The stored name is fileName followed by fileType unchanged, and the same fileType
        // string, through FileUtil.getExtension, selects the file category.
        file.fileName = fileName + fileType;
        file.filePath = Constant.FILE_DOWNLOAD_DIR + file.fileName;
        file.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(fileType));
        file.loadType = FileLoadType.DOWNLOAD;
        // A new download starts PENDING with no upload id and no URL; fetchDownloadSign fills the
        // URL later.
        file.uploadId = null;
        file.url = null;
        file.fileSize = fileSize;
        file.status = FileStatus.PENDING;
        LogUtil.i(getName(), "prepareDownloadFShareFile: " + file.toString());
        return file;
    }

    /**
     * 处理本地同名文件，并登记或更新数据库中的下载记录
     */
    private TransactionCode registerTransferRecord(FShareFile file) {
        // Pause is checked before cancel here and in the other steps, so a transaction that is
        // both paused and cancelled reports PAUSED.
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // filePath is rebuilt from fileName even when a shareFile was supplied, so any earlier
        // path is replaced before the containment check.
        file.filePath = Constant.FILE_DOWNLOAD_DIR + file.fileName;
        File localFile = new File(file.filePath);
        // Names whose canonical path leaves the download directory, such as ones with ../
        // segments, are refused before anything is written or recorded.
        if (!isInsideDir(Constant.FILE_DOWNLOAD_DIR, localFile)) {
            LogUtil.e(getName(), "registerTransferRecord: invalid file name: " + file.fileName);
            return TransactionCode.LOCAL_GET_FILE_ERROR;
        }
        if (localFile.exists()) {
            // On resume, a file whose length already equals fileSize ends the transaction; a
            // shorter one is left in place for preparePartList to measure.
            if (resume) { // 续传时本地文件已完整，直接返回
                long length = localFile.length();
                if (length == file.fileSize) {
                    return TransactionCode.ALREADY_EXIST;
                }
            } else {
                // 如果文件已经存在 同名文件加重命名
                if (BosFileUtil.renameIfExists(file)) {
                    if (getListeners() != null) {
                        for (FShareProgressListener listener : getListeners()) {
                            if (listener != null) {
                                listener.onFinish(TransactionCode.RENAMED, file.filePath);
                            }
                        }
                    }
                }
            }
        } else { // 如果还没下载，需要保存本地路径用于文件保存
            // The path is saved by file id only when no local file exists yet.
            FileDbManager.getInstance().updatePath(file.fileId, file.filePath);
        }
        // An existing record for this fid is re-bound to this transaction through its hashCode.
        // Otherwise a new record is inserted, with gid and targetId both set from targetId, and a
        // FileAddTransferingEvent is posted carrying the same status 1 and transfer type 2.
        if (!TextUtils.isEmpty(file.fileId) && FileDbManager.getInstance().queryByFid(file.fileId) != null) {
            LogUtil.e("DownloadGroupFileTransaction", "---renameFShareFile--db aleady");
            FileDbManager.getInstance().updateTaskHash(file.fileId, hashCode());
        } else {
            LogUtil.e("DownloadGroupFileTransaction", "---renameFShareFile--addDB");
            TransferRecord file2Tx = new TransferRecord();
            file2Tx.setGid(file.targetId);
            file2Tx.setOwnerId(file.ownerId);
            file2Tx.setTargetId(file.targetId);
            file2Tx.setFid(file.fileId);
            file2Tx.setStatus(1);
            file2Tx.setTransferType(2);
            file2Tx.setPath(file.filePath);
            file2Tx.setName(file.fileName);
            file2Tx.setFileInfo(file.fileInfo);
            file2Tx.setTargetType(file.targetType);
            file2Tx.setTime(System.currentTimeMillis());
            file2Tx.setSize(file.fileSize);
            file2Tx.setChecksum(file.md5);
            file2Tx.setTaskHash(hashCode());
            FileDbManager.getInstance().insert(file2Tx);
            HiApplication.getEventBus().post(new FileAddTransferingEvent(file.fileId, file.md5, file.fileSize,
                    1, System.currentTimeMillis(),
                    2, file2Tx));
        }
        return TransactionCode.SUCCESS;
    }

    /**
     * Compares canonical paths, which resolve . and .. segments and symbolic links, and requires
     * the base plus a trailing separator as prefix. So /dl/a.txt passes, while /dl2/a.txt or /dl
     * itself fails. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = target.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 1 FShareFile的part列表没有生成则生成并分割part
     * 2 续传时按已下载的大小（文件大小/每一part大小(256K)）跳过已下载的part
     * 3 缓存resumePartList
     */
    TransactionCode preparePartList(FShareFile file) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        // 已存在part列表，直接返回OK
        if (file.partList != null && !file.partList.isEmpty()) {
            if (resume) {
                int partPerSize = 0;
                File localFile = new File(file.filePath);
                if (localFile.exists()) {
                    long length = localFile.length();
                    // Example: 600000 bytes on disk gives 600000/262144 = 2, so resumeParts starts
                    // at the third part, which is fetched again from its start although 75712 of
                    // its bytes are already present.
                    if (length > 0 && length < file.fileSize) {
                        // 除以每一块part大小（256K），直接取整得到已下载的part数
                        partPerSize = (int) (length / 262144L);
                    } else if (length > file.fileSize) {
                        if (!localFile.delete()) {
                            LogUtil.e("DownloadGroupFileTransaction", "delete file failed:" + localFile.getName());
                        }
                    }
                }
                // resumeParts is a subList view of partList, so it shares the same part objects
                // and any sign later set on them.
                file.resumeParts = file.partList.subList(partPerSize, file.partList.size());
            }
            LogUtil.i(getName(), "prepareFShareFileParts: Already has part list.");
            return TransactionCode.SUCCESS;
        }

        // 没有part列表，则根据文件大小生成part列表
        List<FShareFilePart> partList = BosFileUtil.splitParts(file.fileSize, 262144);
        if (partList != null && !partList.isEmpty()) {
            file.partList = partList;
            LogUtil.i(getName(), "prepareFShareFileParts: Init part list success.");
        } else { // 生成part列表失败
            LogUtil.i(getName(), "prepareDownloadFShareFile: Can not get part list.");
            return TransactionCode.PREPARE_PARTS_ERROR;
        }
        // 已经部分下载则需要对大part列表分割
        if (resume) {
            int partPerSize = 0;
            File localFile = new File(file.filePath);
            if (localFile.exists()) {
                long length = localFile.length();
                // Unlike the branch for an existing list, here any local length outside (0,
                // fileSize), including an exact match, deletes the file before restarting at part
                // 0.
                if (length > 0 && length < file.fileSize) {
                    // 除以每一块part大小（256K），直接取整得到已下载的part数
                    partPerSize = (int) (length / 262144L);
                } else {
                    if (!localFile.delete()) {
                        LogUtil.e("DownloadGroupFileTransaction", "delete file failed:" + localFile.getName());
                    }
                }
            }
            file.resumeParts = file.partList.subList(partPerSize, file.partList.size());
        }
        return TransactionCode.SUCCESS;
    }

    /**
     * Throws instead of returning a code when the context or parts are missing. It slices
     * resumeParts when resuming, otherwise partList, into consecutive groups sized by network
     * type: 1 on 2G, 5 on 4G, 10 on Wi-Fi and 2 otherwise.
     */
    private List<List<FShareFilePart>> buildSubPartLists(FShareFile file) {
        if (HiApplication.context == null) {
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: Can not get context");
        }
        if (file == null || file.partList == null || file.partList.isEmpty()) {
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: can not get Part List");
        }
        // 用于保存小part列表，每小列表均为一组，得到sign后往BOS服务器发文件请求。
        List<List<FShareFilePart>> subPartList = new ArrayList<>();
        // 每组的分片数根据网络类型决定，默认为2
        int partNumPerList = 2;
        BOSNetworkTypeUtil.NetworkType networkType = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);
        switch (networkType) {
            case TYPE_2G:
                partNumPerList = 1;
                break;
            case TYPE_WIFI:
                partNumPerList = 10;
                break;
            case TYPE_4G:
                partNumPerList = 5;
                break;
            default:
                break;
        }
        int partsSize = 0;
        if (resume) {
            // 断点续传 part总数
            partsSize = file.resumeParts.size();
            // Ceiling division: 23 parts with 5 per group gives 23/5 = 4, plus 1 for the
            // remainder, so 5 groups.
            int size = partsSize / partNumPerList;
            if (partsSize % partNumPerList != 0) {
                size++;
            }
            int temp = 0;
            int len = 0;
            for (int i = 0; i < size; i++) {
                temp = i * partNumPerList;
                // The last group takes what remains: for i = 4, temp = 20 and len = min(5, 3) = 3,
                // covering indices 20 to 22.
                len = partNumPerList < partsSize - temp ? partNumPerList : partsSize - temp;
                List<FShareFilePart> sublist = file.resumeParts.subList(temp, temp + len);
                subPartList.add(sublist);
                LogUtil.i(getName(), "prepareSubFilePartLists: resumePartList Sublist " + sublist.toString());
            }
        } else {
            partsSize = file.partList.size();
            int size = partsSize / partNumPerList;
            if (partsSize % partNumPerList != 0) {
                size++;
            }
            int temp = 0;
            int len = 0;
            for (int i = 0; i < size; i++) {
                temp = i * partNumPerList;
                len = partNumPerList < partsSize - temp ? partNumPerList : partsSize - temp;
                List<FShareFilePart> sublist = file.partList.subList(temp, temp + len);
                subPartList.add(sublist);
                LogUtil.i(getName(), "prepareSubFilePartLists: partList Sublist " + sublist.toString());
            }
        }
        return subPartList;
    }

    /**
     * 1 获取下载sign
     * 2 更新fShareFile的下载url，用于分包下载block使用
     * 3 设置缓存part列表的sign，用于设置下载参数使用
     */
    private TransactionCode fetchDownloadSign(FShareFile file, List<FShareFilePart> partList, boolean isFirst) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // 参数检查
        if (file == null || file.uid == -1 || file.targetId <= 0
                || file.fileId == null || file.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "getGroupDownloadSign: init GroupGetDownloadSignLoader error");
        }
        markStartTime();
        GroupGetDownloadSignLoader loader = new GroupGetDownloadSignLoader(file.uid, file.targetId, file.fileId, isFirst ? 0 : 1, BosHostConfig.getBosHost());
        LogUtil.i(getName(), "getGroupDownloadSign: " + loader.toString());
        GroupGetDownloadSignProcessor processor = new GroupGetDownloadSignProcessor(loader);
        // The processor is added to the inherited fileShareLoaders list before the blocking
        // getResult call.
        fileShareLoaders.add(processor);
        GroupGetDownloadSignResponse response = (GroupGetDownloadSignResponse) processor.getResult();
        FShareRespCode respCode = null;
        TransactionCode code = null;
        String message = null;
        // A null response is reported as ERROR with type 3 and then thrown, so doWork receives no
        // code for it.
        if (response == null) {
            respCode = FShareRespCode.ERROR;
            message = "getGroupDownloadSign response error";
            reportFileShareResult(3,
                    respCode, message, file.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + "getGroupDownloadSign: init GroupGetDownloadSignProcessor error");
        }
        // The raw response code is kept in the inherited shareErrorCode field for every non-null
        // response, whatever branch follows.
        shareErrorCode = response.respCode.getCode();
        respCode = response.respCode;
        switch (response.respCode) {
            case OK:
                message = "getGroupDownloadSign: get response success. " + response.respCode;
                LogUtil.i(getName(), message);
                // An OK response without both a non-empty sign and a non-empty url still yields
                // SERVER_ERROR and leaves the parts unsigned.
                if (response.sign != null && response.sign.length() > 0
                        && response.url != null && response.url.length() > 0) {
                    // 生成用于bos下载的真实的url
                    file.url = BosHostConfig.getBosUrl() + response.url;
                    // 设置用于下载的sign
                    for (FShareFilePart part : partList) {
                        part.setSign(response.sign);
                    }
                    code = TransactionCode.SUCCESS;
                } else {
                    code = TransactionCode.SERVER_ERROR;
                }
                break;
            case FILE_NOEXIST:
                message = "getGroupDownloadSign: get response file not existed on server. " + response.respCode;
                LogUtil.e(getName(), message);
                code = TransactionCode.NOT_EXISTED;
                break;
            case SEND_TIMEOUT:
                message = "getGroupDownloadSign: get response timeout. " + response.respCode;
                LogUtil.e(getName(), message);
                code = TransactionCode.TIMEOUT;
                break;
            case GET_NETWORK_ERROR:
                message = "getGroupDownloadSign: get response network error. " + response.respCode;
                LogUtil.e(getName(), message);
                code = TransactionCode.NETWORK_ERROR;
                break;
            case BDUSS_EXPIRE:
                message = "getGroupDownloadSign: get response BDUSS_EXPIRE. " + response.respCode;
                LogUtil.e(getName(), message);
                code = TransactionCode.BDUSS_ERROR;
                break;
            default:
                message = "getGroupDownloadSign: get response server error. " + response.respCode;
                LogUtil.e(getName(), message);
                code = TransactionCode.SERVER_ERROR;
                break;
        }
        // Every non-null response, successful or not, is reported exactly once with type 3.
        reportFileShareResult(3, respCode, message,
                file.report, loader, processor);
        return code;
    }

    /**
     * Downloads one part's byte range into file.filePath using the group's sign. SUCCESS and
     * PART_SUCCESS map to SUCCESS, timeout and network errors keep their own codes, and anything
     * else becomes SERVER_ERROR.
     */
    TransactionCode downloadPart(FShareFile file, FShareFilePart part) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // 参数检查，block start可以为0
        if (file.filePath == null || file.filePath.length() <= 0
                || file.url == null || file.url.length() <= 0
                || part.getStart() == -1
                || part.getSize() <= 0
                || part.getSign() == null || part.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadLoader error:"
                    + "filePath:" + file.filePath + " url:" + file.url + "   start:" + part.getStart()
                    + "  size:" + part.getSize() + "   sign:" + part.getSign());
        }
        markStartTime();
        BosDownloadLoader loader = new BosDownloadLoader(file.filePath, file.url,
                part.getStart(), part.getSize(), part.getSign());
        // Every part weighs 100 except the last, whose weight is its size as a percentage of the
        // first part. Example: four parts with a 131072-byte last part give precentPer =
        // 131072*100/262144 = 50 and nowProgress = 50 + 300 = 350.
        int down_part_size = file.partList.size();
        int nowProgress = 100; // 所有part的总权重：最后一个part按其相对首个part的大小折算百分比，其余每个part计100
        int precentPer = 100; // 当前part的权重：最后一个part为折算后的百分比，其余均为100
        if (down_part_size > 1) {
            precentPer = (int) (file.partList.get(down_part_size - 1).getSize() * 100 / file.partList.get(0).getSize());
            nowProgress = precentPer + 100 * (down_part_size - 1);
        }
        if (down_part_size != part.getNum()) {//只有最后一个part才按比例缩放
            precentPer = 100;
        }
        // precentStart is the share of all earlier parts in tenths of a percent, and part number 0
        // is treated like 1. For part 2 in that example, (2-1)*100000/350 = 285, so precent = 28.
        int precentStart = part.getNum() != 0 ? part.getNum() - 1 : 0;
        precentStart = precentStart * 100000 / nowProgress;
        int precent = precentStart / 10;// 当前part开始时的总进度百分比

        LogUtil.i(getName(), "startDownloadPart. totalPartsSize:" + nowProgress + " nowPartSize:" +
                precentPer + " percent:" + precent + " milli:" + precentStart);

        BOSDownloadProcessor processor = new BOSDownloadProcessor(loader);
        // Each part gets a new listener, so its increasing-only percent starts again from 0.
        processor.setProgressListener(new PartProgressListener(precent, precentStart, precentPer, nowProgress));
        BosDownloadResponse response = (BosDownloadResponse) processor.getResult();
        TransactionCode code = null;
        String message = null;
        // A null response is reported as BosRespCode.ERROR and then thrown instead of being
        // returned as a code.
        if (response == null) {
            message = "startDownloadPart: init BOSDownloadResponse error";
            reportBosResult(BosRespCode.ERROR, message, file.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadResponse error");
        }
        // The raw code is kept in the inherited bosResponseCode field before it is mapped to a
        // TransactionCode.
        bosResponseCode = response.respCode.getCode();
        switch (response.respCode) {
            case SUCCESS:
            case PART_SUCCESS:
                message = "startDownloadPart: get response success. " + response.respCode;
                LogUtil.i(getName(), message);
                code = TransactionCode.SUCCESS;
                break;
            case SEND_TIMEOUT:
                message = "startDownloadPart: get response timeout. " + response.respCode;
                LogUtil.e(getName(), message);
                code = TransactionCode.TIMEOUT;
                break;
            case GET_NETWORK_ERROR:
                message = "startDownloadPart: get response network error. " + response.respCode;
                LogUtil.e(getName(), message);
                code = TransactionCode.NETWORK_ERROR;
                break;
            default:
                message = "startDownloadPart: get response server error. " + response.respCode;
                LogUtil.e(getName(), message);
                code = TransactionCode.SERVER_ERROR;
                break;
        }
        reportBosResult(response.respCode, message, file.report, loader, processor);
        return code;
    }

    /**
     * Accepts only an exact match between the file length and fileSize; a missing file or any
     * other length gives LOCAL_GET_FILE_ERROR, and a missing path or non-positive size throws.
     */
    private TransactionCode validateFile(FShareFile file) {
        if (file == null || file.filePath == null || file.filePath.length() == 0 || file.fileSize <= 0) {
            throw new FileTransactionNullPointerException(getName() + "validateFile: param error");
        }
        File fshareFile = new File(file.filePath);
        if (fshareFile.exists()) {
            long fileLength = fshareFile.length();
            LogUtil.e("DownloadGroupFileTransaction", "--validateFile--" + fileLength + "|" + file.fileSize);
            if (fileLength == file.fileSize) {
                return TransactionCode.SUCCESS;
            }
        }
        return TransactionCode.LOCAL_GET_FILE_ERROR;
    }

    /**
     * Turns one part's byte progress into an overall percentage using the weights from
     * downloadPart, and passes only increases on to the transaction's listeners.
     */
    private class PartProgressListener implements BosProgressListener {
        /**
         * Sum of all part weights, the nowProgress value from downloadPart.
         */
        private final int totalSize;

        /**
         * Overall progress at the start of this part, in tenths of a percent.
         */
        private final int partOffset;

        /**
         * This part's weight: 100, or the scaled weight when it is the last part.
         */
        private final int partSize;

        /**
         * Last value sent; only a larger value is forwarded, so within one part listeners never
         * see repeats or decreases.
         */
        private int percent = 0;

        PartProgressListener(int precent, int startPrecent, int size, int totalSize) {
            partOffset = startPrecent;
            partSize = size;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long transferedBytes, long totalBytes) {
            // Callbacks that report more bytes transferred than the total are ignored.
            if (totalBytes >= transferedBytes) {
                // Adds this part's share, in tenths of a percent, to its start offset, then drops
                // to whole percent. For part 2 above, halfway gives 1000*131072*100/262144/350 =
                // 142, plus 285 is 427, reported as 42. At the end, 285 + 285 = 570 is reported as
                // 57, matching part 3's start of 200000/350 = 571.
                int value = (int) (1000 * transferedBytes * partSize / totalBytes / totalSize) + partOffset;
                value = value / 10;
                if (value > percent) {
                    percent = value;
                    LogUtil.i(getName(), "Download Progress: " + percent);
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
