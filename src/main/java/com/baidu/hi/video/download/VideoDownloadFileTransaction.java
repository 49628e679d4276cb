/*
 * Downloads a multi-part video file one part at a time through a BosDownloadLoader wrapped in a
 * BOSDownloadProcessor, turning each response into a TransactionCode. prepareParts sets up the
 * part list with BosFileUtil, and downloadPart fetches a single part. Pause and cancel flags are
 * checked both before and after each part's transfer. Progress from each part is converted to
 * whole percent and passed to every registered FShareProgressListener.
 */
package com.baidu.hi.video.download;

import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.bos.processor.BOSDownloadProcessor;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.utils.LogUtil;

public class VideoDownloadFileTransaction extends VideoDownloadMultiplePartTransaction {

    @Override
    public String getName() {
        return "VideoDownloadFileTransaction";
    }

    public VideoDownloadFileTransaction(String tempPath, String fshareUrl, String localPath,
                                        long size, long blockSize, int blockCount, long startPos,
                                        String key, VideoEntity videoEntity) {
        super(tempPath, fshareUrl, localPath, size, blockSize, blockCount, startPos, key, videoEntity);
    }

    @Override
    protected TransactionCode prepareParts(FShareFile fileInfo) {
        // Pause is checked before cancel, so PAUSED is returned when both flags are set.
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        BosFileUtil.initParts(fileInfo);
        return TransactionCode.SUCCESS;
    }

    @Override
    protected TransactionCode downloadPart(FShareFile fileInfo, FShareFilePart partInfo) {
        // 指令处理
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        //参数检查
        if (fileInfo.filePath == null ||
                fileInfo.filePath.length() <= 0 ||
                fileInfo.url == null ||
                fileInfo.url.length() <= 0 ||
                partInfo.getStart() == -1 ||
                partInfo.getSize() <= 0 ||
                partInfo.getSign() == null ||
                partInfo.getSign().length() <=
                        0) {
            // Any missing path, URL or sign, a start of -1, or a size of 0 or less aborts with an
            // exception rather than a code.
            throw new FileTransactionNullPointerException(
                    getName() + "startDownloadPart: init BOSDownloadLoader error");
        }
        //初始化BOSDownloadLoader
        BosDownloadLoader cloudDownloadLoader = new BosDownloadLoader(
                fileInfo.filePath,
                fileInfo.url,
                partInfo.getStart(),
                partInfo.getSize(),
                partInfo.getSign());

        long downloadedSize = 0;
        // With exactly two parts, while the second part downloads the first part's size becomes
        // the progress base. Parts of 600
        // and 400 bytes with 200 loaded give (600+200)*1000/(600+400) = 800, reported as 80. With
        // any other part count, or for the first part, the base is 0.
        if (fileInfo.parts.size() == 2 && partInfo != fileInfo.parts.get(0)) {
            downloadedSize = fileInfo.parts.get(0).getSize();
        }
        LogUtil.i(getName(), "startDownloadPart. downloadedSize:" + downloadedSize);

        //初始化BOSDownloadProcessor
        final BOSDownloadProcessor downloadProcessor =
                new BOSDownloadProcessor(cloudDownloadLoader);
        downloadProcessor.setProgressListener(new ProgressListener(downloadedSize));
        // The processor stays in bosLoaders only for the getResult call and is removed whatever
        // the response turns out to be.
        bosLoaders.add(downloadProcessor);
        // 从BOS云端下载分块文件
        BosDownloadResponse bosDownloadResponse = (BosDownloadResponse) downloadProcessor.getResult();
        bosLoaders.remove(downloadProcessor);

        // 指令处理
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // 服务器响应情况
        if (bosDownloadResponse == null) {
            throw new FileTransactionNullPointerException(
                    getName() + "startDownloadPart: init BOSDownloadResponse error");
        }
        // The raw response code is kept in the inherited field before mapping, so the exact code
        // is still available when it collapses into SERVER_ERROR.
        bosResponseCode = bosDownloadResponse.respCode.getCode();
        // SUCCESS and PART_SUCCESS both count as success; any code not listed here is reported as
        // a server error.
        switch (bosDownloadResponse.respCode) {
            case SUCCESS:
            case PART_SUCCESS:
                LogUtil.i(getName(), "startDownloadPart: get response success. " +
                        bosDownloadResponse.respCode);
                return TransactionCode.SUCCESS;
            case SEND_TIMEOUT:
                LogUtil.i(getName(), "startDownloadPart: get response timeout. " +
                        bosDownloadResponse.respCode);
                return TransactionCode.TIMEOUT;
            case GET_NETWORK_ERROR:
                LogUtil.i(getName(), "startDownloadPart: get response network error. " +
                        bosDownloadResponse.respCode);
                return TransactionCode.NETWORK_ERROR;
            default:
                LogUtil.i(getName(), "startDownloadPart: get response server error. " +
                        bosDownloadResponse.respCode);
                return TransactionCode.SERVER_ERROR;
        }
    }

    /**
     * 进度监听器
     */
    private class ProgressListener implements BosProgressListener {
        /**
         * Bytes of earlier parts counted as already loaded; this is 0 unless the two-part rule in
         * downloadPart applies.
         */
        private final long baseSize;

        ProgressListener(long baseSize) {
            this.baseSize = baseSize;
        }

        @Override
        public void onProgress(long bytesLoaded, long bytesTotal) {
            // Callbacks that report more loaded than total are dropped.
            if (bytesTotal < bytesLoaded) {
                return;
            }
            // Computed in tenths of a percent with long arithmetic, then divided by 10 with
            // truncation: 1 of 3 bytes with base 0 gives 333, reported as 33.
            final int progress = (int) ((baseSize + bytesLoaded) * 1000L / (baseSize + bytesTotal));
            LogUtil.i(getName(), "Download Progress: " + progress / 10);
            // Both a null list and null entries in the list are skipped.
            if (getListeners() != null) {
                for (FShareProgressListener listener : getListeners()) {
                    if (listener != null) {
                        listener.onProgress(progress / 10);
                    }
                }
            }
        }
    }
}
