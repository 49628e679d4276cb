/*
 * Stores and reads the members of each group chat in the group_member table, one row per group_id
 * and friend_id pair, and joins that table with friends where a member's contact details are
 * needed. Every read goes through cursorToMember and every whole-row write goes through
 * memberToContentValues, so the entity fields map to columns the same way everywhere: orderTag is
 * friend_id, sortFlag is identity_type, order is order_num, and sortType is group_at_freq. In
 * identity_type, 2 marks the group owner, 1 marks a manager and 0 is the default. Multi-row writes
 * run inside one database transaction, so a thrown exception rolls the whole batch back.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.card2.GroupCardManager;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 群用户聊组成员表操作，处理多用户操作。
 */
public class GroupMemberDBUtil extends BaseDBUtil {

    //region Fields
    private static final String[] COLUMNS = {"_id", "group_id", "friend_id", "remark", "identity_type", "order_num", "group_at_freq"};
    //endregion

    //region Constructors
    private GroupMemberDBUtil(final String account) {
        super(account);
    }

    /**
     * Keeps one instance per logged-in account in instanceMap, keyed by the account plus
     * "_GroupMemberDBUtil". The lookup and the insert run under the class lock, so two threads
     * cannot create separate instances for the same account. With an empty account nothing is
     * created, and a null instance is passed on to checkInstance.
     */
    public static GroupMemberDBUtil getInstance() {
        final String account = AccountManager.getInstance().getAccount();
        GroupMemberDBUtil instance = null;
        if (StringUtils2.isNotEmpty(account)) {
            final String mapkey = account + "_GroupMemberDBUtil";
            synchronized (GroupMemberDBUtil.class) {
                instance = (GroupMemberDBUtil) instanceMap.get(mapkey);
                if (instance == null) {
                    instance = new GroupMemberDBUtil(account);
                    instanceMap.put(mapkey, instance);
                }
            }
        }
        checkInstance(instance, account, "GroupMemberDBUtil");
        return instance;
    }
    //endregion

    //region Override Methods
    @Override
    protected Object toEntity(final Cursor cursor) {
        // Hooks the base class's generic reads into this table's column mapping.
        return cursorToMember(cursor);
    }

    @Override
    protected ContentValues toContentValues(final Object groupMember) {
        // The cast means the base class must only hand GroupMember objects to this table.
        return memberToContentValues((GroupMember) groupMember);
    }

    @Override
    protected String[] getColumns() {
        // The order of these columns is the order rows come back in from getColumns-based queries
        // such as listAllMembers.
        return COLUMNS;
    }
    //endregion

    //region Override Methods
    @Override
    protected String getTableName() {
        return "group_member";
    }
    //endregion

    //region Public Methods
    public GroupCard findRemark(final long groupId, final long friendId) {
        // The card is returned even when no row matches; gid and uid are always filled in, and
        // name is set only when a row is found.
        GroupCard groupCard = new GroupCard();
        groupCard.gid = groupId;
        groupCard.uid = friendId;
        String selection = "group_id" + "=? and " + "friend_id" + "=?";
        Cursor cursor = null;

        cursor = queryColumns(new String[]{"remark"}, selection, new String[]{Long.toString(groupId), Long.toString(friendId)}, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
            groupCard.name = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }
        return groupCard;
    }

    public GroupMember findMember(long groupId, long friendId) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select * from " + getTableName() + " where group_id=? and friend_id=?", new String[]{String.valueOf(groupId), String.valueOf(friendId)});
            // If duplicate rows exist for the pair, only the first one is returned; null means the
            // member is not stored locally.
            if (cursor.moveToFirst()) {
                return cursorToMember(cursor);
            } else {
                return null;
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * 查询群成员及其好友信息
     *
     * @param groupId group ID
     * @return Group member list
     */
    public List<GroupMember> listMembers(long groupId) {
        // With no blacklist and a limit of 0, queryMemberCursor adds neither a "not in" clause nor
        // a limit, so every joined member comes back.
        return queryMembers(groupId, null, 0);
    }

    public List<GroupMember> listMembersExcluding(long groupId, List<Long> blackListIds) {
        return queryMembers(groupId, blackListIds, 0);
    }

    /**
     * Each GroupMember gets its own row fields and a friends entity read from the same joined row.
     * Members with no matching friends row are dropped by the join. The list is empty, not null,
     * when the query fails, because queryMemberCursor then returns null.
     */
    public List<GroupMember> queryMembers(long groupId, List<Long> blackListIds, int limit) {
        List<GroupMember> result = new ArrayList<GroupMember>();
        // Goes through getInstance(), so the cursor comes from the current account's instance
        // rather than from this object.
        Cursor cursor = getInstance().queryMemberCursor(groupId, blackListIds, limit);

        if (cursor != null && cursor.getCount() > 0){
            while (cursor.moveToNext()) {
                GroupMember tempMember = cursorToMember(cursor);
                // Both tables have an _id, and a lookup by name gives the last one (friends'); the
                // member's own _id is the first, as group_member's columns come first.
                tempMember.id = cursor.getLong(Arrays.asList(cursor.getColumnNames()).indexOf("_id"));
                tempMember.friends = ContactDao.cursorToFriend(cursor);
                result.add(tempMember);
            }
        }

        closeCursor(cursor);
        return result;
    }

    public Cursor queryMemberCursor(long groupId, List<Long> blackListIds, int limit){
        // Joins each member to its friends row. The group id is inserted as a number, so the query
        // needs no bind arguments.
        String sql= "select * from group_member,friends where group_member.friend_id = friends._id and group_member.group_id="+groupId;

        if (blackListIds != null && blackListIds.size() > 0){
            StringBuilder sb= new StringBuilder();
            sb.append(" and ").append("friends._id not in (");
            for (Long friendId : blackListIds){
                sb.append(friendId).append(",");
            }
            // Swaps the trailing comma for the closing bracket. For example, blacklist ids [5, 7]
            // build " and friends._id not in (5,7," and this step turns it into "not in (5,7)".
            // The size check above keeps an empty list from producing "not in )".
            sb.replace(sb.length() - 1, sb.length(), ")");
            sql = sql + sb;
        }
        //先按身份排序，再按序号
        sql += " order by identity_type desc,order_num asc";
        if (limit > 0){
            sql = sql + " limit " + limit;
        }

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "getAllGroupMember-rawQuery");
        }
        // Null when rawQuery throws. Callers must check for null and must close the cursor
        // themselves.
        return cursor;
    }

    public List<GroupMember> listManagers(final long groupId) {
        final String sql = "select * from " + getTableName() + " where group_id=? and (identity_type=? or identity_type=?)";
        List<GroupMember> manageList = new ArrayList<GroupMember>();
        Cursor cursor = null;
        try {
            // Selects the two privileged identity_type values, 1 and 2, with the group id as the
            // first bind argument.
            cursor = rawQuery(sql, new String[]{String.valueOf(groupId), String.valueOf(1), String.valueOf(2)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                manageList.add(cursorToMember(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // On a failure partway through, the members read so far are still returned.
            LogUtil.e("GroupMemberDBUtil", "", e);
        } finally {
            closeCursor(cursor);
        }
        return manageList;
    }

    public boolean updateMember(long groupId, GroupMember m) {
        // Rows are matched on the groupId argument and on m.orderTag as friend_id. Every column is
        // then overwritten from m, including group_id, remark and group_at_freq, so m must carry
        // complete values.
        int rows = getDatabase().update(getTableName(), memberToContentValues(m), "group_id =? and friend_id =?",
                new String[]{String.valueOf(groupId), String.valueOf(m.orderTag)});
        return rows > 0;
    }

    /**
     * Returns an empty list when the group has no rows and null when the query throws, so callers
     * must tell those two cases apart.
     */
    public List<Long> listFriendIds(final long groupId) {
        String sql = "select friend_id from group_member where group_id=" + groupId;

        List<Long> result = null;
        Cursor cursor = null;
        try {
            result = new ArrayList<Long>();
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(cursor.getColumnIndex("friend_id")));
                }
            }

        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "getAllGroupMember-rawQuery");
            result = null;
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Upserts the given members, writing only group_id, friend_id, order_num and identity_type;
     * remark and group_at_freq keep their stored values on update. An exception anywhere ends the
     * transaction without marking it successful, so none of the batch is kept.
     */
    public void batchSaveMembers(long groupId, List<GroupMember> members) {
        SQLiteDatabase database = null;
        try {
            database = getDatabase();
            database.beginTransaction();
            for (GroupMember tempMember : members) {
                ContentValues values = new ContentValues();
                values.put("group_id", groupId);
                values.put("friend_id", tempMember.orderTag);
                values.put("order_num", tempMember.order);
                // Looks up each member one at a time to choose between update and insert, so a
                // group of n members costs n lookups inside the transaction.
                GroupMember dbMemer = findMember(groupId, tempMember.orderTag);
                if (dbMemer != null) {//更新本条
                    // Writes back the stored identity rather than anything from the input, so a
                    // sync of the member list cannot demote the owner or a manager.
                    values.put("identity_type", dbMemer.sortFlag);//不能修改identity_type
                    updateByColumn(values, "_id", dbMemer.id);
                } else {//新的好友
                    values.put("identity_type", 0);//身份默认
                    database.insert(getTableName(), null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "batchInsertGroupMember error!", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes every listed pair in one transaction, so a failure keeps all of those rows.
     */
    public void batchDeleteMembers(long groupId, List<Long> delFriendIds) {
        SQLiteDatabase database = null;
        try {
            database = getDatabase();
            database.beginTransaction();
            for (Long tempFriendId : delFriendIds) {
                database.delete(getTableName(), "group_id =? and friend_id =?",
                        new String[]{String.valueOf(groupId), String.valueOf(tempFriendId)});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "batchInsertGroupMember error!", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
        // Runs after the transaction has ended, whether or not it committed, and drops the cached
        // cards for the same ids.
        GroupCardManager.getInstance().removeCards(groupId, delFriendIds);
    }

    public List<Long> listExistingContactIds(long groupId) {
        // Unlike listFriendIds, the join keeps only members that also have a friends row.
        String sql = "SELECT friend_id FROM group_member,friends WHERE group_id=" + groupId + " AND group_member.friend_id=friends._id";

        List<Long> result = null;
        Cursor cursor = null;
        try {
            result = new ArrayList<>();
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(cursor.getColumnIndex("friend_id")));
                }
            }
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "getHasExistContacts-rawQuery");
            // As in listFriendIds, null means the query failed, while an empty list means no
            // members have contact rows.
            result = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    public int countOnlineMembers(final long groupId) {
        // Counts members whose joined friends status is below 4. The result is a single row, read
        // as column 0.
        String sql = "select COUNT(*) from group_member,friends where friend_id = friends._id and group_id = " + groupId + " and status < 4 order by status,identity_type desc,order_num asc ";

        int num = 0;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                num = cursor.getInt(0);
            }
        } catch (Exception e) {
            // Failure leaves num at 0, so a failed query looks the same as a group with no one
            // online.
            e.printStackTrace();
            LogUtil.e("GroupMemberDBUtil", "getAllOnlineGroupMember-rawQuery");
        } finally {
            closeCursor(cursor);
        }
        return num;
    }

    public List<GroupMember> listAllMembers(long groupId) {
        Cursor cursor = null;
        List<GroupMember> members = new ArrayList<GroupMember>();
        try {
            // Reads only this table's own columns, without the friends join, sorted by friend_id
            // descending.
            cursor = getDatabase().query(getTableName(), getColumns(),
                    "group_id=?", new String[]{Long.toString(groupId)}, null, null, "friend_id desc");
            if (cursor == null)
                return members;

            while (cursor.moveToNext()) {
                members.add(cursorToMember(cursor));
            }
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", e.getMessage());
        } catch (Error e) {
            LogUtil.e("GroupMemberDBUtil", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return members;
    }

    /**
     * Each member is matched by its row _id, so the members must come from a database read. True
     * means the transaction committed, even if some ids matched no row. False means it rolled
     * back.
     */
    public boolean updateMembers(final List<GroupMember> groupMemberList) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (GroupMember member : groupMemberList) {
                database.update(getTableName(), memberToContentValues(member), "_id=?",
                        new String[]{Long.toString(member.id)});
            }
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", e.getMessage());
            return false;
        } catch (Error e) {
            LogUtil.e("GroupMemberDBUtil", e.getMessage());
            return false;
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Each member is inserted as a new row, since memberToContentValues writes no _id. Any
     * exception rolls back every insert in the call and returns false.
     */
    public boolean insertMembers(final List<GroupMember> groupMemberList) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (GroupMember member : groupMemberList) {
                database.insert(getTableName(), null, memberToContentValues(member));
            }
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", e.getMessage());
            return false;
        } catch (Error e) {
            LogUtil.e("GroupMemberDBUtil", e.getMessage());
            return false;
        } finally {
            database.endTransaction();
        }
    }

    public List<Long> listOrderedFriendIds(long groupId) {
        List<Long> friendIds = new ArrayList<Long>();
        // Only friend_id is requested, so column 0 holds it; "order_num" is passed in the argument
        // slot where findRemark passes null.
        Cursor cursor = queryColumns(new String[]{"friend_id"}, "group_id=? ", new String[]{(Long.valueOf(groupId)).toString()}, "order_num", null);
        // The do-while reads the first row before advancing, and the moveToFirst check keeps an
        // empty cursor from being read.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                friendIds.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return friendIds;
    }

    public List<Contact2> listMemberContacts(final long groupId) {
        // Selects exact columns instead of using *, so the only "_id" in the result is friends._id
        // and getColumnIndex("_id") gets the contact id without any ambiguity.
        String sql = "SELECT group_member.remark, group_member.identity_type, group_member.group_at_freq, friends._id, friends.monickername, friends.nickname, friends.baiduid, friends.head_md5, friends.is_baiduer, friends.staff_name FROM group_member, friends where group_member.group_id = " + groupId + " AND group_member.friend_id = friends._id";

        List<Contact2> members = new ArrayList<Contact2>();
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor == null) {
                return members;
            }

            while (cursor.moveToNext()) {
                Contact2 tempMember = new Contact2();

                tempMember.imId = cursor.getLong(cursor.getColumnIndex("_id"));
                // Leaves the logged-in user out of the returned contacts.
                if (tempMember.imId == AccountManager.getInstance().getCurrentImid()) {
                    continue;
                }
                tempMember.baiduId = cursor.getString(cursor.getColumnIndex("baiduid"));
                tempMember.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                tempMember.moNickname = cursor.getString(cursor.getColumnIndex("monickername"));
                tempMember.headMd5 = cursor.getString(cursor.getColumnIndex("head_md5"));
                // is_baiduer is stored as an integer; only 1 counts as true.
                tempMember.isBaiduer = cursor.getInt(cursor.getColumnIndex("is_baiduer")) == 1 ? true : false;
                String remark = cursor.getString(cursor.getColumnIndex("remark"));
                tempMember.identityType = cursor.getInt(cursor.getColumnIndex("identity_type"));
                tempMember.groupAtFreq = cursor.getInt(cursor.getColumnIndex("group_at_freq"));
                // A group card is attached only for a non-empty remark, so an empty or null remark
                // leaves the contact without one.
                if (remark != null && remark.length() > 0) {
                    GroupCard tempCard = new GroupCard();
                    tempCard.name = remark;
                    tempMember.setGroupCard(tempCard);
                }
                members.add(tempMember);
            }
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "getAllGroupMember-rawQuery");
            // A failure returns null rather than the partial list, unlike listManagers.
            members = null;
        } finally {
            closeCursor(cursor);
        }
        return members;
    }

    public List<Long> listTopAtFriendIds(long groupId) {
        List<Long> result = new ArrayList<Long>();
        //只取前5个
        String sql = "SELECT friend_id FROM group_member WHERE group_id=" + groupId + " AND group_at_freq>0 ORDER BY group_at_freq DESC LIMIT 5";
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "deleteManager-rawQuery");
        }
        // A failed query leaves cursor null, which this block treats the same as an empty result.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }

        return result;
    }


    /**
     * Makes friendId the only owner of the group in one transaction. It first resets any current
     * owner (identity_type 2) to 0, then sets the new one to 2. If no row exists for the new
     * owner, a member row is inserted with sortFlag 2. The method is synchronized so two owner
     * changes on this instance cannot interleave between the reset and the set.
     */
    public synchronized void setManager(long groupId, long friendId) {
        SQLiteDatabase database = null;
        try {
            database = getDatabase();
            database.beginTransaction();
            //先取消老群主
            final ContentValues valuesCancel = new ContentValues();
            valuesCancel.put("identity_type", 0);
            database.update(getTableName(), valuesCancel, "group_id = ? and identity_type = ?", new String[]{String.valueOf(groupId), String.valueOf(2)});
            //在添加新群主
            final ContentValues values = new ContentValues();
            values.put("identity_type", 2);
            final int update = database.update(getTableName(), values, "group_id = ? and friend_id = ?",
                    new String[]{String.valueOf(groupId), String.valueOf(friendId)});
            if (update <= 0) {
                final GroupMember groupMember = new GroupMember();
                groupMember.orderTag = friendId;
                groupMember.groupId = groupId;
                groupMember.sortFlag = 2;
                getInstance().insert(groupMember);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }

    /**
     * For each manager, updates the existing row's identity to 1 or inserts a fresh row with
     * identity 1. Only orderTag is taken from each input member. No transaction wraps the loop, so
     * an exception stops it with the earlier managers already written.
     */
    public void addManagers(long groupId, List<GroupMember> managers) {
        String sql;
        Cursor cursor = null;
        for (GroupMember tempMember : managers) {
            LogUtil.i("GroupMemberDBUtil", "addManager:" + groupId + "|" + tempMember.orderTag);
            sql = "select * from group_member where group_id = " + groupId + " and friend_id = " + tempMember.orderTag;
            try {
                cursor = getDatabase().rawQuery(sql, null);
            } catch (Exception e) {
                LogUtil.e("GroupMemberDBUtil", "addManager-rawQuery");
                cursor = null;
            }

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final GroupMember groupMember = cursorToMember(cursor);
                    groupMember.sortFlag = 1;
                    // Rewrites the whole stored row with only sortFlag changed, so remark, order
                    // and frequency keep their stored values.
                    updateWithId(groupMember, groupMember.id);
                } else {
                    final GroupMember groupMember = new GroupMember();
                    groupMember.orderTag = tempMember.orderTag;
                    groupMember.groupId = groupId;
                    groupMember.sortFlag = 1;
                    insert(groupMember);
                }

            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Mirrors addManagers with identity 0. A missing member is inserted as an ordinary member
     * instead of being skipped.
     */
    public void removeManagers(long groupId, List<GroupMember> managers) {
        String sql;
        Cursor cursor = null;
        for (GroupMember tempMember : managers) {
            LogUtil.i("GroupMemberDBUtil", "deleteManager:" + groupId + "|" + tempMember.orderTag);
            sql = "select * from group_member where group_id = " + groupId + " and friend_id = " + tempMember.orderTag;
            try {
                cursor = getDatabase().rawQuery(sql, null);
            } catch (Exception e) {
                LogUtil.e("GroupMemberDBUtil", "deleteManager-rawQuery");
                cursor = null;
            }

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final GroupMember groupMember = cursorToMember(cursor);
                    groupMember.sortFlag = 0;
                    updateWithId(groupMember, groupMember.id);
                } else {
                    final GroupMember groupMember = new GroupMember();
                    groupMember.orderTag = tempMember.orderTag;
                    groupMember.groupId = groupId;
                    groupMember.sortFlag = 0;
                    insert(groupMember);
                }

            } finally {
                closeCursor(cursor);
            }
        }
    }

    public void increaseAtFreq(final long groupId, final long friendId) {
        StringBuffer like = new StringBuffer();
        // Increments in SQL, so no read-modify-write is needed. If the pair has no row, the update
        // changes nothing and no row is created.
        like.append("UPDATE group_member SET group_at_freq=group_at_freq+1 WHERE group_id=").append(groupId).append(" AND friend_id=").append(friendId);
        execSql(like.toString());
    }

    /**
     * Ignores null. The existence check uses groupId and orderTag, so a member already stored for
     * that pair is left unchanged.
     */
    public void insertIfAbsent(final GroupMember groupMember) {
        if (groupMember != null) {
            final GroupMember member = (GroupMember) findFirst("group_id=? and friend_id = ?",
                    new String[]{String.valueOf(groupMember.groupId), String.valueOf(groupMember.orderTag)});
            if (member == null) {
                super.insert(groupMember);
            }
        }
    }

    /**
     * 同步群成员身份
     *
     * @param serverGroups
     */
    public void syncGroupMembers(final List<Group> serverGroups) {
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return;
        }
        database.beginTransaction();
        try {
            for (Group group : serverGroups) {
                // Groups without a member list are skipped, so their local identities stay as they
                // are.
                if (group.memberIds == null) {
                    continue;
                }
                final List<GroupMember> allManagers = listManagers(group.id);
                for (GroupMember member : allManagers) {
                    if (!group.memberIds.contains(member.orderTag)) {// 判断本地管理信息是否正确
                        member.sortFlag = 0;
                        updateMember(member.groupId, member);
                    }
                }
                for (long friendId : group.memberIds) {// 遍历服务器成员
                    final GroupMember member = findMember(group.id, friendId);
                    if (member == null) { //不存在，则新建
                        final GroupMember groupMember = new GroupMember();
                        groupMember.orderTag = friendId;
                        groupMember.groupId = group.id;
                        if (friendId == group.baseId) {// 判断是不是群主
                            groupMember.sortFlag = 2;
                        } else {
                            groupMember.sortFlag = 1;
                        }
                        getInstance().insert(groupMember);
                    } else if (member.sortFlag != 1 && member.sortFlag != 2) {// 更新群成员管理
                        member.sortFlag = 1;
                        updateMember(member.groupId, member);
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Rewrites each member's whole row by its _id in one transaction; a failure rolls back every
     * row in the call.
     */
    public void updateMembersById(final List<GroupMember> groupMembers) {
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return;
        }
        database.beginTransaction();
        try {
            for (GroupMember member : groupMembers) {
                updateWithId(member, member.id);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("GroupMemberDBUtil", "", e);
        } finally {
            database.endTransaction();
        }
    }

    //endregion

    //region Helper Methods
    protected ContentValues memberToContentValues(final GroupMember member) {
        // No _id is written, so inserts get a new id and updates keep the existing one.
        ContentValues values = new ContentValues();
        values.put("group_id", member.groupId);
        values.put("friend_id", member.orderTag);
        values.put("remark", member.remark);
        values.put("identity_type", member.sortFlag);
        values.put("order_num", member.order);
        values.put("group_at_freq", member.sortType);
        return values;
    }

    protected GroupMember cursorToMember(Cursor cursor) {
        GroupMember groupMember = new GroupMember();
        // _id is read through the base helper by name; the other columns use getColumnIndex, so
        // the cursor must contain each of them or the read fails.
        groupMember.id = getLong(cursor, "_id");
        groupMember.groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
        groupMember.orderTag = cursor.getLong(cursor.getColumnIndex("friend_id"));
        groupMember.remark = cursor.getString(cursor.getColumnIndex("remark"));
        groupMember.sortFlag = cursor.getInt(cursor.getColumnIndex("identity_type"));
        groupMember.order = cursor.getInt(cursor.getColumnIndex("order_num"));
        groupMember.sortType = cursor.getInt(cursor.getColumnIndex("group_at_freq"));
        return groupMember;
    }
    //endregion

}
