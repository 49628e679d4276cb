/*
 * Base for file transfer transactions. Constructing one registers it with FileTransactionManager
 * under its hashCode. run() executes the subclass's doWork and sends every listener onFinish with
 * the result, or with EXCEPTION_ERROR and the message on any throwable; it then releases resources
 * and unregisters. Subclasses keep their in-flight share and BOS tasks in the two lists so that
 * cancelSubTasks can stop them. They record per-step timings into the file's report through the
 * report helpers, timed from markStartTime. Pause and cancel are volatile flags that subclasses
 * read between steps.
 */
package com.baidu.hi.file.transaction;


import com.baidu.hi.utils.FileUtil;
import android.net.Uri;

import com.baidu.hi.file.BaseTask;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.loader.BosLoader;
import com.baidu.hi.file.bos.task.BosCancelable;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.listener.FShareProgressListener;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.report.FailInfo;
import com.baidu.hi.file.fileshare.report.FShareFileReport;
import com.baidu.hi.file.fileshare.report.ProcessStep;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FileTransaction implements TransactionTask {
    /**
     * Synchronized wrapper around the listener list; addListener keeps duplicates out.
     */
    final private List<FShareProgressListener> listeners = Collections.synchronizedList(new ArrayList<FShareProgressListener>());

    private volatile boolean paused = false;

    private volatile boolean cancelled = false;

    /**
     * Set just before doWork runs and cleared once it returns, before listeners receive onFinish.
     */
    private volatile boolean running = false;
    /**
     * Start of the current timed step, set by markStartTime and used as the ProcessStep start by
     * the report helpers.
     */
    private long startTime;
    /**
     * Last BOS response code a subclass received, for example the code of each downloaded part.
     */
    protected int bosResponseCode;
    protected int shareErrorCode;

    /**
     * In-flight tasks. A task is added before its blocking call and removed afterwards, so
     * cancelSubTasks can reach it.
     */
    protected final List<FShareTask<?>> fileShareLoaders = new ArrayList<>();
    protected final List<BosCancelable<?>> bosLoaders = new ArrayList<>();
    int progress;

    /**
     * Performs the whole transfer and returns its outcome; run() turns any exception into
     * EXCEPTION_ERROR.
     */
    protected abstract TransactionCode doWork() throws Exception;

    public FileTransaction() {
        // Registers under hashCode() while the object is still being constructed; the finally
        // block in run() unregisters the same key.
        FileTransactionManager.getInstance().addTransaction(hashCode(), this);
    }

    @Override
    public void run() {

        try {
            running = true;
            // Renames the worker thread for logging; the name remains after run() returns.
            Thread.currentThread().setName(getName());
            long ts = System.currentTimeMillis();
            LogUtil.i(getName(), "File Transaction start " + ts);
            final TransactionCode result = doWork();
            ts = System.currentTimeMillis() - ts;
            LogUtil.i(getName(), "File Transaction cost " + ts + "(ms)");
            running = false;
            LogUtil.i(getName(), "Final startWorkFlow result: " + result);
            if (getListeners() != null) {
                for (FShareProgressListener listener : getListeners()) {
                    if (listener != null) {
                        listener.onFinish(result, "");
                    }
                }
            }
        } catch (Throwable e) {
            LogUtil.e(getName(), "Final startWorkFlow error", e);
            if (getListeners() != null) {
                for (FShareProgressListener listener : getListeners()) {
                    if (listener != null) {
                        listener.onFinish(TransactionCode.EXCEPTION_ERROR, e.getMessage());
                    }
                }
            }

        } finally {
            // release runs before unregistering, whatever the outcome; the base release does
            // nothing.
            release();
            FileTransactionManager.getInstance().removeTransaction(hashCode());
        }
    }

    /**
     * 通知GUI，传输开始；
     */
    protected void notifyStart(String sessionId) {
        if (getListeners() != null) {
            for (FShareProgressListener listener : getListeners()) {
                if (listener != null) {
                    listener.onStart(sessionId);
                }
            }
        }
    }

    @Override
    public void release() {
    }

    /**
     * Call this before the step that the next report helper describes, because its ProcessStep
     * spans from here to the report call.
     */
    void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Copies the file's chat, ids, size and extension into its report. Transfer type is 2 when
     * fastUpload is true and 1 otherwise, and the transfer option is always 1.
     */
    void fillReport(boolean fastUpload, FShareFile fShareFile) {
        FShareFileReport fShareFileReport = fShareFile.report;
        fShareFileReport.setChatId(fShareFile.targetId);
        fShareFileReport.setChatType(fShareFile.targetType);
        fShareFileReport.setFid(fShareFile.fileId);
        fShareFileReport.setFileSize(fShareFile.fileSize);
        fShareFileReport.setFileType(FileUtil.getExtension(fShareFile.fileName));
        fShareFileReport.setTransferType(fastUpload ? 2 : 1);
        fShareFileReport.setTransferOption(1);
    }


    /**
     * @param process   处理步骤
     * @param code      状态码
     * @param info      异常信息
     * @param report    上报
     * @param fileLoder 加载器
     * @param task      任务request信息
     */
    void reportFileShareResult(int process, FShareRespCode code, String info, FShareFileReport report, FShareLoader fileLoder, BaseTask task) {

        // A missing report, loader or task means nothing is recorded.
        if (null == report || null == fileLoder || null == task) {
            return;
        }

        String ip = null;
        StringBuilder headerBuilder = new StringBuilder();
        int cnt = 1;
        try {
            // Resolves the loader URL's host to an IP for the report. If the lookup fails, ip
            // stays null and the report is still written.
            InetAddress address = InetAddress.getByName(Uri.parse(fileLoder.url).getHost());
            ip = address.getHostAddress();
        } catch (UnknownHostException e) {

            e.printStackTrace();
        }

        List<HttpHeader> headers = task.getHeaders();

        if (null != headers) {
            for (HttpHeader header : headers) {
                if (null != header) {
                    // Headers are flattened into name:value lines, each ending in a newline.
                    headerBuilder.append(header.getName()).append(":").append(header.getValue()).append("\n");
                }
            }
        }

        // Count taken from the task's retry policy, or 1 when the task has none.
        cnt = task.getRetryPolicy() == null ? 1 : task.getRetryPolicy().getRetryCount();
        // OK, FAST_UPLOAD and FILE_EXIST count as success and add a timed step. Any other code
        // sets failInfo with the HTTP and share codes, headers, request data, proxy host, count
        // and ip, replacing any earlier failInfo.
        if (code != FShareRespCode.OK && code != FShareRespCode.FAST_UPLOAD && code != FShareRespCode.FILE_EXIST) {
            // The proxy host comes from http.proxyHost, falling back to https.proxyHost when the
            // former is unset.
            report.failInfo = new FailInfo(process, "" + task.getResponseCode(), "" + code.getCode(), info, headerBuilder.toString(), fileLoder.getRequestParams(), fileLoder.getRequestUrl(),
                    (null == System.getProperty("http.proxyHost")) ? System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost")
                    , cnt, ip);
        } else {
            report.addStep(new ProcessStep(process, startTime, System.currentTimeMillis(), cnt, ip));
        }
    }

    /**
     * 上报BOS请求结果
     */
    void reportBosResult(BosRespCode code, String userInfo, FShareFileReport report, BosLoader loder, BaseTask task) {
        // Same shape as reportFileShareResult but for BOS: the process step is always 6, success
        // means SUCCESS or PART_SUCCESS, and no request parameters go into a failure.
        if (null == report || null == loder || null == task) {
            return;
        }
        String ip = null;
        StringBuilder headerBuilder = new StringBuilder();
        int cnt = 1;
        try {
            InetAddress address = InetAddress.getByName(Uri.parse(loder.url).getHost());
            ip = address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        List<HttpHeader> headers = task.getHeaders();
        if (null != headers) {
            for (HttpHeader header : headers) {
                if (null != header) {
                    headerBuilder.append(header.getName()).append(":").append(header.getValue()).append("\n");
                }
            }
        }

        cnt = task.getRetryPolicy() == null ? 1 : task.getRetryPolicy().getRetryCount();
        if (code != BosRespCode.SUCCESS && code != BosRespCode.PART_SUCCESS) {
            report.failInfo = new FailInfo(6, "" + task.getResponseCode(), "" + code.getCode(), userInfo,
                    headerBuilder.toString(), null, loder.getRequestUrl(), (null == System.getProperty("http.proxyHost"))
                    ? System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost")
                    , cnt, ip);
        } else {
            report.addStep(new ProcessStep(6, startTime, System.currentTimeMillis(), cnt, ip));
        }

    }

    void reportBosResultWithFlag(boolean download, BosRespCode code, String userInfo, FShareFileReport report, BosLoader loder, BaseTask task) {
        // Like reportBosResult, but the process step is 5 for a download and 4 otherwise.
        if (null == report || null == loder || null == task) {
            return;
        }

        String ip = null;
        StringBuilder headerBuilder = new StringBuilder();
        int cnt = 1;

        try {
            InetAddress address = InetAddress.getByName(Uri.parse(loder.url).getHost());
            ip = address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        List<HttpHeader> headers = task.getHeaders();
        if (null != headers) {
            for (HttpHeader header : headers) {
                if (null != header) {
                    headerBuilder.append(header.getName()).append(":").append(header.getValue()).append("\n");
                }
            }
        }

        cnt = task.getRetryPolicy() == null ? 1 : task.getRetryPolicy().getRetryCount();

        if (code != BosRespCode.SUCCESS && code != BosRespCode.PART_SUCCESS) {
            report.failInfo = new FailInfo(download ? 5 : 4,
                    "" + task.getResponseCode(), "" + code.getCode(), userInfo,
                    headerBuilder.toString(), null, loder.getRequestUrl(), (null == System.getProperty("http.proxyHost"))
                    ? System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost")
                    , cnt, ip);
        } else {
            report.addStep(new ProcessStep(download ? 5 : 4,
                    startTime, System.currentTimeMillis(), cnt, ip));
        }

    }

    public void cancelTransaction() {
        try {
            // Does not set the paused or cancelled flag itself. GroupDownloadTransaction, for
            // example, stops tasks only when one of those flags is already set.
            cancelSubTasks();
        } catch (Exception e) {
            LogUtil.e(getName(), "Final cancelWorkFlow error", e);
            e.printStackTrace();
        }
    }


    public void addListener(FShareProgressListener listener) {
        // contains followed by add keeps equal listeners out, so a listener is notified once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    protected List<FShareProgressListener> getListeners() {
        return listeners;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * On a resumed download, how many whole 262144-byte parts the local file already holds; a
     * partly written part is fetched again (600000 bytes give 2). An empty local file, or one not
     * smaller than fileSize, is deleted, and the download starts at part 0.
     */
    protected int downloadedParts(String filePath, long fileSize) {
        File localFile = new File(filePath);
        // File.length() returns 0 for a missing file, so a missing file also starts at part 0.
        long localFileSize = localFile.length();
        if (localFileSize > 0 && localFileSize < fileSize) {
            return (int) (localFileSize / 262144L);
        }
        if (localFile.exists() && !localFile.delete()) {
            LogUtil.e(getName(), "delete file failed:" + localFile.getName());
        }
        return 0;
    }

}
