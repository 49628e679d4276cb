package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.List;

/**
 * The "department" table: the corp's organisation tree as last fetched, one row per department
 * (_id the department id), with its parent, its id path and its own employee count.
 */
public class DepartmentDao extends BaseDBUtil<DepartmentEntity> {

    private static final String[] COLUMNS = {"_id", "name", "corp_id", "pid", "path", "version", "lm",
            "count_emp", "all_count"};

    private DepartmentDao(String identifier) {
        super(identifier);
    }

    /** One instance per signed-in account, like the other tables' helpers. */
    public static DepartmentDao getInstance() {
        DepartmentDao instance = null;
        String identifier = AccountManager.getInstance().getAccount();
        if (identifier != null && !identifier.isEmpty()) {
            String key = identifier + "_DepartmentDao";
            synchronized (DepartmentDao.class) {
                instance = (DepartmentDao) instanceMap.get(key);
                if (instance == null) {
                    instance = new DepartmentDao(identifier);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, identifier, "DepartmentDao");
        return instance;
    }

    @Override
    protected String getTableName() {
        return "department";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected DepartmentEntity toEntity(Cursor cursor) {
        DepartmentEntity entity = new DepartmentEntity();
        entity.setDepartmentId(getLong(cursor, "_id"));
        entity.setDepartmentName(getString(cursor, "name"));
        entity.setCorpId(getLong(cursor, "corp_id"));
        entity.setPid(getLong(cursor, "pid"));
        entity.setPath(getString(cursor, "path"));
        entity.setVersion(getLong(cursor, "version"));
        entity.setLm(getLong(cursor, "lm"));
        entity.setCountEmp(getInt(cursor, "count_emp"));
        entity.setAllCount(getInt(cursor, "all_count"));
        // Rows from the table are sub-departments of the tree (view type 1).
        entity.setViewType(1);
        return entity;
    }

    @Override
    protected ContentValues toContentValues(DepartmentEntity entity) {
        ContentValues cv = new ContentValues();
        cv.put("_id", entity.getDepartmentId());
        cv.put("name", entity.getDepartmentName());
        cv.put("corp_id", entity.getCorpId());
        cv.put("pid", entity.getPid());
        cv.put("path", entity.getPath());
        cv.put("version", entity.getVersion());
        cv.put("lm", entity.getLm());
        cv.put("count_emp", entity.getCountEmp());
        cv.put("all_count", entity.getAllCount());
        return cv;
    }

    /** Every department, ordered by the column given. */
    public List<DepartmentEntity> queryAll(String orderBy) {
        return queryList(null, null, orderBy);
    }

    /** Stores the departments, replacing the rows of the same ids. */
    public void saveAll(List<DepartmentEntity> departments) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (DepartmentEntity department : departments) {
                insertWithTable(getTableName(), department, department.getDepartmentId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The department's own employee count as the server last reported it. */
    public void updateEmployeeCount(int count, long departmentId, long corpId) {
        ContentValues cv = new ContentValues();
        cv.put("count_emp", count);
        update(cv, "_id=? AND corp_id=?", new String[]{String.valueOf(departmentId), String.valueOf(corpId)});
    }
}
