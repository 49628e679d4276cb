package com.baidu.hi.file.transfer;

import com.baidu.hi.HiApplication;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.data.bean.TransferRecord;
import com.baidu.hi.file.db.FileDbManager;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.utils.LogUtil;

/**
 * Keeps the stored transfer records' states and tells the screens when one changes.
 */
public class TransferStatusManager {
    private static final TransferStatusManager INSTANCE = new TransferStatusManager();

    public static TransferStatusManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a new status for the record; asyncToken names the request that asked for it, for the
     * log.
     */
    public void updateFileStatus(TransferRecord record, int status, long asyncToken) {
        if (record == null || FileDbManager.getInstance() == null) {
            return;
        }
        LogUtil.i("TransferStatusManager", "updateFileStatus " + record.getFid() + " -> " + status + " token " + asyncToken);
        record.setStatus(status);
        FileDbManager.getInstance().updateStatus(record.getFid(), status, record.getTaskHash());
        HiApplication.getEventBus().post(new FileStatusUpdateEvent(record.getFid(), status, -1, record.getTaskHash(), record.getPath()));
    }

    /**
     * The server no longer has the file: its record is marked so and loses its transaction.
     */
    public void handleFileInvalid(String fid) {
        if (fid == null || FileDbManager.getInstance() == null) {
            return;
        }
        FileDbManager.getInstance().updateStatus(fid, FileStatus.NOT_EXISTED.getCode(), 0);
        HiApplication.getEventBus().post(new FileStatusUpdateEvent(fid, FileStatus.NOT_EXISTED.getCode(), -1, 0, null));
    }
}
