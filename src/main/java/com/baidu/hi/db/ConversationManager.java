/*
 * Maps Conversation objects to and from rows of the conversation table in the current account's
 * database, and answers the chat-list queries. Every per-chat lookup, delete and draft write
 * builds its WHERE clause with keyOf and its arguments with argsOf, so the id column chosen by
 * chat type and the argument order stay in step. Partial reads and writes go through a
 * ConversationHolder. queryConversation fills the holder's value and column map from the chosen
 * columns. update then writes only the marked columns back, and inserts a row when the value's id
 * is still -1.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.entity.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation table: one row per chat (a user, group, topic, public account or the system
 * box), keyed by its id and chat type. Group and topic chats (types 2 and 6) are keyed by gid,
 * the others by imid.
 */
public class ConversationManager extends BaseDBUtil<Conversation> {

    /**
     * Part of the per-account instance key, and also passed to checkInstance.
     */
    private static final String TAG = "ConversationManager";

    /**
     * Full projection for the list queries. Each name must match a case in read and a column of
     * the conversation table; _id is read here but never written by toContentValues.
     */
    private static final String[] COLUMNS = {"_id", "imid", "type", "gid", "group_name", "display_name", "head",
        "scheme", "msg_body", "msg_type", "msg_code", "sub_type", "status", "sent_status", "display_type",
        "unread_count", "msg_key_one", "msg_id_2", "effective", "msg_groupat_unread", "msg_groupat_unread_ids",
        "msg_receipt_unread", "msg_receipt_unread_ids", "is_follow_me", "follow_msg_ids", "has_follow_msg",
        "is_top", "top_timestamp", "visible", "state", "timestamp", "equal_id", "to_imid", "draft",
        "draft_receipt", "draft_time", "read_timestamp"};

    /**
     * Topped rows come first, ties go to the newest top time, then to the largest msg_key_one. For
     * example, an untopped chat with key 900 sorts after a topped one with key 100.
     */
    private static final String ORDER = "is_top desc, top_timestamp desc, msg_key_one desc";

    /**
     * Private so that instances come only from getInstance, one per account.
     */
    private ConversationManager(String account) {
        super(account);
    }

    /**
     * Returns the cached manager for the logged-in account, creating it under the class lock so
     * two threads cannot register two managers for one key. With a null or empty account nothing
     * is created, and null is what reaches checkInstance.
     */
    public static ConversationManager getInstance() {
        String account = AccountManager.getInstance().getAccount();
        ConversationManager instance = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_" + TAG;
            synchronized (ConversationManager.class) {
                instance = (ConversationManager) instanceMap.get(key);
                if (instance == null) {
                    instance = new ConversationManager(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "conversation";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    /**
     * read fills only the fields whose columns the cursor holds, so with a narrow projection the
     * other fields keep what new Conversation gave them.
     */
    @Override
    protected Conversation toEntity(Cursor cursor) {
        Conversation conversation = new Conversation();
        read(cursor, conversation);
        return conversation;
    }

    /**
     * Every column except _id is written, so an insert gets its row id from the table. Booleans
     * are stored as 1 or 0 to match the == 1 tests in read.
     */
    @Override
    protected ContentValues toContentValues(Conversation c) {
        ContentValues values = new ContentValues();
        values.put("imid", c.getOppositeUid());
        values.put("type", c.getType());
        values.put("gid", c.getGid());
        values.put("group_name", c.getGroupName());
        values.put("display_name", c.getOppositeDisplayName());
        values.put("head", c.getHeadMd5());
        values.put("scheme", c.getScheme());
        values.put("msg_body", c.getMsgBody());
        values.put("msg_type", c.getMsgType());
        values.put("msg_code", c.getMsgCode());
        values.put("sub_type", c.getSubType());
        values.put("status", c.getStatus());
        values.put("sent_status", c.getSendOrReceiveStatus());
        values.put("display_type", c.getDisplayMsgType());
        values.put("unread_count", c.getUnreadCount());
        values.put("msg_key_one", c.getMsgKeyOne());
        values.put("msg_id_2", c.getsMsgId2());
        values.put("effective", c.isEffective() ? 1 : 0);
        values.put("msg_groupat_unread", c.getMsgGroupAtUnreadCount());
        values.put("msg_groupat_unread_ids", c.getGroupAtUnreadIds());
        values.put("msg_receipt_unread", c.getMsgReceiptUnreadCount());
        values.put("msg_receipt_unread_ids", c.getReceiptUnreadIds());
        values.put("is_follow_me", c.isFollowMe() ? 1 : 0);
        values.put("follow_msg_ids", c.getFollowMsgIds());
        values.put("has_follow_msg", c.hasFollowMsg() ? 1 : 0);
        values.put("is_top", c.getIsTop());
        values.put("top_timestamp", c.getTopTimestamp());
        values.put("visible", c.isVisible() ? 1 : 0);
        values.put("state", c.getState());
        values.put("timestamp", c.getTimestamp());
        values.put("equal_id", c.getEqualId());
        values.put("to_imid", c.getToImId());
        values.put("draft", c.draftText);
        values.put("draft_receipt", c.isDraftReceipt() ? 1 : 0);
        values.put("draft_time", c.getDraftTime());
        values.put("read_timestamp", c.getReadTimestamp());
        return values;
    }

    /** Copies the columns the cursor holds into the conversation. */
    private static void read(Cursor cursor, Conversation c) {
        // Walks the cursor's own columns rather than COLUMNS, so it serves any projection. Unknown
        // names fall to the default branch, and a field with no column keeps whatever value the
        // object already had.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (column) {
                case "_id": c.setId(cursor.getLong(i)); break;
                case "imid": c.setOppositeUid(cursor.getLong(i)); break;
                case "type": c.setType(cursor.getInt(i)); break;
                case "gid": c.setGid(cursor.getLong(i)); break;
                case "group_name": c.setGroupName(cursor.getString(i)); break;
                case "display_name": c.setOppositeDisplayName(cursor.getString(i)); break;
                case "head": c.setHeadMd5(cursor.getString(i)); break;
                case "scheme": c.setScheme(cursor.getInt(i)); break;
                case "msg_body": c.setMsgBody(cursor.getString(i)); break;
                case "msg_type": c.setMsgType(cursor.getInt(i)); break;
                case "msg_code": c.setMsgCode(cursor.getInt(i)); break;
                case "sub_type": c.setSubType(cursor.getInt(i)); break;
                case "status": c.setStatus(cursor.getInt(i)); break;
                case "sent_status": c.setSendOrReceiveStatus(cursor.getInt(i)); break;
                case "display_type": c.setDisplayMsgType(cursor.getInt(i)); break;
                case "unread_count": c.setUnreadCount(cursor.getInt(i)); break;
                case "msg_key_one": c.setMsgKeyOne(cursor.getLong(i)); break;
                case "msg_id_2": c.setsMsgId2(cursor.getLong(i)); break;
                case "effective": c.setEffective(cursor.getInt(i) == 1); break;
                case "msg_groupat_unread": c.setMsgGroupAtUnreadCount(cursor.getInt(i)); break;
                case "msg_groupat_unread_ids": c.setGroupAtUnreadIds(cursor.getString(i)); break;
                case "msg_receipt_unread": c.setMsgReceiptUnreadCount(cursor.getInt(i)); break;
                case "msg_receipt_unread_ids": c.setReceiptUnreadIds(cursor.getString(i)); break;
                case "is_follow_me": c.setFollowMe(cursor.getInt(i) == 1); break;
                case "follow_msg_ids": c.setFollowMsgIds(cursor.getString(i)); break;
                case "has_follow_msg": c.setHasFollowMsg(cursor.getInt(i) == 1); break;
                case "is_top": c.setIsTop(cursor.getInt(i)); break;
                case "top_timestamp": c.setTopTimestamp(cursor.getLong(i)); break;
                case "visible": c.setVisible(cursor.getInt(i) == 1); break;
                case "state": c.setState(cursor.getInt(i)); break;
                case "timestamp": c.setTimestamp(cursor.getLong(i)); break;
                case "equal_id": c.setEqualId(cursor.getString(i)); break;
                case "to_imid": c.setToImId(cursor.getLong(i)); break;
                case "draft": c.draftText = cursor.getString(i); break;
                case "draft_receipt": c.setDraftReceipt(cursor.getInt(i) == 1); break;
                case "draft_time": c.setDraftTime(cursor.getLong(i)); break;
                case "read_timestamp": c.setReadTimestamp(cursor.getLong(i)); break;
                default: break;
            }
        }
    }

    /**
     * Types 2 and 6 key on gid and every other type keys on imid. For example, type 6 gives "gid=?
     * and type=?" and type 1 gives "imid=? and type=?".
     */
    private static String keyOf(int chatType) {
        return (chatType == 2 || chatType == 6 ? "gid" : "imid") + "=? and type=?";
    }

    /**
     * The argument order matches the two placeholders of keyOf: chat id first, type second.
     */
    private static String[] argsOf(long chatId, int chatType) {
        return new String[]{String.valueOf(chatId), String.valueOf(chatType)};
    }

    /**
     * Reads the given columns of the chat's row into the holder's value; with no row the value's id
     * becomes -1.
     */
    public void queryConversation(long chatId, int chatType, String[] columns, ConversationHolder holder) {
        // The id and the column map are reset first, so a miss leaves id -1 and an empty map,
        // which update then treats as a new row. Other fields of the reused value are not reset
        // and may hold data from an earlier chat.
        holder.getValue().setId(-1);
        holder.getColumns().clear();
        Cursor cursor = queryColumns(columns, keyOf(chatType), argsOf(chatId, chatType), null, "1");
        try {
            // Only the first matching row is read, and the map stores each selected column in its
            // string form.
            if (cursor.moveToFirst()) {
                read(cursor, holder.getValue());
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    holder.getColumns().put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            // Placed in finally so the cursor is closed even when read throws.
            closeCursor(cursor);
        }
    }

    /**
     * Writes the holder's marked columns: to its row when the value has an id, else as a new row.
     * The marks are cleared afterwards.
     */
    public boolean update(ConversationHolder holder) {
        ContentValues values = holder.getContentValues();
        boolean done;
        // Any id from 0 up counts as stored. An existing row with no marked columns reports
        // success without touching the database.
        if (holder.getValue().getId() > -1) {
            done = values.size() == 0 || updateByColumn(values, "_id", holder.getValue().getId());
        } else {
            // insert returns -1 on failure, and that -1 is stored as the id, so the next update on
            // this holder tries the insert again.
            long id = getDatabase().insert(getTableName(), null, values);
            holder.getValue().setId(id);
            done = id != -1;
        }
        // This runs on success and failure alike, so the marks of a failed write are dropped as
        // well.
        values.clear();
        return done;
    }

    public Conversation findConversation(long chatId, int chatType) {
        return findFirst(keyOf(chatType), argsOf(chatId, chatType));
    }

    public boolean delete(long chatId, int chatType) {
        return deleteWhere(keyOf(chatType), argsOf(chatId, chatType));
    }

    /**
     * Deletes the chat's row as of the sync mark baseTag: a row whose last message is newer than
     * the mark stays; a mark of 0 or less deletes the row whatever it holds.
     */
    public boolean delete(long chatId, int chatType, long baseTag) {
        if (baseTag <= 0) {
            return delete(chatId, chatType);
        }
        // The third argument fills the msg_key_one placeholder appended after keyOf's two. For
        // example, baseTag 500 deletes a row with key 400 and keeps a row with key 600.
        return deleteWhere(keyOf(chatType) + " and msg_key_one<=?",
                new String[]{String.valueOf(chatId), String.valueOf(chatType), String.valueOf(baseTag)});
    }

    public int getTopStatus(long chatId, int chatType) {
        Conversation conversation = findConversation(chatId, chatType);
        // A chat with no row reads as not topped (0).
        return conversation == null ? 0 : conversation.getIsTop();
    }

    public int getTopCount() {
        // Counts only rows whose is_top is exactly 1.
        return count("is_top=?", new String[]{"1"});
    }

    public void updateDraft(long chatId, int chatType, String draft, boolean receipt, long time) {
        ContentValues values = new ContentValues();
        values.put("draft", draft);
        values.put("draft_receipt", receipt ? 1 : 0);
        values.put("draft_time", time);
        // Only the three draft columns are written, so the row's last message, unread counts and
        // top state stay as they were. The result of the update is not returned to the caller.
        update(values, keyOf(chatType), argsOf(chatId, chatType));
    }

    /** Removes the system conversations other than the current system box (imid 1, type 0). */
    public boolean clearOldConversation() {
        // For example, a type 0 row with imid 7 is deleted, while a type 1 row with imid 7 is
        // kept.
        return deleteWhere("type=? and imid<>?", new String[]{"0", "1"});
    }

    /** Every effective conversation, topped ones first, then the newest. */
    public List<Conversation> getConversations() {
        // The list methods below all filter this result, so rows whose effective is not 1 never
        // appear in any of them.
        return queryList("effective=?", new String[]{"1"}, ORDER);
    }

    /** The single chats, with the group chats and the topics (discussions) when asked for. */
    public List<Conversation> getConversations(int selectType, boolean groups, boolean discussions) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : getConversations()) {
            // Single chats (type 1) always pass, while types 2 and 6 each need their flag. Other
            // types, such as the type 0 system box, never pass. The list keeps the order of
            // getConversations.
            if (c.getType() == 1 || (groups && c.getType() == 2) || (discussions && c.getType() == 6)) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * The group chats and topics when asked for, and the single chats when asked for; a select
     * type of the chats (its low bits, 15 of the share pickers) asks for both.
     */
    public List<Conversation> queryConversations(int selectType, boolean groups, boolean contacts) {
        List<Conversation> list = new ArrayList<>();
        // Any of the low four bits counts: 0x01 or 0x0F gives true, and 0x10 gives false.
        boolean chats = (selectType & 0x0F) != 0;
        for (Conversation c : getConversations()) {
            // When chats is true, both single and group-like rows pass whatever the flags say.
            // Types 2 and 6 share the groups flag here.
            if (((contacts || chats) && c.getType() == 1) || ((groups || chats) && (c.getType() == 2 || c.getType() == 6))) {
                list.add(c);
            }
        }
        return list;
    }
}
