/*
 * Uploads one image file for a web app and reports the result either through JavaScript callbacks
 * or through FaceManager, chosen by useLegacyCallback. doWork hashes the file and asks for an
 * upload sign. A 304 code finishes at once, a 200 code with url and sign sends the bytes to BOS
 * and then binds them, and any other outcome reports an error. The transaction registers itself as
 * a progress listener, so BOS byte counts pass through PicWebAppProgressListener to onProgress and
 * then on to the chosen callback. Any exception during the requests becomes NETWORK_ERROR.
 */
package com.baidu.hi.file.transaction;

import android.net.Uri;
import android.text.TextUtils;

import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.loader.BosProgressListener;
import com.baidu.hi.file.bos.loader.BosUploadLoader;
import com.baidu.hi.file.bos.response.BosUploadResponse;
import com.baidu.hi.file.bos.task.BosUploadTask;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.loader.WebAppUploadBindLoader;
import com.baidu.hi.file.fileshare.loader.WebAppUploadSignLoader;
import com.baidu.hi.file.fileshare.response.WebAppUploadSignResponse;
import com.baidu.hi.file.fileshare.task.WebAppUploadBindTask;
import com.baidu.hi.file.fileshare.task.WebAppUploadSignTask;
import com.baidu.hi.logic.FaceManager;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PicWebAppUploadTransaction extends FileTransaction implements FShareProgressListener {

    /**
     * Appended to both JavaScript callback names and passed to FaceManager with every result and
     * progress call.
     */
    private final String callbackSuffix;
    private final long agentId;
    private final String filePath;
    final boolean useLegacyCallback;

    public PicWebAppUploadTransaction(String callbackSuffix, String filePath, long agentId, boolean useLegacyCallback) {
        this.callbackSuffix = callbackSuffix;
        this.filePath = filePath;
        this.agentId = agentId;
        this.useLegacyCallback = useLegacyCallback;
        // Self-registration lets the inner BOS listener's getListeners loop reach this class's
        // onProgress.
        addListener(this);
    }

    @Override
    public String getName() {
        return "PicWebAppUploadTransact";
    }

    /**
     * The sign, upload and bind tasks are local to doWork and held in no list, so there is nothing
     * here to cancel.
     */
    @Override
    public void cancelSubTasks() {

    }

    private void notifyUploadResult(TransactionCode code, long taskId, String fid, String fmd5) {
        if (useLegacyCallback) {
            // The legacy path sends 404 "file no exist" for NOT_EXISTED and 401 for the rest. For
            // example, NETWORK_ERROR gives 401 "network error" and an unlisted code gives 401
            // "error".
            int code_Int = 401;
            String error = "error";

            switch (code) {
                case NOT_EXISTED:
                    code_Int = 404;
                    error = "file no exist";
                    break;
                case SERVER_ERROR:
                    error = "upload failure";
                    break;
                case ERROR:
                    error = "bos response failure";
                    break;
                case NETWORK_ERROR:
                    error = "network error";
                    break;
                default:
                    break;
            }

            callJsCompletion(taskId, fid, fmd5, code_Int, error);
        } else {

            // The other path sends -1 for NOT_EXISTED and -4 for every other code, with an empty
            // fid and zero task id and progress.
            int code_Int = -4;
            switch (code) {
                case NOT_EXISTED:
                    code_Int = -1;
                    break;
                case SERVER_ERROR:
                    code_Int = -4;
                    break;
                case ERROR:
                    code_Int = -4;
                    break;
                case NETWORK_ERROR:
                    code_Int = -4;
                    break;
                default:
                    break;
            }

            FaceManager.getInstance().onUploadResult(callbackSuffix, "", 0, code_Int, 0);

        }
    }

    @Override
    protected TransactionCode doWork() {
        // Starts as ERROR and is overwritten on every path below.
        TransactionCode code = TransactionCode.ERROR;
        KickOutUtil.beginTask();
        if (TextUtils.isEmpty(filePath)) {
            notifyUploadResult(TransactionCode.NOT_EXISTED, 0, "", "");
            code = TransactionCode.NOT_EXISTED;
        } else if (!new File(filePath).exists()) {
            notifyUploadResult(TransactionCode.NOT_EXISTED, 0, "", "");
            code = TransactionCode.NOT_EXISTED;
        } else {
            BosFileUtil.FileHashInfo hashInfo = BosFileUtil.getFileHashInfo(filePath);
            // A zero-byte file or a failed hash is reported as NOT_EXISTED, the same as a missing
            // path.
            if (hashInfo == null || TextUtils.isEmpty(hashInfo.md5) || hashInfo.size <= 0) {
                notifyUploadResult(TransactionCode.NOT_EXISTED, 0, "", "");
                code = TransactionCode.NOT_EXISTED;
            } else {
                //注意有网络请求
                try {
                    WebAppUploadSignLoader loader = new WebAppUploadSignLoader(filePath,
                            agentId,
                            hashInfo.size,
                            hashInfo.md5,
                            hashInfo.bmd5);
                    WebAppUploadSignTask task = new WebAppUploadSignTask(loader);
                    // A null response makes the getCode call below throw, and the catch turns that
                    // into NETWORK_ERROR.
                    WebAppUploadSignResponse response = (WebAppUploadSignResponse) task.getResult();
                    //秒传
                    if (response.getCode() == 304) {
                        // No bytes are sent and no bind call is made here. The caller gets code
                        // 200 on the legacy path, or 2 with 100 percent otherwise.
                        if (useLegacyCallback) {
                            callJsCompletion(response.getTaskId(), response.getFid(), hashInfo.md5, 200, "");
                        } else {
                            FaceManager.getInstance().onUploadResult(callbackSuffix, response.getFid(), response.getTaskId(), 2, 100);
                        }
                        code = TransactionCode.SUCCESS;
                    } else if (response.getCode() == 200
                            && !TextUtils.isEmpty(response.getUploadUrl())
                            && !TextUtils.isEmpty(response.getSign())) {
                        //去上传
                        Uri uploadUrl = Uri.parse(response.getUploadUrl());
                        // A url without a host is reported as SERVER_ERROR.
                        if (uploadUrl != null && !TextUtils.isEmpty(uploadUrl.getHost())) {
                            // Upload url and sign come from the sign response, while size and bmd5
                            // come from local hashing.
                            BosUploadLoader upLoder = new BosUploadLoader(
                                    new File(filePath),
                                    response.getUploadUrl(),
                                    hashInfo.size,
                                    hashInfo.bmd5,
                                    response.getSign());
                            BosUploadTask uploadTask = new BosUploadTask(upLoder);
                            // The listener starts at 0 percent and forwards according to the
                            // legacy or the face threshold.
                            uploadTask.setProgressListener(new PicWebAppProgressListener(0));
                            BosUploadResponse uploadResponse = (BosUploadResponse) uploadTask.getResult();
                            // Only BOS SUCCESS continues. A null response or any other code
                            // reports ERROR with an empty fid but the task id from the sign
                            // response.
                            if (uploadResponse != null && uploadResponse.respCode == BosRespCode.SUCCESS) {
                                WebAppUploadBindLoader bindloader = new WebAppUploadBindLoader(agentId, response.getTaskId(), response.getFid(), hashInfo.md5);
                                // The bind response is not examined. Once getResult returns,
                                // success is reported with the sign response's task id and fid.
                                new WebAppUploadBindTask(bindloader).getResult();
                                if (useLegacyCallback) {
                                    callJsCompletion(response.getTaskId(), response.getFid(), hashInfo.md5, 200, "");
                                } else {
                                    FaceManager.getInstance().onUploadResult(callbackSuffix, response.getFid(), response.getTaskId(), 2, 100);
                                }
                                KickOutUtil.endTask();
                                code = TransactionCode.SUCCESS;
                            } else {
                                //处理错误
                                LogUtil.d("PicWebAppUploadTransact", "bos response failure");
                                notifyUploadResult(TransactionCode.ERROR, response.getTaskId(), "", hashInfo.md5);
                                code = TransactionCode.ERROR;
                            }
                        } else {
                            notifyUploadResult(TransactionCode.SERVER_ERROR, response.getTaskId(), response.getFid(), hashInfo.md5);
                            code = TransactionCode.SERVER_ERROR;
                        }
                    } else {
                        LogUtil.d("PicWebAppUploadTransact", "upload sign failure, code =" + response.getCode());
                        notifyUploadResult(TransactionCode.SERVER_ERROR, response.getTaskId(), response.getFid(), hashInfo.md5);
                        code = TransactionCode.SERVER_ERROR;
                    }
                } catch (Exception e) {
                    LogUtil.e("PicWebAppUploadTransact", e.getMessage(), e);
                    //处理异常
                    notifyUploadResult(TransactionCode.NETWORK_ERROR, 0, "", "");
                    code = TransactionCode.NETWORK_ERROR;
                }
            }
        }
        return code;
    }

    /**
     * Start and finish need no action. Results leave doWork through notifyUploadResult or the
     * direct success calls.
     */
    @Override
    public void onStart(String taskName) {

    }

    @Override
    public void onFinish(TransactionCode code, String errorInfo) {

    }

    @Override
    public void onProgress(int percent) {
        if (useLegacyCallback) {
            // The legacy callback takes a fraction, so 45 percent is sent as 0.45, and speed is
            // always 0.
            callJsProgress(percent / 100.0f, 0);
        } else {
            FaceManager.getInstance().onUploadProgress(callbackSuffix, percent);
        }
    }

    private class PicWebAppProgressListener implements BosProgressListener {
        private int percent;

        PicWebAppProgressListener(final int percent) {
            this.percent = percent;
        }

        @Override
        public void onProgress(final long completedBytes, final long totalBytes) {
            // The legacy path forwards each 1-point step, while the other waits for 10 points
            // beyond the last forwarded value. Starting from 0, a report of 9 is held, 15 is
            // forwarded, and the next forward needs 25 or more.
            int threshold = useLegacyCallback ? 1 : 10;
            if (totalBytes >= completedBytes) {
                // Computed in long arithmetic, so 3 of 8 bytes gives 300 / 8 = 37.
                int newPercent = (int) (100 * completedBytes / totalBytes);

                if (newPercent - this.percent >= threshold) {
                    this.percent = newPercent;

                    //  进度有变化时，回调
                    LogUtil.i(getName(), "Upload Progress: " + this.percent);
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

    /**
     * taskID is sent as a string and code as an Integer. The function name is the fixed prefix
     * followed by callbackSuffix.
     */
    private void callJsCompletion(long taskID, String fid, String fMd5, int code, String error) {
        Map map = new HashMap();
        map.put("taskID", String.valueOf(taskID));
        map.put("fid", fid);
        map.put("fmd5", fMd5);
        map.put("code", code);
        map.put("error", error);
        CallJsFunctionEvent.callFunction("UPLOAD_FILE_COMPLETION_CALLBACK" + callbackSuffix, map);

    }

    /**
     * Sends progress as a 0 to 1 fraction together with speed to the function named by the fixed
     * prefix plus callbackSuffix.
     */
    private void callJsProgress(float progress, int speed) {
        Map map = new HashMap();
        map.put("progress", progress);
        map.put("speed", speed);
        CallJsFunctionEvent.callFunction("UPLOAD_FILE_PROGRESS_CALLBACK" + callbackSuffix, map);
    }
}
