/*
 * Maps ConferenceRecord to rows of voip_record in the signed-in account's database. getInstance
 * keeps one instance per account in the shared instanceMap. toEntity and toContentValues are the
 * two directions of the column mapping, with members kept as JSON through ConferenceRecord's
 * encode and decode. save picks insert or update by id. The member queries and the delete match
 * the three sorted member strings exactly, which is how calls with the same people are grouped.
 */
package com.baidu.hi.voice.record.logic;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.BaseDBUtil;

import java.util.List;

/**
 * The voip_record table: the call history of the signed-in account, newest first.
 */
public class CallRecordDBUtil extends BaseDBUtil<ConferenceRecord> {

    private static final String TAG = "CallRecordDBUtil";
    /**
     * These names must match the columns toEntity reads; _id is read but never written.
     */
    private static final String[] COLUMNS = {"_id", "cid", "chat_id", "multi", "outgoing", "begin_time", "join_time",
        "stop_time", "end_time", "status", "cancel_cause", "imids", "phones", "room_ids", "members"};

    private CallRecordDBUtil(String account) {
        super(account);
    }

    /**
     * Returns null when no account is signed in. Otherwise the key is the account plus
     * "_CallRecordDBUtil", so each account gets its own instance. The synchronized block stops two
     * threads from creating two instances for one account.
     */
    public static CallRecordDBUtil getInstance() {
        String account = AccountManager.getInstance().getAccount();
        CallRecordDBUtil instance = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_" + TAG;
            synchronized (CallRecordDBUtil.class) {
                instance = (CallRecordDBUtil) instanceMap.get(key);
                if (instance == null) {
                    instance = new CallRecordDBUtil(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "voip_record";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected ConferenceRecord toEntity(Cursor cursor) {
        ConferenceRecord record = new ConferenceRecord();
        record.id = getLong(cursor, "_id");
        record.cid = getLong(cursor, "cid");
        record.chatId = getLong(cursor, "chat_id");
        // Booleans are stored as 1 or 0; any other stored value reads as false.
        record.multi = getInt(cursor, "multi") == 1;
        record.outgoing = getInt(cursor, "outgoing") == 1;
        record.beginTime = getLong(cursor, "begin_time");
        record.joinTime = getLong(cursor, "join_time");
        record.stopTime = getLong(cursor, "stop_time");
        record.endTime = getLong(cursor, "end_time");
        record.status = getInt(cursor, "status");
        record.cancelCause = getInt(cursor, "cancel_cause");
        record.imids = getString(cursor, "imids");
        record.phones = getString(cursor, "phones");
        record.roomIds = getString(cursor, "room_ids");
        // decodeMembers turns a null column or malformed JSON into an empty list rather than
        // failing.
        record.members = ConferenceRecord.decodeMembers(getString(cursor, "members"));
        return record;
    }

    @Override
    protected ContentValues toContentValues(ConferenceRecord record) {
        // _id is left out, so an insert lets the database assign it and an update never changes
        // it.
        ContentValues values = new ContentValues();
        values.put("cid", record.cid);
        values.put("chat_id", record.chatId);
        values.put("multi", record.multi ? 1 : 0);
        values.put("outgoing", record.outgoing ? 1 : 0);
        values.put("begin_time", record.beginTime);
        values.put("join_time", record.joinTime);
        values.put("stop_time", record.stopTime);
        values.put("end_time", record.endTime);
        values.put("status", record.status);
        values.put("cancel_cause", record.cancelCause);
        values.put("imids", record.imids);
        values.put("phones", record.phones);
        values.put("room_ids", record.roomIds);
        values.put("members", record.encodeMembers());
        return values;
    }

    /** Writes the record: a new row when its id is 0 (the id is then set), else its row is updated. */
    public void save(ConferenceRecord record) {
        // An id of 0 marks a record never saved. Storing the returned id makes the next save of
        // the same object, such as a later call state, update that row instead of inserting a
        // second one.
        if (record.id == 0) {
            record.id = insertReturningId(record);
        } else {
            updateWithId(record, record.id);
        }
    }

    /** The records begun at or after since, newest first. */
    public List<ConferenceRecord> queryRecords(long since) {
        // With since 0, every record begun at or after time 0 is returned.
        return queryList("begin_time>=?", new String[]{String.valueOf(since)}, "begin_time desc");
    }

    /** The records made with exactly these members, newest first. */
    public List<ConferenceRecord> queryByMembers(String imids, String phones, String roomIds) {
        // The strings are built sorted, so member order doesn't matter: members 22 and 11 both
        // give "11,22".
        return queryList("imids=? and phones=? and room_ids=?", new String[]{imids, phones, roomIds}, "begin_time desc");
    }

    public void deleteByMembers(String imids, String phones, String roomIds) {
        deleteWhere("imids=? and phones=? and room_ids=?", new String[]{imids, phones, roomIds});
    }
}
