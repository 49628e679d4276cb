/*
 * Filters lines by a level that can be changed at any time and passes the rest to
 * android.util.Log.println. Each ILog method maps to one fixed priority.
 */
package com.baidu.hi.plugin.logcenter.log;

import android.util.Log;

/** Writes to logcat the lines at or above its level. */
public class LogcatLog implements ILog {

    private int level;

    public LogcatLog(int level) {
        this.level = level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void println(int priority, String tag, String msg, Throwable e) {
        if (priority >= level) {
            // A Throwable's stack trace goes on the lines after msg, in the same logcat entry.
            Log.println(priority, tag, e == null ? msg : msg + '\n' + Log.getStackTraceString(e));
        }
    }

    @Override
    public void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg, null);
    }

    @Override
    public void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg, null);
    }

    @Override
    public void i(String tag, String msg) {
        println(Log.INFO, tag, msg, null);
    }

    @Override
    public void w(String tag, String msg) {
        println(Log.WARN, tag, msg, null);
    }

    @Override
    public void e(String tag, String msg) {
        println(Log.ERROR, tag, msg, null);
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        println(Log.ERROR, tag, msg, e);
    }
}
