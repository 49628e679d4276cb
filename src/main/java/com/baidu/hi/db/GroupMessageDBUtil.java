/*
 * Maps group chat messages between ChatMessage objects and rows of the group_message table in an
 * SQLCipher database, and holds the queries, updates and cleanups other code runs on that table.
 * getInstance hands out one instance per logged-in account, cached in the inherited instanceMap.
 * Writes build their values with toContentValues or toSyncValues. Reads go through readMessage,
 * which is also toEntity for the inherited list and find helpers, and it re-parses msg_body into
 * audio, share, file-share or booth-card objects by display_msg_type. Order across the table is
 * the tuple msg_key_one, msg_sub_id, cut_count, with _id breaking ties, and the paging methods
 * build range conditions on that tuple.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.MessageKey;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.DynamicConfigLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * getTableName, getColumns and toEntity override BaseDBUtil hooks. The inherited helpers called
 * below (queryColumns, findFirst, queryList, update, deleteBatch, execSql) are given only
 * conditions, arguments, order and limit.
 */
public class GroupMessageDBUtil extends BaseDBUtil<ChatMessage> {
    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "GroupMessageDBUtil";

    /**
     * Projection returned by getColumns. readMessage looks up each of these names except
     * share_object with getColumnIndex, and getColumnIndex gives -1 for a name the cursor lacks,
     * so any cursor handed to readMessage must carry all of them.
     */
    private static final String[] COLUMNS = new String[]{
            "_id",
            "base_msg_id",
            "msg_id",
            "msg_key_one",
            "msg_key_two",
            "msg_sub_id",
            "msg_body",
            "thumbnail_url",
            "in_out",
            "read_or_not",
            "sent_status",
            "opposite_uid",
            "msg_ctime",
            "msg_type",
            "system_msg_type",
            "display_name",
            "head_url",
            "opposite_owner",
            "display_msg",
            "display_msg_type",
            "display_time",
            "agree",
            "isgray",
            "account",
            "display_img_type",
            "is_parse",
            "share_object",
            "s_msg_id_2",
            "cut_count",
            "raw_msg",
            "xlarge_url",
            "xlarge_size",
            "cfn_string",
            "group_at_me",
            "flag",
            "receipt_unread_count",
            "group_at_me_2",
            "from_type",
            "follow_users"};

    /**
     * Narrower projection. It covers every column readMessageBrief reads, plus share_object. A
     * cursor over only these columns suits readMessageBrief but not readMessage, which also needs
     * msg_sub_id, s_msg_id_2, cut_count, raw_msg and the receipt columns.
     */
    static final String[] SHORT_COLUMNS = {
            "_id",
            "base_msg_id",
            "msg_id",
            "msg_key_one",
            "msg_key_two",
            "msg_body",
            "thumbnail_url",
            "in_out",
            "read_or_not",
            "sent_status",
            "opposite_uid",
            "msg_ctime",
            "msg_type",
            "system_msg_type",
            "display_name",
            "head_url",
            "opposite_owner",
            "display_msg",
            "display_msg_type",
            "display_time",
            "agree",
            "isgray",
            "account",
            "display_img_type",
            "is_parse",
            "share_object",
            "follow_users"
    };

    /**
     * These are exactly the seven columns batchUpdateKeys matches in its WHERE clause. Each entry
     * findSyncEntries builds from them therefore carries enough to address its row there.
     */
    private static final String[] SYNC_COLUMNS = new String[]{"base_msg_id",
            "msg_id",
            "msg_sub_id",
            "opposite_uid",
            "msg_ctime",
            "opposite_owner",
            "cut_count"};

    /**
     * Routes the inherited toList, findFirst and queryList through readMessage, so their results
     * come back with bodies already parsed.
     */
    @Override
    public ChatMessage toEntity(Cursor cursor) {
        return readMessage(cursor);
    }

    /**
     * Private, so instances come only from getInstance. dbName is the current account name.
     */
    private GroupMessageDBUtil(String dbName) {
        super(dbName);
    }

    /**
     * Returns the instance for the current account and creates it at most once. The second lookup
     * inside the class-wide lock stops two threads that both missed the first lookup from each
     * creating and storing an instance.
     */
    public static GroupMessageDBUtil getInstance() {
        String dbName = AccountManager.getInstance().getAccount();
        GroupMessageDBUtil baseDB = null;
        // With a null or empty account no lookup happens and baseDB stays null.
        if (dbName != null && !dbName.isEmpty()) {
            // The key is the account, an underscore and the simple class name. For account "u1" it
            // is "u1_GroupMessageDBUtil", so each account gets its own instance in the shared map.
            baseDB = (GroupMessageDBUtil) instanceMap.get(dbName + "_" + GroupMessageDBUtil.class.getSimpleName());
            if (null == baseDB) {
                synchronized (GroupMessageDBUtil.class) {
                    baseDB = (GroupMessageDBUtil) instanceMap.get(dbName + "_" + GroupMessageDBUtil.class.getSimpleName());
                    if (null == baseDB) {
                        baseDB = new GroupMessageDBUtil(dbName);
                        instanceMap.put(dbName + "_" + GroupMessageDBUtil.class.getSimpleName(), baseDB);
                    }
                }
            }
        }
        // checkInstance gets the instance, possibly null, together with the account and class
        // name, on every path.
        checkInstance(baseDB, dbName, GroupMessageDBUtil.class.getSimpleName());
        return baseDB;
    }

    /**
     * Builds the values for one full row. _id is never put, so the database assigns it on insert
     * and an update leaves it alone.
     */
    public ContentValues toContentValues(ChatMessage groupMessage) {
        ContentValues values = new ContentValues();
        // For display types 8, 7 and 9, msg_body holds the XML of the attached AudioObject instead
        // of getMsgBody, and readMessage turns it back with AudioObject.parse. For these types
        // getAudioObject must not be null, or toXml throws.
        if (groupMessage.getDisplayMsgType() == 8) {
            values.put("msg_body", (groupMessage.getAudioObject()).toXml());
        } else if (groupMessage.getDisplayMsgType() == 7) {
            values.put("msg_body", (groupMessage.getAudioObject()).toXml());
        } else if (groupMessage.getDisplayMsgType() == 9) {
            values.put("msg_body", (groupMessage.getAudioObject()).toXml());
        } else {
            values.put("msg_body", groupMessage.getMsgBody());
        }
        values.put("base_msg_id", groupMessage.getBaseMessageId());
        values.put("msg_id", groupMessage.getMessageId());
        values.put("msg_key_one", groupMessage.getMsgKeyOne());
        values.put("msg_key_two", groupMessage.getMsgKeyTwo());
        values.put("msg_sub_id", groupMessage.getMsgSubId());
        values.put("thumbnail_url", groupMessage.getMediaPath());
        // Booleans are stored as 1 or 0; readMessage restores them by comparing getInt with 1.
        values.put("in_out", groupMessage.isInbound());
        values.put("read_or_not", groupMessage.isReadOrNot());
        values.put("sent_status", groupMessage.getSentStatus());
        values.put("opposite_uid", groupMessage.getOppositeUid());
        values.put("msg_ctime", groupMessage.getMsgCtime());
        values.put("msg_type", groupMessage.getMsgType());
        values.put("system_msg_type", groupMessage.getSystemMsgType());
        values.put("display_name", groupMessage.getDisplayName());
        values.put("head_url", (groupMessage.getHeadUrl()));
        // The group id is stored in opposite_owner, which every group filter in this class uses.
        values.put("opposite_owner", groupMessage.getGroupId());
        values.put("display_msg", groupMessage.getDisplayMsg());
        values.put("display_msg_type", groupMessage.getDisplayMsgType());
        values.put("display_time", groupMessage.getDisplayTime());
        values.put("agree", groupMessage.getAgree());
        values.put("isgray", groupMessage.getIsGray());
        values.put("account", groupMessage.getAccount());
        values.put("display_img_type", groupMessage.getDisplayImgType());
        values.put("is_parse", groupMessage.getIsParse());
        values.put("s_msg_id_2", groupMessage.getsMsgId2());
        values.put("cut_count", groupMessage.getCutCount());
        values.put("raw_msg", groupMessage.getRawMsg());
        // has_pic is derived here from hasPic and is what findPicMessages filters on. It is not in
        // COLUMNS and readMessage does not read it back.
        values.put("has_pic", groupMessage.hasPic() ? 1 : 0);
        values.put("xlarge_url", groupMessage.getXlargeUrl());
        values.put("xlarge_size", groupMessage.getXlargeSize());
        values.put("cfn_string", groupMessage.getCfnString());
        values.put("group_at_me", groupMessage.isGroupAtMe() ? 1 : 0);
        values.put("group_at_me_2", groupMessage.isGroupAtMe2() ? 1 : 0);
        // receiptFlag goes into flag and receiptId into receipt_unread_count. readMessage reads
        // them back from the same columns.
        values.put("flag", groupMessage.receiptFlag);
        values.put("receipt_unread_count", groupMessage.receiptId);
        // from_type is never written as null: a null or empty fromType is stored as the empty
        // string.
        values.put("from_type", TextUtils.isEmpty(groupMessage.fromType)?"":groupMessage.fromType);
        values.put("follow_users", groupMessage.getFollowUsers());
        return values;
    }

    /**
     * Subset of toContentValues with the same msg_body rule. It leaves out msg_sub_id, s_msg_id_2,
     * cut_count, raw_msg, has_pic, the xlarge and cfn fields, both at-me flags, the receipt
     * columns and from_type, so an update with these values keeps those columns as they are.
     */
    public static ContentValues toSyncValues(ChatMessage groupMessage) {
        ContentValues values = new ContentValues();
        if (groupMessage.getDisplayMsgType() == 8) {
            values.put("msg_body", (groupMessage.getAudioObject()).toXml());
        } else if (groupMessage.getDisplayMsgType() == 7) {
            values.put("msg_body", (groupMessage.getAudioObject()).toXml());
        } else if (groupMessage.getDisplayMsgType() == 9) {
            values.put("msg_body", (groupMessage.getAudioObject()).toXml());
        } else {
            values.put("msg_body", groupMessage.getMsgBody());
        }
        values.put("base_msg_id", groupMessage.getBaseMessageId());
        values.put("msg_id", groupMessage.getMessageId());
        values.put("msg_key_one", groupMessage.getMsgKeyOne());
        values.put("msg_key_two", groupMessage.getMsgKeyTwo());
        values.put("thumbnail_url", groupMessage.getMediaPath());
        values.put("in_out", groupMessage.isInbound());
        values.put("read_or_not", groupMessage.isReadOrNot());
        values.put("sent_status", groupMessage.getSentStatus());
        values.put("opposite_uid", groupMessage.getOppositeUid());
        values.put("msg_ctime", groupMessage.getMsgCtime());
        values.put("msg_type", groupMessage.getMsgType());
        values.put("system_msg_type", groupMessage.getSystemMsgType());
        values.put("display_name", groupMessage.getDisplayName());
        values.put("head_url", (groupMessage.getHeadUrl()));
        values.put("opposite_owner", groupMessage.getGroupId());
        values.put("display_msg", groupMessage.getDisplayMsg());
        values.put("display_msg_type", groupMessage.getDisplayMsgType());
        values.put("display_time", groupMessage.getDisplayTime());
        values.put("agree", groupMessage.getAgree());
        values.put("isgray", groupMessage.getIsGray());
        values.put("account", groupMessage.getAccount());
        values.put("display_img_type", groupMessage.getDisplayImgType());
        values.put("is_parse", groupMessage.getIsParse());
        values.put("follow_users", groupMessage.getFollowUsers());
        return values;
    }

    /**
     * Reads the cursor's current row without moving it and returns null only for a null cursor.
     * Every column is found by name, so column order in the projection does not matter.
     */
    public ChatMessage readMessage(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ChatMessage groupMessage = new ChatMessage();
        // _id goes into msgId while msg_id goes into messageId. The other methods key row updates
        // and deletes on the first.
        groupMessage.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
        groupMessage.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
        groupMessage.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
        groupMessage.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
        groupMessage.setMsgKeyTwo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
        groupMessage.setMsgSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
        groupMessage.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        groupMessage.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        groupMessage.setInbound(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
        groupMessage.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
        groupMessage.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
        groupMessage.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
        groupMessage.setMsgCtime(cursor.getString(cursor.getColumnIndex("msg_ctime")));
        groupMessage.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
        groupMessage.setSystemMsgType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
        groupMessage.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        groupMessage.setHeadUrl((cursor.getString(cursor.getColumnIndex("head_url"))));
        groupMessage.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
        groupMessage.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
        groupMessage.setDisplayMsgType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
        groupMessage.setDisplayTime(cursor.getString(cursor.getColumnIndex("display_time")));
        groupMessage.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
        groupMessage.setIsGray(cursor.getInt(cursor.getColumnIndex("isgray")));
        groupMessage.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        groupMessage.setDisplayImgType(cursor.getInt(cursor.getColumnIndex("display_img_type")));
        groupMessage.setIsParse(cursor.getInt(cursor.getColumnIndex("is_parse")));
        groupMessage.setsMsgId2(cursor.getLong(cursor.getColumnIndex("s_msg_id_2")));
        groupMessage.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
        groupMessage.setRawMsg(cursor.getString(cursor.getColumnIndex("raw_msg")));
        groupMessage.setXlargeUrl(cursor.getString(cursor.getColumnIndex("xlarge_url")));
        groupMessage.setXlargeSize(cursor.getLong(cursor.getColumnIndex("xlarge_size")));
        groupMessage.setCfnString(cursor.getString(cursor.getColumnIndex("cfn_string")));
        groupMessage.setGroupAtMe(cursor.getInt(cursor.getColumnIndex("group_at_me")) == 1);
        groupMessage.setGroupAtMe2(cursor.getInt(cursor.getColumnIndex("group_at_me_2")) == 1);
        groupMessage.receiptFlag = cursor.getLong(cursor.getColumnIndex("flag"));
        groupMessage.receiptId = cursor.getInt(cursor.getColumnIndex("receipt_unread_count"));
        groupMessage.fromType = cursor.getString(cursor.getColumnIndex("from_type"));
        // Picks a parser for msg_body by display type: 7, 8 and 9 go to AudioObject; 13, 14 and 15
        // to ShareMessage; 27, 28 and 29 to ShareContent, still stored through setShareMessage; 37
        // and 38 to FShareFile; 52 to BoothCard. Any other type keeps the body only as text.
        if (groupMessage.getDisplayMsgType() == 8) {
            groupMessage.setAudioObject(AudioObject.parse(groupMessage.getMsgBody()));
        } else if (groupMessage.getDisplayMsgType() == 7) {
            groupMessage.setAudioObject(AudioObject.parse(groupMessage.getMsgBody()));
        } else if (groupMessage.getDisplayMsgType() == 9) {
            groupMessage.setAudioObject(AudioObject.parse(groupMessage.getMsgBody()));
        } else if (groupMessage.getDisplayMsgType() == 14
                || groupMessage.getDisplayMsgType() == 13
                || groupMessage.getDisplayMsgType() == 15) {
            groupMessage.setShareMessage(ShareMessage.parse(groupMessage.getMsgBody()));
        } else if (groupMessage.getDisplayMsgType() == 28
                || groupMessage.getDisplayMsgType() == 27
                || groupMessage.getDisplayMsgType() == 29) {
            groupMessage.setShareMessage(ShareContent.parse(groupMessage.getMsgBody()));
        } else if (groupMessage.getDisplayMsgType() == 38
                || groupMessage.getDisplayMsgType() == 37) {
            groupMessage.setFileShare(FShareFile.parse(groupMessage.getMsgBody()));
        } else if (groupMessage.getDisplayMsgType() == 52) {
            groupMessage.setBoothCard(BoothCard.parse(groupMessage.getMsgBody()));
        }
        // Only type 52 sets a booth card here, and its task id is copied to taskId.
        // removeBoothCards builds its delete pattern from that field.
        if (groupMessage.getBoothCard() != null) {
            groupMessage.taskId = groupMessage.getBoothCard().getTaskId();
        }
        groupMessage.setFollowUsers(cursor.getString(cursor.getColumnIndex("follow_users")));

        // System type 70 gets its risk hint built from the body at read time. findNewestMessage
        // excludes this type.
        if (groupMessage.getSystemMsgType() == 70) {
            groupMessage.setContentKey(DynamicConfigLogic.getInstance().getRiskHint(groupMessage.getMsgBody(), groupMessage.isInbound()));
        }
        return groupMessage;
    }

    /**
     * Static, lighter reader for cursors over SHORT_COLUMNS. Unlike readMessage it has no null
     * check. It leaves msgSubId, cutCount, sMsgId2, raw_msg and the receipt fields at the
     * ChatMessage defaults, and it does not parse file-share or booth-card bodies.
     */
    public static ChatMessage readMessageBrief(Cursor cursor) {
        ChatMessage groupMessage = new ChatMessage();
        groupMessage.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
        groupMessage.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
        groupMessage.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
        groupMessage.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
        groupMessage.setMsgKeyTwo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
        groupMessage.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        groupMessage.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        groupMessage.setInbound(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
        groupMessage.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
        groupMessage.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
        groupMessage.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
        groupMessage.setMsgCtime(cursor.getString(cursor.getColumnIndex("msg_ctime")));
        groupMessage.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
        groupMessage.setSystemMsgType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
        groupMessage.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        groupMessage.setHeadUrl((cursor.getString(cursor.getColumnIndex("head_url"))));
        groupMessage.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
        groupMessage.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
        groupMessage.setDisplayMsgType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
        groupMessage.setDisplayTime(cursor.getString(cursor.getColumnIndex("display_time")));
        groupMessage.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
        groupMessage.setIsGray(cursor.getInt(cursor.getColumnIndex("isgray")));
        groupMessage.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        groupMessage.setDisplayImgType(cursor.getInt(cursor.getColumnIndex("display_img_type")));
        groupMessage.setIsParse(cursor.getInt(cursor.getColumnIndex("is_parse")));
        if (groupMessage.getDisplayMsgType() == 8) {
            groupMessage.setAudioObject(AudioObject.parse(groupMessage.getMsgBody()));
        } else if (groupMessage.getDisplayMsgType() == 7) {
            groupMessage.setAudioObject(AudioObject.parse(groupMessage.getMsgBody()));
        } else if (groupMessage.getDisplayMsgType() == 9) {
            groupMessage.setAudioObject(AudioObject.parse(groupMessage.getMsgBody()));
        }
        // Types 27, 28 and 29 are parsed here as ShareMessage and then again below as
        // ShareContent. The second call replaces the first, so the value left on the message
        // matches what readMessage sets.
        if (groupMessage.getDisplayMsgType() == 14
                || groupMessage.getDisplayMsgType() == 13
                || groupMessage.getDisplayMsgType() == 15
                || groupMessage.getDisplayMsgType() == 28
                || groupMessage.getDisplayMsgType() == 27
                || groupMessage.getDisplayMsgType() == 29) {
            groupMessage.setShareMessage(ShareMessage.parse(groupMessage.getMsgBody()));
        }
        if (groupMessage.getDisplayMsgType() == 28
                || groupMessage.getDisplayMsgType() == 27
                || groupMessage.getDisplayMsgType() == 29) {
            groupMessage.setShareMessage(ShareContent.parse(groupMessage.getMsgBody()));
        }
        groupMessage.setFollowUsers(cursor.getString(cursor.getColumnIndex("follow_users")));
        return groupMessage;
    }


    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    /**
     * Every hand-written SQL string in this class also names group_message itself, so changing the
     * table name means changing those strings too.
     */
    @Override
    protected String getTableName() {
        return "group_message";
    }

    /**
     * Returns the rows of one group and msg_type that have has_pic=1, skipping sent_status 7,
     * oldest first by the key tuple. The finally block closes the cursor even if toList throws.
     */
    public List<ChatMessage> findPicMessages(long groupId, int msgType) {
        String sql = "select * from group_message where opposite_owner= ? and sent_status<> 7 and msg_type = ? and has_pic=1 order by msg_key_one,msg_sub_id,cut_count";
        String[] selectionArgs = new String[]{String.valueOf(groupId), String.valueOf(msgType)};
        Cursor cursor = rawQuery(sql, selectionArgs);
        try {
            return toList(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Finds the msg_key_one of the newest outbound (in_out=1) row in the group sent by the current
     * user's imid, limited to one row. It returns 0 when there is none. getCurrentUser must not be
     * null here.
     */
    public long findLatestSentKey(long ownerId, int type) {
        Cursor c = queryColumns(new String[]{"msg_key_one"}, "opposite_owner=? and msg_type=? and opposite_uid=? and in_out=1 ", new String[]{String.valueOf(ownerId), String.valueOf(type), String.valueOf(AccountManager.getInstance().getCurrentUser().imid)},
                "msg_key_one desc,msg_sub_id desc,cut_count desc,_id desc ", Integer.toString(1));
        long key = 0;
        if (c != null && c.moveToFirst()) {
            // Index 0 works because the projection holds only msg_key_one.
            key = c.getLong(0);
        }
        closeCursor(c);
        return key;
    }

    /**
     * Newest non-system row (system_msg_type 0) of the given type in the group, or whatever
     * findFirst gives when none matches. Owner and type are concatenated into the condition rather
     * than bound. Ties sort by _id before cut_count, unlike findNewestMessage.
     */
    public ChatMessage findNewestByType(long ownerId, int type) {
        return findFirst("opposite_owner='" + ownerId + "' and msg_type=" + type + " and system_msg_type='" + 0 + "'", null, "msg_key_one desc,msg_sub_id desc, _id desc, cut_count desc ");
    }

    /**
     * Counts rows in the group and type whose msg_key_one is strictly greater than messageId,
     * limited to system_msg_type 0. It fetches the matching _ids and takes the cursor's row count,
     * and gives 0 when the cursor is null.
     */
    public int countNewerMessages(long ownerId, long messageId, int type) {
        Cursor c = queryColumns(new String[]{"_id"}, "opposite_owner=? and msg_type=? and msg_key_one>? and system_msg_type='" + 0 + "'", new String[]{String.valueOf(ownerId), String.valueOf(type), String.valueOf(messageId)});
        int count = 0;
        if (c != null) {
            count = c.getCount();
        }
        closeCursor(c);
        return count;
    }

    /**
     * Counts every row in the group sharing one msg_key_one. This can exceed 1, since rows with
     * the same key are further ordered by msg_sub_id and cut_count.
     */
    public int countByKey(long messageId, long ownerId) {
        Cursor c = queryColumns(new String[]{"_id"}, "opposite_owner=? and msg_key_one=?", new String[]{String.valueOf(ownerId), String.valueOf(messageId)});
        int count = 0;
        if (c != null) {
            count = c.getCount();
        }
        closeCursor(c);
        return count;
    }

    /**
     * ids is inserted as-is into the IN list, so it must already be comma-separated numbers such
     * as "3,7,12". If rawQuery throws, the error is logged and a null cursor goes to toList.
     */
    public List<ChatMessage> findMessagesByIds(String ids, int msgType) {
        String sql = "select * from group_message where _id in (" + ids + ") and msg_type=" + msgType + " order by msg_key_one,msg_sub_id,cut_count ";
        net.sqlcipher.Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "findMessageByIds-rawQuery");
        }
        return toList(cursor);
    }

    /**
     * Returns a list holding at most the single newest row of the group and type, skipping
     * sent_status 7 and system types 10, 11, 12, 14, 30 and 70. Values are concatenated into the
     * SQL.
     */
    public List<ChatMessage> findNewestMessage(long ownerId, int type) {
        String sql
                = "select * from group_message where opposite_owner=" + ownerId + " and msg_type=" + type
                + " and sent_status<>7 and system_msg_type<>10 and system_msg_type<>11 and system_msg_type<>12"
                + " and system_msg_type<>14 and system_msg_type<>30 and system_msg_type<>70"
                + " order by msg_key_one desc,msg_sub_id desc, cut_count desc, _id desc limit 1";

        net.sqlcipher.Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "findMessageNewest-rawQuery");
        }
        return toList(cursor);
    }

    /**
     * Normalises outbound send states. The first statement sets to 0 every outbound status other
     * than 1, 5, 6 and 7; the second turns 5 into 6. For example, 4 becomes 0, 5 becomes 6, and 1
     * stays 1. Inbound rows are not touched.
     */
    public void resetSendingStatus() {
        execSql("update group_message set sent_status=0 where sent_status<>6 and sent_status<> 5 and sent_status<>1 and sent_status<> 7 and in_out=1");
        execSql("update group_message set sent_status=6 where sent_status=5 and in_out=1");
    }

    /**
     * Applies the same normalisation as resetSendingStatus, except that status 4 is also kept and
     * 5 is not turned into 6. It then returns every outbound row still at 4 or 5, across all
     * groups. For example, a row at 3 becomes 0 and is not returned, while a row at 4 is kept and
     * returned.
     */
    public List<ChatMessage> getFailedSendMessages() {
        execSql("update group_message set sent_status=0 where sent_status<>6 and sent_status<> 5 and sent_status<>4 and sent_status<>1 and sent_status<> 7 and in_out=1");
        Cursor cursor = rawQuery("select * from group_message where (sent_status=4 or sent_status=5) and in_out=1", (String[]) null);
        return toList(cursor);
    }

    /**
     * The requested status is not stored as given: 5 is written as 6 and every other value as 0.
     * This matches the 5-to-6 step in resetSendingStatus. The row is found by _id.
     */
    public boolean updateSentStatus(long msgId, int sendStatus) {
        ContentValues values = new ContentValues();
        if (sendStatus == 5) {
            values.put("sent_status", 6);
        } else {
            values.put("sent_status", 0);
        }
        return updateByColumn(values, "_id", String.valueOf(msgId));
    }

    /**
     * True when the group has a row with this msg_key_one and this system_msg_type. Values are
     * concatenated as quoted literals.
     */
    public boolean existsSystemMessage(long ownerId, long msgId, int subtype) {
        return findFirst("opposite_owner='" + ownerId + "' and msg_key_one='" + msgId + "' and system_msg_type='" + subtype + "' ", (String[]) null) != null;
    }

    /**
     * Rewrites msg_key_one, s_msg_id_2 and display_msg_type in one transaction for each message's
     * row, found by its seven identity columns. A null or empty list returns true without touching
     * the database. Any Throwable logs and returns false, and because setTransactionSuccessful was
     * not reached, endTransaction rolls back every update in the batch.
     */
    public boolean batchUpdateKeys(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            db.beginTransaction();
            for (ChatMessage message : messages) {
                // Null entries are skipped and do not abort the batch.
                if (message == null) {
                    continue;
                }
                String key = "UPDATE group_message SET msg_key_one=?, s_msg_id_2=?, display_msg_type=? WHERE base_msg_id=? and msg_id=? and opposite_uid=? and msg_ctime=? and opposite_owner=? and msg_sub_id=? and cut_count=?";
                // The compiled statement is cached in statementCache under its SQL text, so later
                // calls and loop passes reuse it. clearBindings then drops the previous message's
                // values before the new ones are bound.
                SQLiteStatement statement = statementCache.get(key);
                if (null == statement) {
                    statement = db.compileStatement(key);
                    statementCache.put(key, statement);
                }
                statement.clearBindings();
                // Bind indexes follow the placeholders: three SET values first, then the seven
                // WHERE columns in the order they appear.
                statement.bindLong(1, message.getMsgKeyOne());
                statement.bindLong(2, message.getsMsgId2());
                statement.bindLong(3, message.getDisplayMsgType());
                statement.bindLong(4, message.getBaseMessageId());
                statement.bindLong(5, message.getMessageId());
                statement.bindLong(6, message.getOppositeUid());
                statement.bindString(7, message.getMsgCtime());
                statement.bindLong(8, message.getGroupId());
                statement.bindLong(9, message.getMsgSubId());
                statement.bindLong(10, message.getCutCount());
                // The number of affected rows is not checked, so a message that matches no row is
                // passed over without error.
                statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        } finally {
            // db stays null if getDatabase throws. inTransaction guards against ending a
            // transaction that was never begun.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Sets s_msg_id_2 on the row with this _id. The outcome is only logged, not returned.
     */
    public void updateSMsgId2(long msgId, long sMsgId2) {
        ContentValues values = new ContentValues();
        values.put("s_msg_id_2", sMsgId2);
        boolean isUpdate = updateByColumn(values, "_id", String.valueOf(msgId));
        LogUtil.d(TAG, "DEBUGRECALLMSG::updateSMsgId2 " + isUpdate);
    }

    /**
     * 从消息列表中裁剪掉超出最大数量限制的消息
     */
    public void trimMessages(int maxCount) {
        // Works over the whole table, not per group. The outer count test makes it do nothing when
        // the table holds maxCount rows or fewer. Otherwise the subquery orders by msg_key_one
        // descending, skips the first maxCount rows and deletes the rest. For example, 1200 rows
        // with maxCount 1000 removes the 200 rows with the lowest keys.
        execSql("delete from group_message where (select count(_id) from group_message)> " + maxCount + " and _id in (select _id from group_message order by msg_key_one desc limit (select count(_id) from group_message) offset " + maxCount + ")");
    }

    /**
     * Finds rows whose display_msg contains any of four variants of one fixed notice with a link,
     * which differ in escaped quotes and in http versus https. Only msg_type 2 rows are changed.
     * If the body parses to an FShareFile with a file name, the row is rewritten; otherwise it is
     * deleted.
     */
    public void fixFileShareMessages() {
        Cursor cursor = queryCursor("display_msg like '%，请下载新版桌面端查看。点击<a href=\"http://im.example/upgrade?t=groupfile\">http://im.example/upgrade?t=groupfile</a>%' or display_msg like '%，请下载新版桌面端查看。点击<a href=\\\"http://im.example/upgrade?t=groupfile\\\">http://im.example/upgrade?t=groupfile</a>%' or display_msg like '%，请下载新版桌面端查看。点击<a href=\"https://im.example/upgrade?t=groupfile\">http://im.example/upgrade?t=groupfile</a>%' or display_msg like '%，请下载新版桌面端查看。点击<a href=\\\"https://im.example/upgrade?t=groupfile\\\">http://im.example/upgrade?t=groupfile</a>%' ", new String[]{}, null);
        List<ChatMessage> messageList = toList(cursor);
        closeCursor(cursor);
        if (messageList != null) {
            for (ChatMessage groupMessage : messageList) {
                if (groupMessage.getMsgType() == 2) {
                    String databody = groupMessage.getMsgBody();
                    if (!TextUtils.isEmpty(databody)) {
                        FShareFile fShareFile = FShareFile.parse(databody);
                        if (fShareFile != null && !TextUtils.isEmpty(fShareFile.fileName)) {
                            if (groupMessage.isInbound()) {
                                // display_msg becomes the localised conv_fshare prefix followed by
                                // the file name. The display type becomes 38 for inbound and 37
                                // for outbound, the two types readMessage parses as FShareFile.
                                groupMessage.setDisplayMsg(HiApplication.context.getResources().getString(R.string.conv_fshare) + fShareFile.fileName);
                                groupMessage.setDisplayMsgType(38);
                            } else {
                                groupMessage.setDisplayMsg(HiApplication.context.getResources().getString(R.string.conv_fshare) + fShareFile.fileName);
                                groupMessage.setDisplayMsgType(37);
                            }
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("display_msg", groupMessage.getDisplayMsg());
                            // msg_body is written back with the same text it already had.
                            contentValues.put("msg_body", databody);
                            contentValues.put("display_msg_type", groupMessage.getDisplayMsgType());
                            update(contentValues, " _id=? ", new String[]{String.valueOf(groupMessage.getMsgId())});
                        } else {
                            deleteById(groupMessage.getMsgId());
                        }
                    } else {
                        deleteById(groupMessage.getMsgId());
                    }
                }
            }
        }
    }

    /**
     * Deletes each row whose display_msg contains the video upgrade link over either http or
     * https. Full rows are loaded only for their _id, and each is deleted with its own call.
     */
    public void removeVideoUpgradeMessages() {
        Cursor cursor = queryCursor("display_msg like '%http://im.example/upgrade?t=video%'  OR display_msg like '%https://im.example/upgrade?t=video%' ", new String[]{}, null);
        List<ChatMessage> messageList = toList(cursor);
        closeCursor(cursor);
        if (messageList != null) {
            for (ChatMessage groupMessage : messageList) {
                deleteById(groupMessage.getMsgId());
            }
        }
    }

    /**
     * Same delete-by-match as the video cleanup. With no scheme in the pattern, it matches both
     * http and https links.
     */
    public void removeLuckyMoneyUpgradeMessages() {
        Cursor cursor = queryCursor("display_msg like '%im.example/upgrade?t=luckymoney%' ", new String[]{}, null);
        List<ChatMessage> messageList = toList(cursor);
        closeCursor(cursor);
        if (messageList != null) {
            for (ChatMessage groupMessage : messageList) {
                deleteById(groupMessage.getMsgId());
            }
        }
    }

    /**
     * Deletes rows whose display_msg carries the namecard upgrade link, one call per row.
     */
    public void removeNameCardUpgradeMessages() {
        Cursor cursor = queryCursor("display_msg like '%im.example/upgrade?t=namecard%' ", new String[]{}, null);
        List<ChatMessage> messageList = toList(cursor);
        closeCursor(cursor);
        if (messageList != null) {
            for (ChatMessage groupMessage : messageList) {
                deleteById(groupMessage.getMsgId());
            }
        }
    }

    /**
     * Sets the recalled text and display type on every row in the group with this msg_key_one.
     * Rows already at display type 23 are left as they are. Returns what update returns.
     */
    public boolean updateRecalledMsg(long msgId, String recalled, int type, long groupUid) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("display_msg", recalled);
        contentValues.put("display_msg_type", type);
        LogUtil.i(TAG, "updateRecalledMsg::");
        return update(contentValues, "msg_key_one=? and opposite_owner=? and display_msg_type<>?", new String[]{String.valueOf(msgId), String.valueOf(groupUid), String.valueOf(23)});
    }

    /**
     * Deletes rows whose display_msg carries the groupmsg upgrade link.
     */
    public void removeGroupMsgUpgradeMessages() {
        Cursor cursor = queryCursor("display_msg like '%im.example/upgrade?t=groupmsg%' ", new String[]{}, null);
        List<ChatMessage> messageList = toList(cursor);
        closeCursor(cursor);
        if (messageList != null) {
            for (ChatMessage groupMessage : messageList) {
                deleteById(groupMessage.getMsgId());
            }
        }
    }

    /**
     * Same pattern as removeGroupMsgUpgradeMessages, but matched against msg_body instead of
     * display_msg.
     */
    public void removeGroupMsgBodyUpgradeMessages() {
        Cursor cursor = queryCursor("msg_body like '%im.example/upgrade?t=groupmsg%' ", new String[]{}, null);
        List<ChatMessage> messageList = toList(cursor);
        closeCursor(cursor);
        if (messageList != null) {
            for (ChatMessage groupMessage : messageList) {
                deleteById(groupMessage.getMsgId());
            }
        }
    }

    /**
     * Deletes rows whose body has a face element with an id attribute of o2_ or o3_ appearing
     * after it. The middle % lets other attributes come between.
     */
    public void removeOldFaceMessages() {
        Cursor cursor = queryCursor("msg_body LIKE '%<face %id=\"o2_\"%' OR msg_body LIKE '%<face %id=\"o3_\"%'", new String[]{}, null);
        List<ChatMessage> messageList = toList(cursor);
        closeCursor(cursor);
        if (messageList != null) {
            for (ChatMessage groupMessage : messageList) {
                deleteById(groupMessage.getMsgId());
            }
        }
    }

    public void removeFwVoiceUpgradeMessages() {
        Cursor cursor = queryCursor("display_msg like '%im.example/upgrade?t=fwvoice%' ", new String[]{}, null);
        List<ChatMessage> messageList = toList(cursor);
        closeCursor(cursor);
        if (messageList != null) {
            for (ChatMessage groupMessage : messageList) {
                deleteById(groupMessage.getMsgId());
            }
        }
    }

    /**
     * First row in the group with this key. No order is given, so with several rows per key, which
     * one comes back is up to the database.
     */
    public ChatMessage findByKeyAndOwner(long key, long ownerId) {
        return findFirst("msg_key_one=? and opposite_owner=?", new String[]{String.valueOf(key), String.valueOf(ownerId)});
    }

    public List<ChatMessage> findListByKeyAndOwner(long key, long ownerId) {
        return queryList("msg_key_one=? and opposite_owner=?", new String[]{String.valueOf(key), String.valueOf(ownerId)}, null);
    }

    /**
     * With a positive sMsgId the lookup also matches s_msg_id_2. Otherwise it matches msg_key_one
     * alone. Neither branch filters by group, so a key shared across groups can return a row from
     * any of them.
     */
    public ChatMessage findByKeyAndSMsgId(long key, long sMsgId) {
        if (sMsgId > 0) {
            return findFirst("msg_key_one=? and s_msg_id_2=?", new String[]{String.valueOf(key), String.valueOf(sMsgId)});
        } else {
            return findFirst("msg_key_one=?", new String[]{String.valueOf(key)});
        }
    }

    /**
     * Matches one row on all its identity columns plus msg_type. Numbers are concatenated, and
     * only ctime is bound. String.valueOf turns a null ctime into the text "null".
     */
    public ChatMessage findExactMessage(long baseMsgId, long messageId, int sendSubId, long senderId, String ctime, long ownerId, int cutCounts, int type) {
        return findFirst(" base_msg_id='" + baseMsgId + "' and msg_id='" + messageId + "' and msg_type='" + type
                + "' and msg_sub_id='" + sendSubId + "' and opposite_uid='" + senderId
                + "' and cut_count='" + cutCounts + "' and msg_ctime=? and opposite_owner='" + ownerId + "' ", new String[]{String.valueOf(ctime)});
    }

    /**
     * The message ids come first because the condition's first placeholder is msg_key_one.
     */
    public boolean removeByKeys(List<Long> messageIds, List<Long> ownerIds) {
        return deleteBatch("msg_key_one=? and opposite_owner=?", messageIds, ownerIds);
    }

    /**
     * The lists are passed owner first to follow this condition's placeholder order. For each pair
     * it deletes that group's rows with key at or below the given one.
     */
    public boolean removeOlderByKeys(List<Long> messageIds, List<Long> ownerIds) {
        return deleteBatch("opposite_owner=? and msg_key_one<=? ", ownerIds, messageIds);
    }

    /**
     * Builds lightweight messages holding only the identity fields, in no set order. A null cursor
     * gives the immutable Collections.emptyList, which callers cannot add to. Otherwise the result
     * is a fresh ArrayList.
     */
    @NonNull
    public List<ChatMessage> findSyncEntries(long ownerId, int type) {
        List<ChatMessage> messages;
        Cursor cursor = queryColumns(SYNC_COLUMNS, "opposite_owner=? and msg_type=? ", new String[]{String.valueOf(ownerId), String.valueOf(type)});
        if (cursor != null) {
            messages = new ArrayList<>();
            while (cursor.moveToNext()) {
                ChatMessage groupMessage = new ChatMessage();
                groupMessage.setMsgType(type);
                groupMessage.setGroupId(ownerId);
                groupMessage.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
                groupMessage.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                groupMessage.setMsgSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
                groupMessage.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
                groupMessage.setMsgCtime(cursor.getString(cursor.getColumnIndex("msg_ctime")));
                // This replaces the groupId set from ownerId above with the stored value, which
                // equals it because of the opposite_owner filter.
                groupMessage.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
                groupMessage.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
                messages.add(groupMessage);
            }
            cursor.close();
        } else {
            messages = Collections.emptyList();
        }
        return messages;
    }

    /**
     * Returns the key tuple of the row with this _id, or null when no row matches. The getLong and
     * getInt indexes 0 to 3 follow the projection order.
     */
    public MessageKey findSyncInfo(long id) {
        MessageKey key = null;
        Cursor cursor = queryColumns(new String[]{"msg_key_one", "s_msg_id_2", "msg_sub_id", "cut_count"}, "_id=?", new String[]{Long.toString(id)}, null, Integer.toString(1));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                key = new MessageKey();
                key.msgKeyOne = cursor.getLong(0);
                key.sMsgId2 = cursor.getLong(1);
                key.msgSubId = cursor.getInt(2);
                key.cutCount = cursor.getInt(3);
            }
            cursor.close();
        }
        return key;
    }

    /**
     * Keys strictly before the anchor tuple, newest first, at most count.
     */
    public List<MessageKey> findEarlierKeys(long ownerId, long keyOne, int keySub, int cutCount, int count) {
        return queryKeys(ownerId, true, true, keyOne, keySub, cutCount, count);
    }

    /**
     * Like findEarlierKeys, but with <= comparisons in place of <.
     */
    public List<MessageKey> findEarlierKeysInclusive(long ownerId, long keyOne, int keySub, int cutCount, int count) {
        return queryKeys(ownerId, true, false, keyOne, keySub, cutCount, count);
    }

    /**
     * Keys strictly after the anchor tuple, returned newest first (see queryKeys).
     */
    public List<MessageKey> findLaterKeys(long ownerId, long keyOne, int keySub, int cutCount, int count) {
        return queryKeys(ownerId, false, true, keyOne, keySub, cutCount, count);
    }

    public List<MessageKey> findLaterKeysInclusive(long ownerId, long keyOne, int keySub, int cutCount, int count) {
        return queryKeys(ownerId, false, false, keyOne, keySub, cutCount, count);
    }

    /**
     * Expands a comparison on the (msg_key_one, msg_sub_id, cut_count) tuple into three OR terms
     * and keeps only system types 0, 7 and 8. For example, the earlier exclusive query with anchor
     * (100, 0, 2) keeps (100, 0, 1) and (99, 5, 0) but not (100, 0, 2). The arguments are owner,
     * then key, key and sub, then key, sub and cut, matching the placeholders. Rows sort away from
     * the anchor and are limited to count.
     */
    private List<MessageKey> queryKeys(long ownerId, boolean forPrevious, boolean exclusive, long keyOne, int keySub, int cutCount, int count) {
        Cursor cursor = queryColumns(new String[]{"msg_key_one", "s_msg_id_2"},
                "opposite_owner=? and (system_msg_type=0 or system_msg_type=7 or system_msg_type=8) and ((msg_key_one" + (forPrevious ? (exclusive ? "<?)" : "<=?)") : (exclusive ? ">?)" : ">=?)"))
                        + " or (" + "msg_key_one" + "=? and " + "msg_sub_id" + (forPrevious ? (exclusive ? "<?)" : "<=?)") : (exclusive ? ">?)" : ">=?)"))
                        + " or (" + "msg_key_one" + " =? "
                        + "and " + "msg_sub_id" + "=? "
                        + "and " + "cut_count" + (forPrevious ? (exclusive ? "<?))" : "<=?))") : (exclusive ? ">?))" : ">=?))")),
                new String[]{
                        Long.toString(ownerId),
                        Long.toString(keyOne),
                        Long.toString(keyOne),
                        Long.toString(keySub),
                        Long.toString(keyOne),
                        Long.toString(keySub),
                        Long.toString(cutCount)},
                "msg_key_one" + (forPrevious ? " desc, " : " asc, ")
                        + "msg_sub_id" + (forPrevious ? " desc, " : " asc, ")
                        + "cut_count" + (forPrevious ? " desc, " : " asc, ")
                        + "_id" + (forPrevious ? " desc" : " asc"),
                Integer.toString(count));
        List<MessageKey> keys;
        if (cursor != null) {
            keys = new ArrayList<>();
            // Earlier results are read first to last, and later results last to first. Both lists
            // therefore come out in descending key order, newest first.
            if (forPrevious) {
                if (cursor.moveToFirst()) {
                    do {
                        MessageKey key = new MessageKey();
                        key.msgKeyOne = cursor.getLong(0);
                        key.sMsgId2 = cursor.getLong(1);
                        keys.add(key);
                    } while (cursor.moveToNext());
                }
            } else {
                if (cursor.moveToLast()) {
                    do {
                        MessageKey key = new MessageKey();
                        key.msgKeyOne = cursor.getLong(0);
                        key.sMsgId2 = cursor.getLong(1);
                        keys.add(key);
                    } while (cursor.moveToPrevious());
                }
            }
            cursor.close();
        } else {
            keys = Collections.emptyList();
        }
        return keys;
    }

    /**
     * Returns rows from msg_key_one >= key up to the anchor tuple (keyOne, keySub, cutCount). The
     * anchor's own cut_count is kept only when includeKey is set. For example, key 50 and anchor
     * (100, 0, 2) with includeKey false give keys 50 to 99, plus rows with key 100 and sub 0 and
     * cut below 2.
     */
    public List<ChatMessage> findEarlierMessages(long ownerId, long key, final long keyOne, int keySub, int cutCount, int count, boolean includeKey) {
        return queryMessages(ownerId, true, key, 0, 0, keyOne, keySub, cutCount, count, includeKey);
    }

    /**
     * Mirror of findEarlierMessages: rows after the anchor tuple, up to msg_key_one <= key.
     */
    public List<ChatMessage> findLaterMessages(long ownerId, long keyOne, int keySub, int cutCount, long key, int count, boolean includeKey) {
        return queryMessages(ownerId, false, keyOne, keySub, cutCount, key, 0, 0, count, includeKey);
    }

    /**
     * One bound of the range is a plain key comparison, and the other is the expanded tuple
     * comparison. Only the final cut_count term depends on includeKey, and the msg_sub_id term
     * stays strict.
     */
    private List<ChatMessage> queryMessages(long ownerId, boolean forPrevious,
                                            long keyOne1, int keySub1, int cutCount1,
                                            long keyOne2, int keySub2, int cutCount2, int count, boolean includeKey) {
        String[] args;
        StringBuilder condition = new StringBuilder();
        condition.append("opposite_owner").append("=? and (").append("msg_key_one");
        if (forPrevious) {
            condition.append(">=?");
        } else {
            condition.append(">?")
                    .append(" or (").append("msg_key_one").append("=? and ").append("msg_sub_id").append(">?) or (")
                    .append("msg_key_one").append("=? and ").append("msg_sub_id").append("=? and ").append("cut_count")
                    .append(includeKey ? ">=?)" : ">?)");
        }
        condition.append(") and (").append("msg_key_one");
        if (forPrevious) {
            condition.append("<?")
                    .append(" or (").append("msg_key_one").append("=? and ").append("msg_sub_id").append("<?) or (")
                    .append("msg_key_one").append("=? and ").append("msg_sub_id").append("=? and ").append("cut_count")
                    .append(includeKey ? "<=?)" : "<?)");
        } else {
            condition.append("<=?");
        }
        condition.append(")");
        // Args follow the placeholders in order. For earlier it is owner, the lower key, then the
        // upper tuple. For later it is owner, the lower tuple, then the upper key.
        if (forPrevious) {
            args = new String[]{Long.toString(ownerId), Long.toString(keyOne1), Long.toString(keyOne2), Long.toString(keyOne2), Long.toString(keySub2), Long.toString(keyOne2), Long.toString(keySub2), Long.toString(cutCount2)};
        } else {
            args = new String[]{Long.toString(ownerId), Long.toString(keyOne1), Long.toString(keyOne1), Long.toString(keySub1), Long.toString(keyOne1), Long.toString(keySub1), Long.toString(cutCount1), Long.toString(keyOne2)};
        }
        // Unlike queryKeys, rows are returned in query order: earlier pages newest first, later
        // pages oldest first.
        return queryList(condition.toString(), args,
                "msg_key_one" + (forPrevious ? " desc, " : " asc, ")
                        + "msg_sub_id" + (forPrevious ? " desc, " : " asc, ")
                        + "cut_count" + (forPrevious ? " desc, " : " asc, ")
                        + "_id" + (forPrevious ? " desc" : " asc"),
                Integer.toString(count));
    }

    /**
     * column goes into ContentValues as a key rather than as an argument, so it must be a real
     * column name of group_message.
     */
    public boolean updateColumn(long sendMsgId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return update(values, "_id=? ", new String[]{String.valueOf(sendMsgId)});
    }

    public boolean updateById(long msgId, ContentValues values) {
        return update(values, "_id=? ", new String[]{String.valueOf(msgId)});
    }

    /**
     * For each message, pairs its opposite_uid with a LIKE pattern that matches a body starting
     * with a booth_card_file element carrying its taskId. For taskId t1 the pattern is
     * `<booth_card_file task_id="t1" %`. All pairs are deleted through one deleteBatch call
     * limited to display type 52. A null list does nothing.
     */
    public void removeBoothCards(List<ChatMessage> deleteList) {
        if (deleteList != null) {
            List deleteSqlList = new ArrayList<>();
            for (ChatMessage deleteMsg : deleteList) {
                deleteSqlList.add(new String[]{String.valueOf(deleteMsg.getOppositeUid()), "<booth_card_file task_id=\"" + deleteMsg.taskId + "\" %"});
            }
            deleteBatch("opposite_uid=? and display_msg_type=52 and msg_body like ? ", deleteSqlList);
            LogUtil.d(TAG, "---removeBoothCardByTaskId---" + deleteSqlList.size());
        }
    }

}
