/*
 * Builds a LocalLog of type 4 from an AudioTransferTask's md5, fid and length, and hands it to
 * ReportManager. The values are copied at construction, so later changes to the task do not reach
 * the report.
 */
package com.baidu.hi.audio;

import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.transfer.task.AudioTransferTask;
import com.baidu.hi.utils.ReportManager;

/**
 * The statistics entry of a finished voice message download.
 */
public class AudioReport extends LocalLog {

    private static final int LOG_TYPE = 4;

    private final String md5;
    private final String fid;
    private final long length;

    private AudioReport(AudioTransferTask task) {
        setLogType(LOG_TYPE);
        md5 = task.md5;
        fid = task.fid;
        length = task.length;
    }

    public static void reportDownload(AudioTransferTask task) {
        ReportManager.getInstance().report(new AudioReport(task));
    }

    @Override
    protected void prepareContent() {
        // The base content is prepared first, so its entries come before the download fields.
        super.prepareContent();
        addHeader("action", "audio_download");
        addBody("md5", md5);
        addBody("fid", fid);
        addBody("size", length);
    }
}
