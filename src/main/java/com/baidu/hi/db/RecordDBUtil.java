/*
 * Stores the blocked contact ids for the signed-in account in the record table, one row per id
 * with type fixed at 2. Each method here either writes type 2 or filters on it, so rows of other
 * types in the same table are left alone. getInstance caches one helper per account in the shared
 * instanceMap. BaseDBUtil's generic queries and batch inserts turn rows into Long ids and back
 * through toEntity and toContentValues.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The record table: the ids of the blocked contacts (type 2), from the blacklist and from the
 * friend notices' block status; ContactLogic.isOnlineFriendId reads them as queryOnlineIds.
 */
public class RecordDBUtil extends BaseDBUtil<Long> {

    private static final String TAG = "RecordDBUtil";
    private static final int TYPE_BLOCKED = 2;
    private static final String[] COLUMNS = {"_id", "type"};

    private RecordDBUtil(String account) {
        super(account);
    }

    /**
     * Lookup and creation happen inside one lock, so two threads asking for the same account get
     * one helper; with no account the instance stays null when it is handed to checkInstance.
     */
    public static RecordDBUtil getInstance() {
        String account = AccountManager.getInstance().getAccount();
        RecordDBUtil instance = null;
        if (account != null && !account.isEmpty()) {
            // For account "u1" the key is "u1_RecordDBUtil", which keeps it apart from the other
            // helpers of that account.
            String key = account + "_" + TAG;
            synchronized (RecordDBUtil.class) {
                instance = (RecordDBUtil) instanceMap.get(key);
                if (instance == null) {
                    instance = new RecordDBUtil(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "record";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected Long toEntity(Cursor cursor) {
        // Only _id is read, since the filters here already fix the type.
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    @Override
    protected ContentValues toContentValues(Long id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("type", TYPE_BLOCKED);
        return values;
    }

    /** The blocked ids; selection, when given, narrows the rows further. */
    public List<Long> queryOnlineIds(String selection) {
        // The caller's selection is wrapped in parentheses so an OR in it cannot escape the type
        // filter: "_id=1 or _id=2" becomes "type=2 and (_id=1 or _id=2)", and null gives just
        // "type=2".
        return queryList("type=" + TYPE_BLOCKED + (selection == null ? "" : " and (" + selection + ")"), null, null);
    }

    public void insertIds(Long[] ids) {
        List<Long> list = new ArrayList<>();
        for (Long id : ids) {
            list.add(id);
        }
        batchInsert(list);
    }

    @Override
    public boolean deleteByIds(Long[] ids) {
        List<String[]> args = new ArrayList<>();
        for (Long id : ids) {
            // One argument pair per id, filling the two placeholders in order.
            args.add(new String[]{String.valueOf(id), String.valueOf(TYPE_BLOCKED)});
        }
        return deleteBatch("_id=? and type=?", args);
    }

    public void saveBlockedContacts(List<Long> ids) {
        net.sqlcipher.database.SQLiteDatabase db = getDatabase();
        // All inserts commit together; an exception in the loop skips setTransactionSuccessful, so
        // endTransaction rolls the batch back.
        db.beginTransaction();
        try {
            for (Long id : ids) {
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("type", TYPE_BLOCKED);
                db.insert(getTableName(), null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearBlockRecords() {
        deleteWhere("type=?", new String[]{String.valueOf(TYPE_BLOCKED)});
    }

    public boolean isBlocked(long id) {
        return findFirst("_id=? and type=?", new String[]{String.valueOf(id), String.valueOf(TYPE_BLOCKED)}) != null;
    }

    public void removeBlocked(long id) {
        deleteWhere("_id=? and type=?", new String[]{String.valueOf(id), String.valueOf(TYPE_BLOCKED)});
    }
}
