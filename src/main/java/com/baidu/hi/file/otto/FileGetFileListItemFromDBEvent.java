package com.baidu.hi.file.otto;

import com.baidu.hi.file.data.bean.TransferRecord;

/**
 * The stored transfer record of a file, null when there is none.
 */
public class FileGetFileListItemFromDBEvent {
    public final String fid;
    public final TransferRecord fileListItemFromDB;

    public FileGetFileListItemFromDBEvent(String fid, TransferRecord fileListItemFromDB) {
        this.fid = fid;
        this.fileListItemFromDB = fileListItemFromDB;
    }
}
