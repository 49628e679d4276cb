/*
 * Shared plumbing for the per-account table classes. A subclass supplies its table name, column
 * list and row-to-entity mapping, and the helpers here build SQL from those and run it on the
 * database that DBHelper gives for the account. Queries go through queryColumns and then toList,
 * which reads the entities and closes the cursor. The batch helpers run their loops in one
 * transaction, so an exception inside the loop rolls back every statement of that batch.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Base of the table classes. Every table of one account lives in that account's database
 * (DBHelper); a subclass names its table and columns and maps a row to its entity and back.
 */
public abstract class BaseDBUtil<T> {

    private static final String TAG = "BaseDBUtil";

    /** The table classes' singletons, keyed by account plus class tag. */
    protected static final Map<String, Object> instanceMap = new HashMap<>();

    /** Compiled statements, keyed by their SQL (a type of its own, so raw subclasses read it typed). */
    protected final StatementCache statementCache = new StatementCache();

    /**
     * Fixed at construction, so an instance keeps using the database of the account it was made
     * for.
     */
    private final String account;

    protected BaseDBUtil(String account) {
        this.account = account;
    }

    protected abstract String getTableName();

    protected abstract String[] getColumns();

    protected abstract T toEntity(Cursor cursor);

    protected abstract ContentValues toContentValues(T entity);

    /** Logs a table class that could not be made because no account is signed in. */
    protected static void checkInstance(Object instance, String account, String tag) {
        // Only logs. The getInstance that called it still returns null, so a caller sees a missing
        // account as a null table object.
        if (instance == null) {
            LogUtil.e(TAG, tag + " has no instance for account '" + account + "'");
        }
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * getColumnIndex gives -1 for a column the cursor lacks, so each of these readers needs the
     * named column in the cursor's projection.
     */
    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    protected DBHelper getHelper() {
        return DBHelper.getInstance(account);
    }

    protected SQLiteDatabase getDatabase() {
        return getHelper().getDatabase();
    }

    public void execSql(String sql) {
        getDatabase().execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return getDatabase().rawQuery(sql, args);
    }

    /**
     * Builds "select <columns or *> from <table> [where] [order by] [limit]". Selection, orderBy
     * and limit go in as text and only args are bound, so values belong in args behind ?
     * placeholders. Example: null columns, selection "_id=?" and limit "1" on the friends table
     * give "select * from friends where _id=? limit 1".
     */
    public Cursor queryColumns(String[] columns, String selection, String[] args, String orderBy, String limit) {
        StringBuilder sql = new StringBuilder("select ").append(columns == null ? "*" : TextUtils.join(",", columns))
                .append(" from ").append(getTableName());
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" where ").append(selection);
        }
        if (!TextUtils.isEmpty(orderBy)) {
            sql.append(" order by ").append(orderBy);
        }
        if (!TextUtils.isEmpty(limit)) {
            sql.append(" limit ").append(limit);
        }
        return rawQuery(sql.toString(), args);
    }

    public Cursor queryColumns(String[] columns, String selection, String[] args) {
        return queryColumns(columns, selection, args, null, null);
    }

    public Cursor queryCursor(String selection, String[] args, String orderBy) {
        return queryColumns(getColumns(), selection, args, orderBy, null);
    }

    /** Reads every row of the cursor into entities and closes it. */
    public List<T> toList(Cursor cursor) {
        // A null cursor gives an empty list. The finally closes the cursor even when toEntity
        // throws, so the caller must not use the cursor afterwards.
        List<T> list = new ArrayList<>();
        try {
            while (cursor != null && cursor.moveToNext()) {
                list.add(toEntity(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    public List<T> queryList(String selection, String[] args, String orderBy, String limit) {
        return toList(queryColumns(getColumns(), selection, args, orderBy, limit));
    }

    public List<T> queryList(String selection, String[] args, String orderBy) {
        return queryList(selection, args, orderBy, null);
    }

    public T findFirst(String selection, String[] args, String orderBy) {
        // Limit "1" means at most one row is read; the result is null when nothing matches.
        List<T> list = queryList(selection, args, orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public T findFirst(String selection, String[] args) {
        return findFirst(selection, args, null);
    }

    public T get(long id) {
        return findFirst("_id=?", new String[]{String.valueOf(id)});
    }

    public int count(String selection, String[] args) {
        // A null selection counts every row. An empty cursor gives 0, and the cursor is closed
        // either way.
        Cursor cursor = rawQuery("select count(*) from " + getTableName()
                + (selection == null ? "" : " where " + selection), args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            closeCursor(cursor);
        }
    }

    public boolean exists(String selection, String[] args) {
        return count(selection, args) > 0;
    }

    public long insertReturningId(T entity) {
        // Gives the new row id, or -1 when the database reports a failed insert; insert turns that
        // -1 into false.
        return getDatabase().insert(getTableName(), null, toContentValues(entity));
    }

    public boolean insert(T entity) {
        return insertReturningId(entity) != -1;
    }

    /** Writes the entity to the named table: the row with _id id is updated, or inserted when absent. */
    public boolean insertWithTable(String table, T entity, long id) {
        // The table may differ from getTableName. The code tries an update first and inserts only
        // when no row matched, putting id into _id so the new row gets that id whatever _id the
        // entity's values carried. Example: id 42 with no row 42 makes the update change 0 rows,
        // so the values get _id 42 and are inserted.
        ContentValues values = toContentValues(entity);
        SQLiteDatabase db = getDatabase();
        if (db.update(table, values, "_id=?", new String[]{String.valueOf(id)}) > 0) {
            return true;
        }
        values.put("_id", id);
        return db.insert(table, null, values) != -1;
    }

    /** Inserts the entities in one transaction; returns their row ids (-1 for a failed one), in order. */
    public List<Long> batchInsert(List<T> list) {
        // A failed insert adds -1 and the loop goes on, so the list has one id per entity in input
        // order. An exception skips setTransactionSuccessful, so every insert of the batch rolls
        // back and the exception reaches the caller.
        List<Long> ids = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (T entity : list) {
                ids.add(db.insert(getTableName(), null, toContentValues(entity)));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    public boolean update(ContentValues values, String where, String[] args) {
        return getDatabase().update(getTableName(), values, where, args) > 0;
    }

    public boolean updateByColumn(ContentValues values, String column, Object value) {
        return update(values, column + "=?", new String[]{String.valueOf(value)});
    }

    public boolean updateById(ContentValues values, String where, long id) {
        return update(values, where, new String[]{String.valueOf(id)});
    }

    public boolean updateByWhere(ContentValues values, String where, String arg) {
        return update(values, where, new String[]{arg});
    }

    public boolean updateWithId(T entity, long id) {
        return updateByColumn(toContentValues(entity), "_id", id);
    }

    public boolean updateEntityByWhere(T entity, String where) {
        return update(toContentValues(entity), where, null);
    }

    /** Updates row ids[i] of column with values.get(i), all in one transaction. */
    public boolean batchUpdate(List<ContentValues> values, String column, long[] ids) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // values needs at least ids.length entries. An empty ContentValues is skipped because
            // it has nothing to write. The result is true once the loop ends, whether or not any
            // row matched.
            for (int i = 0; i < ids.length; i++) {
                if (values.get(i).size() > 0) {
                    db.update(getTableName(), values.get(i), column + "=?", new String[]{String.valueOf(ids[i])});
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public boolean deleteWhere(String where, String[] args) {
        return getDatabase().delete(getTableName(), where, args) > 0;
    }

    public boolean deleteById(long id) {
        return deleteWhere("_id=?", new String[]{String.valueOf(id)});
    }

    public boolean deleteByIds(long[] ids) {
        List<String[]> args = new ArrayList<>();
        for (long id : ids) {
            args.add(new String[]{String.valueOf(id)});
        }
        return deleteBatch("_id=?", args);
    }

    public boolean deleteByIds(Long[] ids) {
        // A null element throws NullPointerException while unboxing, before any row is deleted.
        long[] plain = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            plain[i] = ids[i];
        }
        return deleteByIds(plain);
    }

    /** Deletes the rows of the given entities, found by the _id their values carry. */
    public boolean batchRemove(List<T> list) {
        List<String[]> args = new ArrayList<>();
        for (T entity : list) {
            // toContentValues must put a numeric _id. Otherwise getAsLong gives null and the
            // argument becomes the text "null", which matches no numeric id.
            args.add(new String[]{String.valueOf(toContentValues(entity).getAsLong("_id"))});
        }
        return deleteBatch("_id=?", args);
    }

    /** Runs the delete once per argument set, in one transaction. */
    public boolean deleteBatch(String where, List<String[]> args) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Each delete's row count is ignored. The result is true once all argument sets ran,
            // and false, with everything rolled back, if any delete threw.
            for (String[] arg : args) {
                db.delete(getTableName(), where, arg);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteBatch " + getTableName(), e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** Runs the delete with the pair (first[i], second[i]) as arguments, for each i. */
    public boolean deleteBatch(String where, List<Long> first, List<Long> second) {
        List<String[]> args = new ArrayList<>();
        // second needs at least first.size() entries. Example: where "a=? and b=?", first [1, 2]
        // and second [5, 6] delete the rows matching (1, 5) and (2, 6).
        for (int i = 0; i < first.size(); i++) {
            args.add(new String[]{String.valueOf(first.get(i)), String.valueOf(second.get(i))});
        }
        return deleteBatch(where, args);
    }

    public void clearAll() {
        // A null where clause deletes every row of the table.
        getDatabase().delete(getTableName(), null, null);
    }

    protected static final class StatementCache extends HashMap<String, SQLiteStatement> {
    }
}
