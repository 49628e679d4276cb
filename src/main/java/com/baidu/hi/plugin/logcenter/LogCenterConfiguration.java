package com.baidu.hi.plugin.logcenter;

import android.util.Log;

/** Settings of a LogCenter, filled in before it is built. */
public class LogCenterConfiguration {
    /** File name of the main file log. */
    public String logName = ".log.txt";
    /** Folder of the file logs, under the app's external (or internal) files folder. */
    public String logFilePath = "/logs/";
    /** Hours a file log keeps its lines before it is started afresh. */
    public int logClearTime = 240;
    /** Whether the main file log prefixes each line with the time and level. */
    public boolean logNeedFormat = true;
    /** Lowest android.util.Log priority written to logcat and to the main file log. */
    public int defaultLogcatLevel = Log.DEBUG;
    public int defaultFileLogLevel = Log.INFO;
}
