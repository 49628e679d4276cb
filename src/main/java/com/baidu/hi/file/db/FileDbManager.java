/*
 * Stores the signed-in account's transfer records in file_transfer and maps each row to a
 * TransferRecord and back, with one setter or getter per column. Records are found and changed by
 * file id: queryByFid reads one record, and each update method rewrites only the columns it puts
 * into its ContentValues, leaving the rest of the row as it was. getDownloadedFids reads only the
 * fid column for one chat. getInstance keeps one manager per account.
 */
package com.baidu.hi.file.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.file.data.bean.TransferRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * The transfer list of the signed-in account (table file_transfer), one row per file id.
 */
public class FileDbManager extends BaseDBUtil<TransferRecord> {
    private static final String TABLE = "file_transfer";
    /**
     * Lists _id plus the 29 fields of TransferRecord. _id is neither read by toEntity nor written
     * by toContentValues.
     */
    private static final String[] COLUMNS = {"_id", "fid", "uid", "gid", "target_id", "target_type", "status", "transfer_type", "path", "name", "size", "md5", "bmd5", "time", "extra", "owner", "task_hash", "nick_name", "dir_path", "session_key", "share_key", "owner_id", "owner_name", "remark", "file_info", "checksum", "display_type", "msg_key", "file_type", "progress"};

    private FileDbManager(String account) {
        super(account);
        // Because _id is declared INTEGER PRIMARY KEY, it is SQLite's row id, and SQLite assigns
        // its value when a row is inserted.
        execSql("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY, fid TEXT, uid INTEGER, gid INTEGER, target_id INTEGER, target_type INTEGER, status INTEGER, transfer_type INTEGER, path TEXT, name TEXT, size INTEGER, md5 TEXT, bmd5 TEXT, time INTEGER, extra TEXT, owner TEXT, task_hash INTEGER, nick_name TEXT, dir_path TEXT, session_key INTEGER, share_key TEXT, owner_id INTEGER, owner_name TEXT, remark TEXT, file_info TEXT, checksum TEXT, display_type INTEGER, msg_key TEXT, file_type INTEGER, progress INTEGER)");
    }

    /**
     * Same per-account lookup as the DAOs, keyed by account plus "_FileDbManager" under the class
     * lock. A null or empty account leaves manager null before checkInstance.
     */
    public static FileDbManager getInstance() {
        String account = AccountManager.getInstance().getAccount();
        FileDbManager manager = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_FileDbManager";
            synchronized (FileDbManager.class) {
                manager = (FileDbManager) instanceMap.get(key);
                if (manager == null) {
                    manager = new FileDbManager(account);
                    instanceMap.put(key, manager);
                }
            }
        }
        checkInstance(manager, account, "FileDbManager");
        return manager;
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected TransferRecord toEntity(Cursor cursor) {
        // INTEGER columns are read with getLong or getInt and TEXT columns with getString,
        // matching the types declared in the constructor.
        TransferRecord r = new TransferRecord();
        r.setFid(getString(cursor, "fid"));
        r.setUid(getLong(cursor, "uid"));
        r.setGid(getLong(cursor, "gid"));
        r.setTargetId(getLong(cursor, "target_id"));
        r.setTargetType(getInt(cursor, "target_type"));
        r.setStatus(getInt(cursor, "status"));
        r.setTransferType(getInt(cursor, "transfer_type"));
        r.setPath(getString(cursor, "path"));
        r.setName(getString(cursor, "name"));
        r.setSize(getLong(cursor, "size"));
        r.setMd5(getString(cursor, "md5"));
        r.setBmd5(getString(cursor, "bmd5"));
        r.setTime(getLong(cursor, "time"));
        r.setExtra(getString(cursor, "extra"));
        r.setOwner(getString(cursor, "owner"));
        r.setTaskHash(getInt(cursor, "task_hash"));
        r.setNickName(getString(cursor, "nick_name"));
        r.setDirPath(getString(cursor, "dir_path"));
        r.setSessionKey(getLong(cursor, "session_key"));
        r.setShareKey(getString(cursor, "share_key"));
        r.setOwnerId(getLong(cursor, "owner_id"));
        r.setOwnerName(getString(cursor, "owner_name"));
        r.setRemark(getString(cursor, "remark"));
        r.setFileInfo(getString(cursor, "file_info"));
        r.setChecksum(getString(cursor, "checksum"));
        r.setDisplayType(getInt(cursor, "display_type"));
        r.setMsgKey(getString(cursor, "msg_key"));
        r.setFileType(getInt(cursor, "file_type"));
        r.setProgress(getInt(cursor, "progress"));
        return r;
    }

    @Override
    protected ContentValues toContentValues(TransferRecord r) {
        // _id is not put here, so an inserted row takes its row id from SQLite.
        ContentValues values = new ContentValues();
        values.put("fid", r.getFid());
        values.put("uid", r.getUid());
        values.put("gid", r.getGid());
        values.put("target_id", r.getTargetId());
        values.put("target_type", r.getTargetType());
        values.put("status", r.getStatus());
        values.put("transfer_type", r.getTransferType());
        values.put("path", r.getPath());
        values.put("name", r.getName());
        values.put("size", r.getSize());
        values.put("md5", r.getMd5());
        values.put("bmd5", r.getBmd5());
        values.put("time", r.getTime());
        values.put("extra", r.getExtra());
        values.put("owner", r.getOwner());
        values.put("task_hash", r.getTaskHash());
        values.put("nick_name", r.getNickName());
        values.put("dir_path", r.getDirPath());
        values.put("session_key", r.getSessionKey());
        values.put("share_key", r.getShareKey());
        values.put("owner_id", r.getOwnerId());
        values.put("owner_name", r.getOwnerName());
        values.put("remark", r.getRemark());
        values.put("file_info", r.getFileInfo());
        values.put("checksum", r.getChecksum());
        values.put("display_type", r.getDisplayType());
        values.put("msg_key", r.getMsgKey());
        values.put("file_type", r.getFileType());
        values.put("progress", r.getProgress());
        return values;
    }

    public TransferRecord queryByFid(String fid) {
        // Returns the one row that findFirst picks among those whose fid matches.
        return findFirst("fid=?", new String[]{fid});
    }

    /**
     * Each update method matches rows on fid and writes only the columns it puts, so every other
     * column keeps its value. The boolean returned is whatever updateByColumn reports.
     */
    public boolean updateTaskHash(String fid, int taskHash) {
        ContentValues values = new ContentValues();
        values.put("task_hash", taskHash);
        return updateByColumn(values, "fid", fid);
    }

    public boolean updatePath(String fid, String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        return updateByColumn(values, "fid", fid);
    }

    /**
     * Status and task hash go out in one update, so both change in the same write.
     */
    public boolean updateStatus(String fid, int status, int taskHash) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("task_hash", taskHash);
        return updateByColumn(values, "fid", fid);
    }

    /**
     * Like updateStatus, but also stores progress in the same update, so a status, a task hash and
     * a progress of 50 are written together.
     */
    public boolean updateStatusAndTransaction(String fid, int status, int taskHash, int progress) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("task_hash", taskHash);
        values.put("progress", progress);
        return updateByColumn(values, "fid", fid);
    }

    /**
     * Ids of the files of one chat that have been downloaded (transfer type 2, status finished).
     */
    public Set<String> getDownloadedFids(long chatId) {
        Set<String> fids = new HashSet<>();
        // Matches the chat on target_id, with the id bound as text (chat 42 is bound as "42").
        // transfer_type and status are fixed literals in the SQL.
        Cursor cursor = queryColumns(new String[]{"fid"}, "target_id=? AND transfer_type=2 AND status=3",
                new String[]{String.valueOf(chatId)});
        try {
            // A null cursor ends the loop at once and gives an empty set.
            while (cursor != null && cursor.moveToNext()) {
                // Index 0 is fid, the only column requested. The set keeps a fid only once even if
                // several rows share it.
                fids.add(cursor.getString(0));
            }
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            closeCursor(cursor);
        }
        return fids;
    }
}
