/*
 * Declares the logging contract that implementations fill in: six levels from wtf to v, each in
 * two overloads that differ only by an attached Throwable, plus log upload and access to the
 * underlying LogCenter and logcat log.
 */
package com.baidu.hi.utils;

import android.support.annotation.NonNull;

import com.baidu.hi.plugin.logcenter.LogCenter;
import com.baidu.hi.plugin.logcenter.log.ILog;

/** A logger with a source location (file, function) per line, backed by a LogCenter. */
public abstract class BaseLogCenter {
    /**
     * Each level method takes tag, file, function and msg in that order; the overload with e also
     * attaches the throwable.
     */
    public abstract void wtf(String tag, String file, String function, String msg, Throwable e);

    public abstract void wtf(String tag, String file, String function, String msg);

    public abstract void e(String tag, String file, String function, String msg, Throwable e);

    public abstract void e(String tag, String file, String function, String msg);

    public abstract void w(String tag, String file, String function, String msg, Throwable e);

    public abstract void w(String tag, String file, String function, String msg);

    public abstract void i(String tag, String file, String function, String msg, Throwable e);

    public abstract void i(String tag, String file, String function, String msg);

    public abstract void d(String tag, String file, String function, String msg, Throwable e);

    public abstract void d(String tag, String file, String function, String msg);

    public abstract void v(String tag, String file, String function, String msg, Throwable e);

    public abstract void v(String tag, String file, String function, String msg);

    /** Sends the log files of the last currentDays days to serverUrl, keeping saveDays of them. */
    public abstract void uploadSpecificLog(boolean deleteOldLog, int currentDays, int saveDays, String uid, String serverUrl);

    /**
     * Implementations must return a value here and in getLogcatLog, never null, as the NonNull
     * annotations declare.
     */
    @NonNull
    public abstract LogCenter getLogCenter();

    @NonNull
    public abstract ILog getLogcatLog();
}
