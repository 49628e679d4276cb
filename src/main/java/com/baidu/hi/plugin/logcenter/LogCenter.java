/*
 * Each logging call passes through the private log method, which sends the line to a LogcatLog and
 * to the main FileLog, and each of those filters by its own level. initialize has to run before
 * file logging, level changes or uploads can work, because it creates the main FileLog, the
 * context and the tag. changeFileLogLevel uses a main-thread Handler timer to set the file level
 * back later. uploadFileLog posts the recent files of the log folder from its own thread, then
 * broadcasts the result.
 */
package com.baidu.hi.plugin.logcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.LogcatLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Writes log lines to logcat and to a main file log, each at its own lowest level, holds the extra
 * file logs of its supplier, and uploads the file logs on request.
 */
public class LogCenter {

    /**
     * Milliseconds in a day, held as a long so that saveDays * DAY is computed in long math: 30
     * days is 2,592,000,000 ms, which is above Integer.MAX_VALUE.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final LogCenterConfiguration configuration;
    private final ILogCenter supplier;
    private final LogcatLog logcatLog;
    private final List<FileLog> fileLogs = new ArrayList<>();
    /**
     * Bound to the main looper, so the level-restore timer runs on the main thread whatever thread
     * calls changeFileLogLevel.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until initialize runs; until then lines reach logcat only and uploadFileLog returns at
     * once.
     */
    private FileLog mainLog;
    /**
     * Set by initialize; the upload thread uses it to send its broadcast.
     */
    private Context context;
    /**
     * Replaced by the owner class's simple name in initialize and used for LogCenter's own
     * messages.
     */
    private String tag = "LogCenter";
    private boolean uploadEnabled;
    private String defaultUploadUrl;

    public LogCenter(LogCenterConfiguration configuration, ILogCenter supplier) {
        this.configuration = configuration;
        this.supplier = supplier;
        logcatLog = new LogcatLog(configuration.defaultLogcatLevel);
    }

    /** Opens the file logs in the configured folder under the app's files folder. */
    public void initialize(Context context, Class<?> owner) {
        // Keeps the application context when there is one, so a long-lived LogCenter does not hold
        // on to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        tag = owner.getSimpleName();
        // getExternalFilesDir gives null when external storage is unavailable, and the internal
        // files folder is used then.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // The path always ends with a separator: with base /data/x/files and logFilePath /logs/ it
        // becomes /data/x/files/logs/.
        String path = new File(base, configuration.logFilePath).getAbsolutePath() + File.separator;
        mainLog = new FileLog(path, configuration.logName, configuration.logClearTime, configuration.logNeedFormat);
        mainLog.setLevel(configuration.defaultFileLogLevel);
        // Clearing first lets initialize run again without adding the logs twice.
        fileLogs.clear();
        fileLogs.add(mainLog);
        if (supplier != null) {
            // The supplier gets the same folder and clear time, so its logs sit beside the main
            // one, where uploadFileLog lists files.
            List<FileLog> extra = supplier.addFileLogs(path, configuration.logClearTime, configuration.logNeedFormat);
            if (extra != null) {
                fileLogs.addAll(extra);
            }
        }
    }

    /** Allows uploadFileLog; defaultUrl is used when a request names no server. */
    public void enableSpecificUpload(boolean enable, String defaultUrl) {
        // Only stored here; nothing is sent until uploadFileLog is called.
        uploadEnabled = enable;
        defaultUploadUrl = defaultUrl;
    }

    public LogcatLog getLogcatLog() {
        return logcatLog;
    }

    public void setFileLogLevel(int level) {
        if (mainLog != null) {
            mainLog.setLevel(level);
        }
    }

    /** Sets the main file log level for the given minutes, then puts the configured level back. */
    public void changeFileLogLevel(int level, int minutes, String reason) {
        // The new level applies at once, so the INFO note below reaches the file only if INFO
        // passes that level.
        setFileLogLevel(level);
        log(Log.INFO, tag, null, null, "file log level " + level + " for " + minutes + " min: " + reason, null);
        // Removing every pending callback restarts the timer, so only the duration of the latest
        // call counts.
        handler.removeCallbacksAndMessages(null);
        // The delay is computed in long math (30 minutes gives 1,800,000 ms), and the timer
        // restores defaultFileLogLevel, not whatever level was in force before the call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setFileLogLevel(configuration.defaultFileLogLevel);
            }
        }, minutes * 60000L);
    }

    /**
     * Uploads the file logs written in the last currentDays days to serverUrl (multipart, with the
     * user id), first deleting, when asked, those older than saveDays days. Ends with a broadcast
     * of ActionConfiguration.DEFAULT_ACTION_UPLOAD_FILE.
     */
    public void uploadFileLog(final boolean deleteOldLog, final int currentDays, final int saveDays, final String uid,
                              String serverUrl) {
        // A null or empty serverUrl falls back to the default given to enableSpecificUpload.
        final String url = TextUtils.isEmpty(serverUrl) ? defaultUploadUrl : serverUrl;
        // If uploads are not enabled, initialize has not run or there is no URL, nothing happens
        // and no broadcast is sent.
        if (!uploadEnabled || mainLog == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The file listing and the blocking HTTP call run on a new thread named LogUpload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every file in the main log's folder is a candidate, supplier logs kept there
                // included; a missing folder gives null, which the loop treats as empty.
                File[] files = new File(mainLog.getFilePath()).listFiles();
                long now = System.currentTimeMillis();
                MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("uid", uid == null ? "" : uid);
                int count = 0;
                for (File file : files == null ? new File[0] : files) {
                    // Age counts from the last modification, and deletion is checked first. With
                    // deleteOldLog, saveDays 7 and currentDays 2, a 10-day-old file is deleted, a
                    // 1-day-old file is uploaded and a 4-day-old file is left alone.
                    long age = now - file.lastModified();
                    if (deleteOldLog && age > saveDays * DAY) {
                        file.delete();
                    } else if (age <= currentDays * DAY) {
                        body.addFormDataPart("file", file.getName(),
                                RequestBody.create(MediaType.parse("text/plain"), file));
                        count++;
                    }
                }
                boolean success = false;
                // With no file to send, no request is made and the broadcast reports failure.
                if (count > 0) {
                    Request request = new Request.Builder().url(url).post(body.build()).build();
                    // try-with-resources closes the response. Any exception counts as a failure
                    // and is logged through the same log path.
                    try (Response response = new OkHttpClient().newCall(request).execute()) {
                        success = response.isSuccessful();
                    } catch (Exception e) {
                        log(Log.ERROR, tag, null, null, "log upload failed", e);
                    }
                }
                // setPackage limits the broadcast to this app's receivers, and success is true
                // only for a 2xx answer.
                context.sendBroadcast(new Intent(ActionConfiguration.DEFAULT_ACTION_UPLOAD_FILE)
                        .setPackage(context.getPackageName()).putExtra("success", success));
            }
        }, "LogUpload").start();
    }

    private void log(int priority, String tag, String file, String function, String msg, Throwable e) {
        // When file and function are both null only msg is written; otherwise they form a prefix
        // such as Chat.send: msg.
        String line = file == null && function == null ? msg : file + "." + function + ": " + msg;
        logcatLog.println(priority, tag, line, e);
        if (mainLog != null) {
            mainLog.println(priority, tag, line, e);
        }
    }

    /**
     * The public methods map wtf, e, w, i, d and v to the priorities ASSERT down to VERBOSE, each
     * with or without a Throwable.
     */
    public void wtf(String tag, String file, String function, String msg, Throwable e) {
        log(Log.ASSERT, tag, file, function, msg, e);
    }

    public void wtf(String tag, String file, String function, String msg) {
        log(Log.ASSERT, tag, file, function, msg, null);
    }

    public void e(String tag, String file, String function, String msg, Throwable e) {
        log(Log.ERROR, tag, file, function, msg, e);
    }

    public void e(String tag, String file, String function, String msg) {
        log(Log.ERROR, tag, file, function, msg, null);
    }

    public void w(String tag, String file, String function, String msg, Throwable e) {
        log(Log.WARN, tag, file, function, msg, e);
    }

    public void w(String tag, String file, String function, String msg) {
        log(Log.WARN, tag, file, function, msg, null);
    }

    public void i(String tag, String file, String function, String msg, Throwable e) {
        log(Log.INFO, tag, file, function, msg, e);
    }

    public void i(String tag, String file, String function, String msg) {
        log(Log.INFO, tag, file, function, msg, null);
    }

    public void d(String tag, String file, String function, String msg, Throwable e) {
        log(Log.DEBUG, tag, file, function, msg, e);
    }

    public void d(String tag, String file, String function, String msg) {
        log(Log.DEBUG, tag, file, function, msg, null);
    }

    public void v(String tag, String file, String function, String msg, Throwable e) {
        log(Log.VERBOSE, tag, file, function, msg, e);
    }

    public void v(String tag, String file, String function, String msg) {
        log(Log.VERBOSE, tag, file, function, msg, null);
    }
}
