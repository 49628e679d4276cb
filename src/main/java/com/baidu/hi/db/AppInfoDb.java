/*
 * Keeps one row per api key in the account's appinfo table. getInstance gives one instance per
 * signed-in account, and toEntity rebuilds an AppInfo from the stored json plus the row's update
 * time. save stamps the current server time, removes any row with that api key, then inserts the
 * new one.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.AppInfo;
import com.baidu.hi.logic.ServerTimeLogic;

/**
 * The appinfo table: the app-info replies of sharing apps, by api key, with the server time they
 * were saved at.
 */
public class AppInfoDb extends BaseDBUtil<AppInfo> {

    private static final String TAG = "AppInfoDb";
    private static final String[] COLUMNS = {"_id", "json", "update_time"};

    private AppInfoDb(String account) {
        super(account);
    }

    /**
     * Returns null, after checkInstance logs it, when no account is signed in, so a caller needs a
     * non-null instance before getAppInfo or save. Lookup and creation share one lock, so two
     * first calls for the same account get the same instance.
     */
    public static AppInfoDb getInstance() {
        String account = AccountManager.getInstance().getAccount();
        AppInfoDb instance = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_" + TAG;
            synchronized (AppInfoDb.class) {
                instance = (AppInfoDb) instanceMap.get(key);
                if (instance == null) {
                    instance = new AppInfoDb(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "appinfo";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected AppInfo toEntity(Cursor cursor) {
        AppInfo info = AppInfo.parse(getString(cursor, "json"));
        info.updateTime = getLong(cursor, "update_time");
        return info;
    }

    @Override
    protected ContentValues toContentValues(AppInfo info) {
        ContentValues values = new ContentValues();
        // The api key is the row id, which is what getAppInfo and save match on.
        values.put("_id", info.apiKey);
        values.put("json", info.json);
        values.put("update_time", info.updateTime);
        return values;
    }

    public AppInfo getAppInfo(String apiKey) {
        return findFirst("_id=?", new String[]{apiKey});
    }

    /** Stores the app's reply (over an older one), stamped with the server time. */
    public void save(AppInfo info) {
        info.updateTime = ServerTimeLogic.getInstance().getServerTime();
        // Deleting first means a repeated save for the same key replaces the stored reply.
        getDatabase().delete(getTableName(), "_id=?", new String[]{info.apiKey});
        insert(info);
    }
}
