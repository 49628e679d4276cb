/*
 * Maps EmotionPackage objects to rows of the emotion_package table, using the package's own id as
 * the row key. saveEmotionPackages looks up each incoming package by that id and turns it into
 * either an insert or an id-keyed update.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.EmotionPackage;

import java.util.List;

/**
 * The emotion_package table: the expression packages the server offers and their download state.
 */
public class EmotionPackageDao extends BaseDBUtil<EmotionPackage> {

    private static final String TAG = "EmotionPackageDao";
    /**
     * Column names differ from field names in four places: _id holds emotionId, sort_order holds
     * order, download_url holds url and thumbnail_md5 holds thumbnail.
     */
    private static final String[] COLUMNS = {"_id", "name", "amount", "size", "recommended", "type", "sort_order",
        "download_url", "description", "thumbnail_md5", "price", "rank", "status"};

    private EmotionPackageDao(String account) {
        super(account);
    }

    public static EmotionPackageDao getInstance() {
        String account = AccountManager.getInstance().getAccount();
        EmotionPackageDao instance = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_" + TAG;
            synchronized (EmotionPackageDao.class) {
                instance = (EmotionPackageDao) instanceMap.get(key);
                if (instance == null) {
                    instance = new EmotionPackageDao(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "emotion_package";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    /**
     * Each value is fetched by column name, so the order of COLUMNS does not matter here.
     */
    @Override
    protected EmotionPackage toEntity(Cursor cursor) {
        EmotionPackage p = new EmotionPackage();
        p.emotionId = getInt(cursor, "_id");
        p.name = getString(cursor, "name");
        p.amount = getInt(cursor, "amount");
        p.size = getLong(cursor, "size");
        p.recommended = getInt(cursor, "recommended");
        p.type = getInt(cursor, "type");
        p.order = getInt(cursor, "sort_order");
        p.url = getString(cursor, "download_url");
        p.description = getString(cursor, "description");
        p.thumbnail = getString(cursor, "thumbnail_md5");
        p.price = getString(cursor, "price");
        p.rank = getInt(cursor, "rank");
        p.status = getInt(cursor, "status");
        return p;
    }

    /**
     * _id is written from emotionId, so the server's id becomes the row key and get and
     * updateWithId can find the row again.
     */
    @Override
    protected ContentValues toContentValues(EmotionPackage p) {
        ContentValues values = new ContentValues();
        values.put("_id", p.emotionId);
        values.put("name", p.name);
        values.put("amount", p.amount);
        values.put("size", p.size);
        values.put("recommended", p.recommended);
        values.put("type", p.type);
        values.put("sort_order", p.order);
        values.put("download_url", p.url);
        values.put("description", p.description);
        values.put("thumbnail_md5", p.thumbnail);
        values.put("price", p.price);
        values.put("rank", p.rank);
        values.put("status", p.status);
        return values;
    }

    /**
     * Writes the packages from the server. A package already stored keeps its download status;
     * the rest of its row is refreshed.
     */
    public void saveEmotionPackages(List<EmotionPackage> packages) {
        for (EmotionPackage p : packages) {
            // One lookup per package by its id; a null result marks the package as new.
            EmotionPackage stored = get(p.emotionId);
            if (stored == null) {
                insert(p);
            } else {
                // The stored status is copied onto the caller's object before the write. For
                // example, a stored 2 and an incoming 0 writes 2 and leaves p.status at 2.
                p.status = stored.status;
                updateWithId(p, p.emotionId);
            }
        }
    }
}
