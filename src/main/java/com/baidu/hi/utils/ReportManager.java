package com.baidu.hi.utils;

import android.os.Bundle;

import com.baidu.hi.activities.ProcessManager;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.services.LogReporterService;

/** Hands statistics entries to the log reporter service, which uploads them. */
public final class ReportManager {
    /** LogReporterService: upload one entry by the "out" protocol. */
    private static final int MSG_REPORT_BY_OUT_PROTOCOL = 2;
    private static final ReportManager INSTANCE = new ReportManager();

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public void report(LocalLog log) {
        if (log == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable("KEY_LOCAL_LOG", log);
        ProcessManager.getInstance(LogReporterService.class).sendMessage(MSG_REPORT_BY_OUT_PROTOCOL, data);
    }
}
