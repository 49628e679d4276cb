/*
 * Stores bare imids in the hibox table: each row is read back as its hibox_imid Long and written
 * from one.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;

/**
 * The hibox table: the chats (by imid) whose call records are kept in the hi box.
 */
public class HiConversationManager extends BaseDBUtil<Long> {

    private static final String TAG = "HiConversationManager";
    private static final String[] COLUMNS = {"_id", "hibox_imid"};

    private HiConversationManager(String account) {
        super(account);
    }

    /**
     * Uses the same per-account caching as the other managers, under this class's lock.
     */
    public static HiConversationManager getInstance() {
        String account = AccountManager.getInstance().getAccount();
        HiConversationManager instance = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_" + TAG;
            synchronized (HiConversationManager.class) {
                instance = (HiConversationManager) instanceMap.get(key);
                if (instance == null) {
                    instance = new HiConversationManager(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "hibox";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected Long toEntity(Cursor cursor) {
        // The row's _id is not read, so callers get only the imid.
        return getLong(cursor, "hibox_imid");
    }

    @Override
    protected ContentValues toContentValues(Long imid) {
        ContentValues values = new ContentValues();
        // _id is not written, so each insert gets its row id from the table.
        values.put("hibox_imid", imid);
        return values;
    }
}
