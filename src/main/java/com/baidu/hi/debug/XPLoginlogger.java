package com.baidu.hi.debug;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Timeline of the group/corp load and the offline-message fetch after login. When both have
 * finished, the lines are written to a file in the app's files folder.
 */
public final class XPLoginlogger {
    public enum LogTypeEnum {
        getGroupCorp, getOfflineMsg
    }

    public static volatile boolean groupCorpLoaded;
    public static volatile boolean finished;

    private static final StringBuilder LINES = new StringBuilder();

    private XPLoginlogger() {
    }

    public static synchronized void log(LogTypeEnum type, String msg) {
        LINES.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date())).append(" [").append(type)
                .append("] ").append(msg).append('\n');
    }

    /** Writes the lines to files/&lt;name&gt;.txt once both steps are done. */
    public static synchronized void flush(String name) {
        if (!groupCorpLoaded || !finished || LINES.length() == 0) {
            return;
        }
        String path = HiApplication.context.getFilesDir() + "/" + name + ".txt";
        if (!FileUtil.writeFile(path, LINES.toString().getBytes(StandardCharsets.UTF_8))) {
            LogUtil.w("XPLoginlogger", "could not write " + path);
        }
        LINES.setLength(0);
    }
}
