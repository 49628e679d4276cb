/*
 * Maps chat messages between ChatMessage objects and rows of the "message" table in an SQLCipher
 * database, with one cached instance per signed-in account id, obtained through forCurrentUser.
 * toContentValues and toBriefValues turn a message into column values, and readMessage and
 * readFullMessage build a message from a cursor row. readMessage is also the toEntity hook, so the
 * inherited list and lookup helpers produce messages through it. Paging queries order a
 * conversation by msg_key_one, then msg_sub_id, then cut_count, with _id as the last tie-break.
 * Repair methods rewrite or delete legacy rows found by their display text or body.
 * batchUpdateKeys reuses compiled statements from the inherited statementCache inside one
 * transaction.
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
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.MessageKey;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.DynamicConfigLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.OperationType;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.call.VoiceCallLogger;
import com.baidu.hi.xpmsg.XpMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在DBUtil的基础上稍作包装，添加message相关的业务，同时封装了针对调用上的业务逻辑
 */
public class MessageDBUtil extends BaseDBUtil<ChatMessage> {
    /**
     * Full projection returned by getColumns, and therefore the column set behind every inherited
     * query that relies on it. readMessage looks up each of these columns by name, so any column
     * it reads must stay here. has_pic is written by toContentValues but is not listed, because
     * only listPicMessages uses it, as a filter.
     */
    private static final String[] MESSAGE_COLUMNS = new String[] {
        "_id", "base_msg_id", "msg_id", "msg_key_one", "msg_key_two", "msg_sub_id", "msg_body",
        "thumbnail_url", "in_out", "read_or_not", "sent_status", "opposite_uid", "msg_ctime",
        "msg_type", "system_msg_type", "display_name", "head_url", "opposite_owner", "display_msg", "display_msg_type",
        "display_time", "agree", "isgray", "account", "display_img_type", "is_parse", "share_object", "s_msg_id_2",
        "cut_count", "xlarge_url", "xlarge_size", "raw_msg", "cfn_string", "flag", "receipt_unread_count", "follow_users"
    };

    /**
     * Subset of the table that holds every column readFullMessage reads, so a cursor built with
     * this projection can go through readFullMessage but lacks columns that readMessage needs,
     * such as msg_sub_id, cut_count, s_msg_id_2, flag and receipt_unread_count.
     */
    public static final String[] SUMMARY_COLUMNS = new String[] {
        "_id", "base_msg_id", "msg_id", "msg_key_one", "msg_key_two", "msg_body",
        "thumbnail_url", "in_out", "read_or_not", "sent_status", "opposite_uid", "msg_ctime",
        "msg_type", "system_msg_type", "display_name", "head_url", "opposite_owner", "display_msg", "display_msg_type",
        "display_time", "agree", "isgray", "account", "display_img_type", "is_parse", "share_object", "follow_users"
    };

    /**
     * Exactly the eight columns that listMainMessages copies into its lightweight messages; adding
     * a read there means adding the column here.
     */
    private static final String[] LIST_COLUMNS = new String[] {
        "msg_type", "base_msg_id", "msg_id", "opposite_uid", "msg_ctime", "in_out", "msg_sub_id", "cut_count"};

    /**
     * Inherited helpers such as toList, findFirst and queryList turn rows into messages through
     * this hook, so they get readMessage's type-specific parsing. That includes a null result when
     * the cursor has no rows.
     */
    @Override
    protected ChatMessage toEntity(final Cursor cursor) {
        return readMessage(cursor);
    }

    /**
     * Private, so instances only come from forCurrentUser, which registers each one in instanceMap
     * under its account key.
     */
    private MessageDBUtil(final String uid) {
        super(uid);
    }

    /**
     * 获取特定用户版本
     */
    public static MessageDBUtil forCurrentUser() {
        // The cache key is built from the current account id, so each account gets its own
        // instance, and a call made after an account switch returns a different one.
        String uid = String.valueOf(AccountManager.getInstance().getCurrentImid());
        MessageDBUtil util = null;

        if (uid != null && !uid.isEmpty()) {
            final String key = uid + "_MessageDBUtil";
            // Double-checked lookup: the first read is unsynchronized for speed, and the read
            // repeated under the class lock ensures two threads racing here cannot both construct
            // and store an instance for the same key.
            util = (MessageDBUtil) instanceMap.get(key);

            if (util == null) {
                synchronized (MessageDBUtil.class) {
                    util = (MessageDBUtil) instanceMap.get(key);

                    if (util == null) {
                        util = new MessageDBUtil(uid);
                        instanceMap.put(key, util);
                    }
                }
            }
        }

        // util is still null here when uid fails the check above, and checkInstance receives that
        // case along with the uid and the class label.
        checkInstance(util, uid, "MessageDBUtil");

        return util;
    }

    /**
     * Converts a message into the values stored in the message table.
     */
    public ContentValues toContentValues(final ChatMessage message) {
        ContentValues values = new ContentValues();

        // Display types 7, 8 and 9 store the message's AudioObject serialized as XML instead of
        // the raw body. readMessage parses the body back with AudioObject.parse for the same three
        // types, so the audio data round-trips through msg_body. For these types getAudioObject
        // must return an object, because toXml is called on it directly.
        if (message.getDisplayMsgType() == 8) {
            values.put("msg_body", message.getAudioObject().toXml());
        } else if (message.getDisplayMsgType() == 7) {
            values.put("msg_body", message.getAudioObject().toXml());
        } else if (message.getDisplayMsgType() == 9) {
            values.put("msg_body", message.getAudioObject().toXml());
        } else {
            values.put("msg_body", message.getMsgBody());
        }

        values.put("base_msg_id", message.getBaseMessageId());
        values.put("msg_id", message.getMessageId());
        values.put("msg_key_one", message.getMsgKeyOne());
        // Several fields are not stored under matching names: extraInfo goes to msg_key_two,
        // extraDisplay to head_url, groupId to opposite_owner, extraInt2 to isgray, extraFlag to
        // display_img_type, and extraInt1 to is_parse. readMessage uses the same pairing, so a
        // change to one side must be mirrored on the other.
        values.put("msg_key_two", message.getExtraInfo());
        values.put("msg_sub_id", message.getSubId());
        values.put("thumbnail_url", message.getMediaPath());
        // Direction is stored as 1 for inbound and 0 otherwise. Every query here that filters on
        // in_out=1 therefore selects inbound rows only.
        values.put("in_out", message.isInbound() ? 1 : 0);
        values.put("read_or_not", message.isReadOrNot());
        values.put("sent_status", message.getSentStatus());
        values.put("opposite_uid", message.getOppositeUid());
        values.put("msg_ctime", message.getTimeString());
        values.put("msg_type", message.getMsgType());
        values.put("system_msg_type", message.getSubType());
        values.put("display_name", message.getDisplayName());
        values.put("head_url", message.getExtraDisplay());
        values.put("opposite_owner", message.getGroupId());
        values.put("display_msg", message.getDisplayMsg());
        values.put("display_msg_type", message.getDisplayMsgType());
        values.put("display_time", message.getFormattedTime());
        values.put("agree", message.getAgree());
        values.put("isgray", message.getExtraInt2());
        values.put("account", message.getAccount());
        values.put("display_img_type", message.getExtraFlag());
        values.put("is_parse", message.getExtraInt1());
        values.put("s_msg_id_2", message.getsMsgId2());
        values.put("cut_count", message.getCutCount());
        // has_pic is derived from isImageMessage and never read back into a message. It exists so
        // listPicMessages can filter image rows without parsing bodies.
        values.put("has_pic", message.isImageMessage() ? 1 : 0);
        values.put("xlarge_url", message.getSourceId());
        // xlarge_url and xlarge_size hold the source id and the message sequence. readMessage
        // reads them back into the same two fields.
        values.put("xlarge_size", message.getMessageSeq());
        values.put("raw_msg", message.getQuoteText());
        values.put("cfn_string", message.getContentTag());
        // The receipt fields are public fields on ChatMessage. receiptFlag goes to flag and
        // receiptId to receipt_unread_count; readMessage restores both.
        values.put("flag", message.receiptFlag);
        values.put("receipt_unread_count", message.receiptId);
        values.put("follow_users", message.getFollowUid());
        return values;
    }

    /**
     * Static variant with the same body rule and mapping as toContentValues, but it leaves out
     * msg_sub_id, s_msg_id_2, cut_count, has_pic, xlarge_url, xlarge_size, raw_msg, cfn_string,
     * flag and receipt_unread_count. An update built from these values leaves those columns as
     * they are; an insert built from them leaves them unset.
     */
    public static ContentValues toBriefValues(final ChatMessage message) {
        ContentValues values = new ContentValues();
        if (message.getDisplayMsgType() == 8) {
            values.put("msg_body", message.getAudioObject().toXml());
        } else if (message.getDisplayMsgType() == 7) {
            values.put("msg_body", message.getAudioObject().toXml());
        } else if (message.getDisplayMsgType() == 9) {
            values.put("msg_body", message.getAudioObject().toXml());
        } else {
            values.put("msg_body", message.getMsgBody());
        }

        values.put("base_msg_id", message.getBaseMessageId());
        values.put("msg_id", message.getMessageId());
        values.put("msg_key_one", message.getMsgKeyOne());
        values.put("msg_key_two", message.getExtraInfo());
        values.put("thumbnail_url", message.getMediaPath());
        values.put("in_out", message.isInbound() ? 1 : 0);
        values.put("read_or_not", message.isReadOrNot());
        values.put("sent_status", message.getSentStatus());
        values.put("opposite_uid", message.getOppositeUid());
        values.put("msg_ctime", message.getTimeString());
        values.put("msg_type", message.getMsgType());
        values.put("system_msg_type", message.getSubType());
        values.put("display_name", message.getDisplayName());
        values.put("head_url", message.getExtraDisplay());
        values.put("opposite_owner", message.getGroupId());
        values.put("display_msg", message.getDisplayMsg());
        values.put("display_msg_type", message.getDisplayMsgType());
        values.put("display_time", message.getFormattedTime());
        values.put("agree", message.getAgree());
        values.put("isgray", message.getExtraInt2());
        values.put("account", message.getAccount());
        values.put("display_img_type", message.getExtraFlag());
        values.put("is_parse", message.getExtraInt1());
        values.put("follow_users", message.getFollowUid());
        return values;
    }

    /**
     * Builds a partial message holding only the local media path, the opposite uid, the base id,
     * the server message id and the sub id. Every other field keeps its ChatMessage default.
     */
    public static ChatMessage fromSource(final ChatInformation chatinfo) {
        ChatMessage message = new ChatMessage();
        message.setMediaPath(chatinfo.getLocalPath());
        message.setOppositeUid(chatinfo.getOppositeUid());
        message.setBaseMessageId(chatinfo.getBaseMsgId());
        message.setMessageId(chatinfo.getServerMsgId());
        message.setSubId(chatinfo.getSubId());
        return message;
    }

    /**
     * Reads the row the cursor is already positioned on and never moves the cursor, so callers
     * must position it first, as getLatestKey and getNewestSent do with moveToFirst. Returns null
     * only when the cursor is null or has no rows.
     */
    protected ChatMessage readMessage(final Cursor cursor) {
        ChatMessage message = null;

        if (cursor != null && cursor.getCount() > 0) {
            message = new ChatMessage();
            message.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
            message.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
            message.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
            message.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
            message.setExtraInfo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
            message.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
            message.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
            message.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
            // Both flags treat only the value 1 as true; any other stored value reads as outbound
            // or unread.
            message.setInbound(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
            message.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
            message.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
            message.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
            message.setTimeString(cursor.getString(cursor.getColumnIndex("msg_ctime")));
            message.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
            message.setSubType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
            message.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
            message.setExtraDisplay(cursor.getString(cursor.getColumnIndex("head_url")));
            message.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
            message.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
            message.setDisplayMsgType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
            message.setFormattedTime(cursor.getString(cursor.getColumnIndex("display_time")));
            message.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
            message.setExtraInt2(cursor.getInt(cursor.getColumnIndex("isgray")));
            message.setAccount(cursor.getString(cursor.getColumnIndex("account")));
            message.setExtraFlag(cursor.getInt(cursor.getColumnIndex("display_img_type")));
            message.setExtraInt1(cursor.getInt(cursor.getColumnIndex("is_parse")));
            message.setsMsgId2(cursor.getLong(cursor.getColumnIndex("s_msg_id_2")));
            message.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
            message.setSourceId(cursor.getString(cursor.getColumnIndex("xlarge_url")));
            message.setMessageSeq(cursor.getLong(cursor.getColumnIndex("xlarge_size")));
            message.setQuoteText(cursor.getString(cursor.getColumnIndex("raw_msg")));
            message.setContentTag(cursor.getString(cursor.getColumnIndex("cfn_string")));
            message.receiptFlag = cursor.getLong(cursor.getColumnIndex("flag"));
            message.receiptId = cursor.getInt(cursor.getColumnIndex("receipt_unread_count"));

            // The body is re-parsed into a typed object by display type: 7 to 9 as audio, 13 to 15
            // as a ShareMessage, 27 to 29 as ShareContent (also stored through setShareMessage),
            // 33 and 34 as an OATask, and 52 as a BoothCard. Bodies of any other type stay plain
            // strings.
            if (message.getDisplayMsgType() == 8) {
                message.setAudioObject(AudioObject.parse(message.getMsgBody()));
            } else if (message.getDisplayMsgType() == 7) {
                message.setAudioObject(AudioObject.parse(message.getMsgBody()));
            } else if (message.getDisplayMsgType() == 9) {
                message.setAudioObject(AudioObject.parse(message.getMsgBody()));
            }

            if (message.getDisplayMsgType() == 14
                    || message.getDisplayMsgType() == 13
                    || message.getDisplayMsgType() == 15) {
                message.setShareMessage(ShareMessage.parse(message.getMsgBody()));
            }

            if (message.getDisplayMsgType() == 28
                    || message.getDisplayMsgType() == 27
                    || message.getDisplayMsgType() == 29) {
                String shareObject = message.getMsgBody();
                ShareContent shareContent = ShareContent.parse(shareObject);
                message.setShareMessage(shareContent);
            }

            if (message.getDisplayMsgType() == 34
                    || message.getDisplayMsgType() == 33) {
                OATask task = OATask.parse(message.getMsgBody());
                message.setTask(task);
            }

            if (message.getDisplayMsgType() == 52) {
                BoothCard item = BoothCard.parse(message.getMsgBody());
                message.setBoothCard(item);
            }

            // The file entity's task id is copied onto the public taskId field; removeBoothCards
            // later matches booth-card rows by this value.
            if (message.getFileEntity() != null) {
                message.taskId = message.getFileEntity().getTaskId();
            }

            // follow_users is read after the type parsing, so the parsers above see the message
            // without its follow list.
            message.setFollowUid(cursor.getString(cursor.getColumnIndex("follow_users")));

            // Transfer-type messages have getTextParsed called while the row is loaded; its return
            // value is not kept here.
            if (message.isTransferType()) {
                message.getTextParsed();
            }

            // For system sub type 70 a hint is looked up from the dynamic configuration using the
            // body and the direction, and stored as the content key. getNewestSent leaves these
            // rows out of its search.
            if (message.getSubType() == 70) {
                final String hint = DynamicConfigLogic.getInstance().getRiskHint(message.getMsgBody(),
                        message.isInbound());
                message.setContentKey(hint);
            }
        }

        return message;
    }

    /**
     * Static reader that, unlike readMessage, does not check the cursor for null or empty and
     * reads only the SUMMARY_COLUMNS set. It skips sub id, cut count, receipt and source fields,
     * booth-card parsing, the taskId copy and the risk hint, but keeps the audio, share, task and
     * transfer handling.
     */
    public static ChatMessage readFullMessage(final Cursor cursor) {
        ChatMessage message = new ChatMessage();
        message.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
        message.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
        message.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
        message.setExtraInfo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
        message.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        message.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        message.setInbound(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
        message.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
        message.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
        message.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
        message.setTimeString(cursor.getString(cursor.getColumnIndex("msg_ctime")));
        message.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
        message.setSubType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
        message.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        message.setExtraDisplay(cursor.getString(cursor.getColumnIndex("head_url")));
        message.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
        message.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
        message.setDisplayMsgType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
        message.setFormattedTime(cursor.getString(cursor.getColumnIndex("display_time")));
        message.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
        message.setExtraInt2(cursor.getInt(cursor.getColumnIndex("isgray")));
        message.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        message.setExtraFlag(cursor.getInt(cursor.getColumnIndex("display_img_type")));
        message.setExtraInt1(cursor.getInt(cursor.getColumnIndex("is_parse")));

        if (message.getDisplayMsgType() == 8) {
            message.setAudioObject(AudioObject.parse(message.getMsgBody()));
        } else if (message.getDisplayMsgType() == 7) {
            message.setAudioObject(AudioObject.parse(message.getMsgBody()));
        } else if (message.getDisplayMsgType() == 9) {
            message.setAudioObject(AudioObject.parse(message.getMsgBody()));
        }

        if (message.getDisplayMsgType() == 14
                    || message.getDisplayMsgType() == 13
                    || message.getDisplayMsgType() == 15) {
            message.setShareMessage(ShareMessage.parse(message.getMsgBody()));
        }

        if (message.getDisplayMsgType() == 28
                || message.getDisplayMsgType() == 27
                || message.getDisplayMsgType() == 29) {
            String shareObject = message.getMsgBody();
            ShareContent shareContent = ShareContent.parse(shareObject);
            message.setShareMessage(shareContent);
        }

        if (message.getDisplayMsgType() == 34
                || message.getDisplayMsgType() == 33) {
            OATask task = OATask.parse(message.getMsgBody());
            message.setTask(task);
        }

        message.setFollowUid(cursor.getString(cursor.getColumnIndex("follow_users")));

        if (message.isTransferType()) {
            message.getTextParsed();
        }

        return message;
    }

    /**
     * Used by the base class as the projection for its own queries; see MESSAGE_COLUMNS for what
     * readMessage needs from it.
     */
    @Override
    protected String[] getColumns() {
        return MESSAGE_COLUMNS;
    }

    @Override
    protected String getTableName() {
        return "message";
    }

    /**
     * 获取某对话下最后发送的一条消息
     */
    public List<ChatMessage> listLatestByUser(final long uid, final int subType) {
        // Wraps getNewestSent so callers always get a list: empty when nothing is found or the
        // type is not handled, otherwise one element.
        ChatMessage message = getNewestSent(uid, subType);
        List<ChatMessage> messages = new ArrayList<>();

        if (message != null) {
            messages.add(message);
        }

        return messages;
    }

    public List<ChatMessage> listPicMessages(final long uid, final int subType) {
        // Image rows of one conversation, excluding sent status 7 as getNewestSent also does,
        // ordered oldest first by the key triple. The subType argument is compared with msg_type,
        // not system_msg_type.
        Cursor cursor = rawQuery("select * from message where opposite_uid= ? and msg_type=? " +
                "and sent_status<> 7 and has_pic=1 order by msg_key_one,msg_sub_id,cut_count",
                new String[] {String.valueOf(uid), String.valueOf(subType)});
        // finally closes the cursor even when toList throws; the list is fully built before the
        // close.
        try {
            return toList(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    @NonNull
    public List<ChatMessage> listMainMessages(final long uid) {
        List<ChatMessage> messages = new ArrayList<>();
        // Selects the three message types also handled by getNewestSent: 1, 4 and 7. The
        // placeholders are filled in the order uid, 1, 4, 7.
        String selection = "opposite_uid=? and (msg_type=? or msg_type=? or msg_type=?)";
        Cursor cursor = queryColumns(LIST_COLUMNS, selection,
                new String[] {String.valueOf(uid), String.valueOf(1),
                        String.valueOf(4), String.valueOf(7)});

        // A null cursor yields Collections.emptyList(), which is immutable, while the normal path
        // returns a mutable ArrayList. Callers that add to the result must allow for both.
        if (null != cursor) {
            while (cursor.moveToNext()) {
                ChatMessage message = new ChatMessage();
                message.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
                message.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
                message.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                message.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
                message.setTimeString(cursor.getString(cursor.getColumnIndex("msg_ctime")));
                // in_out is read as a long here and as an int elsewhere; only the comparison with
                // 1 matters, so both give the same direction.
                message.setInbound(cursor.getLong(cursor.getColumnIndex("in_out")) == 1);
                message.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
                message.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
                messages.add(message);
            }
            cursor.close();
        } else {
            messages = Collections.emptyList();
        }
        return messages;
    }

    public boolean hasTodoAndNotify(final long uid) {
        // Any type-7 row in the conversation counts; the table holds no per-message state for this
        // check.
        boolean hasTodo = exists("opposite_uid=? and msg_type=? ",
                new String[] {String.valueOf(uid), String.valueOf(7)});

        // One of the two UI events is sent on every call: 27 when type-7 rows exist, 28 when they
        // do not. Listeners therefore also hear about the empty case.
        if (hasTodo) {
            UIEvent.getInstance().sendEvent(27);
        } else {
            UIEvent.getInstance().sendEvent(28);
        }

        return hasTodo;
    }

    public List<ChatMessage> findByIds(final String ids, final int count) {
        net.sqlcipher.Cursor cursor = null;
        // ids is placed into the IN clause as-is, so the caller must pass a comma-separated list
        // of numeric row ids; for example, "3,5,9" yields "_id in (3,5,9)". The results come back
        // ordered oldest first by the key triple.
        String sql = "select * from " + "message" + " where _id in (" + ids + ")" +
                " order by msg_key_one,msg_sub_id,cut_count";

        try {
            // If rawQuery throws, the error is logged and cursor stays null. toList then receives
            // null, and the close in finally still runs.
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e("MessageDBUtil", "findMessageByIds-rawQuery");
        }

        try {
            return toList(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * 重置发送状态
     */
    public void resetSendingStatus() {
        // Inbound rows whose status is not 1, 5, 6 or 7 go back to 0; then every inbound row in
        // status 5 becomes 6. For example, statuses 2, 4, 5 and 6 end up as 0, 0, 6 and 6.
        execSql("update message set sent_status=0"
            + " where sent_status<>6"
            + " and sent_status<> 5"
            + " and sent_status<>1"
            + " and sent_status<> 7"
            + " and in_out=1"
        );

        execSql("update message set sent_status=6" +
                " where sent_status=5 and in_out=1");
    }

    /**
     * Unlike resetSendingStatus, this reset also spares status 4 and does not turn 5 into 6.
     * Inbound rows in 4 or 5 keep their status and are returned; for example, a row in 2 becomes 0
     * and is not listed, while rows in 4 and 5 are listed unchanged.
     */
    public List<ChatMessage> resetAndListPending() {
        // 首先重置状态
        execSql("update message set sent_status=0"
                + " where sent_status<>6"
                + " and sent_status<> 5"
                + " and sent_status<>4"
                + " and sent_status<>1"
                + " and sent_status<> 7"
                + " and in_out=1"
        );

        Cursor cursor = rawQuery("select * from message where (sent_status=4"
                + " or sent_status=5) and in_out=1", (String[]) null);
        try {
            return toList(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * 状态为5的消息标记为6，其余重置为0
     */
    public boolean updateSentStatus(final long databaseId, final int status) {
        // Applies the same 5 to 6 rule that resetSendingStatus applies in bulk: status 5 is stored
        // as 6, and any other value, such as 3, is stored as 0. The row is matched by its _id.
        ContentValues values = new ContentValues();

        if (status == 5) {
            values.put("sent_status", 6);
        } else {
            values.put("sent_status", 0);
        }

        return updateByColumn(values, "_id", String.valueOf(databaseId));
    }

    /**
     * 查找msgType类型消息最后一条消息的msgKeyOne
     */
    public long getLatestKey(final long uid, final int msgType) {
        Cursor cursor = null;
        // uid and msgType are written into the SQL as numbers. Only inbound rows count, and
        // descending order on the key triple and then _id makes LIMIT 1 pick the newest row.
        String sql = "select * from " + "message"
                        + " where opposite_uid=" + uid
                        + " and msg_type=" + msgType
                        + " and in_out=1"
                        + " order by msg_key_one desc, msg_sub_id desc, cut_count desc, _id desc"
                        + " limit 1";
        // Stays 0 when no row matches or the query throws, so callers cannot tell those two cases
        // from a stored key of 0.
        long keyOne = 0;

        try {
            cursor = getDatabase().rawQuery(sql, null);

            // moveToFirst is required before readMessage, which reads whatever row the cursor is
            // on.
            if (cursor != null && cursor.moveToFirst()) {
                ChatMessage message = readMessage(cursor);
                keyOne = message.getMsgKeyOne();
            }
        } catch (Exception e) {
            LogUtil.e("MessageDBUtil", "findMessageByIds-rawQuery");
        } finally {
            closeCursor(cursor);
        }

        return keyOne;
    }

    /**
     * 查找msgType类型消息最近的一条消息，无论消息方向
     */
    public ChatMessage getNewestSent(final long uid, final int msgType) {
        Cursor cursor = null;
        ChatMessage message = null;

        // Types 1 and 4 are searched together, so asking for either returns the newest row of both
        // kinds; type 7 is searched alone, and any other type returns null without a query. Both
        // searches skip sent status 7 and system sub type 70, and both order newest first with
        // LIMIT 1.
        if (msgType == 1
                || msgType == 4) {
            String sql = "select * from message where opposite_uid=? and sent_status<>7"
                    + " and (msg_type=?  or msg_type=?) and system_msg_type<>?"
                    + " order by msg_key_one desc, msg_sub_id desc, cut_count desc, _id desc"
                    + " limit 1";

            try {
                // The arguments fill the four placeholders in order: uid, type 1, type 4, and sub
                // type 70 to exclude.
                cursor = getDatabase().rawQuery(sql, new String[] {Long.toString(uid),
                        String.valueOf(1),
                        String.valueOf(4),
                        String.valueOf(70)
                });

                if (cursor != null && cursor.moveToFirst()) {
                    message = readMessage(cursor);
                }
            } catch (Exception e) {
                LogUtil.e("MessageDBUtil", "getMessageSendNewest-rawQuery");
            } finally {
                closeCursor(cursor);
            }
        }
        else if (msgType == 7) {
            // Here the uid is written into the SQL text, while the type and the excluded sub type
            // 70 are bound as arguments.
            String sql = "select * from " + "message"
                    + " where opposite_uid=" + uid
                    + " and sent_status<>7"
                    + " and msg_type=? and system_msg_type<>?"
                    + " order by msg_key_one desc, msg_sub_id desc, cut_count desc, _id desc"
                    + " limit 1";

            try {
                cursor = getDatabase().rawQuery(sql, new String[] {String.valueOf(msgType), String.valueOf(70)});

                if (cursor != null && cursor.moveToFirst()) {
                    message = readMessage(cursor);
                }
            } catch (Exception e) {
                LogUtil.e("MessageDBUtil", "getMessageSendNewest-rawQuery");
            } finally {
                closeCursor(cursor);
            }
        }

        return message;
    }

    /**
     * 得到比keyOne大的消息数量
     */
    public int countAfterKey(final long uid, final long keyOne, final int msgType) {
        Cursor cursor = null;
        // Counts rows of one type and conversation in both directions whose key is strictly
        // greater than keyOne. For example, keys 10, 12 and 15 with keyOne 12 give 1. The count
        // comes from getCount on a select * cursor.
        String sql = "select * from " + "message"
                + " where opposite_uid=" + uid
                + " and msg_type=" + msgType
                + " and msg_key_one>" + keyOne
                + " ";
        int num = 0;

        try {
            // If the query throws, the error is logged and num stays 0, the same result as having
            // no newer rows.
            cursor = getDatabase().rawQuery(sql, null);

            if (cursor != null) {
                num = cursor.getCount();
            }
        } catch (Exception e) {
            LogUtil.e("MessageDBUtil", "findMessageByIds-rawQuery");
        } finally {
            closeCursor(cursor);
        }

        return num;
    }

    /**
     * 得到keyOne的消息数量
     */
    public int countByKey(final long keyOne, final long uid) {
        // The uid argument is compared with opposite_owner, the column that toContentValues fills
        // from getGroupId, not with opposite_uid. Note the parameter order: keyOne comes first.
        Cursor cursor = queryColumns(new String[] {"_id"}, "opposite_owner=? and msg_key_one=?",
                new String[] {String.valueOf(uid), String.valueOf(keyOne)});
        int result = 0;

        if (cursor != null) {
            result = cursor.getCount();
        }

        closeCursor(cursor);
        return result;
    }

    public long getMaxTodoKey() {
        Cursor cursor = null;
        long key = 0;

        try {
            // The maximum is taken over type-7 rows in every conversation. Without the early
            // return on failure, cursor would stay null and only the null check below would guard
            // it.
            cursor = getDatabase().rawQuery("select max(msg_key_one) as mid from message where msg_type=7 ", null);
        } catch (Exception e) {
            LogUtil.e("MessageDBUtil", "findMessageByIds-rawQuery");
            return key;
        }

        try {
            // An aggregate query returns one row even with no matching rows, so the count check
            // only guards against a null or empty cursor, not against the max being NULL.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                key = cursor.getLong(0);
            }
        } finally {
            closeCursor(cursor);
        }

        return key;
    }

    public boolean hasSystemMessage(final long oppositeUid, final long keyOne, final int subType) {
        // LIMIT 1 and the single _id column make this an existence check on conversation, key and
        // system sub type together.
        Cursor cursor = queryColumns(new String[] {"_id"},
                "opposite_uid=? and msg_key_one=? and system_msg_type=? ",
                new String[] {String.valueOf(oppositeUid), String.valueOf(keyOne), String.valueOf(subType)},
                null, Integer.toString(1));

        if (cursor != null && cursor.getCount() > 0) {
            closeCursor(cursor);
            return true;
        }

        closeCursor(cursor);
        return false;
    }

    public boolean batchUpdateKeys(List<ChatMessage> messages) {
        // A null or empty list counts as success without touching the database.
        if (messages == null || messages.isEmpty()) {
            return true;
        }

        SQLiteDatabase db = null;

        try {
            db = getDatabase();
            // All updates share one transaction. If anything throws, setTransactionSuccessful is
            // never reached, endTransaction rolls back every update in the batch, and the method
            // returns false.
            db.beginTransaction();

            for (ChatMessage message : messages) {
                // Null entries are skipped, and the others still update.
                if (message != null) {
                    // Rows are matched on the same identity tuple findMessage uses, without
                    // msg_type: base id, message id, uid, ctime text, sub id, direction and cut
                    // count. Only the key, the second server id and the display type are
                    // rewritten.
                    final String sql = "UPDATE message SET msg_key_one=?, s_msg_id_2=?, display_msg_type=? "
                            + "WHERE base_msg_id=? AND msg_id=? AND opposite_uid=? AND msg_ctime=? "
                            + "AND msg_sub_id=? AND in_out=? AND cut_count=?";
                    // Statements are cached by their SQL text, so this statement is compiled once
                    // and then reused across calls and loop turns.
                    SQLiteStatement statement = statementCache.get(sql);

                    if (statement == null) {
                        statement = db.compileStatement(sql);
                        statementCache.put(sql, statement);
                    }

                    // Clearing the bindings first ensures no value bound for the previous message
                    // is left on the reused statement.
                    statement.clearBindings();

                    statement.bindLong(1, message.getMsgKeyOne());
                    statement.bindLong(2, message.getsMsgId2());
                    statement.bindLong(3, message.getDisplayMsgType());
                    statement.bindLong(4, message.getBaseMessageId());
                    statement.bindLong(5, message.getMessageId());
                    statement.bindLong(6, message.getOppositeUid());
                    // msg_ctime is bound as text because it is stored from getTimeString; the
                    // match needs the exact same string.
                    statement.bindString(7, message.getTimeString());
                    statement.bindLong(8, message.getSubId());
                    statement.bindLong(9, message.isInbound() ? 1 : 0);
                    statement.bindLong(10, message.getCutCount());

                    statement.executeUpdateDelete();
                }
            }

            db.setTransactionSuccessful();
        } catch (final Throwable t) {
            LogUtil.e("MessageDBUtil", t.getMessage());
            return false;
        } finally {
            // endTransaction runs only when a transaction is open, so a failure in getDatabase or
            // beginTransaction does not lead to an end call without a matching begin.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return true;
    }

    public void updateS2MsgId(final long messageId, final long s2MsgId) {
        ContentValues values = new ContentValues();
        values.put("s_msg_id_2", s2MsgId);
        // Matches by _id; the boolean from updateByColumn is not passed on to the caller.
        updateByColumn(values, "_id", String.valueOf(messageId));
    }

    /**
     * 删除最老的消息，保证消息数量在max范围内
     */
    public void trimOldest(final int max) {
        // count > max 只删除总数量大于max的条数（避免删除不必要的内容）
        execSql("delete from " + "message"
                + " where (select count(_id) from " + "message"
                + ")> " + max + " and "
                + "_id in (select _id from " + "message"
                + " order by msg_key_one desc limit (select count(_id) from " + "message"
                + ") offset " + max
                + ")");
    }

    //---------------------------------数据兼容代码----------------------------
    /**
     * 三种历史待办提醒原先当成文本类型塞到消息表中的，
     * 现在需要摘取这些消息的xml做待办类型显示，修复消息列表中的显示。
     * 处理 "%创建了一条新待办，请安装新版本查看。%" and "type"类型的待办数据
     */
    public void fixTodoMessages() {
        Cursor checkCursor = queryCursor(
                "display_msg like '%创建了一条新待办，请安装新版本查看。%' or "
                + "display_msg=? or display_msg=? or "
                + "display_msg=? or display_msg=? or "
                + "display_msg=? or display_msg=? ",
                new String[] {"你有一条新待办，请下载安装新版本。" + "http://im.app.example/upgrade/",
                "你有一个班车提醒，请下载安装新版本。" + "http://im.app.example/upgrade/",
                "你有一个待办提醒，请下载安装新版本。" + "http://im.app.example/upgrade/",
                "你有一条新待办，请下载安装新版本。" + "http://im.app.example/upgrade/" + "\n",
                "你有一个班车提醒，请下载安装新版本。" + "http://im.app.example/upgrade/" + "\n",
                "你有一个待办提醒，请下载安装新版本。" + "http://im.app.example/upgrade/" + "\n" }, null);
        // The rows are copied into the list before the cursor is closed, so the loop below works
        // without an open cursor.
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                if (message.getMsgType() == 7) {
                    if (!TextUtils.isEmpty(message.getMsgBody())) {
                        final XpMessage xpMessage = new XpMessage(message.getMsgBody());
                        JSONObject json = null;

                        try {
                            json = new JSONObject((String) xpMessage.getContent());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // 如果是之前的新版本3种待办提醒的规则，是无法解析
                        if (json == null) {
                            // The cached public account name is set on the message object only;
                            // the update below writes display_msg, msg_body and display_msg_type,
                            // not display_name.
                            PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedAccount(
                                    message.getOppositeUid());

                            if (publicAccount != null) {
                                message.setDisplayName(publicAccount.getName());
                            }

                            message.setMsgBody(message.getMsgBody());
                            message.setDisplayMsg(xpMessage.getDisplayMsg());
                            message.setDisplayMsgType(26);

                            ContentValues values = new ContentValues();
                            values.put("display_msg", message.getDisplayMsg());
                            values.put("msg_body", message.getMsgBody());
                            values.put("display_msg_type", message.getDisplayMsgType());
                            update(values, " _id=?", new String[] {
                                    String.valueOf(message.getMsgId())});
                        } else {
                            // The row is rewritten only when OATask.fromJson returns a task and
                            // the application context exists; otherwise it is left as it was.
                            OATask task = OATask.fromJson(json);

                            if (task != null && HiApplication.context != null) {
                                final String name = json.optString("editor_name");
                                // optInt yields 0 when "type" is absent, and 0 then goes through
                                // the editor-name branch unless it equals one of the three listed
                                // operation values.
                                final int type = json.optInt("type");

                                // Finished, deadline and remind notices show "[operation]:title"
                                // without an editor. Other operations are prefixed with the
                                // editor's display name, as in "name[operation]:title".
                                if (type == OperationType.AllFINISHED.getValue()
                                        || type == OperationType.DEADLINE.getValue()
                                        || type == OperationType.REMIND.getValue()) {
                                    message.setDisplayMsg("[" + OperationType.getStringValue(type) + "]:"
                                            + task.title);
                                } else {
                                    message.setDisplayMsg(OATask.getEditorDisplayName(name) + "["
                                            + OperationType.getStringValue(type) + "]:"
                                            + task.title);
                                }

                                ContentValues values = new ContentValues();
                                values.put("display_msg", message.getDisplayMsg());
                                // The stored body becomes the inner content string of the
                                // XpMessage, not the original wrapped body.
                                values.put("msg_body", (String) xpMessage.getContent());
                                values.put("display_msg_type", 35);
                                update(values, " _id=?", new String[] {
                                        String.valueOf(message.getMsgId())});
                            }
                        }
                    }
                } else if (message.getMsgType() == 1) {
                    if (!TextUtils.isEmpty(message.getMsgBody())) {
                        final String body = message.getMsgBody();
                        OATask task = OATask.parse(body);

                        if (!TextUtils.isEmpty(task.title)) {
                            if (message.isInbound()) {
                                message.setDisplayMsg("[" + HiApplication.context.getResources().getString(R.string.conv_todo)
                                        + "]:" + task.title);
                                message.setDisplayMsgType(34);
                            } else {
                                message.setDisplayMsg("[" + HiApplication.context.getResources().getString(R.string.conv_todo)
                                        + "]:" + task.title);
                                message.setDisplayMsgType(33);
                            }

                            ContentValues values = new ContentValues();
                            values.put("display_msg", message.getDisplayMsg());
                            values.put("msg_body", body);
                            values.put("display_msg_type", message.getDisplayMsgType());
                            update(values, " _id=? ", new String[] {
                                    String.valueOf(message.getMsgId())});
                        } else {
                            deleteById(message.getMsgId());
                        }
                    } else {
                        deleteById(message.getMsgId());
                    }
                }
            }
        }
    }

    /**
     * 处理 "%我发起了网络电话，暂时仅支持手机端，请在手机端升级最新版本%" and "type"类型的话单数据
     */
    public void fixCallMessages() {
        // Finds legacy call notices by either of two LIKE patterns on the display text. The
        // argument array is empty because the patterns are inline.
        Cursor checkCursor = queryCursor(
                "display_msg like '%我发起了网络电话，暂时仅支持手机端，请在手机端升级最新版本%' or "
                + "display_msg like '%Internet calling is availavble for mobile devices only, please upgrade the version%' ",
                new String[] {}, null);
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                if (message.getMsgType() == 1) {
                    if (!TextUtils.isEmpty(message.getMsgBody())) {
                        // parseCallLogParams yields a string split on "-": inbound rows keep the
                        // first part, outbound rows the second. For example, "a-b" gives "a"
                        // inbound and "b" outbound, while "a" gives "" outbound. An empty result
                        // deletes the row.
                        final String camInfo = VoiceCallLogger.parseCallLogParams(message.getMsgBody());

                        if (!TextUtils.isEmpty(camInfo)) {
                            final String[] infos = camInfo.split("-");
                            // System sub type 7 is one of the three sub types queryKeys includes
                            // (0, 7 and 8), so repaired call rows appear in key paging.
                            message.setSubType(7);

                            if (message.isInbound()) {
                                // Sent status is set only on the message object; the values
                                // written below carry display text, body, display type and sub
                                // type, not sent_status.
                                message.setSentStatus(1);
                                message.setDisplayMsgType(39);
                                message.setDisplayMsg(infos[0]);
                                message.setMsgBody(infos[0]);
                            } else {
                                message.setDisplayMsgType(40);
                                message.setDisplayMsg(infos.length > 1 ? infos[1] : "");
                                message.setMsgBody(infos.length > 1 ? infos[1] : "");
                                message.setSentStatus(-1);
                            }

                            ContentValues values = new ContentValues();
                            values.put("display_msg", message.getDisplayMsg());
                            values.put("msg_body", message.getMsgBody());
                            values.put("display_msg_type", message.getDisplayMsgType());
                            values.put("system_msg_type", message.getSubType());
                            update(values, " _id=? ",
                                    new String[] {String.valueOf(message.getMsgId())});
                        } else {
                            deleteById(message.getMsgId());
                        }
                    } else {
                        deleteById(message.getMsgId());
                    }
                }
            }
        }
    }

    /**
     * 处理升级提示类型的视频消息数据
     */
    public void fixVideoMessages() {
        // Matches upgrade-prompt video rows in both URL schemes, excluding type 7. Every matched
        // row is deleted; rows of display type 7 are first logged with their display name.
        Cursor checkCursor = queryCursor(
                "(display_msg like '%http://im.app.example/upgrade?t=video%'" +
                        "  OR display_msg like '%https://im.app.example/upgrade?t=video%' ) AND "
                        + "msg_type <> ? ", new String[] { String.valueOf(7) }, null);
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                if (message.getDisplayMsgType() == 7) {
                    LogUtil.d("video_conflict_issue", "public account id->" + message.getDisplayName());
                }

                deleteById(message.getMsgId());
            }
        }
    }

    /**
     * 处理 "%请到邮箱客户端查看%" 类型的邮件新信消息数据
     */
    public void fixEmailMessages() {
        // Only type-7 rows among the matches are handled, and nothing is deleted. An unreadable
        // JSON body becomes display type 26 as in fixTodoMessages; a parsed one becomes display
        // type 47 with the mail subject shown and the inner content stored.
        Cursor checkCursor = queryCursor(
                "display_msg like '%请到邮箱客户端查看%' ",
                new String[] {}, null);
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                if (message.getMsgType() == 7) {
                    if (!TextUtils.isEmpty(message.getMsgBody())) {
                        final XpMessage xpMessage = new XpMessage(message.getMsgBody());
                        JSONObject json = null;

                        try {
                            json = new JSONObject((String) xpMessage.getContent());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // 如果是之前的新版本3种待办提醒的规则，是无法解析
                        if (json == null) {
                            message.setMsgBody(message.getMsgBody());
                            message.setDisplayMsg(xpMessage.getDisplayMsg());
                            message.setDisplayMsgType(26);

                            ContentValues values = new ContentValues();
                            values.put("display_msg", message.getDisplayMsg());
                            values.put("msg_body", message.getMsgBody());
                            values.put("display_msg_type", message.getDisplayMsgType());
                            update(values, " _id=?", new String[] {
                                    String.valueOf(message.getMsgId())});
                        } else {
                            // The parsed JSON is serialized again with toString so EmailMsgNotify
                            // can read it from a string.
                            EmailMsgNotify emailMsgNotify = EmailMsgNotify.fromJson(json.toString());

                            // No update happens when fromJson returns null or the application
                            // context is missing, so the row keeps its legacy text.
                            if (emailMsgNotify != null && HiApplication.context != null) {
                                message.setDisplayMsg(emailMsgNotify.getSubject());
                                message.setMsgBody((String) xpMessage.getContent());
                                message.setDisplayMsgType(47);

                                ContentValues values = new ContentValues();
                                values.put("display_msg", message.getDisplayMsg());
                                values.put("msg_body", (String) xpMessage.getContent());
                                values.put("display_msg_type", 47);
                                update(values, " _id=?", new String[] {
                                        String.valueOf(message.getMsgId())});
                            }
                        }
                    }
                }
            }
        }
    }

    public void removeLuckyMoneyMsgs() {
        // Each row whose display text contains the given upgrade pattern is loaded and then
        // deleted one at a time by _id.
        Cursor checkCursor = queryCursor(
                "display_msg like '%im.app.example/upgrade?t=luckymoney%' ",
                new String[] {}, null);
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                deleteById(message.getMsgId());
            }
        }
    }

    public void removeNameCardMsgs() {
        // Same load-then-delete-by-_id pattern as removeLuckyMoneyMsgs, keyed on a different
        // upgrade marker in the display text.
        Cursor checkCursor = queryCursor(
                "display_msg like '%im.app.example/upgrade?t=namecard%' ",
                new String[] {}, null);
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                deleteById(message.getMsgId());
            }
        }
    }

    public void removeGroupMsgs() {
        // Unlike the neighbouring cleanups, this one matches the marker in msg_body, not
        // display_msg.
        Cursor checkCursor = queryCursor(
                "msg_body like '%im.app.example/upgrade?t=groupmsg%' ",
                new String[] {}, null);
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                deleteById(message.getMsgId());
            }
        }
    }

    public void removeFaceMsgs() {
        // Matches bodies containing a face element whose id attribute is exactly one of the two
        // quoted values; each matched row is deleted by _id.
        Cursor checkCursor = queryCursor("msg_body LIKE '%<face %id=\"o2_\"%' OR "
                + "msg_body LIKE '%<face %id=\"o3_\"%'", new String[] {}, null);
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                deleteById(message.getMsgId());
            }
        }
    }

    public void removeFwVoiceMsgs() {
        // Same load-then-delete-by-_id pattern, keyed on another upgrade marker in the display
        // text.
        Cursor checkCursor = queryCursor(
                "display_msg like '%im.app.example/upgrade?t=fwvoice%' ",
                new String[] {}, null);
        List<ChatMessage> messages = toList(checkCursor);
        closeCursor(checkCursor);

        if (messages != null) {
            for (final ChatMessage message : messages) {
                deleteById(message.getMsgId());
            }
        }
    }

    /**
     * 处理收到撤回消息时，修改本地的displayMsg
     */
    public boolean updateRecalledMsg(final long key, final String msg, final int msgCode, final long uid) {
        // Rewrites display text and display type on every row sharing the key and conversation, so
        // all sub and cut rows of one message change together. Rows already at display type 23 are
        // skipped.
        ContentValues values = new ContentValues();
        values.put("display_msg", msg);
        values.put("display_msg_type", msgCode);
        LogUtil.i("MessageDBUtil", "updateRecalledMsg::");
        return update(values, "msg_key_one=? and opposite_uid=? and display_msg_type<>?",
                new String[] {String.valueOf(key), String.valueOf(uid), String.valueOf(23)});
    }
    //---------------------------------------------------------

    /**
     * 根据keyOne和会话uid查找消息
     */
    public ChatMessage getByKeyAndUser(final long key, final long uid) {
        // Returns the first row matched on key and conversation; when several rows share the key,
        // which one comes first is left to the base query's ordering.
        return findFirst("msg_key_one=? and opposite_uid=?",
                new String[] {String.valueOf(key), String.valueOf(uid)});
    }

    /**
     * 根据keyOne和会话uid查找消息列表
     */
    public List<ChatMessage> listByKeyAndUser(final long key, final long uid) {
        // Can return several rows, because rows sharing msg_key_one are told apart by msg_sub_id
        // and cut_count throughout this class.
        return queryList("msg_key_one=? and opposite_uid=?",
                new String[] {String.valueOf(key), String.valueOf(uid)}, null);
    }

    /**
     * 根据keyOne查找消息
     */
    public ChatMessage getByKey(final long key, final long s2Id) {
        // A positive s2Id narrows the match to the second server id. Otherwise the key alone is
        // used, across all conversations.
        if (s2Id > 0) {
            return findFirst("msg_key_one=? and s_msg_id_2=?",
                    new String[] {String.valueOf(key), String.valueOf(s2Id)});
        } else {
            return findFirst("msg_key_one=?",
                    new String[] {String.valueOf(key)});
        }
    }

    public ChatMessage findMessage(long baseId, long msgId, int msgSubId,
                               long uid, String msgCtime, boolean isInbound, int cutCount,
                               int msgType) {
        // Matches one row on the full identity tuple; the eight arguments follow the placeholder
        // order, with msgCtime bound as the exact stored text and direction as 1 or 0.
        String selection = " base_msg_id=? and msg_id=? and "
                + "msg_type=? and msg_sub_id=? and "
                + "opposite_uid=? and "
                + "cut_count=? and "
                + "msg_ctime=? and "
                + "in_out=?";
        String[] conditions = new String[] {String.valueOf(baseId), String.valueOf(msgId),
                String.valueOf(msgType), String.valueOf(msgSubId), String.valueOf(uid),
                String.valueOf(cutCount), msgCtime, String.valueOf(isInbound ? 1 : 0)};
        return findFirst(selection, conditions);
    }

    /**
     * 批量删除数据
     */
    public boolean deleteByKeys(final List<Long> keyOnes, final List<Long> uids) {
        // The lists are passed in the same order as the placeholders, key first and then uid.
        return deleteBatch("msg_key_one=? and opposite_uid=?", keyOnes, uids);
    }

    public boolean deleteBeforeKeys(final List<Long> keyOnes, final List<Long> uids) {
        // The placeholders put opposite_uid first here, so the lists are passed as uids, then
        // keys. Each pair deletes every row of that conversation with a key up to and including
        // the given one.
        return deleteBatch("opposite_uid=? and msg_key_one<=? ", uids, keyOnes);
    }

    public MessageKey getMessageKey(final long msgId) {
        MessageKey key = null;
        // Columns are read by position, so indexes 0 to 3 must follow this projection order. The
        // result is null when no row has that _id or the cursor is null.
        Cursor cursor = queryColumns(new String[] {
                "msg_key_one", "s_msg_id_2", "msg_sub_id", "cut_count"}, "_id=?",
                new String[] {Long.toString(msgId)}, null, Integer.toString(1));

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
     * 不包含当前消息的向前查找
     */
    public List<MessageKey> listKeysBefore(final long uid, final long startKey, final int startSubId, final int startCutId, final int max) {
        // Strictly older keys than the start point, newest first.
        return queryKeys(uid, true, true, startKey, startSubId, startCutId, max);
    }

    /**
     * 包含当前消息的向前查找
     */
    public List<MessageKey> listKeysBeforeInclusive(final long uid, final long startKey, final int startSubId, final int startCutId, final int max) {
        // Same as listKeysBefore, but the comparisons use <= so the start point is included.
        return queryKeys(uid, true, false, startKey, startSubId, startCutId, max);
    }

    /**
     * 不包含当前消息的向后查找
     */
    public List<MessageKey> listKeysAfter(final long uid, final long startKey, final int startSubId, final int startCutId, final int max) {
        // Strictly newer keys than the start point; queryKeys still returns them newest first.
        return queryKeys(uid, false, true, startKey, startSubId, startCutId, max);
    }

    /**
     * 包含当前消息的向后查找
     */
    public List<MessageKey> listKeysAfterInclusive(final long uid, final long startKey, final int startSubId, final int startCutId, final int max) {
        // Forward search with >= comparisons, so the start point is included.
        return queryKeys(uid, false, false, startKey, startSubId, startCutId, max);
    }

    /**
     * 向前或者向后查找
     * @param uid        会话uid
     * @param backward   true: 向前查找，false：向后查找
     * @param next       true: 不包含当前消息，false：包含当前消息
     * @param startKey   起始keyOne
     * @param startSubId 起始subId
     * @param startCutId 起始cutId
     * @param max        最大数量
     */
    private List<MessageKey> queryKeys(final long uid, final boolean backward, final boolean next,
                                        final long startKey, final int startSubId, final int startCutId,
                                        final int max) {
        String selection = "";
        String[] args;

        // Compares rows to the start point by key, then sub id, then cut count. Strictly before
        // (backward, next) means key < K, or key = K and sub < S, or key = K, sub = S and cut < C.
        // Non-strict modes swap in <= or >=. Only system sub types 0, 7 and 8 are included.
        selection += "opposite_uid=? and (system_msg_type=0 "
                + "or system_msg_type=7 " + "or system_msg_type=8) "
                + "and (("
                + "msg_key_one" + (backward ? next ? "<?" : "<=?" : next ? ">?" : ">=?") + ") or ("
                + "msg_key_one=? and "
                + "msg_sub_id" + (backward ? next ? "<?" : "<=?" : next ? ">?" : ">=?") + ") or ("
                + "msg_key_one =? and "
                + "msg_sub_id=? and "
                + "cut_count" + (backward ? next ? "<?" : "<=?" : next ? ">?" : ">=?") + "))";
        // The seven arguments follow the placeholder order: uid, then key, then key and sub, then
        // key, sub and cut.
        args = new String[] {Long.toString(uid),
                Long.toString(startKey),
                Long.toString(startKey), Long.toString(startSubId),
                Long.toString(startKey), Long.toString(startSubId), Long.toString(startCutId)};

        // Sorting toward the start point, descending backward and ascending forward, makes LIMIT
        // keep the rows nearest to it rather than the oldest or newest of the conversation.
        String sortOrder = "msg_key_one" + (backward ? " desc, " : " asc, ") + "msg_sub_id"
                + (backward ? " desc, " : " asc, ") + "cut_count" + (backward ? " desc, " : " asc, ")
                + "_id" + (backward ? " desc" : " asc");

        // Only the key and the second server id are fetched, so the returned keys leave msgSubId
        // and cutCount at their defaults.
        Cursor cursor = queryColumns(new String[] {"msg_key_one", "s_msg_id_2"}, selection, args, sortOrder, Integer.toString(max));
        List<MessageKey> keys;

        if (cursor != null) {
            keys = new ArrayList<>();
            // 向后查找时倒序读取，保证结果按时间倒序排列
            final boolean moved = backward ? cursor.moveToFirst() : cursor.moveToLast();

            if (moved) {
                do {
                    MessageKey key = new MessageKey();
                    key.msgKeyOne = cursor.getLong(0);
                    key.sMsgId2 = cursor.getLong(1);
                    keys.add(key);
                } while (backward ? cursor.moveToNext() : cursor.moveToPrevious());
            }

            cursor.close();
        } else {
            // A null cursor yields an immutable empty list; otherwise the list is a mutable
            // ArrayList.
            keys = Collections.emptyList();
        }

        return keys;
    }

    /**
     * 向上翻查找
     * @param uid           会话id
     * @param fromLatestKey 开始keyOne
     * @param cutOffKeyOne  截止keyOne
     * @param cutOffSubId   截止subId
     * @param cutOffCutId   截止cutId
     * @param max           最大总数
     * @param inclusive     是否包含当前消息
     * @return 消息list
     */
    public List<ChatMessage> listMessagesBefore(final long uid, final long fromLatestKey,
                                                final long cutOffKeyOne, final int cutOffSubId, final int cutOffCutId, final int max, final boolean inclusive) {
        // from2 and from3 are passed as 0 because the backward branch of queryMessages uses only
        // from1, as a lower bound on the key.
        return queryMessages(uid, true, fromLatestKey, 0, 0, cutOffKeyOne, cutOffSubId, cutOffCutId, max, inclusive);
    }

    /**
     * 向下翻查找
     * @param uid             会话id
     * @param fromOldestKey   开始key
     * @param fromOldestSub   开始subId
     * @param fromOldestCut   开始cutId
     * @param cutOffKeyOne    截止keyOne
     * @param max             最大总数
     * @param inclusive       是否包含当前消息
     */
    public List<ChatMessage> listMessagesAfter(final long uid, final long fromOldestKey, final int fromOldestSub, final int fromOldestCut,
                                                final long cutOffKeyOne, final int max, final boolean inclusive) {
        // The cut-off sub and cut values are passed as 0 because the forward branch bounds the
        // upper end by key alone.
        return queryMessages(uid, false, fromOldestKey, fromOldestSub, fromOldestCut, cutOffKeyOne, 0, 0, max, inclusive);
    }

    /**
     * 查询指定条件消息数据
     * @param uid           会话id
     * @param backward      向上/向下查找
     * @param from1         起始keyOne
     * @param from2         起始subId
     * @param from3         起始cutId
     * @param cutOffKeyOne  截止keyOne
     * @param cutOffSubId   截止subId
     * @param cutOffCutId   截止cutId
     * @param max           最大总数
     * @param inclusive     是否包含当前消息（上下翻手势处理）
     */
    private List<ChatMessage> queryMessages(final long uid, final boolean backward, final long from1, final int from2, final int from3,
                                      final long cutOffKeyOne, final int cutOffSubId, final int cutOffCutId, final int max,
                                      final boolean inclusive) {
        StringBuilder builder = new StringBuilder();
        String selection;
        String[] args;
        // Only types 1 and 4 are paged. Backward mode bounds rows below by key >= from1 and above
        // by the cut-off triple; forward mode bounds them below by the start triple and above by
        // key <= cutOffKeyOne.
        builder.append("opposite_uid");
        builder.append("=? and (");
        builder.append("msg_type");
        builder.append("=");
        builder.append(1);
        builder.append(" or ");
        builder.append("msg_type");
        builder.append("=");
        builder.append(4);
        builder.append(") and (");
        builder.append("msg_key_one");
        // The lower bound: a plain key floor when backward, or, when forward, a triple comparison
        // where only the cut-count test changes with inclusive.
        if (backward) {
            builder.append(">=?");
        } else {
            builder.append(">?")
                    .append(" or (")
                    .append("msg_key_one")
                    .append("=? and ").append("msg_sub_id")
                    .append(">?) or (")
                    .append("msg_key_one")
                    .append("=? and ").append("msg_sub_id")
                    .append("=? and ")
                    .append("cut_count")
                    .append(inclusive ? ">=?)" : ">?)");
        }

        builder.append(") and (");
        builder.append("msg_key_one");
        // The upper bound: a triple comparison when backward, with inclusive switching only the
        // cut-count test to <=, or a plain key ceiling when forward.
        if (backward) {
            builder.append("<?")
                    .append(" or (")
                    .append("msg_key_one")
                    .append("=? and ").append("msg_sub_id")
                    .append("<?) or (")
                    .append("msg_key_one")
                    .append("=? and ").append("msg_sub_id")
                    .append("=? and ").append("cut_count")
                    .append(inclusive ? "<=?)" : "<?)");
        }else {
            builder.append("<=?");
        }
        builder.append(")");
        selection = builder.toString();
        // Both branches fill all eight placeholders in their order of appearance. For example,
        // backward with from1 100 and cut-off (120, 0, 0), not inclusive, matches keys 100 through
        // 119, newest first.
        args = new String[8];
        args[0] = Long.toString(uid);
        if (backward) {
            args[1] = Long.toString(from1);
            args[2] = Long.toString(cutOffKeyOne);
            args[3] = Long.toString(cutOffKeyOne);
            args[4] = Long.toString(cutOffSubId);
            args[5] = Long.toString(cutOffKeyOne);
            args[6] = Long.toString(cutOffSubId);
            args[7] = Long.toString(cutOffCutId);
        } else {
            args[1] = Long.toString(from1);
            args[2] = Long.toString(from1);
            args[3] = Long.toString(from2);
            args[4] = Long.toString(from1);
            args[5] = Long.toString(from2);
            args[6] = Long.toString(from3);
            args[7] = Long.toString(cutOffKeyOne);
        }

        // Descending backward and ascending forward, so the LIMIT keeps the rows nearest the
        // cut-off or start point; unlike queryKeys, forward results are not reversed.
        String sortOrder = "msg_key_one" + (backward ? " desc, " : " asc, ") + "msg_sub_id"
                + (backward ? " desc, " : " asc, ") + "cut_count" + (backward ? " desc, " : " asc, ")
                + "_id" + (backward ? " desc" : " asc");

        return queryList(selection, args, sortOrder, Integer.toString(max));
    }

    /**
     * 不包含截止消息的向前翻查找
     * @param uid        会话id
     * @param startKey   起始keyOne
     * @param cutOffKey  截止消息keyOne
     * @param max        最大数量
     * @return 结果集
     */
    public List<ChatMessage> listTodoInRange(final long uid, final long startKey, final long cutOffKey, final int max) {
        // Passes include = true: keys from startKey up to but not including cutOffKey, newest
        // first.
        return queryTodo(uid, true, startKey, cutOffKey, max);
    }

    /**
     * 包含截止消息的向后翻查找
     * @param uid        会话id
     * @param startKey   起始keyOne
     * @param cutOffKey  截止消息keyOne
     * @param max        最大数量
     * @return 结果集
     */
    public List<ChatMessage> listTodoFromKey(final long uid, final long startKey, final long cutOffKey, final int max) {
        // Passes include = false: keys after startKey up to and including cutOffKey, oldest first.
        return queryTodo(uid, false, startKey, cutOffKey, max);
    }

    /**
     * 查询带有待办的消息结果集
     * @param uid    会话id
     * @param rangeStart 起始
     * @param rangeEnd   截止
     * @param max    最大数量
     * @param include    开闭区间
     * @return 结果集
     */
    private List<ChatMessage> queryTodo(final long uid, final boolean include, final long rangeStart, final long rangeEnd, final int max) {
        // Type-7 rows except display type 74. include true gives the range [start, end) in
        // descending order, and false gives (start, end] in ascending order. For example, start 10
        // and end 20 give 19 down to 10, or 11 up to 20.
        String selection = "opposite_uid=? and display_msg_type!=74 and msg_type=7 and "
                + "msg_key_one" + (include ? ">=? and " : ">? and ")
                + "msg_key_one" + (include ? "<?" : "<=?");
        String[] args = new String[] {Long.toString(uid), Long.toString(rangeStart), Long.toString(rangeEnd)};
        String sortOrder = "msg_key_one" + (include ? " desc, " : " asc, ") + "msg_sub_id"
                + (include ? " desc, " : " asc, ") + "cut_count" + (include ? " desc, " : " asc, ")
                + "_id" + (include ? " desc" : " asc");
        return queryList(selection, args, sortOrder, Integer.toString(max));
    }

    /**
     * 更新字段
     */
    public boolean updateColumn(final long messageId, final String column, final String value) {
        ContentValues values = new ContentValues();
        // The column name is used as the ContentValues key, so it must be a real column; the value
        // is always stored as a string.
        values.put(column, value);
        return update(values, "_id=? ", new String[] {String.valueOf(messageId)});
    }

    /**
     * 根据 id 更新字段
     */
    public boolean updateById(final long messageId, final ContentValues values) {
        // Updates whatever columns the caller put in values, matched by _id.
        return update(values, "_id=? ", new String[] {String.valueOf(messageId)});
    }

    /**
     * 删除名片消息.
     */
    public void removeBoothCards(final List<ChatMessage> messages) {
        // Builds one argument pair per message and deletes them in one batch. A null list does
        // nothing.
        if (messages != null) {
            String where = "opposite_uid=? and display_msg_type=52 and msg_body like ? ";
            List<String[]> args = new ArrayList<>();

            for (final ChatMessage message : messages) {
                // Matches booth-card bodies by the taskId that readMessage copies from the file
                // entity; for example, taskId 42 gives the prefix <booth_card_file task_id="42"
                // followed by anything.
                final String likeStr = "<booth_card_file task_id=\"" + message.taskId + "\" %";
                final String[] arg = new String[] {String.valueOf(message.getOppositeUid()), likeStr};
                args.add(arg);
            }

            deleteBatch(where, args);
            // Logs the number of argument pairs built, not the number of rows deleted.
            LogUtil.d("MessageDBUtil", "---removeBoothCardByTaskId---" + args.size());
        }
    }

    public void cleanup() {
        // Releases the helper from the base class. This instance stays registered in instanceMap,
        // so forCurrentUser can still return it afterwards.
        getHelper().release();
    }
}
