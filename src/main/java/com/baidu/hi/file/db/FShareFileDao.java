/*
 * Keeps one row per file id in fshare_file for the signed-in account, so an upload the server has
 * already begun can be found again by file id with its upload id and path. toContentValues and
 * toEntity map the nine columns in both directions, and queryByFileId and save are built on them.
 * getInstance hands out one DAO per account.
 */
package com.baidu.hi.file.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.file.fileshare.FShareFile;

/**
 * Uploads begun on the server (table fshare_file): file id, upload id and path, so that a later run
 * resumes the same multipart upload.
 */
public class FShareFileDao extends BaseDBUtil<FShareFile> {
    private static final String TABLE = "fshare_file";
    /**
     * Names the columns handed to the base class. Each one must match a column created in the
     * constructor and a key read in toEntity.
     */
    private static final String[] COLUMNS = {"fid", "upload_id", "path", "name", "size", "md5", "bmd5", "target_id", "target_type"};

    private FShareFileDao(String account) {
        super(account);
        // IF NOT EXISTS lets every construction run this safely. Because fid is the primary key,
        // the table can hold only one row per file id.
        execSql("CREATE TABLE IF NOT EXISTS " + TABLE + " (fid TEXT PRIMARY KEY, upload_id TEXT, path TEXT, name TEXT,"
                + " size INTEGER, md5 TEXT, bmd5 TEXT, target_id INTEGER, target_type INTEGER)");
    }

    /**
     * Looks the DAO up by account plus "_FShareFileDao" while holding the class lock, and creates
     * and caches it on first use. Each account therefore gets its own instance, and two threads
     * cannot build two of them. With a null or empty account, dao stays null and is passed to
     * checkInstance before being returned.
     */
    public static FShareFileDao getInstance() {
        String account = AccountManager.getInstance().getAccount();
        FShareFileDao dao = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_FShareFileDao";
            synchronized (FShareFileDao.class) {
                dao = (FShareFileDao) instanceMap.get(key);
                if (dao == null) {
                    dao = new FShareFileDao(account);
                    instanceMap.put(key, dao);
                }
            }
        }
        checkInstance(dao, account, "FShareFileDao");
        return dao;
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
    protected FShareFile toEntity(Cursor cursor) {
        // Only the nine stored columns are filled in. Every other field keeps its FShareFile
        // default, for example status and loadType UNKNOWN and requestId -1.
        FShareFile file = new FShareFile();
        file.fileId = getString(cursor, "fid");
        file.uploadId = getString(cursor, "upload_id");
        file.filePath = getString(cursor, "path");
        file.fileName = getString(cursor, "name");
        file.fileSize = getLong(cursor, "size");
        file.md5 = getString(cursor, "md5");
        file.bmd5 = getString(cursor, "bmd5");
        file.targetId = getLong(cursor, "target_id");
        file.targetType = getInt(cursor, "target_type");
        return file;
    }

    @Override
    protected ContentValues toContentValues(FShareFile file) {
        ContentValues values = new ContentValues();
        values.put("fid", file.fileId);
        values.put("upload_id", file.uploadId);
        values.put("path", file.filePath);
        values.put("name", file.fileName);
        values.put("size", file.fileSize);
        values.put("md5", file.md5);
        values.put("bmd5", file.bmd5);
        values.put("target_id", file.targetId);
        values.put("target_type", file.targetType);
        return values;
    }

    public FShareFile queryByFileId(String fileId) {
        return findFirst("fid=?", new String[]{fileId});
    }

    /**
     * Inserts the file, or replaces the row of the same file id.
     */
    public void save(FShareFile file) {
        // The primary key on fid would refuse a second row, so any row with this file id is
        // deleted before the insert. The stored upload id and path are then those of the file
        // passed in.
        deleteWhere("fid=?", new String[]{file.fileId});
        insert(file);
    }
}
