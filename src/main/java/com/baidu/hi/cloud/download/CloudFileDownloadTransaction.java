/*
 * Downloads a cloud-stored file to a local path in byte-range parts and reports progress as a
 * whole-file percentage. doWork runs the steps in order. It first skips the download if a local
 * copy with a matching MD5 exists, then splits the file into 256 KB parts stored on the
 * FShareFile, and groups the parts by network type. For each group it fetches one sign and
 * downloads every part with it, and at the end it checks that the file exists. Each step checks
 * pause and cancel first, and the first non-SUCCESS TransactionCode ends the run. The sign task or
 * BOS processor currently running is kept in the inherited fileShareLoaders or bosLoaders list, so
 * cancelSubTasks can cancel it.
 */
package com.baidu.hi.cloud.download;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.cloud.transfer.param.CloudSignParam;
import com.baidu.hi.cloud.transfer.response.CloudSignResponse;
import com.baidu.hi.cloud.transfer.task.CloudSignTask;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.processor.BOSDownloadProcessor;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.transaction.FileTransaction;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFileDownloadTransaction extends FileTransaction {

    private static final String TAG = "CloudFileDownloadTransaction";

    /**
     * The file being downloaded. doWork reads its filePath, md5, fileSize and fileId, and writes
     * its partList and url.
     */
    private final FShareFile fShareFile;

    public CloudFileDownloadTransaction(FShareFile fShareFile) {
        this.fShareFile = fShareFile;
    }

    /**
     * 下载
     * 1. 查询本地是否存在文件，存在则返回ALREADY_EXIST
     * 2. 创建分片列表
     * 3. 获取下载sign
     * 4. 循环下载每个分片
     * 5. 验证文件是否成功下载，下载完成，返回成功
     * @return TransactionCode
     */
    @Override
    public TransactionCode doWork() {
        TransactionCode result;
        // 1. 检查本地文件是否存在
        result = checkLocalFile(fShareFile);
        if (result != TransactionCode.SUCCESS) {
            return result;
        }
        // 2. 创建分片列表
        result = initPartList(fShareFile);
        if (result != TransactionCode.SUCCESS) {
            return result;
        }
        // 分组
        List<List<FShareFilePart>> partListGroup = groupPartsForDownload(fShareFile);
        // 开始下载
        for (List<FShareFilePart> partList : partListGroup) {
            // 3. 获取下载sign
            result = requestDownloadSign(fShareFile, partList);
            if (result != TransactionCode.SUCCESS) {
                return result;
            }
            LogUtil.d(TAG, "CloudDownload::request sign finish. " + result);

            // 4. 循环下载每个分片
            for (FShareFilePart part : partList) {
                result = downloadPart(fShareFile, part);
                if (result == TransactionCode.SUCCESS) {
                    LogUtil.d(TAG, "CloudDownload::file part download finish. " + result);
                } else {
                    return result;
                }
            }
            LogUtil.d(TAG, "CloudDownload::file download finish. ");
        }

        // 5. 验证文件是否成功下载，下载完成，返回成功
        result = validateLocalFile(fShareFile);
        if (result != TransactionCode.SUCCESS) {
            return result;
        }

        return TransactionCode.SUCCESS;
    }

    /**
     * 查询本地是否存在文件
     * 存在且是目标文件，返回ALREADY_EXIST
     * 存在非目标文件，删除 返回SUCCESS
     * 不存在，返回SUCCESS
     * @param fShareFile 目标文件
     * @return TransactionCode
     */
    private TransactionCode checkLocalFile(FShareFile fShareFile) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        // An existing file is kept only if its MD5 matches fShareFile.md5, ignoring case. An empty
        // MD5 counts as a mismatch and the file is deleted. A failed delete is only logged, and
        // SUCCESS is still returned.
        File localFile = new File(fShareFile.filePath);
        if (localFile.exists()) {
            String md5 = FileUtil.getFileMd5(fShareFile.filePath);
            if (TextUtils.isEmpty(md5) || !md5.equalsIgnoreCase(fShareFile.md5)) {
                LogUtil.e(TAG, "CloudDownload::isFileExist deleted:" + fShareFile.md5 + "|" + md5);
                if (!localFile.delete()) {
                    LogUtil.e(TAG, "CloudDownload::isFileExist del file failed");
                }
            } else {
                LogUtil.d(TAG, "CloudDownload::isFileExist existed:" + md5);
                return TransactionCode.ALREADY_EXIST;
            }
        }
        return TransactionCode.SUCCESS;
    }

    /**
     * 分片
     * @param fileSize 文件大小
     * @param partSize 分片大小
     * @return 分片列表
     */
    private static List<FShareFilePart> splitIntoParts(long fileSize, int partSize) {
        List<FShareFilePart> partList = new ArrayList<>();
        if (fileSize > 0) {
            // Ceiling division gives the part count. Example: 614400 bytes with 262144-byte parts
            // gives 2 full parts plus a remainder of 90112, so 3 parts: num 1 at 0 and num 2 at
            // 262144, both 262144 bytes, and num 3 at 524288 with 90112 bytes.
            int partCount = (int) (fileSize / partSize);
            if (fileSize % partSize != 0) {
                partCount++;
            }

            for (int i = 0; i < partCount; i++) {
                // The cast to long comes before the multiply, so offsets past the int range do not
                // wrap.
                long offSet = (long) i * partSize;
                long nowPartSize = partSize < (fileSize - offSet) ? partSize : (fileSize - offSet);

                // Part numbers start at 1; downloadPart's progress math relies on num matching the
                // part's position plus one.
                FShareFilePart filePart = new FShareFilePart(i + 1);
                filePart.setStart(offSet);
                filePart.setSize(nowPartSize);
                partList.add(filePart);
            }
        } else {
            // A zero or negative size still yields one zero-length part, so later steps always
            // have at least one part to sign and download.
            FShareFilePart filePart = new FShareFilePart(1);
            filePart.setStart(0);
            filePart.setSize(0);
            partList.add(filePart);
        }

        return partList;
    }

    /**
     * 创建分片列表
     * @param fShareFile 下载文件
     * @return result
     */
    private TransactionCode initPartList(FShareFile fShareFile) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        // An existing non-empty list is kept unchanged, so running doWork again on the same
        // FShareFile reuses the earlier parts and their sizes.
        if (fShareFile.partList != null && !fShareFile.partList.isEmpty()) {
            LogUtil.d(TAG, "CloudDownload::Already has part list.");
            return TransactionCode.SUCCESS;
        }

        // Parts are 256 KB, and only the last part can be smaller.
        List<FShareFilePart> partList = splitIntoParts(fShareFile.fileSize, 256 * 1024);
        if (partList == null || partList.isEmpty()) {
            LogUtil.d(TAG, "CloudDownload::Can not get part list.");
            return TransactionCode.PREPARE_PARTS_ERROR;
        }

        fShareFile.partList = partList;

        LogUtil.d(TAG, "CloudDownload::Init part list success.");
        return TransactionCode.SUCCESS;
    }

    /**
     * Unlike the other steps, this one throws on a missing context or empty part list instead of
     * returning a TransactionCode.
     */
    private List<List<FShareFilePart>> groupPartsForDownload(FShareFile fShareFile) {
        if (HiApplication.context == null) {
            throw new FileTransactionNullPointerException(TAG + "::CloudDownload::download file but context is null.");
        }
        if (fShareFile == null || fShareFile.partList == null || fShareFile.partList.isEmpty()) {
            throw new FileTransactionNullPointerException(TAG + "::CloudDownload::download file partList empty.");
        }

        List<List<FShareFilePart>> groupList = new ArrayList<>();
        // Parts per group depend on the network: 10 on WiFi, 5 on 4G, 1 on 2G, and 2 for any other
        // type.
        int groupSize = 2;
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
                groupSize = 2;
                break;
        }

        int allCount = fShareFile.partList.size();
        // Ceiling division again: 23 parts on 4G give groupCount 5, with groups of 5, 5, 5, 5 and
        // 3 parts.
        int groupCount = allCount / groupSize;
        if (allCount % groupSize != 0) {
            groupCount++;
        }
        for (int i = 0; i < groupCount; i++) {
            int offSet = i * groupSize;
            int nowPartSize = groupSize < (allCount - offSet) ? groupSize : (allCount - offSet);
            // subList returns a view backed by fShareFile.partList, so that list must not be
            // structurally changed while the groups are in use.
            List<FShareFilePart> list = fShareFile.partList.subList(offSet, offSet + nowPartSize);
            groupList.add(list);
            LogUtil.d(TAG, "CloudDownload::partList sub list: " + list.toString());
        }
        return groupList;
    }

    /**
     * Turns one part's byte progress into a whole-file percentage. It sends a value to every
     * listener from getListeners() only when the value rises. downloadPart creates a new instance
     * for each part, so percent restarts at 0 for each part.
     */
    private class PartProgressListener implements BosProgressListener {

        /**
         * Progress already finished before this part, in thousandths of the whole file.
         */
        private final int basePercent;
        /**
         * This part's weight and the whole file's weight, in units where a full part counts as
         * 100.
         */
        private final int partSize;
        private final int totalSize;
        private int percent = 0;

        PartProgressListener(int basePercent, int partSize, int totalSize) {
            this.basePercent = basePercent;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long current, long total) {
            // Updates where current exceeds total are ignored.
            if (total >= current) {
                // 以千分比累加当前分片进度，再换算成百分比
                int tmp = ((int) (1000L * current * partSize / total / totalSize) + basePercent) / 10;
                // Only a strictly higher percent reaches the listeners, so a repeated or lower
                // value sends nothing.
                if (tmp <= percent) {
                    return;
                }
                percent  = tmp;

                List<FShareProgressListener> listeners = getListeners();
                if (listeners != null) {
                    for (FShareProgressListener listener : listeners) {
                        if (listener != null) {
                            listener.onProgress(percent);
                        }
                    }
                }
            }
        }
    }

    /**
     * 请求云接口获取下载sign
     * @param fShareFile 下载文件
     * @param partList 分片列表
     * @return 结果
     */
    private TransactionCode requestDownloadSign(FShareFile fShareFile, List<FShareFilePart> partList) {
        LogUtil.d(TAG, "CloudDownload::getFileDownloadSign");
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        if (fShareFile == null || TextUtils.isEmpty(fShareFile.fileId)) {
            throw new FileTransactionNullPointerException(TAG + "::CloudDownload::request sign fid missing.");
        }
        LogUtil.d(TAG, "CloudDownload::1. request sign ...");

        CloudSignParam param = new CloudSignParam(fShareFile.fileId);
        LogUtil.d(TAG, "CloudDownload::sign load: " + param.toString());

        // The task stays in fileShareLoaders while getResult runs, so cancelSubTasks can cancel
        // it. It is removed right after, before the null check.
        CloudSignTask task = new CloudSignTask(param);
        fileShareLoaders.add(task);
        CloudSignResponse response = (CloudSignResponse) task.getResult();
        fileShareLoaders.remove(task);
        if (response == null) {
            throw new FileTransactionNullPointerException(
                TAG + "::CloudDownload::request sign response is null.");
        }
        // Pause and cancel are checked again after the request only when the param's
        // needCheckState is set.
        if (param.needCheckState) {
            if (isPaused()) {
                return TransactionCode.PAUSED;
            }
            if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
        }

        LogUtil.d(TAG, "CloudDownload::sign response: " + response.toString());

        // The raw response code is stored for every outcome, including OK.
        shareErrorCode = response.respCode.getCode();
        switch (response.respCode) {
            case OK:
                // An OK response without both a sign and a url is treated as a server error.
                if (TextUtils.isEmpty(response.sign) || TextUtils.isEmpty(response.url)) {
                    LogUtil.e(TAG, "CloudDownload::sign response OK but args error.");
                    return TransactionCode.SERVER_ERROR;
                }
                // The relative url is joined to the BOS host. fShareFile.url is overwritten for
                // each group, and every part in this group receives the same sign.
                fShareFile.url = BosHostConfig.getBosUrl() + response.url;
                for (FShareFilePart part : partList) {
                    part.setSign(response.sign);
                }
                break;

            case FILE_NOEXIST:
            case DOUBLE_FILE_NOEXIST:
                LogUtil.e(TAG, "CloudDownload::sign response file not exist." + response.respCode);
                return TransactionCode.NOT_EXISTED;

            case SHARE_EXPIRATION:
                LogUtil.e(TAG, "CloudDownload::sign response SHARE_EXPIRATION.");
                return TransactionCode.SHARE_EXPIRATION;

            case SEND_TIMEOUT:
                LogUtil.e(TAG, "CloudDownload::sign response SEND_TIMEOUT.");
                return TransactionCode.TIMEOUT;

            case GET_NETWORK_ERROR:
                LogUtil.e(TAG, "CloudDownload::sign response GET_NETWORK_ERROR.");
                return TransactionCode.NETWORK_ERROR;

            case BDUSS_EXPIRE:
                LogUtil.e(TAG, "CloudDownload::sign response BDUSS_EXPIRE.");
                return TransactionCode.BDUSS_ERROR;

            default:
                LogUtil.e(TAG, "CloudDownload::sign response unknown error.");
                return TransactionCode.SERVER_ERROR;
        }

        return TransactionCode.SUCCESS;
    }

    /**
     * 下载分片
     * @param fShareFile 下载文件
     * @param part 分片
     * @return 结果
     */
    private TransactionCode downloadPart(FShareFile fShareFile, FShareFilePart part) {
        LogUtil.d(TAG, "CloudDownload::startDownloadPart");
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        // A start of -1 means unset. A size of 0 is allowed, so the single zero-length part from
        // splitIntoParts passes.
        if (TextUtils.isEmpty(fShareFile.filePath)
            || TextUtils.isEmpty(fShareFile.url)
            || TextUtils.isEmpty(part.getSign())
            || (part.getStart() == -1)
            || (part.getSize() < 0)) {
            throw new FileTransactionNullPointerException(
                TAG + "::CloudDownload::download file info missing. ");
        }

        LogUtil.d(TAG, "CloudDownload::2. download a part of file ...");
        BosDownloadLoader load = new BosDownloadLoader(
            fShareFile.filePath, fShareFile.url,
            part.getStart(), part.getSize(), part.getSign()
        );
        LogUtil.d(TAG, "CloudDownload::download load: " + load.toString());

        // Every part weighs 100 except the last, which weighs its size relative to the first part.
        // Example: sizes 262144, 262144 and 90112 make the last weigh 90112*100/262144 = 34, for a
        // total of 234. Every part but the last then uses 100 as its own weight.
        int totalPartsSize = 100;
        int nowPartSize = 100;
        int listSize = fShareFile.partList.size();
        if (listSize > 1) {
            nowPartSize = (int) (fShareFile.partList.get(listSize - 1).getSize() * 100
                / fShareFile.partList.get(0).getSize());
            totalPartsSize = (listSize - 1) * 100 + nowPartSize;
            if (listSize != part.getNum()) {
                nowPartSize = 100;
            }
        }

        // Base progress in thousandths: for part 3 of the example above it is 2*100*1000/234 =
        // 854, so 85 percent. A part with num 0 starts at 0.
        int percent = (part.getNum() == 0) ? 0 : (part.getNum() - 1) * 100 * 1000 / totalPartsSize;
        LogUtil.d(TAG, "CloudDownload::totalPartsSize: " + totalPartsSize
            + " nowPartSize:" + nowPartSize
            + " percent:" + (percent / 10) + " milli:" + percent
        );

        BOSDownloadProcessor process = new BOSDownloadProcessor(load);

        PartProgressListener listener = new PartProgressListener(percent, nowPartSize, totalPartsSize);
        process.setProgressListener(listener);
        // The processor stays in bosLoaders while getResult runs so cancelSubTasks can cancel it.
        // Every exit below removes it, including the null path before it throws.
        bosLoaders.add(process);
        BosDownloadResponse response = (BosDownloadResponse) process.getResult();
        if (response == null) {
            bosLoaders.remove(process);
            throw new FileTransactionNullPointerException(
                TAG + "::CloudDownload::response null. ");
        }

        // The raw BOS code is stored before the mapping. PART_SUCCESS is accepted just like
        // SUCCESS.
        bosResponseCode = response.respCode.getCode();
        switch (response.respCode) {
            case SUCCESS:
            case PART_SUCCESS:
                break;

            case SEND_TIMEOUT:
                LogUtil.e(TAG, "CloudDownload::download response SEND_TIMEOUT.");
                bosLoaders.remove(process);
                return TransactionCode.TIMEOUT;

            case GET_NETWORK_ERROR:
                LogUtil.e(TAG, "CloudDownload::download response GET_NETWORK_ERROR.");
                bosLoaders.remove(process);
                return TransactionCode.NETWORK_ERROR;

            default:
                LogUtil.e(TAG, "CloudDownload::download response unknown error.");
                bosLoaders.remove(process);
                return TransactionCode.SERVER_ERROR;
        }

        bosLoaders.remove(process);
        return TransactionCode.SUCCESS;
    }

    /**
     * Checks only that a file exists at filePath; its content is not compared with md5 or fileSize
     * here.
     */
    private TransactionCode validateLocalFile(FShareFile fileEntry) {
        if (fileEntry == null || TextUtils.isEmpty(fileEntry.filePath)) {
            throw new FileTransactionNullPointerException(TAG + "::CloudDownload::validateFile: param error");
        }
        File file = new File(fileEntry.filePath);
        if (file.exists()) {
            return TransactionCode.SUCCESS;
        }
        return TransactionCode.LOCAL_GET_FILE_ERROR;
    }

    @Override
    public String getName() {
        return "CloudFileDownloadTransaction";
    }

    /**
     * Pause and cancel are handled the same way: every registered sign task and BOS processor gets
     * cancel(). When neither flag is set, nothing is cancelled.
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
                for (BosCancelable cb : bosLoaders) {
                    cb.cancel();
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
                for (BosCancelable cb : bosLoaders) {
                    cb.cancel();
                }
            }
        }
    }
}
