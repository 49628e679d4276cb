/*
 * Opens one SQLCipher database file per account through SQLiteOpenHelper and creates its tables
 * from the TABLES definitions. getInstance hands out one helper per account from a static map.
 * getDatabase opens a writable handle when first needed and caches it until release closes it.
 * Schema changes go through onUpgrade, which reruns the same creation statements.
 */
package com.baidu.hi.db;

import com.baidu.hi.HiApplication;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The one database of an account ("hi_&lt;account&gt;.db"): every table the DBUtil/Dao classes use.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files the next time they are
     * opened.
     */
    private static final int VERSION = 1;

    /**
     * Shared by message, group_message and topic_message. The two group tables append their at-me
     * columns after these, and group_message also appends from_type.
     */
    private static final String MESSAGE_COLUMNS = "_id INTEGER PRIMARY KEY, base_msg_id INTEGER, msg_id INTEGER,"
            + " msg_key_one INTEGER, msg_key_two TEXT, msg_sub_id INTEGER, msg_body TEXT, thumbnail_url TEXT,"
            + " in_out INTEGER, read_or_not INTEGER, sent_status INTEGER, opposite_uid INTEGER, msg_ctime TEXT,"
            + " msg_type INTEGER, system_msg_type INTEGER, display_name TEXT, head_url TEXT, opposite_owner INTEGER,"
            + " display_msg TEXT, display_msg_type INTEGER, display_time TEXT, agree INTEGER, isgray INTEGER,"
            + " account TEXT, display_img_type INTEGER, is_parse INTEGER, share_object TEXT, s_msg_id_2 INTEGER,"
            + " cut_count INTEGER, raw_msg TEXT, xlarge_url TEXT, xlarge_size INTEGER, cfn_string TEXT, flag INTEGER,"
            + " receipt_unread_count INTEGER, follow_users TEXT, has_pic INTEGER";

    /**
     * Each entry is the text that follows CREATE TABLE IF NOT EXISTS. keyvalue and record settle
     * key clashes with ON CONFLICT REPLACE, so writing an existing (key, type) or (_id, type)
     * replaces the old row. In conversation, effective and visible default to 1 when an insert
     * leaves them out.
     */
    private static final String[] TABLES = {
        "keyvalue (key TEXT, type TEXT, content TEXT, UNIQUE (key, type) ON CONFLICT REPLACE)",
        "globalsearch (_id INTEGER PRIMARY KEY, key TEXT, match_type TEXT, map TEXT, search_time INTEGER)",
        "hi_group (_id INTEGER PRIMARY KEY, alias_id INTEGER, owner_id INTEGER, type INTEGER, group_name TEXT,"
            + " order_name TEXT, remark TEXT, bulletin TEXT, bulletin_time INTEGER, desc TEXT, head TEXT, scheme INTEGER,"
            + " timestamp INTEGER, member_count INTEGER, member_timestamp INTEGER, card_timestamp INTEGER,"
            + " corp_id INTEGER, watermark INTEGER, validated INTEGER, quiet_join INTEGER, quiet_quit INTEGER,"
            + " msg_read_id INTEGER, msg_read_sbmi INTEGER, manage_mode INTEGER, search_ability INTEGER,"
            + " at_all_ability INTEGER, gen_alias INTEGER, is_auto_name INTEGER, last_active_time INTEGER,"
            + " create_time INTEGER, friendly_level INTEGER, chat_opt INTEGER, email_ability INTEGER)",
        "group_member (_id INTEGER PRIMARY KEY, group_id INTEGER, friend_id INTEGER, remark TEXT,"
            + " identity_type INTEGER, order_num INTEGER, group_at_freq INTEGER)",
        "message (" + MESSAGE_COLUMNS + ")",
        "group_message (" + MESSAGE_COLUMNS + ", group_at_me INTEGER, group_at_me_2 INTEGER, from_type TEXT)",
        "topic_message (" + MESSAGE_COLUMNS + ", group_at_me INTEGER, group_at_me_2 INTEGER)",
        "pubaccounts (_id INTEGER PRIMARY KEY, name TEXT, timestamp INTEGER, head_url TEXT, verify_info TEXT,"
            + " block INTEGER, sequnce INTEGER, func INTEGER, menu TEXT, profile TEXT, description TEXT,"
            + " msg_read_sbmi INTEGER, last_update INTEGER, lm INTEGER, agent_id INTEGER, corp_id INTEGER,"
            + " sort_pinyin TEXT, temp_validate INTEGER, block_scheme INTEGER, followed INTEGER)",
        "transaction_cluster (_id INTEGER PRIMARY KEY, msg_id INTEGER, msg_type INTEGER, next_element INTEGER,"
            + " element_amount INTEGER, video TEXT, type INTEGER, state INTEGER)",
        "conversation (_id INTEGER PRIMARY KEY, imid INTEGER, type INTEGER, gid INTEGER, group_name TEXT,"
            + " display_name TEXT, head TEXT, scheme INTEGER, msg_body TEXT, msg_type INTEGER,"
            + " msg_code INTEGER, sub_type INTEGER, status INTEGER, sent_status INTEGER,"
            + " display_type INTEGER, unread_count INTEGER, msg_key_one INTEGER, msg_id_2 INTEGER,"
            + " effective INTEGER DEFAULT 1, msg_groupat_unread INTEGER, msg_groupat_unread_ids TEXT,"
            + " msg_receipt_unread INTEGER, msg_receipt_unread_ids TEXT, is_follow_me INTEGER,"
            + " follow_msg_ids TEXT, has_follow_msg INTEGER, is_top INTEGER, top_timestamp INTEGER,"
            + " visible INTEGER DEFAULT 1, state INTEGER, timestamp INTEGER, equal_id TEXT, to_imid INTEGER,"
            + " draft TEXT, draft_receipt INTEGER, draft_time INTEGER, read_timestamp INTEGER)",
        "friends (_id INTEGER PRIMARY KEY, baiduid TEXT, nickname TEXT, monickername TEXT, staff_name TEXT,"
            + " head_md5 TEXT, is_baiduer INTEGER, status INTEGER, validated INTEGER, team_id INTEGER, level INTEGER,"
            + " signature TEXT, personal_comment TEXT, corp_id INTEGER, email TEXT, phone TEXT, staff_tel TEXT,"
            + " staff_dept TEXT, staff_detail TEXT, friend_remark TEXT, employee_type INTEGER, terminal_type INTEGER,"
            + " update_time INTEGER, base_version INTEGER, ext_version INTEGER, identity INTEGER)",
        "record (_id INTEGER, type INTEGER, PRIMARY KEY (_id, type) ON CONFLICT REPLACE)",
        "team (_id INTEGER PRIMARY KEY, name TEXT, display_name TEXT, sort_flag INTEGER, online_count INTEGER,"
            + " total_count INTEGER)",
        "appinfo (_id TEXT PRIMARY KEY, json TEXT, update_time INTEGER)",
        "emotion_package (_id INTEGER PRIMARY KEY, name TEXT, amount INTEGER, size INTEGER, recommended INTEGER,"
            + " type INTEGER, sort_order INTEGER, download_url TEXT, description TEXT, thumbnail_md5 TEXT, price TEXT,"
            + " rank INTEGER, status INTEGER)",
        "meeting (_id INTEGER PRIMARY KEY, imid INTEGER, name TEXT, location TEXT, meeting_tel TEXT)",
        "hibox (_id INTEGER PRIMARY KEY, hibox_imid INTEGER)",
        "department (_id INTEGER PRIMARY KEY, name TEXT, corp_id INTEGER, pid INTEGER, path TEXT, version INTEGER, lm INTEGER, count_emp INTEGER, all_count INTEGER)",
        "voip_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid INTEGER, chat_id INTEGER, multi INTEGER, outgoing INTEGER, begin_time INTEGER, join_time INTEGER, stop_time INTEGER, end_time INTEGER, status INTEGER, cancel_cause INTEGER, imids TEXT, phones TEXT, room_ids TEXT, members TEXT)",
    };

    /**
     * Keyed by the account string, and touched only inside the synchronized getInstance.
     */
    private static final Map<String, DBHelper> HELPERS = new HashMap<>();

    /**
     * Cached open handle, read and replaced only under this helper's lock in getDatabase and
     * release.
     */
    private SQLiteDatabase database;

    private DBHelper(String account) {
        // The file name comes from the account; for example, account "abc" gives "hi_abc.db".
        super(HiApplication.context, "hi_" + account + ".db", null, VERSION);
    }

    /**
     * Static and synchronized, so concurrent first calls for one account share a single helper and
     * therefore one open database.
     */
    public static synchronized DBHelper getInstance(String account) {
        DBHelper helper = HELPERS.get(account);
        if (helper == null) {
            helper = new DBHelper(account);
            HELPERS.put(account, helper);
        }
        return helper;
    }

    public synchronized SQLiteDatabase getDatabase() {
        // Also reopens the handle when it was closed elsewhere, not only on first use.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase("");
        }
        return database;
    }

    /** Closes the database; the next getDatabase opens it again. */
    public synchronized void release() {
        // The helper stays in HELPERS, so later getInstance calls for this account reuse this
        // object.
        close();
        database = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on a file whose tables already exist, which onUpgrade relies
        // on.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only tables missing from the file get created. Existing tables keep their old columns,
        // since nothing here alters them.
        onCreate(db);
    }
}
