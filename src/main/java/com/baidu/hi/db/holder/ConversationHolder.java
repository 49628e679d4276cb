/*
 * Gathers a partial update of one conversation row: the Conversation itself, plus contentValues
 * holding the column/value pairs to write, plus columns, which is exposed for the query side to
 * fill. Each mark method copies one field's current value from the Conversation into contentValues
 * under its column name. Each put method first sets the field on the Conversation and then records
 * it, keeping the object and the pending write in step. All of them return the holder, so calls
 * chain, e.g. putUnreadCount(0).markTimestamp(). Marking a column twice keeps the later value,
 * because ContentValues.put replaces.
 */
package com.baidu.hi.db.holder;

import android.content.ContentValues;

import com.baidu.hi.entity.Conversation;

/**
 * A conversation row being changed: the value, the columns marked for writing (mark*, put*) and
 * the columns the last query read (getColumns). ConversationManager.update writes only the marked
 * columns.
 */
public class ConversationHolder {

    /**
     * Held by reference; a mark copies the field at call time, so a later change to the
     * Conversation is only written if that column is marked again.
     */
    private final Conversation value;
    /**
     * Nothing here clears it, so marks build up for the holder's whole life.
     */
    private final ContentValues contentValues = new ContentValues();
    /**
     * Starts empty; no method in this class writes to it.
     */
    private final ContentValues columns = new ContentValues();

    public ConversationHolder(Conversation value) {
        this.value = value;
    }

    public static ConversationHolder newInstance() {
        ConversationHolder holder = new ConversationHolder(new Conversation());
        // The new conversation gets -1 as its id instead of the Conversation default.
        holder.value.setId(-1);
        return holder;
    }

    public Conversation getValue() {
        return value;
    }

    /** The marked columns and their values. */
    public ContentValues getContentValues() {
        return contentValues;
    }

    /** The columns (and values) the last query read into the value. */
    public ContentValues getColumns() {
        return columns;
    }

    public ConversationHolder markImId() {
        // Column names don't always follow getter names: imid comes from getOppositeUid,
        // display_name from getOppositeDisplayName and sent_status from getSendOrReceiveStatus.
        contentValues.put("imid", value.getOppositeUid());
        return this;
    }

    public ConversationHolder markType() {
        contentValues.put("type", value.getType());
        return this;
    }

    public ConversationHolder markGid() {
        contentValues.put("gid", value.getGid());
        return this;
    }

    public ConversationHolder markGroupName() {
        contentValues.put("group_name", value.getGroupName());
        return this;
    }

    public ConversationHolder markDisplayName() {
        contentValues.put("display_name", value.getOppositeDisplayName());
        return this;
    }

    public ConversationHolder markHead() {
        contentValues.put("head", value.getHeadMd5());
        return this;
    }

    public ConversationHolder markScheme() {
        contentValues.put("scheme", value.getScheme());
        return this;
    }

    public ConversationHolder markMsgBody() {
        contentValues.put("msg_body", value.getMsgBody());
        return this;
    }

    public ConversationHolder markMsgType() {
        contentValues.put("msg_type", value.getMsgType());
        return this;
    }

    public ConversationHolder markMsgCode() {
        contentValues.put("msg_code", value.getMsgCode());
        return this;
    }

    public ConversationHolder markSubType() {
        contentValues.put("sub_type", value.getSubType());
        return this;
    }

    public ConversationHolder markStatus() {
        contentValues.put("status", value.getStatus());
        return this;
    }

    public ConversationHolder markSentStatus() {
        contentValues.put("sent_status", value.getSendOrReceiveStatus());
        return this;
    }

    public ConversationHolder markUnreadCount() {
        contentValues.put("unread_count", value.getUnreadCount());
        return this;
    }

    public ConversationHolder markMsgKeyOne() {
        contentValues.put("msg_key_one", value.getMsgKeyOne());
        return this;
    }

    public ConversationHolder markMsgId2() {
        contentValues.put("msg_id_2", value.getsMsgId2());
        return this;
    }

    public ConversationHolder markEffective() {
        // Boolean fields are stored as 1 or 0, as are is_follow_me, has_follow_msg and visible.
        contentValues.put("effective", value.isEffective() ? 1 : 0);
        return this;
    }

    public ConversationHolder markGroupAtUnread() {
        contentValues.put("msg_groupat_unread", value.getMsgGroupAtUnreadCount());
        return this;
    }

    public ConversationHolder markGroupAtUnreadIds() {
        contentValues.put("msg_groupat_unread_ids", value.getGroupAtUnreadIds());
        return this;
    }

    public ConversationHolder markReceiptUnread() {
        contentValues.put("msg_receipt_unread", value.getMsgReceiptUnreadCount());
        return this;
    }

    public ConversationHolder markReceiptUnreadIds() {
        contentValues.put("msg_receipt_unread_ids", value.getReceiptUnreadIds());
        return this;
    }

    public ConversationHolder markFollowMe() {
        contentValues.put("is_follow_me", value.isFollowMe() ? 1 : 0);
        return this;
    }

    public ConversationHolder markFollowMsgIds() {
        contentValues.put("follow_msg_ids", value.getFollowMsgIds());
        return this;
    }

    public ConversationHolder markHasFollowMsg() {
        contentValues.put("has_follow_msg", value.hasFollowMsg() ? 1 : 0);
        return this;
    }

    public ConversationHolder markIsTop() {
        // getIsTop is written as it comes, without the 1/0 conversion used for the boolean fields.
        contentValues.put("is_top", value.getIsTop());
        return this;
    }

    public ConversationHolder markTopTimestamp() {
        contentValues.put("top_timestamp", value.getTopTimestamp());
        return this;
    }

    public ConversationHolder markVisible() {
        contentValues.put("visible", value.isVisible() ? 1 : 0);
        return this;
    }

    public ConversationHolder markState() {
        contentValues.put("state", value.getState());
        return this;
    }

    public ConversationHolder markTimestamp() {
        contentValues.put("timestamp", value.getTimestamp());
        return this;
    }

    /**
     * equal_id, to_imid and display_type have no mark method; only these put methods record them.
     */
    public ConversationHolder putEqualId(String equalId) {
        value.setEqualId(equalId);
        contentValues.put("equal_id", equalId);
        return this;
    }

    public ConversationHolder putImId(long imId) {
        value.setOppositeUid(imId);
        // The field must be set first, because markImId reads it back from the value.
        return markImId();
    }

    public ConversationHolder putToImId(long toImId) {
        value.setToImId(toImId);
        contentValues.put("to_imid", toImId);
        return this;
    }

    public ConversationHolder putDisplayType(int displayType) {
        value.setDisplayMsgType(displayType);
        contentValues.put("display_type", displayType);
        return this;
    }

    public ConversationHolder putSentStatus(int sentStatus) {
        value.setSendOrReceiveStatus(sentStatus);
        // Like putImId, each put below sets the field and then delegates to the matching mark.
        return markSentStatus();
    }

    public ConversationHolder putUnreadCount(int unreadCount) {
        value.setUnreadCount(unreadCount);
        return markUnreadCount();
    }

    public ConversationHolder putEffective(boolean effective) {
        value.setEffective(effective);
        return markEffective();
    }

    public ConversationHolder putMsgKeyOne(long msgKeyOne) {
        value.setMsgKeyOne(msgKeyOne);
        return markMsgKeyOne();
    }
}
