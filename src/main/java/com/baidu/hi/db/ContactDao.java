/*
 * Maps the friends table to Contact2 objects and keeps an in-memory map from imid to contact in
 * front of it. get reads through the map, and write, with the methods built on it, saves rows and
 * puts the saved objects into the map. The partial changes (updateAll, updateOnlineStatus, delete)
 * change the row and drop the map entry, so the next get reads the row again. The methods that
 * touch the map are synchronized on the instance, and getInstance gives one instance per signed-in
 * account.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.model.FriendModel;
import com.baidu.hi.entity.Contact2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The friends table: every known contact (friends, colleagues, group members, blocked users) of
 * the account, keyed by imid, with a cache of the rows read by id.
 */
public class ContactDao extends BaseDBUtil<Contact2> {

    private static final String TAG = "ContactDao";

    private static final String[] COLUMNS = {"_id", "baiduid", "nickname", "monickername", "staff_name", "head_md5",
        "is_baiduer", "status", "validated", "team_id", "level", "signature", "personal_comment", "corp_id", "email",
        "phone", "staff_tel", "staff_dept", "staff_detail", "friend_remark", "employee_type", "terminal_type", "update_time", "base_version", "ext_version", "identity"};

    /**
     * Holds the very objects that get returns and write received. Changing a returned contact
     * changes what later calls to get return, until its entry is dropped.
     */
    private final Map<Long, Contact2> cache = new HashMap<>();

    private ContactDao(String account) {
        super(account);
    }

    /**
     * Returns null, after checkInstance logs it, when no account is signed in.
     */
    public static ContactDao getInstance() {
        String account = AccountManager.getInstance().getAccount();
        ContactDao instance = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_" + TAG;
            synchronized (ContactDao.class) {
                instance = (ContactDao) instanceMap.get(key);
                if (instance == null) {
                    instance = new ContactDao(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "friends";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected Contact2 toEntity(Cursor cursor) {
        return cursorToFriend(cursor);
    }

    /** Reads the friends columns the cursor holds (it may be a join) into a contact. */
    public static Contact2 cursorToFriend(Cursor cursor) {
        // Goes by column name rather than by position, so it works with any projection. Unknown
        // columns are skipped, absent ones keep the Contact2 defaults, and when two columns share
        // a name, as a join may give, the later one wins.
        Contact2 c = new Contact2();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            switch (cursor.getColumnName(i)) {
                case "_id": c.imId = cursor.getLong(i); break;
                case "baiduid": c.baiduId = cursor.getString(i); break;
                case "nickname": c.nickname = cursor.getString(i); break;
                case "monickername": c.moNickname = cursor.getString(i); break;
                case "staff_name": c.name = cursor.getString(i); break;
                case "head_md5": c.headMd5 = cursor.getString(i); break;
                // Only a stored 1 reads as true.
                case "is_baiduer": c.isBaiduer = cursor.getInt(i) == 1; break;
                case "status": c.status = cursor.getInt(i); break;
                case "validated": c.validated = cursor.getInt(i); break;
                case "team_id": c.teamId = cursor.getLong(i); break;
                case "level": c.level = cursor.getInt(i); break;
                case "signature": c.signature = cursor.getString(i); break;
                case "personal_comment": c.personalComment = cursor.getString(i); break;
                case "corp_id": c.corpId = cursor.getLong(i); break;
                case "email": c.email = cursor.getString(i); break;
                case "phone": c.phone = cursor.getString(i); break;
                case "staff_tel": c.staffTel = cursor.getString(i); break;
                case "staff_dept": c.staffDept = cursor.getString(i); break;
                case "staff_detail": c.staffDetail = cursor.getString(i); break;
                case "friend_remark": c.remark = cursor.getString(i); break;
                case "employee_type": c.employeeType = cursor.getInt(i); break;
                case "terminal_type": c.terminalType = cursor.getInt(i); break;
                case "update_time": c.updateTime = cursor.getLong(i); break;
                case "base_version": c.baseVersion = cursor.getLong(i); break;
                case "ext_version": c.extVersion = cursor.getLong(i); break;
                case "identity": c.identity = cursor.getInt(i); break;
                default: break;
            }
        }
        return c;
    }

    @Override
    protected ContentValues toContentValues(Contact2 c) {
        ContentValues values = new ContentValues();
        // The imid is the row id that get, write, delete and the partial updates all match on.
        values.put("_id", c.imId);
        values.put("baiduid", c.baiduId);
        values.put("nickname", c.nickname);
        values.put("monickername", c.moNickname);
        values.put("staff_name", c.name);
        values.put("head_md5", c.headMd5);
        values.put("is_baiduer", c.isBaiduer ? 1 : 0);
        values.put("status", c.status);
        values.put("validated", c.validated);
        values.put("team_id", c.teamId);
        values.put("level", c.level);
        values.put("signature", c.signature);
        values.put("personal_comment", c.personalComment);
        values.put("corp_id", c.corpId);
        values.put("email", c.email);
        values.put("phone", c.phone);
        values.put("staff_tel", c.staffTel);
        values.put("staff_dept", c.staffDept);
        values.put("staff_detail", c.staffDetail);
        values.put("friend_remark", c.remark);
        values.put("employee_type", c.employeeType);
        values.put("terminal_type", c.terminalType);
        values.put("update_time", c.updateTime);
        values.put("base_version", c.baseVersion);
        values.put("ext_version", c.extVersion);
        values.put("identity", c.identity);
        return values;
    }

    @Override
    public synchronized Contact2 get(long imId) {
        // A hit returns with no query. A miss reads the row by _id and caches only a found
        // contact, so an imid with no row is queried on every call.
        Contact2 contact = cache.get(imId);
        if (contact == null) {
            contact = super.get(imId);
            if (contact != null) {
                cache.put(imId, contact);
            }
        }
        return contact;
    }

    /**
     * Only the map is emptied; the rows stay.
     */
    public synchronized void clearCache() {
        cache.clear();
    }

    /** Writes the contacts (a new row or over the old one), all of the given level. */
    public void saveContacts(List<Contact2> contacts, int level) {
        // Sets level on the caller's own objects, which write then stores and caches.
        for (Contact2 contact : contacts) {
            contact.level = level;
        }
        write(contacts);
    }

    /** Writes each notice's changed columns to its contact's row. */
    public synchronized void updateAll(List<FriendModel> friends) {
        for (FriendModel friend : friends) {
            // Empty changes leave the row alone, but the entry is dropped either way, so the next
            // get rereads the row.
            if (friend.getChanges().size() > 0) {
                updateByColumn(friend.getChanges(), "_id", friend.getValue().imId);
            }
            cache.remove(friend.getValue().imId);
        }
    }

    /** Writes every contact over its row, or as a new row, in one transaction. */
    private synchronized void write(List<Contact2> contacts) {
        // Every column is written from the contact, so a field left at its default overwrites the
        // stored value. Each contact is cached as the caller's object.
        net.sqlcipher.database.SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (Contact2 contact : contacts) {
                ContentValues values = toContentValues(contact);
                if (db.update(getTableName(), values, "_id=?",
                        new String[]{String.valueOf(contact.imId)}) == 0) {
                    db.insert(getTableName(), null, values);
                }
                cache.put(contact.imId, contact);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true whenever it returns; a failure shows only as an exception from write.
     */
    public boolean update(Contact2 contact) {
        List<Contact2> one = new ArrayList<>();
        one.add(contact);
        write(one);
        return true;
    }

    /** Replaces the whole table with the given contacts. */
    public synchronized void replaceAll(List<Contact2> contacts) {
        // The map is emptied along with the table, so no old contact outlives the replacement.
        clearAll();
        cache.clear();
        write(contacts);
    }

    /** Stores the online status (and its update time) of each contact. */
    public synchronized void updateOnlineStatus(List<Contact2> contacts) {
        // Only status and update_time are written and the other columns stay. The dropped entry
        // makes the next get read the new status.
        for (Contact2 contact : contacts) {
            ContentValues values = new ContentValues();
            values.put("status", contact.status);
            values.put("update_time", contact.updateTime);
            updateByColumn(values, "_id", contact.imId);
            cache.remove(contact.imId);
        }
    }

    public synchronized boolean delete(Contact2 contact) {
        // True only when a row with that imid existed.
        cache.remove(contact.imId);
        return deleteById(contact.imId);
    }

    public List<Contact2> listByTeamId(long teamId) {
        // Every contact of the team, validated or not, in the database's own order.
        return queryList("team_id=?", new String[]{String.valueOf(teamId)}, null);
    }

    /** The validated contacts of the team. */
    public List<Contact2> getTeamContacts(long teamId) {
        // Validated means the column holds "1", the same rule that getTeamContactCount and
        // getAllContactCount use.
        return queryList("team_id=? and validated=?", new String[]{String.valueOf(teamId), "1"}, null);
    }

    public int getTeamContactCount(long teamId) {
        // Counts the same rows that getTeamContacts returns, without reading them.
        return count("team_id=? and validated=?", new String[]{String.valueOf(teamId), "1"});
    }

    public int getAllContactCount() {
        // Counts validated contacts across every team.
        return count("validated=?", new String[]{"1"});
    }
}
