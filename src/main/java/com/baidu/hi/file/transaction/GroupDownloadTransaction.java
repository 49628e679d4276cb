/*
 * Downloads a group file as BOS parts. preparePartList builds the part list with BosFileUtil
 * unless the transfer is paused or cancelled. downloadPart fetches one part through a
 * BOSDownloadProcessor and waits on getResult(), keeping the processor in bosLoaders meanwhile so
 * cancelSubTasks can stop it. Pause and cancel are checked before and after the fetch. Each part's
 * BOS code is mapped to a TransactionCode and written to the file's report, and progress reaches
 * every listener as a whole percentage.
 */
package com.baidu.hi.file.transaction;

import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.processor.BOSDownloadProcessor;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.utils.LogUtil;

/**
 * 群文件分块下载任务，下载进度通知给监听者。
 */
public class GroupDownloadTransaction extends GroupFileDownloadTransaction {

    public GroupDownloadTransaction(FShareFile fShareFile, boolean isBackground) {
        super(fShareFile, isBackground);
    }

    @Override
    protected TransactionCode preparePartList(final FShareFile file) {
        TransactionCode result = TransactionCode.SUCCESS;
        // Pause takes precedence over cancel when both flags are set.
        if (isPaused()) {
            result = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            result = TransactionCode.CANCELLED;
        } else {
            BosFileUtil.initParts(file);
        }
        return result;
    }

    @Override
    protected TransactionCode downloadPart(FShareFile file, FShareFilePart part) {
        TransactionCode result;
        if (isPaused()) {
            result = TransactionCode.PAUSED;
        } else if (isCancelled()) {
            result = TransactionCode.CANCELLED;
        } else {
            // A missing path, URL or signature, a start of -1, or a size of zero or less is thrown
            // as FileTransactionNullPointerException rather than returned as a code.
            if (file.filePath == null || file.filePath.length() <= 0
                    || file.url == null || file.url.length() <= 0
                    || part.getStart() == -1 || part.getSize() <= 0
                    || part.getSign() == null || part.getSign().length() <= 0) {
                throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadLoader error:filePath:" + file.filePath
                        + " url:" + file.url + "   start:" + part.getStart() + "  size:" + part.getSize() + "   sign:" + part.getSign());
            }
            // Report timing starts here, so it covers the fetch but not the validation.
            markStartTime();
            BosDownloadLoader BosDownloadLoader = new BosDownloadLoader(file.filePath, file.url, part.getStart(), part.getSize(), part.getSign());
            long downloadedSize = 0;
            // For the second of exactly two parts, the first part's size counts as already downloaded.
            // Progress then continues from there instead of restarting at zero.
            if (file.partList.size() == 2 && file.partList.indexOf(part) == 1) {
                downloadedSize = file.partList.get(0).getSize();
            }
            LogUtil.i(getName(), "startDownloadPart. downloadedSize:" + downloadedSize);
            BOSDownloadProcessor BOSDownloadProcessor = new BOSDownloadProcessor(BosDownloadLoader);
            // Tracked only while getResult() runs, so cancelSubTasks can cancel the fetch in
            // flight.
            bosLoaders.add(BOSDownloadProcessor);
            BOSDownloadProcessor.setProgressListener(new DownloadProgressListener(downloadedSize));
            BosDownloadResponse downloadResponse = (BosDownloadResponse) BOSDownloadProcessor.getResult();
            bosLoaders.remove(BOSDownloadProcessor);
            // Checked again after the fetch: a pause or cancel during the fetch overrides the
            // response, and nothing is reported.
            if (isPaused()) {
                result = TransactionCode.PAUSED;
            } else if (isCancelled()) {
                result = TransactionCode.CANCELLED;
            } else if (downloadResponse == null) {
                // A null response is reported as ERROR and then thrown.
                reportBosResult(BosRespCode.ERROR, "startDownloadPart: init BOSDownloadResponse error", file.report, BosDownloadLoader, BOSDownloadProcessor);
                throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadResponse error");
            } else {
                // Kept in the shared field so the caller can read the last BOS code.
                bosResponseCode = downloadResponse.respCode.getCode();
                String errorMessage;
                // SEND_TIMEOUT becomes TIMEOUT, SUCCESS and PART_SUCCESS become SUCCESS,
                // GET_NETWORK_ERROR becomes NETWORK_ERROR, and any other code becomes
                // SERVER_ERROR.
                switch (downloadResponse.respCode) {
                    case SEND_TIMEOUT:
                        errorMessage = "startDownloadPart: get response timeout. " + downloadResponse.respCode;
                        LogUtil.e(getName(), errorMessage);
                        result = TransactionCode.TIMEOUT;
                        break;
                    case SUCCESS:
                    case PART_SUCCESS:
                        errorMessage = "startDownloadPart: get response success. " + downloadResponse.respCode;
                        LogUtil.i(getName(), errorMessage);
                        result = TransactionCode.SUCCESS;
                        break;
                    case GET_NETWORK_ERROR:
                        errorMessage = "startDownloadPart: get response network error. " + downloadResponse.respCode;
                        LogUtil.e(getName(), errorMessage);
                        result = TransactionCode.NETWORK_ERROR;
                        break;
                    default:
                        errorMessage = "startDownloadPart: get response server error. " + downloadResponse.respCode;
                        LogUtil.e(getName(), errorMessage);
                        result = TransactionCode.SERVER_ERROR;
                        break;
                }
                // Every mapped outcome, success included, is reported, with the log message as
                // user info.
                reportBosResult(downloadResponse.respCode, errorMessage, file.report, BosDownloadLoader, BOSDownloadProcessor);
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return "GroupDownloadFileTransaction";
    }

    /**
     * Converts a single part's byte counts into progress for the whole file, offset by the bytes
     * counted as already downloaded.
     */
    private class DownloadProgressListener implements BosProgressListener {

        private final long downloadedSize;

        DownloadProgressListener(long downloadedSize) {
            this.downloadedSize = downloadedSize;
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            // Ignores reports in which more bytes were written than the part's total.
            if (totalSize < bytesWritten) {
                return;
            }
            long totalDownloadedSize = downloadedSize + bytesWritten;
            // Integer percent, truncated. With no offset, 1,000,000 of 4,000,000 bytes gives
            // 1,000,000*1000/4,000,000 = 250, then 25. With a 5,000,000 offset and 2,500,000 of a
            // 5,000,000-byte part written, the result is 7,500,000*1000/10,000,000 = 750, then 75.
            int currentProgress = (int) (totalDownloadedSize * 1000 / (downloadedSize + totalSize)) / 10;
            LogUtil.i(getName(), "Download Progress: " + currentProgress);
            if (getListeners() != null) {
                for (FShareProgressListener listener : getListeners()) {
                    if (listener != null) {
                        listener.onProgress(currentProgress);
                    }
                }
            }
        }
    }

    @Override
    public void cancelSubTasks() {
        // Pause and cancel trigger the same action: every tracked share task and BOS processor is
        // cancelled. With neither flag set nothing happens, and with both set each task is
        // cancelled twice.
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask<?> fShareTask : fileShareLoaders) {
                    fShareTask.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable<?> bosCancelable : bosLoaders) {
                    bosCancelable.cancel();
                }
            }
        }

        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask<?> fShareTask : fileShareLoaders) {
                    fShareTask.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable<?> bosCancelable : bosLoaders) {
                    bosCancelable.cancel();
                }
            }
        }
    }
}
