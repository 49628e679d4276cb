package com.baidu.hi.utils;

import android.util.Log;

/** Log levels: the tag written in file lines and the matching android.util.Log priority. */
public enum LogLevel {
    VERBOSE("V", Log.VERBOSE), DEBUG("D", Log.DEBUG), INFO("I", Log.INFO), WARN("W", Log.WARN), ERROR("E", Log.ERROR);

    private final String tag;
    private final int priority;

    LogLevel(String tag, int priority) {
        this.tag = tag;
        this.priority = priority;
    }

    public String getTag() {
        return tag;
    }

    /** The level as the log center counts it (android.util.Log priorities). */
    public int getLogCenterLevel() {
        return priority;
    }
}
