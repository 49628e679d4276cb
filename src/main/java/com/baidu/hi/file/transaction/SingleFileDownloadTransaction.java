/*
 * Downloads a file through the same steps as MultipartFileDownloadTransaction, but
 * BosFileUtil.initParts lays out the parts and progress is measured in bytes rather than part
 * weights. Each part's processor is held in bosLoaders while its request runs. Once the
 * transaction is paused or cancelled, cancelSubTasks cancels the signature tasks and the running
 * part processors. Pause and cancel are checked again after a part returns, so an interrupted
 * request ends as PAUSED or CANCELLED rather than as a network or server error.
 */
package com.baidu.hi.file.transaction;

import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.processor.BOSDownloadProcessor;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.utils.LogUtil;

/**
 * <p>
 * 文件下载事务
 * </p>
 */
public class SingleFileDownloadTransaction extends MultipartFileDownloadTransaction {

    public SingleFileDownloadTransaction(FShareFile fshareFile, boolean resume) {
        super(fshareFile, resume);
    }

    /**
     * The parts come from BosFileUtil.initParts rather than a fixed 262144-byte split, and its
     * outcome is not checked, so this returns SUCCESS whenever the transaction is neither paused
     * nor cancelled.
     */
    @Override
    protected TransactionCode prepareParts(FShareFile fShareFile) {
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }
    
        // 事务取消检查
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
    
        // 检查文件
        BosFileUtil.initParts(fShareFile);

        return TransactionCode.SUCCESS;
    }

    @Override
    protected TransactionCode downloadPart(FShareFile fShareFile, FShareFilePart fShareFilePart) {
        // 暂停事务检查
        if (isPaused()) {
            return TransactionCode.PAUSED;
        }

        // 事务取消检查
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }

        if (fShareFile.filePath == null
                        || fShareFile.filePath.length() <= 0
                        || fShareFile.url == null
                        || fShareFile.url.length() <= 0
                        || fShareFilePart.getStart() == -1
                        || fShareFilePart.getSize() <= 0
                        || fShareFilePart.getSign() == null
                        || fShareFilePart.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(getName()
                            + "startDownloadPart: init BOSDownloadLoader error");
        }

        markStartTime();

        BosDownloadLoader bosDownloadLoader = new BosDownloadLoader(fShareFile.filePath, fShareFile.url,
                                                                    fShareFilePart.getStart(),
                                                                    fShareFilePart.getSize(),
                                                                    fShareFilePart.getSign());


        // With exactly two parts, the first part's size is the progress base for the second part.
        // The first part and any other part count start from 0.
        long previousSize = 0;
        if (fShareFile.partList.size() == 2
                && fShareFilePart.getStart() != fShareFile.partList.get(0).getStart()) {
            previousSize = fShareFile.partList.get(0).getSize();
        }
        LogUtil.i(getName(), "startDownloadPart. downloadedSize:" + (previousSize));
        BOSDownloadProcessor downloadProcessor = new BOSDownloadProcessor(bosDownloadLoader);
        // Example: with parts of 1000 and 400 bytes, and 200 of the second part's 400 bytes done,
        // progress is (1000 + 200) * 1000 / (1000 + 400) = 857 tenths, reported as 85%.
        downloadProcessor.setProgressListener(new SizeProgressListener(previousSize));

        // The processor is listed in bosLoaders only while getResult blocks, so cancelSubTasks can
        // cancel it from another thread during that time.
        bosLoaders.add(downloadProcessor);
        BosDownloadResponse response = (BosDownloadResponse) downloadProcessor.getResult();
        bosLoaders.remove(downloadProcessor);

        // 暂停事务检查
        if (isPaused()) {
            // Checked again after the request returns, so a request cut off by cancelSubTasks ends
            // as PAUSED or CANCELLED and no BOS result is reported for it.
            return TransactionCode.PAUSED;
        }
        // 事务取消检查
        if (isCancelled()) {
            return TransactionCode.CANCELLED;
        }
        // 检查响应内容非空
        if (response == null) {
            reportBosResult(BosRespCode.ERROR, "startDownloadPart: init BOSDownloadResponse error",
                    fShareFile.report, bosDownloadLoader, downloadProcessor);
            throw new FileTransactionNullPointerException(getName()
                    + "startDownloadPart: init BOSDownloadResponse error");
        }

        // The response codes map to transaction codes in the same way as in the parent's
        // downloadPart.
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

    @Override
    public String getName() {
        return "TopicDownloadFileTransaction";
    }


    /**
     * Pause and cancel take the same action: cancel() is called on every task in fileShareLoaders
     * and every processor in bosLoaders. When both flags are set, each loop runs twice.
     */
    @Override
    public void cancelSubTasks() {
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask fShareTask : fileShareLoaders) {
                    fShareTask.cancel();
                }
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable bosLoader : bosLoaders) {
                    bosLoader.cancel();
                }
            }
        }
        
        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask fShareTask : fileShareLoaders) {
                    fShareTask.cancel();
                }
            }

            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable bosLoader : bosLoaders) {
                    bosLoader.cancel();
                }
            }
        }
    }

    /**
     * Reports whole-file percent in bytes by adding the size of the parts already done to both the
     * downloaded and the total byte counts. It notifies on every callback, even when the percent
     * has not changed.
     */
    private class SizeProgressListener implements BosProgressListener {

        private final long _baseOffset;

        SizeProgressListener(final long  baseOffset) {
            _baseOffset = baseOffset;
        }

        @Override
        public void onProgress(long downSize, long sumSize) {
            if (sumSize >= downSize) {
                int fileCurrentProgress = (int) ((_baseOffset + downSize)*1000 /(_baseOffset + sumSize));
                int currentPercent = fileCurrentProgress/10;

                LogUtil.i(getName(), "Download Progress: " + currentPercent);

                if(getListeners()!=null){
                    for(FShareProgressListener progressListener:getListeners()){
                        if(progressListener!=null){
                            progressListener.onProgress(currentPercent);
                        }
                    }
                }
            }
        }
    }
}
