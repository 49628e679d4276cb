/*
 * Each println call checks the level, deletes a stale file, builds one line of text and appends it
 * by opening, writing and closing the file. The optional prefix and the stack trace are added to
 * that line. Because println is synchronized, lines written through one instance do not
 * interleave. The ILog methods all go to println with a fixed priority.
 */
package com.baidu.hi.plugin.logcenter.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines to filePath + fileName. A file last written more than logClearTime hours ago is
 * started afresh (LogCenter's upload also reads the modification time as the time last written).
 * With appendTimePrefix each line starts with the time and the level.
 */
public class FileLog implements ILog {

    /**
     * Indexed by android.util.Log priority, from 2 (VERBOSE, V) to 7 (ASSERT, A); Math.min caps
     * any higher priority at A.
     */
    private static final String LEVELS = "??VDIWEA";

    private final String filePath;
    private final String fileName;
    private final int logClearTime;
    private final boolean appendTimePrefix;
    /**
     * VERBOSE by default, so a FileLog created without setLevel writes every line.
     */
    private int level = Log.VERBOSE;

    public FileLog(String filePath, String fileName, int logClearTime, boolean appendTimePrefix) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.logClearTime = logClearTime;
        this.appendTimePrefix = appendTimePrefix;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public synchronized void println(int priority, String tag, String msg, Throwable e) {
        if (priority < level || filePath == null) {
            return;
        }
        File file = new File(filePath, fileName);
        // The clear time is in hours: with 240, a file last written more than 864,000,000 ms (ten
        // days) ago is deleted, and this line starts a new one.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() > logClearTime * 3600000L) {
            file.delete();
        }
        StringBuilder line = new StringBuilder();
        if (appendTimePrefix) {
            // The time is followed by the level letter and the tag, as in [I][Chat] for an INFO
            // line tagged Chat.
            line.append(new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.US).format(new Date()))
                    .append('[').append(LEVELS.charAt(Math.min(priority, 7))).append("][").append(tag).append(']');
        }
        line.append(msg).append('\n');
        if (e != null) {
            line.append(Log.getStackTraceString(e)).append('\n');
        }
        // The log folder is created again on each write, so a deleted folder comes back.
        file.getParentFile().mkdirs();
        // FileWriter in append mode adds to the end of the file, and the writer is closed after
        // each line.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line.toString());
        } catch (IOException ignored) {
            // A log line that cannot be written is dropped.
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
