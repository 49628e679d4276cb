/*
 * Keeps download files in a map by primary key inside a single instance, loads the finished ones
 * from preferences when it is built, and writes them back when one finishes, its path changes or
 * it is deleted. startDownload and resumeDownload both go through run, which records the current
 * key, marks the file downloading, builds the headers (a Range from the bytes already on disk,
 * plus the app and company ids) and hands the HTTP call to a background executor. The listener
 * passed along turns byte counts into percent and moves the file to done or failed at the end.
 * Pause, cancel and network loss go through stop, which cancels the call by URL and sets the new
 * status. setStatus posts every status change on the event bus.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.file.otto.FileProgressEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.DownloadListener;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.utils.TaskExecutor;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads files that web pages and apps link to, one at a time, into the download folder. A
 * file is known by its primary key; its status is 1 downloading, 2 paused, 3 done, 4 cancelled,
 * 5 failed, as the download screen reads them (and HttpDownloadFile's own constants). Progress and status changes go out on the
 * event bus; the finished files are kept across restarts.
 */
public class DownloadManager {

    /**
     * stop and onFailure compare against STATUS_DOWNLOADING to decide whether a change still
     * applies to a file.
     */
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_DONE = 3;
    public static final int STATUS_CANCELLED = 4;
    public static final int STATUS_FAILED = 5;

    /**
     * Told of a file's progress in percent.
     */
    public interface TransferListener {
        void onProgress(HttpDownloadFile file, int percent);
    }

    /**
     * Built eagerly, so the constructor reads preferences as soon as the class is loaded.
     */
    private static final DownloadManager instance = new DownloadManager();

    /**
     * The insertion order is kept, so getDownloadedFiles and the saved list follow the order in
     * which files were added.
     */
    private final Map<String, HttpDownloadFile> files = new LinkedHashMap<>();
    /**
     * Set by run and never cleared, so it can name a file that has already finished;
     * getDownloadingTaskId checks the status for that reason.
     */
    private String currentKey;
    private String viewingFileKey;
    private String appAgentId;
    private String corporateId;

    public static DownloadManager getInstance() {
        return instance;
    }

    private DownloadManager() {
        // Only done files are stored, so after a restart the map holds finished files only; with
        // nothing stored it starts empty.
        String stored = PreferenceUtil.getString("http_downloads", null);
        if (stored != null) {
            for (HttpDownloadFile file : JSON.parseArray(stored, HttpDownloadFile.class)) {
                // A later entry with the same primary key replaces an earlier one.
                files.put(file.getPrimaryKey(), file);
            }
        }
    }

    private synchronized void save() {
        // Only files in STATUS_DONE are written, so paused or failed downloads are not kept across
        // a restart.
        List<HttpDownloadFile> done = getDownloadedFiles();
        PreferenceUtil.putString("http_downloads", JSON.toJSONString(done));
    }

    public synchronized HttpDownloadFile getDownloadFile(String key) {
        // A null key gives null without touching the map, which covers currentKey before any
        // download has run.
        return key != null ? files.get(key) : null;
    }

    public synchronized List<HttpDownloadFile> getDownloadedFiles() {
        List<HttpDownloadFile> done = new ArrayList<>();
        for (HttpDownloadFile file : files.values()) {
            if (file.getStatus() == STATUS_DONE) {
                done.add(file);
            }
        }
        return done;
    }

    /**
     * The file being downloaded now, null when none is.
     */
    public synchronized String getDownloadingTaskId() {
        HttpDownloadFile file = getDownloadFile(currentKey);
        // After the last download finishes, currentKey still names it but its status is 3, so this
        // returns null.
        return file != null && file.getStatus() == STATUS_DOWNLOADING ? currentKey : null;
    }

    /**
     * The file downloaded last, whatever its state.
     */
    public synchronized String getCurrentTaskId() {
        return currentKey;
    }

    public boolean isDownloaded(String key) {
        HttpDownloadFile file = getDownloadFile(key);
        // A done file whose local copy has been removed from storage counts as not downloaded.
        return file != null && file.getStatus() == STATUS_DONE && file.getFileLocalPath() != null
                && new File(file.getFileLocalPath()).exists();
    }

    /**
     * The file the download screen shows; it is not reported in notifications.
     */
    public void setViewingFileKey(String key) {
        viewingFileKey = key;
    }

    /**
     * The app and company a web app downloads for; sent along with its downloads.
     */
    public void setAppAgentId(String appAgentId) {
        this.appAgentId = appAgentId;
    }

    public void setCorporateId(String corporateId) {
        this.corporateId = corporateId;
    }

    public synchronized void updateLocalPath(String path, String key) {
        HttpDownloadFile file = files.get(key);
        if (file != null) {
            file.setFileLocalPath(path);
            // save writes only done files, so a new path on an unfinished file is stored only once
            // that file finishes.
            save();
        }
    }

    public void startDownload(HttpDownloadFile file) {
        // Pausing the running file first cancels its call before the new one starts.
        String running = getDownloadingTaskId();
        if (running != null) {
            pauseDownload(running);
        }
        synchronized (this) {
            // Replaces any earlier entry with the same key.
            files.put(file.getPrimaryKey(), file);
        }
        File target = new File(Constant.FILE_DOWNLOAD_DIR, file.getName());
        // Removing an old file of the same name makes the download start at byte 0; offset 0 also
        // means no Range header is sent.
        target.delete();
        run(file, 0);
    }

    public void resumeDownload(String key) {
        HttpDownloadFile file = getDownloadFile(key);
        if (file != null && file.getStatus() != STATUS_DONE && file.getStatus() != STATUS_DOWNLOADING) {
            // The offset is the length of the bytes already on disk, and it is 0 when the file is
            // missing; for example 4096 bytes on disk send "Range: bytes=4096-". A paused, failed
            // or cancelled file qualifies.
            run(file, new File(Constant.FILE_DOWNLOAD_DIR, file.getName()).length());
        }
    }

    /**
     * Picks a download up again after the network changed.
     */
    public void resumeTask(String key) {
        resumeDownload(key);
    }

    public void pauseDownload(String key) {
        stop(key, STATUS_PAUSED);
    }

    public void cancelDownload(String key) {
        // stop changes the status only of a file that is downloading; any other file comes back
        // unchanged.
        HttpDownloadFile file = stop(key, STATUS_CANCELLED);
        if (file != null) {
            if (file.getStatus() == STATUS_PAUSED || file.getStatus() == STATUS_FAILED) {
                // A paused or failed file has no live call, so stop left it alone and its status
                // is set here so the screens hear of the cancel.
                setStatus(file, STATUS_CANCELLED);
            }
            // Removes the partial data, so a later resume starts from zero.
            new File(Constant.FILE_DOWNLOAD_DIR, file.getName()).delete();
        }
    }

    /**
     * Pauses the download key (leaving the mobile network or losing it).
     */
    public void stopAllTasks(String key) {
        if (key != null) {
            pauseDownload(key);
        }
    }

    /**
     * The network is gone: the running download fails.
     */
    public void handleNetworkLost() {
        String key = getDownloadingTaskId();
        if (key != null) {
            // Only a running download is affected; the failed file can be resumed later from the
            // bytes on disk.
            stop(key, STATUS_FAILED);
        }
    }

    /**
     * Deletes a finished file from the phone and from fileList.
     */
    public synchronized boolean deleteFile(List<HttpDownloadFile> fileList, String key) {
        // Removed from the map first, so save, which reads the map, no longer includes it.
        HttpDownloadFile file = files.remove(key);
        if (file == null) {
            return false;
        }
        fileList.remove(file);
        // With no path there is nothing to delete and the result is true; otherwise it is the
        // result of File.delete.
        boolean deleted = file.getFileLocalPath() == null || new File(file.getFileLocalPath()).delete();
        file.setStatus(HttpDownloadFile.STATUS_DELETE);
        save();
        return deleted;
    }

    /**
     * Opens a finished file with an app that shows its type.
     */
    public void openFile(Context context, String key) {
        HttpDownloadFile file = getDownloadFile(key);
        if (file == null || file.getFileLocalPath() == null) {
            return;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getFileLocalPath());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(file.getFileLocalPath())), type != null ? type : "*/*");
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private HttpDownloadFile stop(String key, int status) {
        HttpDownloadFile file = getDownloadFile(key);
        if (file != null && file.getStatus() == STATUS_DOWNLOADING) {
            // The call is found by its URL; the cancelled call then reports code -2, which
            // onFailure ignores.
            AsyncHttpClientManager.getInstance().cancelCall(file.getDownload_url());
            setStatus(file, status);
        }
        return file;
    }

    private void setStatus(HttpDownloadFile file, int status) {
        file.setStatus(status);
        // The going flag always mirrors whether the status is downloading.
        file.setGoing(status == STATUS_DOWNLOADING);
        HiApplication.getEventBus().post(new FileStatusUpdateEvent(file.getPrimaryKey(), status, file.getPercent(), 0,
                file.getFileLocalPath() != null ? file.getFileLocalPath() : ""));
    }

    private void run(final HttpDownloadFile file, final long offset) {
        synchronized (this) {
            // Set before the status, so getDownloadingTaskId reports this file as soon as it is
            // marked downloading.
            currentKey = file.getPrimaryKey();
        }
        // The status is set on the calling thread before the request is queued, so a pause that
        // comes before the task runs still finds the file downloading.
        setStatus(file, STATUS_DOWNLOADING);
        final List<HttpHeader> headers = new ArrayList<>();
        if (offset > 0) {
            // An open-ended range asks for everything from the offset on.
            headers.add(new HttpHeader("Range", "bytes=" + offset + "-"));
        }
        if (appAgentId != null) {
            headers.add(new HttpHeader("appAgentId", appAgentId));
        }
        if (corporateId != null) {
            headers.add(new HttpHeader("corporateId", corporateId));
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClientManager.getInstance().downloadFileResume(file.getDownload_url(), Constant.FILE_DOWNLOAD_DIR,
                        file.getName(), headers.toArray(new HttpHeader[0]), offset > 0 ? offset : -1, new DownloadListener() {
                            @Override
                            public void onProgress(long current, long total) {
                                // total counts only this response's bytes, so the offset is added
                                // back, and the file's stated size is used when total is unknown.
                                // For example, offset 4000, total 6000 and current 3000 give a
                                // size of 10000 and (3000+4000)*100/10000 = 70 percent.
                                long size = total > 0 ? total + offset : file.getFile_size();
                                int percent = size > 0 ? (int) ((current + offset) * 100 / size) : 0;
                                // Repeats of the same percent are not posted or passed to
                                // listeners.
                                if (percent != file.getPercent()) {
                                    file.setPercent(percent);
                                    HiApplication.getEventBus().post(new FileProgressEvent(file.getPrimaryKey(), percent));
                                    if (file.getCallbacks() != null) {
                                        for (TransferListener listener : file.getCallbacks()) {
                                            listener.onProgress(file, percent);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(int code, HttpHeader[] responseHeaders, String body) {
                                // The local path is set only on success.
                                file.setFileLocalPath(new File(Constant.FILE_DOWNLOAD_DIR, file.getName()).getAbsolutePath());
                                file.setPercent(100);
                                file.setFinishTime(System.currentTimeMillis());
                                setStatus(file, STATUS_DONE);
                                // Stores the newly finished file.
                                save();
                            }

                            @Override
                            public void onFailure(int code, HttpHeader[] responseHeaders, String body) {
                                // A cancelled call (-2) was paused or cancelled on purpose.
                                if (code != -2 && file.getStatus() == STATUS_DOWNLOADING) {
                                    setStatus(file, STATUS_FAILED);
                                }
                            }

                            @Override
                            public void onProxy(Proxy proxy) {
                            }

                            @Override
                            public void onCookie(String cookie) {
                            }
                        });
            }
        });
    }
}
