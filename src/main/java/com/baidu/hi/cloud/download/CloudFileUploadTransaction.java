/*
 * Uploads a local file to cloud storage in up to three steps: a sign request that either returns
 * upload credentials or reports the content as already stored, a BOS upload of the bytes, and a
 * notify request by file id. Each step checks the pause and cancel flags and registers its request
 * in the inherited fileShareLoaders or bosLoaders lists, so that cancelSubTasks can stop it. Each
 * step also writes what it learns (sign, fileId, url, etag) into the shared FShareFile for the
 * next step. doWork folds the step results into a single TransactionCode.
 */
package com.baidu.hi.cloud.download;

import android.text.TextUtils;

import com.baidu.hi.cloud.transfer.loader.NotifyLoader;
import com.baidu.hi.cloud.transfer.loader.SignLoader;
import com.baidu.hi.cloud.transfer.response.NotifyResponse;
import com.baidu.hi.cloud.transfer.response.SignResponse;
import com.baidu.hi.cloud.transfer.request.NotifyRequest;
import com.baidu.hi.cloud.transfer.request.SignRequest;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.bos.task.BosUploadTask;
import com.baidu.hi.file.bos.response.BosUploadResponse;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.loader.BosUploadLoader;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.transaction.FileTransaction;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TransactionCode;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

/**
 * 云盘文件上传.
 *
 */
public class CloudFileUploadTransaction extends FileTransaction {

    /**
     * Also returned by getName and used as the prefix of every exception message thrown here.
     */
    private static final String TAG = "CloudFileUploadTransaction";
    // 文件
    private final FShareFile shareFile;

    /**
     * 构造参数.
     *
     * @param shareFile 文件
     */
    public CloudFileUploadTransaction(FShareFile shareFile) {
        this.shareFile = shareFile;
    }

    @Override
    public TransactionCode doWork() {

        TransactionCode resultCode;

        // Checked before any network call, so a missing file ends with NOT_EXISTED instead of the
        // exception that uploadFile would throw.
        File fileUpload = new File(shareFile.filePath);
        if (!fileUpload.exists()) {
            // 文件不存在
            return TransactionCode.NOT_EXISTED;
        }

        // 1。签名请求
        resultCode = requestSign(shareFile);
        LogUtil.d(TAG,"CloudUpload::request sign finish: " + resultCode);
        // A FAST_UPLOAD result skips both the upload and the notify step. For example, a
        // FILE_EXIST response with a fid maps to FAST_UPLOAD in requestSign and then to SUCCESS at
        // the else branch below.
        if (resultCode == TransactionCode.SUCCESS || resultCode == TransactionCode.FAST_UPLOAD) {
            // 秒传或者sign请求成功均表示可执行流程
            if (resultCode == TransactionCode.SUCCESS) {
                // 2。文件上传
                resultCode = uploadFile(shareFile);
                LogUtil.d(TAG,"CloudUpload::file upload finish: " + resultCode);
                // Each later step runs only after the previous one returned SUCCESS; any other
                // code is returned at once.
                if (resultCode == TransactionCode.SUCCESS) {
                    // 3。通知服务器
                    resultCode = notifyServer(shareFile);
                    LogUtil.d(TAG,"CloudUpload::notify server finish: " + resultCode);
                    if (resultCode == TransactionCode.SUCCESS) {
                        resultCode = TransactionCode.SUCCESS;
                    } else {
                        // 通知服务器 失败
                        return resultCode;
                    }
                } else {
                    // 文件上传 失败
                    return resultCode;
                }
            } else {
                // Fast-upload path: nothing was sent, but the file already has a fileId, so the
                // transaction counts as done.
                resultCode = TransactionCode.SUCCESS;
            }
        }

        // Any other sign result, such as PAUSED, TIMEOUT or NO_SPACE, reaches this return
        // unchanged.
        return resultCode;
    }

    /**
     * 获取当前任务的名字.
     *
     * @return 任务名字
     */
    @Override
    public String getName() {
        return TAG;
    }

    // 1。签名请求
    private TransactionCode requestSign(FShareFile shareFile) {

        TransactionCode resultCode;

        LogUtil.d(TAG,"CloudUpload::getUploadSign");

        // The flag checks run before the argument check, so a paused or cancelled transaction
        // returns a code without throwing, even if the file fields are empty.
        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
            return resultCode;
        }

        if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
            return resultCode;
        }

        // A null file, an empty name or md5, or a size of zero or less is thrown as an exception
        // rather than mapped to a code.
        if (shareFile == null
                || TextUtils.isEmpty(shareFile.fileName)
                || TextUtils.isEmpty(shareFile.md5)
                || TextUtils.isEmpty(shareFile.md5)
                || shareFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException(TAG + "::CloudUpload::file invalid.");
        }

        LogUtil.d(TAG,"CloudUpload::1. start request sign ...");

        // 创建签名请求
        SignLoader signLoader = new SignLoader(shareFile);
        LogUtil.d(TAG,"CloudUpload::sign loader: " + signLoader.toString());

        SignRequest signRequest = new SignRequest(signLoader);

        // 设置成员变量,由停止时统一处理
        fileShareLoaders.add(signRequest);

        // A null response is thrown as an exception instead of being mapped to SERVER_ERROR.
        SignResponse signResponse = (SignResponse) signRequest.getResult();
        if (signResponse == null) {
            throw new FileTransactionNullPointerException(TAG + "::CloudUpload::sign response null.");
        }

        // A cancelled loader gives PAUSED or CANCELLED only when the matching flag is set;
        // otherwise the response is still mapped by its code below.
        if (signLoader.canceled) {
            if (isPaused()) {
                resultCode = TransactionCode.PAUSED;
                // 该节点可以回调停止
                return resultCode;
            }
            if (isCancelled()) {
                resultCode = TransactionCode.CANCELLED;
                // 该节点可以回调停止
                return resultCode;
            }
        }

        LogUtil.d(TAG,"CloudUpload::sign response: " + signResponse.toString());

        // Stores the raw server code for every sign outcome, errors included, before it is mapped.
        shareErrorCode = signResponse.respCode.getCode();
        switch (signResponse.respCode) {
            case OK:
                // OK is usable only when sign, fid and url are all present; a partial response
                // becomes SERVER_ERROR.
                if (TextUtils.isEmpty(signResponse.sign)
                        || TextUtils.isEmpty(signResponse.fid)
                        || TextUtils.isEmpty(signResponse.url)) {
                    resultCode = TransactionCode.SERVER_ERROR;
                    LogUtil.e(TAG,"CloudUpload::sign response code(OK) but values is null.");
                } else {
                    // These fields are what uploadFile and notifyServer later read from the same
                    // shareFile.
                    shareFile.sign = signResponse.sign;
                    shareFile.fileId = signResponse.fid;
                    // The response url is a path appended to the configured BOS host, which gives
                    // the full upload target.
                    shareFile.url = BosHostConfig.getBosUrl() + signResponse.url;
                    // 开始上传,通知开始
                    notifyStart(shareFile.fileId);
                    resultCode = TransactionCode.SUCCESS;
                }
                break;
            case FILE_EXIST:
            case FAST_UPLOAD:
                // Only a fid is required here, because no upload follows in this path.
                if (TextUtils.isEmpty(signResponse.fid)) {
                    resultCode = TransactionCode.SERVER_ERROR;
                    LogUtil.e(TAG,"CloudUpload::sign response FAST_UPLOAD/FILE_EXIST "
                            + "but fid is null.");
                } else {
                    shareFile.fileId = signResponse.fid;
                    resultCode = TransactionCode.FAST_UPLOAD;
                    LogUtil.d(TAG,"CloudUpload::sign response FAST_UPLOAD/FILE_EXIST.");
                }
                break;

            // Timeout, BDUSS_EXPIRE and exceeded quota map to distinct codes so callers can tell
            // them apart; any unlisted code falls to SERVER_ERROR.
            case SEND_TIMEOUT:
                resultCode = TransactionCode.TIMEOUT;
                LogUtil.e(TAG,"CloudUpload::sign response SEND_TIMEOUT.");
                break;
            case BDUSS_EXPIRE:
                resultCode = TransactionCode.BDUSS_ERROR;
                LogUtil.e(TAG,"CloudUpload::sign response BDUSS_EXPIRE.");
                break;
            case EXCEED_QUOTA:
                // 配额不足
                resultCode = TransactionCode.NO_SPACE;
                LogUtil.e(TAG,"CloudUpload::sign response EXCEED_QUOTA.");
                break;
            default:
                resultCode = TransactionCode.SERVER_ERROR;
                LogUtil.e(TAG,"CloudUpload::sign response unknown error.");
                break;
        }

        return resultCode;
    }

    // 2。文件上传 返回码
    private TransactionCode uploadFile(FShareFile shareFile) {

        TransactionCode resultCode;

        LogUtil.d(TAG,"CloudUpload::startUploadFile");

        // The path and file checks come before the pause and cancel checks, so a file removed
        // after doWork's existence check throws even on a paused transaction.
        if (TextUtils.isEmpty(shareFile.filePath)) {
            throw new FileTransactionNullPointerException(TAG + "::CloudUpload::file path is null.");
        }

        File fileUpload = new File(shareFile.filePath);
        if (!fileUpload.exists()) {
            throw new FileTransactionNullPointerException(TAG + "::CloudUpload::file is missing.");
        }

        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
            return resultCode;
        }

        if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
            return resultCode;
        }

        // url and sign are set only by an OK sign response, so reaching this method without one
        // throws here.
        if (TextUtils.isEmpty(shareFile.url)
                || TextUtils.isEmpty(shareFile.md5)
                || TextUtils.isEmpty(shareFile.sign)
                || shareFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException(TAG + "::CloudUpload::file args error.");
        }
        LogUtil.d(TAG,"CloudUpload::2. start file upload ...");

        //开始bos请求
        BosUploadLoader uploadLoader = new BosUploadLoader(fileUpload, shareFile.url,
                shareFile.fileSize, shareFile.md5, shareFile.sign);
        LogUtil.i(TAG,"CloudUpload::upload loader: " + uploadLoader.toString());

        // The task is registered in bosLoaders before getResult, so cancelSubTasks can reach it.
        // The listener starts at 0, so the first report above zero percent is forwarded.
        BosUploadTask uploadRequest = new BosUploadTask(uploadLoader);
        // 设置成员变量,由停止时统一处理
        bosLoaders.add(uploadRequest);
        // 设置进度监听
        uploadRequest.setProgressListener(new ProgressListener(0));
        BosUploadResponse uploadResponse = (BosUploadResponse) uploadRequest.getResult();
        if (uploadResponse == null) {
            throw new FileTransactionNullPointerException(TAG + "::CloudUpload::upload response null.");
        }
        LogUtil.d(TAG,"CloudUpload::upload response: " + uploadResponse.toString());
        // Stores the raw BOS code for every outcome before it is mapped.
        bosResponseCode = uploadResponse.respCode.getCode();
        switch (uploadResponse.respCode) {
            case SUCCESS:
                // A success without an etag becomes SERVER_ERROR; otherwise the etag is kept on
                // shareFile.
                if (TextUtils.isEmpty(uploadResponse.etag)) {
                    resultCode = TransactionCode.SERVER_ERROR;
                    LogUtil.e(TAG,"CloudUpload::upload SUCCESS but aTag is null.");
                } else {
                    shareFile.etag = uploadResponse.etag;
                    LogUtil.i(TAG,"CloudUpload::upload SUCCESS aTag: " + uploadResponse.etag);
                    resultCode = TransactionCode.SUCCESS;
                }
                break;
            case SEND_TIMEOUT:
                resultCode = TransactionCode.TIMEOUT;
                LogUtil.e(TAG,"CloudUpload::upload SEND_TIMEOUT.");
                break;
            default:
                resultCode = TransactionCode.SERVER_ERROR;
                LogUtil.e(TAG,"CloudUpload::upload unknown error.");
                break;
        }

        return resultCode;
    }

    // 3。通知服务器
    private TransactionCode notifyServer(FShareFile shareFile) {

        TransactionCode resultCode;

        LogUtil.d(TAG,"CloudUpload::sentUploadNotify");

        if (isPaused()) {
            resultCode = TransactionCode.PAUSED;
            return resultCode;
        }

        if (isCancelled()) {
            resultCode = TransactionCode.CANCELLED;
            return resultCode;
        }

        // fileId comes from requestSign; in doWork this step runs only after an OK sign response
        // and a successful upload.
        if (TextUtils.isEmpty(shareFile.fileId)) {
            throw new FileTransactionNullPointerException(TAG + "::CloudUpload::send notify fid is null.");
        }

        LogUtil.d(TAG,"CloudUpload::3. start send notify ...");

        NotifyLoader notifyLoader = new NotifyLoader(shareFile.fileId);
        LogUtil.d(TAG,"CloudUpload::send notify loader: " + notifyLoader.toString());

        NotifyRequest notifyRequest = new NotifyRequest(notifyLoader);
        // 设置成员变量,由停止时统一处理
        fileShareLoaders.add(notifyRequest);

        NotifyResponse notifyResponse = (NotifyResponse) notifyRequest.getResult();
        if (notifyResponse == null) {
            throw new FileTransactionNullPointerException(TAG + "::CloudUpload::send notify response is null.");
        }

        // Same cancel handling as the sign step: a cancelled loader returns early only when a
        // pause or cancel flag is set.
        if (notifyLoader.canceled) {
            if (isPaused()) {
                resultCode = TransactionCode.PAUSED;
                // 该节点可以回调停止
                return resultCode;
            }
            if (isCancelled()) {
                resultCode = TransactionCode.CANCELLED;
                // 该节点可以回调停止
                return resultCode;
            }
        }

        LogUtil.d(TAG,"CloudUpload::send notify response: " + notifyResponse.toString());

        // Unlike the sign and upload steps, this code is not stored in a response-code field.
        switch (notifyResponse.respCode) {
            case OK:
                resultCode = TransactionCode.SUCCESS;
                break;
            case SEND_TIMEOUT:
                resultCode = TransactionCode.TIMEOUT;
                LogUtil.e(TAG,"send notify response SEND_TIMEOUT. ");
                break;
            case BDUSS_EXPIRE:
                resultCode = TransactionCode.BDUSS_ERROR;
                LogUtil.e(TAG,"send notify response BDUSS_EXPIRE. ");
                break;
            default:
                // 通知失败
                resultCode = TransactionCode.SERVER_ERROR;
                LogUtil.e(TAG,"send notify response unknown error. ");
                break;
        }
        return resultCode;
    }

    /**
     * Cancels every registered sign, notify and upload request when the transaction is paused or
     * cancelled; with neither flag set, nothing is cancelled.
     */
    @Override
    public void cancelSubTasks() {
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask loader : fileShareLoaders) {
                    loader.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable loader : bosLoaders) {
                    loader.cancel();
                }
            }
        }
        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (FShareTask loader : fileShareLoaders) {
                    loader.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BosCancelable loader : bosLoaders) {
                    loader.cancel();
                }
            }
        }
    }

    /**
     * Forwards BOS upload progress to the transaction's listeners as whole percentages, and only
     * when the value rises.
     */
    private class ProgressListener implements BosProgressListener {
        // 已通知的上传进度百分比
        private int percent;

        ProgressListener(int percent) {
            this.percent = percent;
        }

        @Override
        public void onProgress(long finished, long total) {
            //上层执行
            if (total >= finished) {
                // The product is computed in long before the cast: 512 finished of 2048 total
                // gives 512*100/2048 = 25.
                int current = (int) (finished * 100 / total);
                // Only rises are forwarded, so after 25 a repeat of 25 or a lower value is
                // dropped, and listeners see a strictly increasing sequence.
                if (current > percent) {
                    percent = current;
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
