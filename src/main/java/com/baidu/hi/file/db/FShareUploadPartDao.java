/*
 * Records each stored part of a multipart upload in fshare_upload_part, keyed by file id, upload
 * id and part number, so a resumed upload can see which parts and etags it already has. Rows are
 * written by save, counted by getUploadedPartCount and read back in part order by queryParts.
 * getInstance keeps one DAO per account.
 */
package com.baidu.hi.file.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.file.fileshare.FShareFilePart;

import java.util.List;

/**
 * Parts of multipart uploads already stored, with their etags (table fshare_upload_part).
 */
public class FShareUploadPartDao extends BaseDBUtil<FShareFilePart> {
    private static final String TABLE = "fshare_upload_part";
    private static final String[] COLUMNS = {"fid", "upload_id", "num", "start", "size", "md5", "etag"};

    private FShareUploadPartDao(String account) {
        super(account);
        // Under this UNIQUE constraint with ON CONFLICT REPLACE, SQLite replaces the older row
        // when another row with the same fid, upload_id and num is inserted. Saving part 3 of one
        // upload twice therefore leaves a single row, the later one.
        execSql("CREATE TABLE IF NOT EXISTS " + TABLE + " (fid TEXT, upload_id TEXT, num INTEGER, start INTEGER,"
                + " size INTEGER, md5 TEXT, etag TEXT, UNIQUE (fid, upload_id, num) ON CONFLICT REPLACE)");
    }

    /**
     * Same per-account lookup as the other DAOs, keyed by account plus "_FShareUploadPartDao"
     * under the class lock. A null or empty account leaves dao null before checkInstance.
     */
    public static FShareUploadPartDao getInstance() {
        String account = AccountManager.getInstance().getAccount();
        FShareUploadPartDao dao = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_FShareUploadPartDao";
            synchronized (FShareUploadPartDao.class) {
                dao = (FShareUploadPartDao) instanceMap.get(key);
                if (dao == null) {
                    dao = new FShareUploadPartDao(account);
                    instanceMap.put(key, dao);
                }
            }
        }
        checkInstance(dao, account, "FShareUploadPartDao");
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
    protected FShareFilePart toEntity(Cursor cursor) {
        // num goes through the constructor because FShareFilePart holds it as final, and the other
        // columns go through setters. The signature is not stored, so parts read back have none.
        FShareFilePart part = new FShareFilePart(getInt(cursor, "num"));
        part.setFileId(getString(cursor, "fid"));
        part.setUploadId(getString(cursor, "upload_id"));
        part.setStart(getLong(cursor, "start"));
        part.setSize(getLong(cursor, "size"));
        part.setMd5(getString(cursor, "md5"));
        part.setEtag(getString(cursor, "etag"));
        return part;
    }

    @Override
    protected ContentValues toContentValues(FShareFilePart part) {
        ContentValues values = new ContentValues();
        values.put("fid", part.getFileId());
        values.put("upload_id", part.getUploadId());
        values.put("num", part.getNum());
        values.put("start", part.getStart());
        values.put("size", part.getSize());
        values.put("md5", part.getMd5());
        values.put("etag", part.getEtag());
        return values;
    }

    /**
     * Counts rows for this exact pair, so parts stored under a different upload id of the same
     * file are not included. If parts 1 to 4 were saved for the pair, the result is 4.
     */
    public int getUploadedPartCount(String fileId, String uploadId) {
        return count("fid=? AND upload_id=?", new String[]{fileId, uploadId});
    }

    public List<FShareFilePart> queryParts(String fileId, String uploadId) {
        // Sorted by num, so parts come back as 1, 2, 3 and so on, whatever order they were saved
        // in.
        return queryList("fid=? AND upload_id=?", new String[]{fileId, uploadId}, "num");
    }

    public void save(FShareFilePart part) {
        insert(part);
    }
}
