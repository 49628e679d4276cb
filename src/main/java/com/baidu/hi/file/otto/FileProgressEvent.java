/*
 * Event carrying one transfer's percent done, keyed by file id; both values are fixed at
 * construction.
 */
package com.baidu.hi.file.otto;

/**
 * Percent done of a transfer.
 */
public class FileProgressEvent {
    public final String fid;
    public final int progress;

    public FileProgressEvent(String fid, int progress) {
        this.fid = fid;
        this.progress = progress;
    }
}
