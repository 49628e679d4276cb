package com.baidu.hi.file.otto;

/**
 * A transfer changed state; progress -1 when unknown, path empty when unchanged.
 */
public class FileStatusUpdateEvent {
    public final String fid;
    public final int status;
    public final int progress;
    public final int transactionId;
    public final String path;

    public FileStatusUpdateEvent(String fid, int status, int progress, int transactionId, String path) {
        this.fid = fid;
        this.status = status;
        this.progress = progress;
        this.transactionId = transactionId;
        this.path = path;
    }
}
