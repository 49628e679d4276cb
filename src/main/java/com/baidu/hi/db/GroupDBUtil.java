/*
 * Maps Group objects to rows of the hi_group table in a per-account database, and keeps GroupCache
 * in step with most writes. buildValues and readGroup convert a Group to a row and back. The
 * overridden base hooks send the base class's generic insert, update and delete paths through the
 * cache-aware methods here. The batch methods open a transaction on the handle from getDatabase
 * and call the single-row methods inside it; an exception in the loop skips
 * setTransactionSuccessful, so endTransaction closes the transaction without committing it.
 * Instances are shared per account through getInstance.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;

import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.UIEvent;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * GroupDBUtil
 */
public class GroupDBUtil extends BaseDBUtil<Group> {

    /**
     * log tag
     */
    private static final String TAG = "GroupDBUtil";

    /**
     * database columns
     */
    private static final String[] COLUMNS = {"_id", "alias_id", "owner_id", "type",
            "group_name", "order_name", "remark", "bulletin", "bulletin_time",
            "desc", "head", "scheme", "timestamp",
            "member_count", "member_timestamp", "card_timestamp", "corp_id", "watermark",
            "validated", "quiet_join", "quiet_quit",
            "msg_read_id", "msg_read_sbmi", "manage_mode", "search_ability",
            "at_all_ability", "gen_alias", "is_auto_name", "last_active_time", "create_time", "friendly_level",
            "chat_opt", "email_ability"};


    /**
     * Base-class hook: each row the base class reads is turned into a Group by readGroup, so both
     * methods must agree on the column names.
     */
    @Override
    protected Group toEntity(Cursor cursor) {
        return readGroup(cursor);
    }

    /**
     * Base-class hook: a generic update by id goes through saveGroup, which refreshes the cache
     * before writing.
     */
    @Override
    public boolean updateWithId(Group object, long id) {
        return saveGroup(object, id);
    }

    /**
     * Base-class hook: rows written by the base class get their values from buildValues.
     */
    @Override
    protected ContentValues toContentValues(Group object) {
        return buildValues(object);
    }

    /**
     * Base-class hook: a generic insert goes through insertGroup, which caches the group and
     * writes with the group's own id.
     */
    @Override
    public boolean insert(Group object) {
        return insertGroup(object);
    }

    /**
     * Base-class hook: goes through insertGroupReturningId so the cache is filled before the base
     * insert runs.
     */
    @Override
    public long insertReturningId(Group object) {
        return insertGroupReturningId(object);
    }

    /**
     * Private, so callers get instances only through getInstance; the account id is passed to the
     * base class.
     */
    private GroupDBUtil(String ouId) {
        super(ouId);
    }

    /**
     * 加载在对象
     *
     * @return GroupDBUtil
     */
    public static GroupDBUtil getInstance() {

        // The key combines the account with TAG, giving one instance per logged-in account in the
        // shared instanceMap.
        String ouId = AccountManager.getInstance().getAccount();
        GroupDBUtil instance = null;
        // With an empty account, no instance is created and null goes on to checkInstance; what
        // happens then is left to checkInstance.
        if (StringUtils2.isNotEmpty(ouId)) {
            String key = ouId + "_" + TAG;
            // The lookup and the put sit in one synchronized block, so two threads cannot each
            // create an instance for the same key.
            synchronized (GroupDBUtil.class) {
                instance = (GroupDBUtil) instanceMap.get(key);
                if (instance == null) {
                    instance = new GroupDBUtil(ouId);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, ouId, TAG);
        return instance;

    }

    /**
     * 读群公共内容base构建
     *
     * @param group 对象
     * @return ContentValues
     */
    protected ContentValues buildValues(Group group) {
        // Every numeric field is boxed explicitly. The keys match COLUMNS one to one, and
        // readGroup reads them back into the same fields.
        ContentValues values = new ContentValues();
        // joinState is not written here, so it does not survive a round trip through the table.
        values.put("_id", Long.valueOf(group.id));
        values.put("alias_id", Long.valueOf(group.aliasId));
        // The owner_id column holds baseId, and member_timestamp holds contactsTimestamp;
        // readGroup maps them back the same way.
        values.put("owner_id", Long.valueOf(group.baseId));
        values.put("type", Integer.valueOf(group.type));
        values.put("group_name", group.name);
        values.put("order_name", group.orderName);
        values.put("remark", group.remark);
        values.put("bulletin", group.bulletin);
        values.put("bulletin_time", Long.valueOf(group.bulletinTime));
        values.put("desc", group.desc);
        values.put("head", group.head);
        values.put("scheme", Integer.valueOf(group.scheme));
        values.put("timestamp", Long.valueOf(group.timestamp));
        values.put("member_count", Integer.valueOf(group.memberCount));
        values.put("member_timestamp", Long.valueOf(group.contactsTimestamp));
        values.put("card_timestamp", Long.valueOf(group.cardTimestamp));
        values.put("corp_id", Integer.valueOf(group.corpId));
        values.put("watermark", Integer.valueOf(group.watermark));
        values.put("validated", Integer.valueOf(group.validated));
        values.put("friendly_level", Integer.valueOf(group.friendlyLevel));
        values.put("quiet_join", Integer.valueOf(group.quietJoin));
        values.put("quiet_quit", Integer.valueOf(group.quietQuit));
        values.put("msg_read_id", Long.valueOf(group.msgReadId));
        values.put("msg_read_sbmi", Long.valueOf(group.msgReadSbmi));
        values.put("manage_mode", Integer.valueOf(group.manageMode));
        values.put("search_ability", Integer.valueOf(group.searchAbility));
        values.put("at_all_ability", Integer.valueOf(group.atAllAbility));
        values.put("gen_alias", Integer.valueOf(group.genAlias));
        values.put("is_auto_name", Integer.valueOf(group.isAutoName));
        values.put("last_active_time", Long.valueOf(group.lastActiveTime));
        values.put("create_time", Long.valueOf(group.createTime));
        values.put("chat_opt", Integer.valueOf(group.chatOpt));
        values.put("email_ability", Integer.valueOf(group.emailAbility));

        return values;
    }

    /**
     * 读群公共内容base
     * @param cursor 查找
     * @return Group
     */
    protected Group readGroup(Cursor cursor) {
        // Columns are looked up by name, so their order in the cursor does not matter, but the
        // cursor must carry every column listed here. joinState is left at its default because it
        // has no column.
        Group group = new Group();
        group.id = cursor.getLong(cursor.getColumnIndex("_id"));
        group.aliasId = cursor.getLong(cursor.getColumnIndex("alias_id"));
        group.baseId = cursor.getLong(cursor.getColumnIndex("owner_id"));
        group.type = cursor.getInt(cursor.getColumnIndex("type"));
        group.name = cursor.getString(cursor.getColumnIndex("group_name"));
        group.orderName = cursor.getString(cursor.getColumnIndex("order_name"));
        group.remark = cursor.getString(cursor.getColumnIndex("remark"));
        group.bulletin = cursor.getString(cursor.getColumnIndex("bulletin"));
        group.bulletinTime = cursor.getLong(cursor.getColumnIndex("bulletin_time"));
        group.desc = cursor.getString(cursor.getColumnIndex("desc"));
        group.head = cursor.getString(cursor.getColumnIndex("head"));
        group.scheme = cursor.getInt(cursor.getColumnIndex("scheme"));
        group.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        group.memberCount = cursor.getInt(cursor.getColumnIndex("member_count"));
        group.contactsTimestamp = cursor.getLong(cursor.getColumnIndex("member_timestamp"));
        group.cardTimestamp = cursor.getLong(cursor.getColumnIndex("card_timestamp"));
        group.corpId = cursor.getInt(cursor.getColumnIndex("corp_id"));
        group.watermark = cursor.getInt(cursor.getColumnIndex("watermark"));
        group.validated = cursor.getInt(cursor.getColumnIndex("validated"));
        group.friendlyLevel = cursor.getInt(cursor.getColumnIndex("friendly_level"));
        group.quietJoin = cursor.getInt(cursor.getColumnIndex("quiet_join"));
        group.quietQuit = cursor.getInt(cursor.getColumnIndex("quiet_quit"));
        group.msgReadId = cursor.getLong(cursor.getColumnIndex("msg_read_id"));
        group.msgReadSbmi = cursor.getLong(cursor.getColumnIndex("msg_read_sbmi"));
        group.manageMode = cursor.getInt(cursor.getColumnIndex("manage_mode"));
        group.searchAbility = cursor.getInt(cursor.getColumnIndex("search_ability"));
        group.atAllAbility = cursor.getInt(cursor.getColumnIndex("at_all_ability"));
        group.genAlias = cursor.getInt(cursor.getColumnIndex("gen_alias"));
        group.isAutoName = cursor.getInt(cursor.getColumnIndex("is_auto_name"));
        group.lastActiveTime = cursor.getLong(cursor.getColumnIndex("last_active_time"));
        group.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        group.chatOpt = cursor.getInt(cursor.getColumnIndex("chat_opt"));
        group.emailAbility = cursor.getInt(cursor.getColumnIndex("email_ability"));
        return group;
    }

    /**
     * Projection used by the base queries; it lists the same columns that buildValues writes.
     */
    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTableName() {
        return "hi_group";
    }

    /**
     * 保存群
     *
     * @param group 群
     * @param id    群ID
     * @return 是否保存成功
     */
    public boolean saveGroup(Group group, long id) {
        // The cache is updated before the row, so the cache holds the new group even when the
        // update returns false.
        GroupCache.getInstance().putGroup(group);
        return super.updateWithId(group, id);
    }

    /**
     * 调用batch insert
     *
     * @param objectlist 群list
     */
    @Override
    public List<Long> batchInsert(List objectlist) {
        // The list is cast to List<Group> unchecked; it must hold only Group objects. They are
        // cached before the base insert runs.
        GroupCache.getInstance().putGroups((List<Group>) objectlist);
        return super.batchInsert(objectlist);
    }

    /**
     * 保存群
     *
     * @param group 群
     * @return 是否保存成功
     */
    public boolean insertGroup(Group group) {
        // Unlike insertGroupReturningId, this passes group.id explicitly, so the row gets the
        // server id rather than one chosen by the database.
        GroupCache.getInstance().putGroup(group);
        // Rows are keyed by the group id: a row of an older version is written over.
        return super.insertWithTable(getTableName(), group, group.id);
    }

    /**
     * 保存群
     *
     * @param group 群
     * @return 最新插入的id
     */
    public long insertGroupReturningId(Group group) {
        // Relies on the base insertReturningId, which calls toContentValues, so _id still comes
        // from group.id through buildValues.
        GroupCache.getInstance().putGroup(group);
        return super.insertReturningId(group);
    }

    @Override
    public boolean batchRemove(List list) {
        // Every element is cast to Group to evict it from the cache by id before the rows are
        // removed.
        for (Object o : list) {
            GroupCache.getInstance().removeGroup(((Group) o).id);
        }
        return super.batchRemove(list);
    }

    @Override
    public boolean deleteById(long removeId) {
        // Hard delete: the row and its cache entry both go. deleteGroups only clears validated and
        // keeps the row.
        GroupCache.getInstance().removeGroup(removeId);

        return super.deleteById(removeId);
    }

    /**
     * 修改scheme
     *
     * @param groupId groupid
     * @param scheme  state
     * @return 是否更新结果
     */
    public boolean updateScheme(long groupId, int scheme) {
        LogUtil.i(TAG, "updateSetting\uff1a" + groupId + ", scheme " + scheme);

        // Only the scheme column is written; all other columns keep their stored values.
        ContentValues values = new ContentValues();
        values.put("scheme", Integer.valueOf(scheme));

        // After the write, the group is read back from the table, so the cache gets the full
        // stored row rather than a partial object.
        boolean ret = super.update(values, "_id=?", new String[]{String.valueOf(groupId)});
        GroupCache.getInstance().putGroup(get(groupId));
        return ret;
    }

    /**
     * 批量更新群的个人信息设置
     */
    public List<Group> updateSchemes(List<Group> groups) {
        // Collects the re-read groups that the caller receives; it may be partly filled if an
        // exception stops the loop.
        List<Group> updateGroup = new ArrayList<Group>();
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            try {
                db.beginTransaction();
                for(Group group : groups){
                    // Entries with id 0 are skipped. For ids [5, 0, 7], only groups 5 and 7 are
                    // updated and at most those two are returned.
                    if (group.id != 0L){
                        updateScheme(group.id, group.scheme);
                        // Re-read after updateScheme so the returned object reflects the stored
                        // row, including the new scheme.
                        Group ret = get(group.id);
                        if (ret != null) updateGroup.add(ret);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            } finally {
                db.endTransaction();
            }
        }

        return updateGroup;
    }

    /**
     * 更新群印记
     *
     * @param flags 印记LongSparseArray
     */
    public void updateWatermarks(LongSparseArray<List<Integer>> flags) {
        // One ContentValues is reused for all entries; only its "watermark" key is overwritten on
        // each pass.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            db.beginTransaction();
            try {
                for (int i = 0; i < flags.size(); i++) {
                    long key = flags.keyAt(i);
                    // The watermark is element 1 of each value list, so each list needs at least
                    // two elements. A shorter list throws, which ends the loop before
                    // setTransactionSuccessful.
                    values.put("watermark", flags.valueAt(i).get(1));
                    update(values, "_id=?",
                            new String[]{String.valueOf(key)});
                    // The cached copy is taken from the table and given the same watermark just
                    // written, so cache and row match.
                    Group group = get(key);
                    group.watermark = flags.valueAt(i).get(1).intValue();
                    GroupCache.getInstance().putGroup(group);
                }
                db.setTransactionSuccessful();
            } catch (Exception | Error e) {
                LogUtil.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 批量加群
     *
     * @param queryGroups 群信息lsit
     */
    public void updateOrInsertGroups(List<Group> queryGroups) {
        LogUtil.d(TAG, "updateOrInsertGroup:" + queryGroups.size());
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            LogUtil.d(TAG, "updateOrInsertGroup begin");
            db.beginTransaction();
            try {
                for (Group group : queryGroups) {
                    // Existence is checked against the table, not the cache.
                    Group localGroup = get(group.id);
                    if (localGroup != null) {
                        // For a group already stored, only type and lastActiveTime are taken from
                        // the incoming object; every other stored field is kept.
                        localGroup.type = group.type;
                        localGroup.lastActiveTime = group.lastActiveTime;
                        saveGroup(localGroup, group.id);
                    } else {
                        // A group not stored yet is inserted whole, with all fields from the
                        // incoming object.
                        insertGroupReturningId(group);
                    }
                }
                LogUtil.d(TAG, "updateOrInsertGroup end");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 批量删除群
     *
     * @param queryGroups 批量删除proup
     */
    public void deleteGroups(List<Group> queryGroups) {
        LogUtil.d(TAG, "deleteGroup:" + queryGroups.size());
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            LogUtil.d(TAG, "deleteGroup begin");
            db.beginTransaction();
            try {
                // Groups not found in the table are skipped silently.
                for (Group group : queryGroups) {
                    Group localGroup = get(group.id);
                    if (localGroup != null) {
                        // Soft delete: the row stays, validated is cleared so the validated=1
                        // queries skip it, and its search-index record is removed.
                        localGroup.validated = 0;
                        saveGroup(localGroup, group.id);
                        GlobalSearchLogic.getInstance().deleteRecordAsync(localGroup.type, localGroup.id);
                    }
                }
                LogUtil.d(TAG, "deleteGroup end");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 合并群信息
     *
     * @param refType     刷新类型
     * @param netGroupLst ret
     * @return 合并后的group list
     */
    public List<Group> mergeGroups(int refType, List<Group> netGroupLst) {
        // Holds only groups with joinState 1, in input order, as stored after the merge; groups
        // that were left are removed and not returned.
        List<Group> netGroups = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            db.beginTransaction();
            try {
                for (Group netGroup : netGroupLst) {
                    Group localGroup = get(netGroup.id);
                    // Fields the server copy does not carry are taken from the stored row: scheme,
                    // chatOpt, read markers, the member timestamp and lastActiveTime. With refType
                    // 1 the stored timestamp is kept as well.
                    if (localGroup != null) {
                        netGroup.scheme = localGroup.scheme;
                        netGroup.chatOpt = localGroup.chatOpt;
                        netGroup.msgReadId = localGroup.msgReadId;
                        netGroup.msgReadSbmi = localGroup.msgReadSbmi;
                        netGroup.contactsTimestamp = localGroup.contactsTimestamp;
                        netGroup.lastActiveTime = localGroup.lastActiveTime;
                        if (refType == 1) {
                            netGroup.timestamp = localGroup.timestamp;
                        }
                    }
                    // joinState 1 keeps or stores the group; any other value takes the removal
                    // branch below.
                    if (netGroup.joinState == 1) {
                        String displayName = netGroup.getDisplayName();
                        // The sort key is a "0" or "1" flag followed by the pinyin of the display
                        // name. "3rd team" becomes "0…" and "Alpha" becomes "1…", so digit-led
                        // names come first under order_name asc.
                        boolean isNum = Character.isDigit(displayName.charAt(0));
                        displayName = (isNum ? 0 : 1) + UtilPinyin
                                .toPinyin(netGroup.getDisplayName());
                        netGroup.orderName = displayName;

                        // 本地有对应的群且版本号一致或refType不为0时更新本地群，否则直接insert
                        if (localGroup != null
                                && (localGroup.timestamp == netGroup.timestamp || refType != 0)) {
                            // The orderName computed above is stored only on the insert path; this
                            // path keeps the stored orderName.
                            localGroup.aliasId = netGroup.aliasId;
                            localGroup.type = netGroup.type;
                            localGroup.corpId = netGroup.corpId;
                            localGroup.validated = netGroup.validated;
                            // 搭建群组索引库相关-开始(删除时，将索引也删掉)
                            if (localGroup.validated == 0) {
                                GlobalSearchLogic.getInstance().deleteRecordAsync(localGroup.type, localGroup.id);
                            }
                            // 搭建群组索引库相关-结束
                            localGroup.joinState = netGroup.joinState;
                            localGroup.memberCount = netGroup.memberCount;
                            // remark is taken whenever it is non-null, even if empty; name and
                            // head are taken only when non-empty, so blank server values never
                            // clear them.
                            if (netGroup.remark != null) {
                                localGroup.remark = netGroup.remark;
                            }
                            if (StringUtils2.isNotEmpty(netGroup
                                    .name)) {
                                localGroup.name = netGroup.name;
                            }
                            if (StringUtils2.isNotEmpty(netGroup
                                    .head)) {
                                localGroup.head = netGroup.head;
                            }
                            saveGroup(localGroup, localGroup.id);
                            netGroups.add(localGroup);
                        } else {
                            // 本地没有对应的群或版本不一致
                            insertGroup(netGroup);
                            netGroups.add(netGroup);
                        }
                    } else {
                        // Removal has three parts: the local data, the search-index record, and a
                        // UI event carrying the group id under "friend_id".
                        GroupLogic.getInstance().removeGroupLocal(netGroup.id, netGroup.type);
                        // 搭建群组索引库相关，删除索引
                        GlobalSearchLogic.getInstance().deleteRecordAsync(netGroup.type, netGroup.id);
                        // 发送群删除事件
                        Bundle data = new Bundle();
                        data.putLong("friend_id", netGroup.id);
                        UIEvent.getInstance().sendBundleEvent(4113, data);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            } finally {
                db.endTransaction();
            }
        }

        // Returned even when the transaction failed; it then lists only the groups handled before
        // the exception.
        return netGroups;
    }

    /**
     * 获取validated值为1的群数量
     *
     * @return 群数量
     */
    public int countValidated() {
        // Counts only rows with validated=1; rows soft-deleted by deleteGroups or updateValidated
        // are not counted.
        return count("validated=?",
                new String[]{String.valueOf(1)});
    }

    /**
     * 获取最近有效群
     *
     * @return group
     */
    public List<Group> getRecentValidatedGroups() {
        // The page size comes from GroupLogic.groupPageSize and is passed as the query limit
        // string.
        String mCount = String.valueOf(GroupLogic.groupPageSize);
        // Sorted by newest activity first, then newest creation, then sort name, with _id
        // descending as a final tiebreak so the order is stable.
        return queryList("validated=?",
                new String[]{String.valueOf(1)},
                "last_active_time desc,create_time desc,"
                        + "order_name asc,_id desc", mCount);
    }

    /**
     * @param limit 每次查询的limit大小
     * @return 最近有效群组
     */
    public List<Group> getRecentValidatedGroupsLimit(int limit) {
        String mCount = String.valueOf(limit);
        // Same filter and sort as getRecentValidatedGroups, but the caller sets the limit.
        return queryList("validated=?",
                new String[]{String.valueOf(1)},
                "last_active_time desc,"
                        + "create_time desc,"
                        + "order_name asc,"
                        + "_id desc", mCount);
    }

    /**
     * @param limit :每次查询的limit大小
     * @return 最近b有效群组
     */
    public List<Group> getRecentTimedGroups(int limit) {
        String mCount = String.valueOf(limit);
        // Also requires timestamp>0, so validated groups that were never given a timestamp are
        // left out.
        return queryList("validated=? and timestamp>0",
                new String[]{String.valueOf(1)},
                "last_active_time desc,"
                        + "create_time desc,"
                        + "order_name asc,"
                        + "_id desc", mCount);
    }

    /**
     * 更新最后接收到得消息
     */
    public boolean updateMsgReadStatus(List<Group> groups) {
        boolean result = true;
        List<ContentValues> valuessList = new ArrayList<>();
        try {
            // groupsId and valuessList are filled in step, so entry i of each refers to the same
            // group, as batchUpdate needs.
            long[] groupsId = new long[groups.size()];
            for (int i = 0; i < groupsId.length; i++) {
                Group temp = groups.get(i);
                ContentValues values = new ContentValues();
                // Read markers are merged into the cached group, not the stored row. A group
                // missing from the cache still gets an entry, but with empty values, so nothing is
                // written for it.
                Group localGroup = GroupCache.getInstance().getGroup(temp.id, false);
                if (localGroup != null) {
                    localGroup.msgReadSbmi = temp.msgReadSbmi;
                    localGroup.msgReadId = temp.msgReadId;
                    GroupCache.getInstance().putGroup(localGroup);
                    values.put("msg_read_sbmi", Long.valueOf(localGroup.msgReadSbmi));
                    values.put("msg_read_id", Long.valueOf(localGroup.msgReadId));
                }
                valuessList.add(values);
                groupsId[i] = temp.id;
            }
            result = super.batchUpdate(valuessList, "_id", groupsId);
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
            // Any exception while building or writing the batch is logged and reported as false.
            result = false;
        }
        return result;
    }

    /**
     * 更新是否 是企业群
     *
     * @param groupId 群id
     * @param corpid  corpid
     */
    public void updateCorpId(long groupId, int corpid) {
        // Only the table is changed; the cached group keeps its old corpId until it is next
        // replaced.
        ContentValues values = new ContentValues();
        values.put("corp_id", Integer.valueOf(corpid));
        super.update(values, "_id=?",
                new String[]{String.valueOf(groupId)});
    }

    /**
     * 更新群是否显示
     *
     * @param groupId   群id
     * @param validated 群是否显示
     * @return 是否更新成功
     */
    public boolean updateValidated(long groupId, int validated) {
        Group group = get(groupId);
        // A group missing from the table reports false.
        if (group == null) {
            return false;
        }
        // An unchanged value counts as success and skips both the cache and the table.
        if (group.validated == validated) {
            return true;
        }

        ContentValues values = new ContentValues();
        values.put("validated", Integer.valueOf(validated));
        group.validated = validated;
        GroupCache.getInstance().putGroup(group);
        // The cache is updated before the row write, and the result of the row write is what gets
        // returned.
        return updateByColumn(values, "_id", groupId);
    }

    /**
     * 修改群活跃时间
     * @param groupId 群id
     * @param time 时间
     */
    public void updateActiveTime(long groupId, long time) {
        Group group = get(groupId);
        if (group != null) {
            // The activity time only moves forward. With 1000 stored, a time of 900 or 1000 does
            // nothing, while 1200 is cached and saved.
            if (time > group.lastActiveTime) {
                group.lastActiveTime = time;
                GroupCache.getInstance().putGroup(group);
                saveGroup(group, groupId);
            }
        }
    }
}
