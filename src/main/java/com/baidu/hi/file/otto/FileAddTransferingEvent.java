/*
 * Event carrying a file newly added to the transfer list: its id, name, size, status, time,
 * direction and the full TransferRecord, all fixed at construction.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.file.data.bean.TransferRecord;

/**
 * A file has joined the transfer list (transferType 1 upload, 2 download).
 */
public class FileAddTransferingEvent {
    public final String fid;
    public final String name;
    public final long size;
    public final int status;
    public final long time;
    public final int transferType;
    public final TransferRecord record;

    public FileAddTransferingEvent(String fid, String name, long size, int status, long time, int transferType, TransferRecord record) {
        this.fid = fid;
        this.name = name;
        this.size = size;
        this.status = status;
        this.time = time;
        this.transferType = transferType;
        this.record = record;
    }
}
