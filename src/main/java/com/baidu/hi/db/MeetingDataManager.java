/*
 * Maps MeetingEntity objects to rows of the meeting table, writing the entity's own id as _id, and
 * finds a meeting by its imid.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.MeetingEntity;

/**
 * The meeting table: the meeting rooms known to the account, each with the imid it calls from.
 */
public class MeetingDataManager extends BaseDBUtil<MeetingEntity> {

    private static final String TAG = "MeetingDataManager";
    /**
     * Each name here is read in toEntity and written in toContentValues.
     */
    private static final String[] COLUMNS = {"_id", "imid", "name", "location", "meeting_tel"};

    private MeetingDataManager(String account) {
        super(account);
    }

    /**
     * Returns the cached manager of the logged-in account, created under the class lock. A null or
     * empty account yields null before checkInstance.
     */
    public static MeetingDataManager getInstance() {
        String account = AccountManager.getInstance().getAccount();
        MeetingDataManager instance = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_" + TAG;
            synchronized (MeetingDataManager.class) {
                instance = (MeetingDataManager) instanceMap.get(key);
                if (instance == null) {
                    instance = new MeetingDataManager(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "meeting";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected MeetingEntity toEntity(Cursor cursor) {
        MeetingEntity meeting = new MeetingEntity();
        meeting.id = getLong(cursor, "_id");
        meeting.imid = getLong(cursor, "imid");
        meeting.name = getString(cursor, "name");
        meeting.location = getString(cursor, "location");
        meeting.meetingTel = getString(cursor, "meeting_tel");
        return meeting;
    }

    @Override
    protected ContentValues toContentValues(MeetingEntity meeting) {
        ContentValues values = new ContentValues();
        // The entity's id is written as the row key rather than left for the table to assign.
        values.put("_id", meeting.id);
        values.put("imid", meeting.imid);
        values.put("name", meeting.name);
        values.put("location", meeting.location);
        values.put("meeting_tel", meeting.meetingTel);
        return values;
    }

    public MeetingEntity getMeetingByImid(long imid) {
        // Matches on imid, not _id. When several rows share an imid, the one findFirst returns
        // first is the one used.
        return findFirst("imid=?", new String[]{String.valueOf(imid)});
    }
}
