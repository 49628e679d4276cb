/*
 * Reads and writes the keyvalue table, where each entry is a key, a type and a string content. It
 * keeps one instance per logged-in account. The converter pair maps KeyValueEntry fields to
 * columns with the same names, and the base class's generic queries use these converters. Lookups
 * match on both key and type.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.KeyValueEntry;

/**
 * key_value表操作
 */
public class KeyValueDBUtil extends BaseDBUtil {

    private static final String[] COLUMNS = {"key", "type", "content"};

    private KeyValueDBUtil(final String account) {
        super(account);
    }

    public static KeyValueDBUtil getInstance() {

        final String account = AccountManager.getInstance().getAccount();
        KeyValueDBUtil mInstance = null;
        // No instance is created for a null or empty account; checkInstance then receives null.
        if (account != null && !account.isEmpty()) {
            final String mapkey = account + "_keyvalue";

            // 双重锁定 第一次如果instance为空进入同步区，再发现instance为空，创建实例返回
            // 下次如果有人再调用的话instance就不为空了，马上就返回了
            mInstance = (KeyValueDBUtil) instanceMap.get(mapkey);
            if (mInstance == null) {
                synchronized (KeyValueDBUtil.class) {
                    mInstance = (KeyValueDBUtil) instanceMap.get(mapkey);
                    if (mInstance == null) {
                        mInstance = new KeyValueDBUtil(account);
                        instanceMap.put(mapkey, mInstance);
                    }
                }
            }

        }
        checkInstance(mInstance, account, "keyvalue");
        return mInstance;
    }

    @Override
    public Object toEntity(Cursor cursor) {
        // Turns a base-class query row into an entry through cursorToEntry.
        return cursorToEntry(cursor);
    }

    @Override
    public ContentValues toContentValues(Object dbValue) {
        // The cast means only KeyValueEntry objects may be written through the base class.
        return entryToContentValues((KeyValueEntry) dbValue);
    }

    public ContentValues entryToContentValues(KeyValueEntry kve) {
        ContentValues values = new ContentValues();
        values.put("key", kve.key);
        values.put("type", kve.type);
        values.put("content", kve.content);
        return values;
    }

    public KeyValueEntry cursorToEntry(Cursor cursor) {
        KeyValueEntry kve = new KeyValueEntry();
        kve.key = cursor.getString(cursor.getColumnIndex("key"));
        kve.type = cursor.getString(cursor.getColumnIndex("type"));
        kve.content = cursor.getString(cursor.getColumnIndex("content"));
        return kve;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTableName() {
        return "keyvalue";
    }

    public KeyValueEntry findByKeyAndType(final String key, final String type) {
        KeyValueEntry groupWs = null;
        // Matches both key and type, so the same key can hold separate entries for different
        // types; only the first match is returned.
        groupWs = (KeyValueEntry) findFirst("key= ? and type= ? ", new String[]{key, type});
        return groupWs;
    }

}
