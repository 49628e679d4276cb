/*
 * Maps PublicAccount records to and from the pubaccounts table of the current account, and keeps
 * ContactCache2 in step with the writes it overrides. Inserts and entity-based updates push the
 * entity into the cache before calling the base class. Deletes and ContentValues-based updates
 * have no full entity, so they evict the ids they touch instead. getInstance keeps one instance
 * per account identifier in the shared instanceMap. getMaxMsgReadSbmi runs a raw max() query over
 * the same table.
 */
package com.baidu.hi.eapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.cache.ContactCache2;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.utils.LogUtil;
import com.baidu.kx.util.UtilPinyin;

import java.util.List;

public class PublicAccountDBUtil extends BaseDBUtil<PublicAccount> {
    /**
     * This list must hold every name that toContentValues writes and toEntity reads.
     * "temp_validate" has no constant in Columns, so renaming it means changing all three
     * literals.
     */
    private static final String[] COLUMNS = new String[]{Columns.ID, Columns.NAME,
            Columns.TIMESTAMP, Columns.HEADURL, Columns.VERIFYINFO, Columns.BLOCK, Columns.SEQUNCE,
            Columns.ABILITY, Columns.MENU, Columns.PROFILE, Columns.DESCRIPTION,
            Columns.MSG_READ_SBMI, Columns.UPDATE_TIME, Columns.LASTMSGTIME, Columns.AGENTID,
            Columns.CORP_ID, Columns.SORT_PINGYING, "temp_validate", Columns.BLACK_LIST_SCHEME,
            Columns.FOLLOWED};

    /**
     * Each string is the literal column name used in queries, ContentValues and cursor lookups, so
     * editing one requires the table to have a column by the new name.
     */
    private static class Columns {
        static final String ID = "_id";
        static final String NAME = "name";
        static final String TIMESTAMP = "timestamp";
        static final String LASTMSGTIME = "lm";
        static final String HEADURL = "head_url";
        static final String VERIFYINFO = "verify_info";
        static final String BLOCK = "block";
        static final String BLACK_LIST_SCHEME = "block_scheme";
        static final String ABILITY = "func";
        static final String PROFILE = "profile";
        static final String MENU = "menu";
        static final String SEQUNCE = "sequnce";
        static final String DESCRIPTION = "description";
        static final String MSG_READ_SBMI = "msg_read_sbmi";
        static final String UPDATE_TIME = "last_update";
        static final String AGENTID = "agent_id";
        static final String CORP_ID = "corp_id";
        static final String SORT_PINGYING = "sort_pinyin";//排序所用拼音
        static final String FOLLOWED = "followed";//是否关注
    }

    /**
     * Private, so instances come only from getInstance, one per account identifier.
     */
    private PublicAccountDBUtil(String identifier) {
        super(identifier);
    }

    /**
     * Instances are kept in instanceMap under "<identifier>_PublicAccountDBUtil". The second lookup
     * inside the lock stops two threads from each creating one. A null or empty identifier leaves
     * instance null, and that null goes to checkInstance as is.
     */
    public static PublicAccountDBUtil getInstance() {
        PublicAccountDBUtil instance = null;
        String identifier = AccountManager.getInstance().getAccount();
        if (identifier != null && !identifier.isEmpty()) {
            String key = identifier + "_PublicAccountDBUtil";
            instance = (PublicAccountDBUtil) instanceMap.get(key);
            if (instance == null) {
                synchronized (PublicAccountDBUtil.class) {
                    instance = (PublicAccountDBUtil) instanceMap.get(key);
                    if (instance == null) {
                        instance = new PublicAccountDBUtil(identifier);
                        instanceMap.put(key, instance);
                    }
                }
            }
        }
        checkInstance(instance, identifier, "PublicAccountDBUtil");
        return instance;
    }

    /**
     * Fills every column in COLUMNS. sort_pinyin is derived from the name instead of being read
     * from the entity, and a null or empty name stores an empty string without calling UtilPinyin.
     */
    public ContentValues toContentValues(PublicAccount entity) {
        ContentValues cv = new ContentValues();
        cv.put(Columns.ID, entity.getPublicAccountId());
        cv.put(Columns.NAME, entity.getName());
        cv.put(Columns.TIMESTAMP, entity.getTimestamp());
        cv.put(Columns.DESCRIPTION, entity.getDescription());
        cv.put(Columns.HEADURL, entity.getHeadUrl());
        cv.put(Columns.VERIFYINFO, entity.getVerifyInfo());
        cv.put(Columns.BLOCK, entity.getBlock());
        cv.put(Columns.BLACK_LIST_SCHEME, entity.getBlockScheme());
        cv.put(Columns.SEQUNCE, entity.getOrder());
        cv.put(Columns.ABILITY, entity.getAbility());
        cv.put(Columns.PROFILE, entity.getProfile());
        cv.put(Columns.MENU, entity.getMenu());
        cv.put(Columns.MSG_READ_SBMI, entity.getMsgReadSbmi());
        cv.put(Columns.UPDATE_TIME, entity.getUpdateTime());
        cv.put(Columns.LASTMSGTIME, entity.getLm());
        cv.put(Columns.AGENTID, entity.getAgentId());
        cv.put(Columns.CORP_ID, entity.getCorpId());
        cv.put(Columns.SORT_PINGYING, TextUtils.isEmpty(entity.getName()) ? "" : UtilPinyin.toPinyin(entity.getName()));
        cv.put("temp_validate", entity.getTempValidate());
        // Stored as 1 or 0. toEntity treats only exactly 1 as followed.
        cv.put(Columns.FOLLOWED, entity.isFollowed() ? 1 : 0);
        return cv;
    }

    /**
     * Reads each column by name, so the order of COLUMNS does not matter. The cursor must contain
     * every one of them, because getColumnIndex returns -1 for an absent column.
     */
    public PublicAccount toEntity(Cursor cursor) {
        PublicAccount publicAccount = new PublicAccount();

        publicAccount.setPublicAccountId(cursor.getLong(cursor.getColumnIndex(Columns.ID)));
        publicAccount.setTimestamp(cursor.getInt(cursor.getColumnIndex(Columns.TIMESTAMP)));
        publicAccount.setDescription(cursor.getString(cursor.getColumnIndex(Columns.DESCRIPTION)));
        publicAccount.setName(cursor.getString(cursor.getColumnIndex(Columns.NAME)));
        publicAccount.setHeadUrl(cursor.getString(cursor.getColumnIndex(Columns.HEADURL)));
        publicAccount.setVerifyInfo(cursor.getString(cursor.getColumnIndex(Columns.VERIFYINFO)));
        publicAccount.setBlock(cursor.getInt(cursor.getColumnIndex(Columns.BLOCK)));
        publicAccount.setBlockScheme(cursor.getInt(cursor.getColumnIndex(Columns.BLACK_LIST_SCHEME)));
        publicAccount.setOrder(cursor.getInt(cursor.getColumnIndex(Columns.SEQUNCE)));
        publicAccount.setAbility(cursor.getInt(cursor.getColumnIndex(Columns.ABILITY)));
        publicAccount.setMenu(cursor.getString(cursor.getColumnIndex(Columns.MENU)));
        publicAccount.setProfile(cursor.getString(cursor.getColumnIndex(Columns.PROFILE)));
        publicAccount.setMsgReadSbmi(cursor.getLong(cursor.getColumnIndex(Columns.MSG_READ_SBMI)));
        publicAccount.setUpdateTime(cursor.getInt(cursor.getColumnIndex(Columns.UPDATE_TIME)));
        publicAccount.setLm(cursor.getLong(cursor.getColumnIndex(Columns.LASTMSGTIME)));
        publicAccount.setAgentId(cursor.getLong(cursor.getColumnIndex(Columns.AGENTID)));
        publicAccount.setCorpId(cursor.getLong(cursor.getColumnIndex(Columns.CORP_ID)));
        // sort_pinyin is only read back here; toContentValues recomputes it from the name on every
        // write.
        publicAccount.setSortPinyin(cursor.getString(cursor.getColumnIndex(Columns.SORT_PINGYING)));
        publicAccount.setTempValidate(cursor.getInt(cursor.getColumnIndex("temp_validate")));
        publicAccount.setFollowed(cursor.getInt(cursor.getColumnIndex(Columns.FOLLOWED)) == 1);
        return publicAccount;
    }

    public PublicAccount findById(long uid) {
        // The id goes in as a bound argument instead of being concatenated into the SQL.
        return super.findFirst(Columns.ID + "=?", new String[]{String.valueOf(uid)});
    }

    @Override
    protected String getTableName() {
        return "pubaccounts";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    public boolean deleteById(long id) {
        // The cache entry is removed before the row is deleted, and it stays removed even if the
        // delete returns false.
        ContactCache2.getInstance().remove(id);
        return super.deleteById(id);
    }

    @Override
    public boolean deleteByIds(long[] ids) {
        // A null array throws before any cache entry or row is touched; a repeated id is simply
        // removed twice.
        for (long id : ids) {
            ContactCache2.getInstance().remove(id);
        }
        return super.deleteByIds(ids);
    }

    @Override
    public boolean deleteByIds(Long[] ids) {
        // Same eviction as the long[] overload, for boxed ids.
        for (Long id : ids) {
            ContactCache2.getInstance().remove(id);
        }
        return super.deleteByIds(ids);
    }

    @Override
    public long insertReturningId(PublicAccount entity) {
        // The cache is updated first, so it holds the entity whatever the insert returns.
        ContactCache2.getInstance().update(entity);
        return super.insertReturningId(entity);
    }

    /**
     * 根据实体内容来更新数据库对应项
     *
     * @param entity 公众号实体
     * @param uid    公众号id
     * @return 更新结果
     */
    public boolean updateWithId(PublicAccount entity, long uid) {
        ContactCache2.getInstance().update(entity);
        return super.updateWithId(entity, uid);
    }

    /**
     * 根据实体内容来更新数据库对应项
     *
     * @param entity 公众号实体
     * @param where  更新条件
     * @return 更新结果
     */
    public boolean updateEntityByWhere(PublicAccount entity, String where) {
        ContactCache2.getInstance().update(entity);
        return super.updateEntityByWhere(entity, where);
    }

    /**
     * 根据实体内容来插入数据库对应项
     *
     * @param table  表名
     * @param entity 公众号实体
     * @param uid    公众号id
     * @return 插入结果
     */
    public boolean insertWithTable(String table, PublicAccount entity, long uid) {
        // The table argument picks the target table, so this can write outside pubaccounts while
        // still updating the contact cache.
        ContactCache2.getInstance().update(entity);
        return super.insertWithTable(table, entity, uid);
    }

    /**
     * 根据数据库项内容来更新数据库对应项
     *
     * @param cv     数据项
     * @param uid    公众号id
     * @param wherel 根据条件
     * @return 更新结果
     */
    @Override
    public boolean updateById(ContentValues cv, String wherel, long uid) {
        // Only a ContentValues is at hand here, so the id is evicted from the cache instead of
        // updated.
        ContactCache2.getInstance().remove(uid);
        return super.updateById(cv, wherel, uid);
    }

    @Override
    public boolean updateByWhere(ContentValues cv, String where, String arg) {
        // arg is parsed as the id to evict: "42" evicts id 42, "0" evicts nothing, and a
        // non-numeric arg only prints a stack trace. The update runs in every case.
        try {
            long id = Long.parseLong(arg);
            if (id != 0) {
                ContactCache2.getInstance().remove(id);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return super.updateByWhere(cv, where, arg);
    }

    @Override
    public boolean update(ContentValues cv, String where, String[] arg) {
        // Each where argument is tried as an id. "7" evicts 7, while text or "0" leaves id at 0L
        // and evicts nothing. A null array throws before the update.
        for (String item : arg) {
            long id = 0L;
            try {
                id = Long.parseLong(item);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (id != 0) {
                ContactCache2.getInstance().remove(id);
            }
        }
        return super.update(cv, where, arg);
    }

    /**
     * 获取当前已有的最大已读smbi
     *
     * @return 当前已有的最大已读smbi
     */
    public long getMaxMsgReadSbmi() {
        long maxMsgReadSmbi = 0;

        String sql = "select max(" + Columns.MSG_READ_SBMI + ") as smbi from " + getTableName();
        Cursor cursor = null;
        try {
            // A failed query logs and returns 0 at once. On success the cursor is read and then
            // closed in finally, even if reading throws.
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e("PublicAccountDBUtil", "findMessageByIds-rawQuery");
            return maxMsgReadSmbi;
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                maxMsgReadSmbi = cursor.getLong(0);
            }
        } finally {
            closeCursor(cursor);
        }

        return maxMsgReadSmbi;
    }

    @Override
    public List<Long> batchInsert(List<PublicAccount> list) {
        // Every account goes into the cache before the batch insert runs, whatever the insert
        // returns.
        for (PublicAccount account : list) {
            ContactCache2.getInstance().update(account);
        }
        return super.batchInsert(list);
    }

    /**
     * 根据实体内容来插入数据库对应项
     *
     * @param entity 公众号实体
     * @return 插入结果
     */
    public boolean insert(PublicAccount entity) {
        ContactCache2.getInstance().update(entity);
        return super.insert(entity);
    }
}
