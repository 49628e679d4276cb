/*
 * Downloads a file for a one-to-one transfer by overriding two steps of its parent multipart
 * download transaction. prepareParts splits the file into parts and exposes them through
 * file.parts. downloadPart fetches one part with its own start, size and sign, reports the storage
 * result, and sends progress to the transaction's listeners. Both steps return PAUSED or CANCELLED
 * before doing any work when the transaction is paused or cancelled.
 */
package com.baidu.hi.file.transaction;

import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.processor.BOSDownloadProcessor;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.utils.LogUtil;

/**
 * 文件下载整个流程事务
 *
 */
public class UserDownloadFileTransaction extends UserDownloadMultipartFileTransaction {

    public UserDownloadFileTransaction(FShareFile shareFile, boolean isStatusChanged) {
        super(shareFile, isStatusChanged);
    }

    @Override
    protected TransactionCode prepareParts(FShareFile file) {
        TransactionCode resultCode;
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else {
            // 初始化文件下载的多个分片
            BosFileUtil.initParts(file);
            // The one-to-one download reads its parts from parts.
            file.parts = file.partList;
            resultCode = TransactionCode.SUCCESS;
        }
        return resultCode;
    }

    @Override
    protected TransactionCode downloadPart(FShareFile file, FShareFilePart part) {
        TransactionCode resultCode;
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
        } else {
            // A part needs a known start, a positive size and a sign, and the file needs a path
            // and url; otherwise FileTransactionNullPointerException is thrown instead of
            // returning a code.
            if (file.filePath == null || file.filePath.length() <= 0
                    || file.url == null || file.url.length() <= 0
                    || part.getStart() == -1 || part.getSize() <= 0 || part.getSign() == null || part.getSign().length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadLoader error");
            }
            BosDownloadLoader bosDownloadLoader = new BosDownloadLoader(file.filePath, file.url,
                    part.getStart(), part.getSize(), part.getSign());
            String msg;
            // 记录下载开始时刻
            markStartTime();
            long downloadedSize = 0;
            // With exactly two parts, the first part's size counts as already downloaded while the
            // second downloads, so progress continues from there. Otherwise it starts at 0.
            // Example: parts of 400 and 600 bytes give the second part a start offset of 400.
            if (file.parts.size() == 2 && part != file.parts.get(0)) {
                downloadedSize = file.parts.get(0).getSize();
            }
            LogUtil.i(getName(), "startDownloadPart. downloadedSize:" + downloadedSize);
            BOSDownloadProcessor bosDownloadProcessor = new BOSDownloadProcessor(bosDownloadLoader);
            bosDownloadProcessor.setProgressListener(new DownloadProgressListener(downloadedSize));

            // The processor is in bosLoaders only while getResult runs, so cancellation reaches
            // the part that is downloading and not parts that have already finished.
            bosLoaders.add(bosDownloadProcessor);
            BosDownloadResponse bosDownloadResponse = (BosDownloadResponse) bosDownloadProcessor.getResult();
            bosLoaders.remove(bosDownloadProcessor);
            // The transaction flags are checked after every part download, so a pause during the
            // download returns PAUSED even when a response arrived.
            if (isPaused()) {
                return TransactionCode.PAUSED;
            } else if (isCancelled()) {
                return TransactionCode.CANCELLED;
            }
            // A missing response is reported with BosRespCode.ERROR and then ends the transaction
            // with an exception.
            if (bosDownloadResponse == null) {
                msg = "startDownloadPart: init BOSDownloadResponse error";
                reportBosResult(BosRespCode.ERROR, msg, file.report, bosDownloadLoader, bosDownloadProcessor);
                throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadResponse error");
            }
            bosResponseCode = bosDownloadResponse.respCode.getCode();
            switch (bosDownloadResponse.respCode) {
                // PART_SUCCESS is treated like SUCCESS, so a completed part counts as a successful
                // step.
                case SUCCESS:
                case PART_SUCCESS:
                    msg = "startDownloadPart: get response success. " + bosDownloadResponse.respCode;
                    LogUtil.i(getName(), msg);
                    resultCode = TransactionCode.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    msg = "startDownloadPart: get response timeout. " + bosDownloadResponse.respCode;
                    LogUtil.e(getName(), msg);
                    resultCode = TransactionCode.TIMEOUT;
                    break;
                // Network errors keep their own code, unlike the upload path where every other
                // code becomes SERVER_ERROR.
                case GET_NETWORK_ERROR:
                    msg = "startDownloadPart: get response network error. " + bosDownloadResponse.respCode;
                    LogUtil.e(getName(), msg);
                    resultCode = TransactionCode.NETWORK_ERROR;
                    break;
                default:
                    msg = "startDownloadPart: get response server error. " + bosDownloadResponse.respCode;
                    LogUtil.e(getName(), msg);
                    resultCode = TransactionCode.SERVER_ERROR;
                    break;
            }
            // Each part's result is reported once, with the message chosen in the switch above.
            reportBosResult(bosDownloadResponse.respCode, msg, file.report, bosDownloadLoader, bosDownloadProcessor);
        }
        return resultCode;
    }

    @Override
    public String getName() {
        return "UserDownloadFileTransaction";
    }

    /**
     * 下载进度监听
     *
     */
    private class DownloadProgressListener implements BosProgressListener {
        /**
         * Bytes counted as already downloaded before this part, added to both the written and the
         * total counts.
         */
        private final long startOffset;

        /**
         * 构造函数
         *
         * @param startOffset 文件下载开始偏移位置
         */
        DownloadProgressListener(final long startOffset) {
            this.startOffset = startOffset;
        }

        @Override
        public void onProgress(long bytesWritten, long total) {
            if (total >= bytesWritten) {
                // Scaling by 1000 and then dividing by 10 gives a whole percent; with startOffset
                // 400, 300 of 600 bytes written gives 700 * 1000 / 1000 = 700, then 70. Every
                // callback is passed on, with no check that the value went up.
                int percent = (int) ((startOffset + bytesWritten) * 1000 / (startOffset + total)) / 10;
                LogUtil.i(getName(), "Download Progress: " + percent);
                if (getListeners() != null) {
                    for (FShareProgressListener listener: getListeners()) {
                        if (listener != null) {
                            listener.onProgress(percent);
                        }
                    }
                }

            }
        }
    }
}
