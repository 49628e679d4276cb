/*
 * Routes app logging through a LogCenter: the level methods (wtf, e, w, i, d, v) forward straight
 * to it, while crash, voip, voipSdk and lm entries go to dedicated FileLog fields. The constructor
 * derives a log file name from the current process and package, then builds the LogCenter with a
 * FileLogSupplier whose addFileLogs, when called, fills those fields only if the name is one of
 * the main-process names. The voip, voipSdk and lm calls post a LogMessage to a background
 * HandlerThread, where LogHandler formats each entry, writes the plain text to logcat and the
 * encrypted text to its file, so these writes leave the caller's thread and run in send order.
 * Where a file log is null, writes to it are skipped, while logcat output still happens.
 */
package com.baidu.hi.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.plugin.logcenter.ActionConfiguration;
import com.baidu.hi.plugin.logcenter.ILogCenter;
import com.baidu.hi.plugin.logcenter.LogCenter;
import com.baidu.hi.plugin.logcenter.LogCenterConfiguration;
import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.ILog;
import com.baidu.hi.plugin.logcenter.log.LogcatLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HiLogCenter extends BaseLogCenter {
    private static final String TAG = "HiLogCenter";
    /**
     * Takes the same Date twice, once for %tF (year-month-day) and once for %tT
     * (hours:minutes:seconds), then the level tag, the tag and the message, giving "[date
     * time][level][tag]message" with no space before the message.
     */
    private static final String LOG_ENTRY_FORMAT = "[%tF %tT][%s][%s]%s";

    /**
     * Message.what codes for LogHandler; each code picks the logcat level, the FileLog target and
     * whether the entry is wrapped in LOG_ENTRY_FORMAT.
     */
    private static final int LOG_VOIP = 1000;
    private static final int LOG_VOIP_WARNING = 1001;
    private static final int LOG_VOIP_ERROR = 1002;
    private static final int LOG_VOIP_SDK = 1003;
    private static final int LOG_VOIP_SDK_INFO = 1004;
    private static final int LOG_VOIP_SDK_WARNING = 1005;
    private static final int LOG_VOIP_SDK_ERROR = 1006;
    private static final int LOG_MSG = 1007;
    private static final int LOG_MSG_ERROR = 1008;

    public static final String UPLOAD_LOG = "com.baidu.hi.uploadfile.HiLogCenter";

    private FileLog crashLog;
    private FileLog voipLog;
    private FileLog voipSdkLog;
    private FileLog lmLog;

    private LogCenter logCenter;
    private LogHandler mServiceHandler;
    private String packageName;

    /**
     * The names getLogNameByProcess returns when the process name equals the package name, since
     * stripping the package then leaves an empty name; only these names switch on
     * FileLogSupplier's file logs.
     */
    private static final List<String> MAIN_PROCESS = Arrays.asList(".hilog.txt", ".hilog.beta.txt", ".delog.txt",
            ".delog.beta.txt", ".ydlog.txt", ".ydlog.beta.txt");

    /**
     * A null context is allowed: packageName becomes empty, the log name becomes a random one that
     * is never in MAIN_PROCESS, and initialize is skipped.
     */
    public HiLogCenter(@Nullable Context context, LogLevel logcatError, LogLevel fileLog) {
        LogCenterConfiguration configuration = new LogCenterConfiguration();
        configuration.logFilePath = "/BaiduHi/logs/";
        // packageName has to be set before getLogNameByProcess runs, because that method strips it
        // from the process name and switches on it.
        packageName = context != null ? context.getPackageName() : "";
        configuration.logName = getLogNameByProcess(context);
        // The main-process decision is fixed here, so it is based on the name chosen for this
        // process.
        ILogCenter fileLogSupplier = new FileLogSupplier(MAIN_PROCESS.contains(configuration.logName));
        configuration.logClearTime = 240;
        configuration.logNeedFormat = false;
        configuration.defaultLogcatLevel = logcatError.getLogCenterLevel();
        configuration.defaultFileLogLevel = fileLog.getLogCenterLevel();
        logCenter = new LogCenter(configuration, fileLogSupplier);
        // Writes a static field in ActionConfiguration, so the action name applies to every user
        // of that class in the process, and it is set before initialize runs.
        setUploadLogActionName(UPLOAD_LOG);
        if (context != null) {
            initialize(context);
        }

        // The worker thread starts after LogCenter is built, so mServiceHandler is ready before
        // any voip or lm call can reach it.
        HandlerThread handlerThread = new HandlerThread("LogCenter", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mServiceHandler = new LogHandler(handlerThread.getLooper());
    }

    private void initialize(Context context) {
        if (context != null) {
            // The LogCenter is initialized with this class as its owner, and specific upload is
            // then turned on with an empty second argument.
            logCenter.initialize(context, HiLogCenter.class);
            logCenter.enableSpecificUpload(true, "");
        } else {
            throw new RuntimeException("HiLogCenter Context is null.");
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike the voip and lm calls: the tag goes to
     * logcat and the exception text goes to the crash file, both under the "CrashHandler" tag.
     */
    public void crash(String tag, String ex) {
        if (logCenter.getLogcatLog() != null) {
            logCenter.getLogcatLog().e("CrashHandler", tag);
        }
        if (crashLog != null) {
            crashLog.e("CrashHandler", ex);
        }
    }

    /**
     * The voip and voipSdk methods all share this pattern: a pooled Message from obtainMessage
     * carries the code and a LogMessage without a thread name, so their tags get no thread prefix.
     */
    public void voip(String tag, String msg) {
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_VOIP;
        message.obj = new LogMessage(tag, msg);
        mServiceHandler.sendMessage(message);
    }

    public void voipWarning(String tag, String msg) {
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_VOIP_WARNING;
        message.obj = new LogMessage(tag, msg);
        mServiceHandler.sendMessage(message);
    }

    public void voipError(String tag, String msg) {
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_VOIP_ERROR;
        message.obj = new LogMessage(tag, msg);
        mServiceHandler.sendMessage(message);
    }

    public void voipSdk(String tag, String msg) {
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_VOIP_SDK;
        message.obj = new LogMessage(tag, msg);
        mServiceHandler.sendMessage(message);
    }

    public void voipSdkInfo(String tag, String msg) {
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_VOIP_SDK_INFO;
        message.obj = new LogMessage(tag, msg);
        mServiceHandler.sendMessage(message);
    }

    public void voipSdkWarning(String tag, String msg) {
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_VOIP_SDK_WARNING;
        message.obj = new LogMessage(tag, msg);
        mServiceHandler.sendMessage(message);
    }

    public void voipSdkError(String tag, String msg) {
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_VOIP_SDK_ERROR;
        message.obj = new LogMessage(tag, msg);
        mServiceHandler.sendMessage(message);
    }

    /**
     * The thread name is read here on the caller's thread; handleMessage runs on the "LogCenter"
     * thread, so reading it there would always give that thread's name.
     */
    public void lm(String tag, String msg) {
        String threadName = Thread.currentThread().getName();
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_MSG;
        message.obj = new LogMessage(tag, msg, threadName);
        mServiceHandler.sendMessage(message);
    }

    /**
     * The throwable travels inside the LogMessage and is passed to both logcat and the lm file; it
     * is the only queued path that carries one.
     */
    public void lme(String tag, String msg, Throwable e) {
        String threadName = Thread.currentThread().getName();
        Message message = mServiceHandler.obtainMessage();
        message.what = LOG_MSG_ERROR;
        message.obj = new LogMessage(tag, msg, threadName, e);
        mServiceHandler.sendMessage(message);
    }

    @Override
    public void wtf(String tag, String file, String function, String msg, Throwable e) {
        logCenter.wtf(tag, file, function, msg, e);
    }

    @Override
    public void wtf(String tag, String file, String function, String msg) {
        logCenter.wtf(tag, file, function, msg);
    }

    @Override
    public void e(String tag, String file, String function, String msg, Throwable e) {
        logCenter.e(tag, file, function, msg, e);
    }

    @Override
    public void e(String tag, String file, String function, String msg) {
        logCenter.e(tag, file, function, msg);
    }

    @Override
    public void w(String tag, String file, String function, String msg, Throwable e) {
        logCenter.w(tag, file, function, msg, e);
    }

    @Override
    public void w(String tag, String file, String function, String msg) {
        logCenter.w(tag, file, function, msg);
    }

    @Override
    public void i(String tag, String file, String function, String msg, Throwable e) {
        logCenter.i(tag, file, function, msg, e);
    }

    @Override
    public void i(String tag, String file, String function, String msg) {
        logCenter.i(tag, file, function, msg);
    }

    @Override
    public void d(String tag, String file, String function, String msg, Throwable e) {
        logCenter.d(tag, file, function, msg, e);
    }

    @Override
    public void d(String tag, String file, String function, String msg) {
        logCenter.d(tag, file, function, msg);
    }

    @Override
    public void v(String tag, String file, String function, String msg, Throwable e) {
        logCenter.v(tag, file, function, msg, e);
    }

    @Override
    public void v(String tag, String file, String function, String msg) {
        logCenter.v(tag, file, function, msg);
    }

    public void setFileLogLevel(LogLevel logLevel) {
        logCenter.setFileLogLevel(logLevel.getLogCenterLevel());
    }

    public void changeFileLogLevel(LogLevel logLevel, int minutes, String tag) {
        logCenter.changeFileLogLevel(logLevel.getLogCenterLevel(), minutes, tag);
    }

    @Override
    public void uploadSpecificLog(boolean deleteOldLog, int currentDays, int saveDays, String uid, String serverUrl) {
        logCenter.uploadFileLog(deleteOldLog, currentDays, saveDays, uid, serverUrl);
    }

    public void setUploadLogActionName(String actionName) {
        ActionConfiguration.DEFAULT_ACTION_UPLOAD_FILE = actionName;
    }

    /**
     * Joins the path and file name directly, so the path must already end with a separator;
     * returns null while crashLog is unset, for example in a non-main process.
     */
    public String getCrashLogPath() {
        if (crashLog != null && crashLog.getFilePath() != null && crashLog.getFileName() != null) {
            return crashLog.getFilePath() + crashLog.getFileName();
        }
        return null;
    }

    /**
     * Example with package "a.b": process "a.b:push" becomes ":push", then "push", and the default
     * case gives ".push.txt"; process "a.b" becomes empty, and the default case gives
     * ".hilog.txt", which is in MAIN_PROCESS.
     */
    private String getLogNameByProcess(@Nullable Context context) {
        String processName = null;
        ActivityManager activityManager;
        if (context != null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        } else {
            return getRandomProcessName();
        }
        List runningAppList = activityManager.getRunningAppProcesses();
        if (runningAppList != null && !runningAppList.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo info : (List<ActivityManager.RunningAppProcessInfo>) runningAppList) {
                //返回当前进程的名称
                if (info.pid == Process.myPid() && info.processName != null) {
                    processName = info.processName;
                    break;
                }
            }
        }
        // If no running process matches this pid, a random name is used, so this process gets no
        // crash, voip, voipSdk or lm file logs.
        if (TextUtils.isEmpty(processName)) {
            return getRandomProcessName();
        }
        // Removes every occurrence of the package name and every colon, not only the leading ones.
        processName = processName.replace(packageName, "").replace(":", "");

        switch (packageName) {
            case "com.baidu.hi.yunduo":
                if (TextUtils.isEmpty(processName)) {
                    processName = "ydlog";
                } else {
                    processName = "yd." + processName;
                }
                break;
            case "com.baidu.hi.yunduo.debug":
                if (TextUtils.isEmpty(processName)) {
                    processName = "ydlog.beta";
                } else {
                    processName = "yd." + processName + ".beta";
                }
                break;
            // Unlike the other debug cases, a non-empty name gets no app prefix here, and ".beta"
            // is appended in both branches.
            case "com.baidu.hi.debug":
                if (TextUtils.isEmpty(processName)) {
                    processName = "hilog";
                }
                processName = processName + ".beta";
                break;
            case "com.baidu.hi.duenergy":
                if (TextUtils.isEmpty(processName)) {
                    processName = "delog";
                } else {
                    processName = "de." + processName;
                }
                break;
            case "com.baidu.hi.duenergy.debug":
                if (TextUtils.isEmpty(processName)) {
                    processName = "delog.beta";
                } else {
                    processName = "de." + processName + ".beta";
                }
                break;
            default:
                if (TextUtils.isEmpty(processName)) {
                    processName = "hilog";
                }
                break;
        }

        // The leading dot and the ".txt" suffix must match the forms listed in MAIN_PROCESS for
        // the main-process check to succeed.
        return String.format(Locale.getDefault(), ".%s.txt", processName);
    }

    private String getRandomProcessName() {
        // Gives ".hilog-0.txt" through ".hilog-99.txt", none of which is in MAIN_PROCESS.
        return ".hilog-" + new Random().nextInt(100) + ".txt";
    }

    @NonNull
    @Override
    public LogCenter getLogCenter() {
        return logCenter;
    }

    @NonNull
    @Override
    public ILog getLogcatLog() {
        return logCenter.getLogcatLog();
    }

    /**
     * Reads the outer packageName and writes the outer crashLog, voipLog, voipSdkLog and lmLog
     * fields, which LogHandler and crash later use.
     */
    private class FileLogSupplier implements ILogCenter {

        private boolean mainProcess;

        private FileLogSupplier(boolean mainProcess) {
            this.mainProcess = mainProcess;
        }

        @Override
        public List<FileLog> addFileLogs(String filePath, int logClearTime, boolean appendTimePrefix) {
            if (mainProcess) {
                String appName = "";
                String processName = "";
                // There is no default case, so other packages keep both parts empty, which gives
                // ".crash.txt" and the like; processName here holds only the ".beta" suffix.
                switch (packageName) {
                    case "com.baidu.hi.yunduo":
                        appName = ".yd";
                        break;
                    case "com.baidu.hi.yunduo.debug":
                        appName = ".yd";
                        processName = ".beta";
                        break;
                    case "com.baidu.hi.duenergy":
                        appName = ".de";
                        break;
                    case "com.baidu.hi.duenergy.debug":
                        appName = ".de";
                        processName = ".beta";
                        break;
                    case "com.baidu.hi.debug":
                        processName = ".beta";
                        break;
                }
                // Example: the case that sets only ".beta" gives ".crash.beta.txt",
                // ".voip.beta.txt", ".voipSdk.beta.txt" and ".lm.beta.txt"; each log is built with
                // false as the last argument.
                crashLog = new FileLog(filePath, appName + ".crash" + processName + ".txt", logClearTime, false);
                voipLog = new FileLog(filePath, appName + ".voip" + processName + ".txt", logClearTime, false);
                voipSdkLog = new FileLog(filePath, appName + ".voipSdk" + processName + ".txt", logClearTime, false);
                lmLog = new FileLog(filePath, appName + ".lm" + processName + ".txt", logClearTime, false);
                List<FileLog> fileLogList = new ArrayList<>();
                fileLogList.add(crashLog);
                fileLogList.add(voipLog);
                fileLogList.add(voipSdkLog);
                fileLogList.add(lmLog);
                return fileLogList;

            }
            // Non-main processes supply no file logs, so the four fields stay null.
            return null;
        }

        @Override
        public List<LogcatLog> addLogcats() {
            return null;
        }
    }

    /**
     * Runs on the background "LogCenter" thread, so messages are formatted and written one at a
     * time, in the order they were sent.
     */
    private final class LogHandler extends Handler {
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String tag, logMsg, threadName;
            Throwable e;
            // A message without a LogMessage is reported through LogUtil and dropped.
            if (msg != null && msg.obj != null) {
                LogMessage obj = (LogMessage) msg.obj;
                tag = obj.tag;
                logMsg = obj.msg;
                threadName = obj.threadName;
                e = obj.throwable;
            } else {
                LogUtil.e(TAG, "Log write fail!");
                return;
            }

            // Only lm and lme set a thread name, so a tag "Chat" sent from thread "main" becomes
            // "main:Chat".
            if (!TextUtils.isEmpty(threadName)) {
                tag = threadName + ":" + tag;
            }
            Date date = new Date();
            String fileLog;
            // VOIP and MSG are wrapped at INFO, VOIP_WARNING at WARN, and VOIP_ERROR and MSG_ERROR
            // at ERROR; every VOIP_SDK code, including its info, warning and error variants, keeps
            // the raw message.
            if (msg.what == LOG_VOIP || msg.what == LOG_MSG) {
                fileLog = String.format(Locale.getDefault(), LOG_ENTRY_FORMAT, date, date, LogLevel.INFO.getTag(), tag, logMsg);
            } else if (msg.what == LOG_VOIP_WARNING) {
                fileLog = String.format(Locale.getDefault(), LOG_ENTRY_FORMAT, date, date, LogLevel.WARN.getTag(), tag, logMsg);
            } else if (msg.what == LOG_VOIP_ERROR || msg.what == LOG_MSG_ERROR) {
                fileLog = String.format(Locale.getDefault(), LOG_ENTRY_FORMAT, date, date, LogLevel.ERROR.getTag(), tag, logMsg);
            } else {
                fileLog = logMsg;
            }
            // Logcat receives the readable fileLog, and the files receive the result of
            // LogUtil.encryptMsg.
            String fileLogEncrypt = LogUtil.encryptMsg(fileLog);
            // Each code maps to one logcat level and one file: VOIP codes go to voipLog, VOIP_SDK
            // codes to voipSdkLog, and MSG codes to lmLog; plain VOIP_SDK is written at debug
            // level.
            switch (msg.what) {
                case LOG_VOIP:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().i(tag, fileLog);
                    }
                    if (voipLog != null) {
                        voipLog.i(tag, fileLogEncrypt);
                    }
                    break;
                case LOG_VOIP_WARNING:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().w(tag, fileLog);
                    }
                    if (voipLog != null) {
                        voipLog.w(tag, fileLogEncrypt);
                    }
                    break;
                case LOG_VOIP_ERROR:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().e(tag, fileLog);
                    }
                    if (voipLog != null) {
                        voipLog.e(tag, fileLogEncrypt);
                    }
                    break;
                case LOG_VOIP_SDK:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().d(tag, fileLog);
                    }
                    if (voipSdkLog != null) {
                        voipSdkLog.d(tag, fileLogEncrypt);
                    }
                    break;
                case LOG_VOIP_SDK_INFO:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().i(tag, fileLog);
                    }
                    if (voipSdkLog != null) {
                        voipSdkLog.i(tag, fileLogEncrypt);
                    }
                    break;
                case LOG_VOIP_SDK_WARNING:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().w(tag, fileLog);
                    }
                    if (voipSdkLog != null) {
                        voipSdkLog.w(tag, fileLogEncrypt);
                    }
                    break;
                case LOG_VOIP_SDK_ERROR:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().e(tag, fileLog);
                    }
                    if (voipSdkLog != null) {
                        voipSdkLog.e(tag, fileLogEncrypt);
                    }
                    break;
                case LOG_MSG:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().i(tag, fileLog);
                    }
                    if (lmLog != null) {
                        lmLog.i(tag, fileLogEncrypt);
                    }
                    break;
                // This is the only case that passes the throwable on to logcat and the file.
                case LOG_MSG_ERROR:
                    if (logCenter.getLogcatLog() != null) {
                        logCenter.getLogcatLog().e(tag, fileLog, e);
                    }
                    if (lmLog != null) {
                        lmLog.e(tag, fileLogEncrypt, e);
                    }
                    break;
            }
        }
    }

    /**
     * Holds one queued entry; the shorter constructors leave threadName and throwable null, which
     * handleMessage treats as no prefix and no throwable.
     */
    private class LogMessage {
        private String tag;
        private String msg;
        private String threadName;
        private Throwable throwable;

        public LogMessage(String tag, String msg, String threadName, Throwable throwable) {
            this.tag = tag;
            this.msg = msg;
            this.threadName = threadName;
            this.throwable = throwable;
        }

        public LogMessage(String tag, String msg, String threadName) {
            this.tag = tag;
            this.msg = msg;
            this.threadName = threadName;
        }

        public LogMessage(String tag, String msg) {
            this.tag = tag;
            this.msg = msg;
        }
    }
}
