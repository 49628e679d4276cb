package com.baidu.hi.plugin.logcenter;

import com.baidu.hi.plugin.logcenter.log.FileLog;
import com.baidu.hi.plugin.logcenter.log.LogcatLog;

import java.util.List;

/** Supplies a LogCenter with extra logs when it initializes; either list may be null. */
public interface ILogCenter {

    List<FileLog> addFileLogs(String filePath, int logClearTime, boolean appendTimePrefix);

    List<LogcatLog> addLogcats();
}
