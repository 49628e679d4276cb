/*
 * Maps ChatMessage objects to and from rows of the topic_message table, and wraps the queries the
 * app runs against that table. getInstance hands out one instance per current account id, cached
 * in the inherited instanceMap. toContentValues and parseCursor are the write and read halves of
 * the row mapping. parseCursor also rebuilds the typed payload (audio, share, task, file share or
 * booth card) from msg_body, chosen by display_msg_type. Ordering throughout follows msg_key_one,
 * then msg_sub_id, then cut_count, then _id; queryKeys and queryMessages page through a group
 * along that same composite order. Several maintenance methods find rows by fixed display or body
 * text, then rewrite those rows into typed messages or delete them.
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
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.call.VoiceCallLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class TopicMessageDBUtil extends BaseDBUtil<ChatMessage> {

    /**
     * Projection returned by getColumns. has_pic is written by toContentValues and used as a
     * filter by findPendingPictureMessages, but it is not in this list, so parseCursor never reads
     * it.
     */
    private static final String[] ALL_COLUMNS = new String[] {
            "_id", "base_msg_id", "msg_id", "msg_key_one", "msg_key_two", "msg_sub_id", "msg_body",
            "thumbnail_url", "in_out", "read_or_not", "sent_status", "opposite_uid", "msg_ctime",
            "msg_type", "system_msg_type", "display_name", "head_url", "opposite_owner",
            "display_msg", "display_msg_type", "display_time", "agree", "isgray", "account",
            "display_img_type", "is_parse", "share_object", "s_msg_id_2", "cut_count", "raw_msg",
            "xlarge_url", "xlarge_size", "cfn_string", "group_at_me", "flag", "receipt_unread_count", "group_at_me_2", "follow_users"
    };

    /**
     * The same seven columns form the WHERE clause of batchUpdateStatus. A list from
     * findKeysByGroupAndType therefore carries exactly the fields needed to match rows there.
     */
    private static final String[] KEY_COLUMNS = new String[] {
            "base_msg_id", "msg_id", "msg_sub_id", "opposite_uid", "msg_ctime", "opposite_owner", "cut_count"
    };

    @Override
    public ChatMessage toEntity(Cursor c) {
        // Delegates to parseCursor, so both read paths build the same object from the cursor's
        // current row.
        return parseCursor(c);
    }

    private TopicMessageDBUtil(String uid) {
        super(uid);
    }

    public static TopicMessageDBUtil getInstance() {
        TopicMessageDBUtil instance = null;
        // The account id forms the cache key. For example, id 12345 gives
        // "12345_TopicMessageDBUtil", so each account gets its own instance.
        String uid = String.valueOf(AccountManager.getInstance().getCurrentImid());
        if (uid != null && !uid.isEmpty()) {
            String key = uid + "_TopicMessageDBUtil";
            instance = (TopicMessageDBUtil) instanceMap.get(key);
            // Double-checked lookup: the map is read again under the class lock, so two threads
            // racing on a first call don't both construct and store an instance.
            if (instance == null) {
                synchronized (TopicMessageDBUtil.class) {
                    instance = (TopicMessageDBUtil) instanceMap.get(key);
                    if (instance == null) {
                        instance = new TopicMessageDBUtil(uid);
                        instanceMap.put(key, instance);
                    }
                }
            }
        }
        // The instance goes to checkInstance together with the uid and class label before it is
        // returned, whether or not the lookup found one.
        checkInstance(instance, uid, "TopicMessageDBUtil");
        return instance;
    }

    /**
     * Builds the full row for a message. _id is never set here. Several columns hold fields under
     * other names, for example msg_key_two from getExtraInfo, head_url from getExtraDisplay,
     * opposite_owner from getGroupId and xlarge_size from getMessageSeq; parseCursor reverses each
     * pairing.
     */
    public ContentValues toContentValues(ChatMessage cm) {
        ContentValues values = new ContentValues();
        // For codes 8, 7 and 9 the body stored is the audio object's XML instead of getMsgBody, so
        // getAudioObject must be non-null for those codes. parseCursor rebuilds the audio object
        // from this XML for the same three codes.
        if (cm.getMsgCode() == 8) {
            values.put("msg_body", cm.getAudioObject().toXml());
        } else if (cm.getMsgCode() == 7) {
            values.put("msg_body", cm.getAudioObject().toXml());
        } else if (cm.getMsgCode() == 9) {
            values.put("msg_body", cm.getAudioObject().toXml());
        } else {
            values.put("msg_body", cm.getMsgBody());
        }
        values.put("base_msg_id", cm.getBaseMessageId());
        values.put("msg_id", cm.getMessageId());
        values.put("msg_key_one", cm.getMsgKeyOne());
        values.put("msg_key_two", cm.getExtraInfo());
        values.put("msg_sub_id", cm.getSubId());
        values.put("thumbnail_url", cm.getMediaPath());
        // in_out and read_or_not are stored from booleans; parseCursor treats them as true only
        // when the stored integer equals 1.
        values.put("in_out", cm.isInbound());
        values.put("read_or_not", cm.isReadOrNot());
        values.put("sent_status", cm.getSentStatus());
        values.put("opposite_uid", cm.getOppositeUid());
        values.put("msg_ctime", cm.getTimeString());
        values.put("msg_type", cm.getMsgType());
        values.put("system_msg_type", cm.getSubType());
        values.put("display_name", cm.getDisplayName());
        values.put("head_url", cm.getExtraDisplay());
        values.put("opposite_owner", cm.getGroupId());
        values.put("display_msg", cm.getDisplayMsg());
        values.put("display_msg_type", cm.getMsgCode());
        values.put("display_time", cm.getFormattedTime());
        values.put("agree", cm.getAgree());
        values.put("isgray", cm.getExtraInt2());
        values.put("account", cm.getAccount());
        values.put("display_img_type", cm.getExtraFlag());
        values.put("is_parse", cm.getExtraInt1());
        values.put("s_msg_id_2", cm.getsMsgId2());
        values.put("cut_count", cm.getCutCount());
        values.put("raw_msg", cm.getQuoteText());
        // Derived 1/0 flag that findPendingPictureMessages filters on; no other code shown here
        // reads it back.
        values.put("has_pic", cm.isImageMessage() ? 1 : 0);
        values.put("xlarge_url", cm.getSourceId());
        values.put("xlarge_size", cm.getMessageSeq());
        values.put("cfn_string", cm.getContentTag());
        values.put("group_at_me", cm.isGroupAt() ? 1 : 0);
        values.put("group_at_me_2", cm.isGroupAt2() ? 1 : 0);
        // receiptFlag and receiptId are written to the flag and receipt_unread_count columns;
        // parseCursor reads them back from the same columns.
        values.put("flag", cm.receiptFlag);
        values.put("receipt_unread_count", cm.receiptId);
        values.put("follow_users", cm.getFollowUid());
        return values;
    }

    public ChatMessage parseCursor(Cursor c) {
        // A null cursor yields null. Otherwise the cursor is read at its current position and is
        // not moved or closed here.
        if (c == null) {
            return null;
        }
        ChatMessage cm = new ChatMessage();
        cm.setMsgId(c.getLong(c.getColumnIndex("_id")));
        cm.setBaseMessageId(c.getLong(c.getColumnIndex("base_msg_id")));
        cm.setMessageId(c.getLong(c.getColumnIndex("msg_id")));
        cm.setMsgKeyOne(c.getLong(c.getColumnIndex("msg_key_one")));
        cm.setExtraInfo(c.getString(c.getColumnIndex("msg_key_two")));
        cm.setSubId(c.getInt(c.getColumnIndex("msg_sub_id")));
        cm.setMsgBody(c.getString(c.getColumnIndex("msg_body")));
        cm.setMediaPath(c.getString(c.getColumnIndex("thumbnail_url")));
        cm.setInbound(c.getInt(c.getColumnIndex("in_out")) == 1);
        cm.setReadOrNot(c.getInt(c.getColumnIndex("read_or_not")) == 1);
        cm.setSentStatus(c.getInt(c.getColumnIndex("sent_status")));
        cm.setOppositeUid(c.getLong(c.getColumnIndex("opposite_uid")));
        cm.setTimeString(c.getString(c.getColumnIndex("msg_ctime")));
        cm.setMsgType(c.getInt(c.getColumnIndex("msg_type")));
        cm.setSubType(c.getInt(c.getColumnIndex("system_msg_type")));
        cm.setDisplayName(c.getString(c.getColumnIndex("display_name")));
        cm.setExtraDisplay(c.getString(c.getColumnIndex("head_url")));
        cm.setGroupId(c.getLong(c.getColumnIndex("opposite_owner")));
        cm.setDisplayMsg(c.getString(c.getColumnIndex("display_msg")));
        cm.setMsgCode(c.getInt(c.getColumnIndex("display_msg_type")));
        cm.setFormattedTime(c.getString(c.getColumnIndex("display_time")));
        cm.setAgree(c.getInt(c.getColumnIndex("agree")));
        cm.setExtraInt2(c.getInt(c.getColumnIndex("isgray")));
        cm.setAccount(c.getString(c.getColumnIndex("account")));
        cm.setExtraFlag(c.getInt(c.getColumnIndex("display_img_type")));
        cm.setExtraInt1(c.getInt(c.getColumnIndex("is_parse")));
        cm.setSMsgId2(c.getLong(c.getColumnIndex("s_msg_id_2")));
        cm.setCutCount(c.getInt(c.getColumnIndex("cut_count")));
        cm.setQuoteText(c.getString(c.getColumnIndex("raw_msg")));
        cm.setSourceId(c.getString(c.getColumnIndex("xlarge_url")));
        cm.setMessageSeq(c.getLong(c.getColumnIndex("xlarge_size")));
        cm.setContentTag(c.getString(c.getColumnIndex("cfn_string")));
        cm.setGroupAt(c.getInt(c.getColumnIndex("group_at_me")) == 1);
        cm.setGroupAt2(c.getInt(c.getColumnIndex("group_at_me_2")) == 1);
        cm.receiptFlag = c.getLong(c.getColumnIndex("flag"));
        cm.receiptId = c.getInt(c.getColumnIndex("receipt_unread_count"));
        // Chooses the payload parser from display_msg_type. The audio, share, share content, OA
        // task, file share and booth card branches each parse msg_body. Any other code leaves
        // msg_body as plain text with no typed payload.
        if (cm.getMsgCode() == 8) {
            cm.setAudioObject(AudioObject.parse(cm.getMsgBody()));
        } else if (cm.getMsgCode() == 7) {
            cm.setAudioObject(AudioObject.parse(cm.getMsgBody()));
        } else if (cm.getMsgCode() == 9) {
            cm.setAudioObject(AudioObject.parse(cm.getMsgBody()));
        } else if (cm.getMsgCode() == 15 || cm.getMsgCode() == 13 || cm.getMsgCode() == 14) {
            cm.setShareMessage(ShareMessage.parse(cm.getMsgBody()));
        } else if (cm.getMsgCode() == 29 || cm.getMsgCode() == 27 || cm.getMsgCode() == 28) {
            cm.setShareMessage(ShareContent.parse(cm.getMsgBody()));
        } else if (cm.getMsgCode() == 34 || cm.getMsgCode() == 33) {
            cm.setTask(OATask.parse(cm.getMsgBody()));
        } else if (cm.getMsgCode() == 38 || cm.getMsgCode() == 37) {
            cm.setFileShare(FShareFile.parse(cm.getMsgBody()));
        } else if (cm.getMsgCode() == 52) {
            cm.setFileEntity(BoothCard.parse(cm.getMsgBody()));
        }
        // When a file entity was set, for example the booth card parsed for code 52, its task id
        // is copied into taskId. removeBoothCards later uses that taskId to build its match
        // pattern.
        if (cm.getFileEntity() != null) {
            cm.taskId = cm.getFileEntity().getTaskId();
        }
        cm.setFollowUid(c.getString(c.getColumnIndex("follow_users")));

        // 系统消息类型70需要附加风险提示
        if (cm.getSubType() == 70) {
            // The hint is computed from the body and the inbound flag through DynamicConfigLogic.
            // It lands in contentKey on the object and is never written back to the table.
            cm.setContentKey(
                    DynamicConfigLogic.getInstance().getRiskHint(cm.getMsgBody(), cm.isInbound()));
        }

        return cm;
    }

    @Override
    protected String[] getColumns() {
        return ALL_COLUMNS;
    }

    @Override
    protected String getTableName() {
        return "topic_message";
    }

    public void updateSMsgId2(long msgId, long sMsgId2) {
        ContentValues values = new ContentValues();
        values.put("s_msg_id_2", sMsgId2);

        // Matches on the row's _id. The boolean result is only logged, not returned to the caller.
        boolean result = updateByColumn(values, "_id", String.valueOf(msgId));
        LogUtil.d("TopicMessageDBUtil", "DEBUGRECALLMSG::updateSMsgId2 " + result);
    }

    /**
     * 获取群内指定系统消息类型中最新的一条消息
     * 
     * @param gid
     * @return
     */
    public List<ChatMessage> findVisibleByGroup(long gid) {
        // Ten "= ?" alternatives on system_msg_type, all within one group. Because the limit is 1,
        // the returned list holds at most one message: the highest by msg_key_one, then
        // msg_sub_id, cut_count and _id.
        String selection = "opposite_owner" + "= ? and (" + "system_msg_type" + "= ? or "
                + "system_msg_type" + "= ? or " + "system_msg_type" + "= ? or "
                + "system_msg_type" + "= ? or " + "system_msg_type" + "= ? or "
                + "system_msg_type" + "= ? or " + "system_msg_type" + "= ? or "
                + "system_msg_type" + "= ? or " + "system_msg_type" + "= ? or "
                + "system_msg_type" + "= ? )";
        // Arguments follow placeholder order: the group id first, then the ten type values.
        String[] selectionArgs = { Long.toString(gid), Integer.toString(0),
                Integer.toString(46), Integer.toString(63),
                Integer.toString(56), Integer.toString(13),
                Integer.toString(62), Integer.toString(14),
                Integer.toString(9), Integer.toString(17),
                Integer.toString(8)
        };
        String sortOrder = "msg_key_one" + " desc," + "msg_sub_id" + " desc, "
                + "cut_count" + " desc, " + "_id" + " desc ";
        return queryList(selection, selectionArgs, sortOrder, Integer.toString(1));
    }

    /**
     * 按id列表查找消息
     * 
     * @param mids id字符串
     * @return
     */
    public List<ChatMessage> findMessagesByIds(String mids) {
        // mids is spliced verbatim into the IN list, so it must already be comma-separated ids,
        // e.g. "3,7,9". Results come back in ascending key, sub id and cut count order.
        final String sql = "select * from " + getTableName() + " where _id in (" + mids
                + ") order by msg_key_one,msg_sub_id,cut_count ";
        Cursor c = null;
        try {
            c = getDatabase().rawQuery(sql, null);
        } catch (Exception ex) {
            LogUtil.e("TopicMessageDBUtil", "findMessageByIds-rawQuery");
        }
        return toList(c);
    }

    public void fixSentStatus() {
        // Rows with in_out=1 whose status is not 6, 5, 1 or 7 become 0. The second statement then
        // turns 5 into 6. After both run, those rows hold only 0, 1, 6 or 7.
        String sql = "update " + getTableName() + " set sent_status=0 where "
                + "sent_status<>6 and sent_status<> 5 and sent_status<>1 and sent_status<> 7 and in_out=1";
        execSql(sql);
        sql = "update " + getTableName() + " set sent_status=6 where sent_status=5 and in_out=1";
        execSql(sql);
    }

    /**
     * 获取最新的一条普通消息
     * 
     * @param gid
     * @return
     */
    public ChatMessage findFirstByGroup(long gid) {
        // Values are quoted into the string instead of bound. The sort places _id before
        // cut_count, unlike findVisibleByGroup. The result is the highest system_msg_type 0 row of
        // the group.
        String selection = "opposite_owner" + "=" + "'" + gid + "'" + " and " + "system_msg_type"
                + " =" + "'" + 0 + "'";
        String order = "msg_key_one" + " desc," + "msg_sub_id" + " desc, " + "_id"
                + " desc, " + "cut_count" + " desc ";
        return findFirst(selection, null, order);
    }

    /**
     * 获取本人已发送的最新一条消息的keyOne
     * 
     * @param gid
     * @return
     */
    public long getLastOutgoingKey(long gid) {
        long keyOne = 0;
        // Filters the group's in_out=1 rows to those whose opposite_uid is the current user's
        // imid. The limit is 1 and the order is descending, so the cursor holds at most the
        // highest msg_key_one.
        Cursor c = queryColumns(new String[] { "msg_key_one" }, "opposite_owner=? and "
                + "opposite_uid=? and " + "in_out=1 ", new String[] {
                String.valueOf(gid), String.valueOf(AccountManager.getInstance().getCurrentUser().imid)
        }, "msg_key_one desc,msg_sub_id desc,cut_count desc,_id desc ", Integer.toString(1));
        // Returns 0 when the cursor is null or empty. The cursor is closed in every case before
        // returning.
        if (c != null && c.moveToFirst()) {
            keyOne = c.getLong(0);
        }
        closeCursor(c);
        return keyOne;
    }

    /**
     * 获取当前key之后的普通消息数
     *
     * @param gid
     * @param keyOne
     * @return
     */
    public int countNewerMessages(long gid, long keyOne) {
        int count = 0;
        // No limit is set, so getCount counts every match and the sort has no effect on the
        // result. For example, keys 10, 11 and 12 with keyOne 10 give 2, counting only
        // system_msg_type 0 rows.
        Cursor c = queryCursor("opposite_owner" + "=" + "'" + gid + "'" + " and " + "msg_key_one" + ">" + "'"
                + keyOne + "'" + " and " + "system_msg_type" + "=" + "'" + 0 + "'", null,
                "msg_key_one desc,msg_sub_id desc, cut_count desc, _id desc ");
        if (c != null) {
            count = c.getCount();
        }
        closeCursor(c);
        return count;
    }

    /**
     * 计数keyOne的消息
     *
     * @param gid
     * @param keyOne
     * @return
     */
    public int countByKey(long keyOne, long gid) {
        int count = 0;
        // The parameters are (keyOne, gid), the reverse of most methods here, but the arguments
        // are bound as group then key to match the placeholders. Counts all rows sharing that key
        // in the group.
        Cursor c = queryColumns(new String[] { "_id" },
                "opposite_owner=? and msg_key_one=?", new String[] {
                        String.valueOf(gid), String.valueOf(keyOne)
                });
        if (c != null) {
            count = c.getCount();
        }
        closeCursor(c);
        return count;
    }

    /**
     * 判断msg_key_one是否消息已存在
     *
     * @param gid
     * @param msgKeyOne
     * @param type
     * @return
     */
    public boolean existsByKeyAndType(long gid, long msgKeyOne, int type) {
        boolean result = false;
        // The limit is 1, so the cursor holds at most one row and the result is true as soon as
        // any row matches the group, key and type.
        Cursor c = queryColumns(new String[] { "_id" },
                "opposite_owner=? and msg_key_one=? and system_msg_type=? ",
                new String[] {
                        String.valueOf(gid), String.valueOf(msgKeyOne), String.valueOf(type)
                }, null, Integer.toString(1));
        if (c != null && c.getCount() > 0) {
            result = true;
        }
        closeCursor(c);
        return result;
    }

    /**
     * 查找群内发送状态不为7的图片消息
     * 
     * @param gid
     * @return
     */
    public List<ChatMessage> findPendingPictureMessages(long gid) {
        Cursor c = null;
        // Selects msg_type 6 rows with has_pic=1 and a sent status other than 7, in ascending key
        // order.
        final String sql = "select * from " + getTableName() + " where opposite_owner= ? and "
                + "sent_status<> 7 and msg_type = 6 and has_pic"
                + "=1 order by msg_key_one,msg_sub_id,cut_count";
        c = rawQuery(sql, new String[] {
            String.valueOf(gid)
        });
        // If converting the cursor throws, the method returns null instead of a list. The finally
        // block closes the cursor on both paths.
        try {
            return toList(c);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return null;
    }

    /**
     * 重置自己发送消息的状态，并查找状态为4或5的自己发送的消息
     * 
     * @return
     */
    public List<ChatMessage> findSendingMessages() {
        // Same reset as fixSentStatus, except that status 4 is also kept. Every call rewrites the
        // other in_out=1 statuses to 0 before selecting.
        String sql = "update " + getTableName() + " set sent_status=0 where "
                + "sent_status<>6 and sent_status<> 5 and sent_status<>4 and sent_status<>1 and sent_status<> 7 and in_out=1";
        execSql(sql);

        // Because the update above leaves statuses 4 and 5 untouched, this select returns exactly
        // the in_out=1 rows still holding 4 or 5.
        sql = "select * from " + getTableName() + " where (sent_status=4 or sent_status=5) and in_out=1";
        Cursor c = rawQuery(sql, (String[]) null);
        return toList(c);
    }

    /**
     * 更新消息发送状态
     * 
     * @param dbid
     * @param sentStatus
     * @return
     */
    public boolean updateSentStatus(long dbid, int sentStatus) {
        ContentValues cv = new ContentValues();
        // The stored value is not the argument itself. An input of 5 stores 6 and any other input
        // stores 0; for example, passing 4 stores 0. This is the same 5-to-6 mapping fixSentStatus
        // applies.
        if (sentStatus == 5) {
            cv.put("sent_status", 6);
        } else {
            cv.put("sent_status", 0);
        }
        return updateByColumn(cv, "_id", String.valueOf(dbid));
    }

    /**
     * 转换创建待办的消息
     */
    public void convertTodoMessages() {
        String[] selectionArgs = new String[] {
                "你有一条新待办，请下载安装新版本。http://im.example/upgrade/",
                "你有一个班车提醒，请下载安装新版本。http://im.example/upgrade/",
                "你有一个待办提醒，请下载安装新版本。http://im.example/upgrade/",
                "你有一条新待办，请下载安装新版本。http://im.example/upgrade/\n",
                "你有一个班车提醒，请下载安装新版本。http://im.example/upgrade/\n",
                "你有一个待办提醒，请下载安装新版本。http://im.example/upgrade/\n"
        };
        // One LIKE pattern with no placeholder, plus six "=?" comparisons bound in order to the
        // six texts above. Each text appears with and without a trailing newline.
        String selection = "display_msg" + " like '%创建了一条新待办，请安装新版本查看。%' or "
                + "display_msg" + "=? or " + "display_msg" + "=? or " + "display_msg"
                + "=? or " + "display_msg" + "=? or " + "display_msg" + "=? or "
                + "display_msg" + "=? ";
        Cursor c = queryCursor(selection, selectionArgs, null);
        List<ChatMessage> list = toList(c);
        closeCursor(c);
        if (list != null) {
            for (ChatMessage cm : list) {
                // Only msg_type 6 rows are converted; other matches are left untouched.
                if (cm.getMsgType() == 6) {
                    // A row is deleted instead of converted when its body is empty or its parsed
                    // task has an empty title.
                    if (TextUtils.isEmpty(cm.getMsgBody())) {
                        deleteById(cm.getMsgId());
                        continue;
                    }
                    String body = cm.getMsgBody();
                    final OATask task = OATask.parse(body);
                    if (TextUtils.isEmpty(task.title)) {
                        deleteById(cm.getMsgId());
                        continue;
                    }
                    // Both branches build the same display text. Only the code differs: 34 when
                    // inbound, 33 otherwise. parseCursor turns both codes back into an OATask on
                    // the next read.
                    if (cm.isInbound()) {
                        cm.setDisplayMsg("[" + HiApplication.context.getResources().getString(
                                R.string.conv_todo) + "]:" + task.title);
                        cm.setMsgCode(34);
                    } else {
                        cm.setDisplayMsg("[" + HiApplication.context.getResources().getString(
                                R.string.conv_todo) + "]:" + task.title);
                        cm.setMsgCode(33);
                    }
                    // Writes only display_msg, the unchanged body and the new code, matched by
                    // _id.
                    ContentValues cv = new ContentValues();
                    cv.put("display_msg", cm.getDisplayMsg());
                    cv.put("msg_body", body);
                    cv.put("display_msg_type", cm.getMsgCode());
                    update(cv, " _id=? ", new String[] {
                            String.valueOf(cm.getMsgId())
                    });
                }
            }
        }
    }

    /**
     * 转换网盘webcode的文件
     */
    public void convertFshareMessages() {
        // The array is empty because all four patterns are concatenated straight into the LIKE
        // clauses below.
        final String[] selectionArgs = new String[] {
                
        };
        final String webCodeText = "，请下载新版桌面端查看。点击<a href=\"http://im.example/upgrade?t=groupfile\">http://im.example/upgrade?t=groupfile</a>";
        final String webCodeText2 = "，请下载新版桌面端查看。点击<a href=\\\"http://im.example/upgrade?t=groupfile\\\">http://im.example/upgrade?t=groupfile</a>";
        final String webCodeText3 = "，请下载新版桌面端查看。点击<a href=\"https://im.example/upgrade?t=groupfile\">https://im.example/upgrade?t=groupfile</a>";
        final String webCodeText4 = "，请下载新版桌面端查看。点击<a href=\\\"https://im.example/upgrade?t=groupfile\\\">https://im.example/upgrade?t=groupfile</a>";
        // The four texts differ in their quoting (plain or backslash-escaped quotes) and in the
        // link's scheme, so each stored form matches one of them.
        String selection = "display_msg" + " like '%" + webCodeText + "%' or "
                + "display_msg" + " like '%" + webCodeText2 + "%' " + " or "
                + "display_msg" + " like '%" + webCodeText3 + "%' or "
                + "display_msg" + " like '%" + webCodeText4 + "%' ";
        Cursor c = queryCursor(selection, selectionArgs, null);
        List<ChatMessage> list = toList(c);
        closeCursor(c);
        if (list != null) {
            for (ChatMessage cm : list) {
                if (cm.getMsgType() == 6) {
                    if (TextUtils.isEmpty(cm.getMsgBody())) {
                        deleteById(cm.getMsgId());
                        continue;
                    }
                    String body = cm.getMsgBody();
                    final FShareFile fs = FShareFile.parse(body);
                    // A row is deleted when the body fails to parse or yields no file name.
                    if (fs == null || TextUtils.isEmpty(fs.fileName)) {
                        deleteById(cm.getMsgId());
                        continue;
                    }
                    if (cm.isInbound()) {
                        cm.setDisplayMsg(HiApplication.context.getResources().getString(
                                R.string.conv_fshare) + fs.fileName);
                        // Code 38 for inbound rows, 37 otherwise. parseCursor maps both back
                        // through FShareFile.parse.
                        cm.setMsgCode(38);
                    } else {
                        cm.setDisplayMsg(HiApplication.context.getResources().getString(
                                R.string.conv_fshare) + fs.fileName);
                        cm.setMsgCode(37);
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("display_msg", cm.getDisplayMsg());
                    cv.put("msg_body", body);
                    cv.put("display_msg_type", cm.getMsgCode());
                    update(cv, " _id=? ", new String[] {
                            String.valueOf(cm.getMsgId())
                    });
                }
            }
        }
    }

    /**
     * 转换通话记录的消息
     */
    public void convertCallMessages() {
        final String[] selectionArgs = new String[] {

        };
        final String webCodeText = "我发起了网络电话，暂时仅支持手机端，请在手机端升级最新版本";
        final String webCodeText2 = "Internet calling is availavble for mobile devices only, please upgrade the version";
        String selection = "display_msg" + " like '%" + webCodeText + "%' or "
                + "display_msg" + " like '%" + webCodeText2 + "%' ";
        // The two patterns are spliced into the selection, so no arguments are bound.
        Cursor c = queryCursor(selection, selectionArgs, null);
        List<ChatMessage> list = toList(c);
        closeCursor(c);

        if (list != null) {
            for (ChatMessage cm : list) {
                if (cm.getMsgType() == 6) {

                    if (TextUtils.isEmpty(cm.getMsgBody())) {
                        deleteById(cm.getMsgId());
                        continue;
                    }

                    // The raw body is reduced by VoiceCallLogger.parseCallLogParams. An empty
                    // result deletes the row, just as an empty body does.
                    final String body = VoiceCallLogger.parseCallLogParams(cm.getMsgBody());

                    if (TextUtils.isEmpty(body)) {
                        deleteById(cm.getMsgId());
                        continue;
                    }

                    // The reduced body is split on "-", and its leading character sets isFSVideo
                    // (3), isWPCall (5) or isFSAudio (4).
                    final String[] bodyArray = body.split("-");
                    boolean isFSVideo = body.startsWith(String.valueOf(3));
                    boolean isWPCall = body.startsWith(String.valueOf(5));
                    boolean isFSAudio = body.startsWith(String.valueOf(4));
                    // system_msg_type becomes 8 even when fewer than three parts are found. In
                    // that case display text, body and code keep their parsed values, and only the
                    // type changes in the table.
                    cm.setSubType(8);

                    if (bodyArray.length >= 3) {
                        // Inbound rows take part 0, status 1 and code 39; others take part 1,
                        // status -1 and code 40. For example, "5a-b-c" gives body "5a" inbound or
                        // "b" otherwise. "4a-b-c" appends part 2, giving "4a-c" or "b-c".
                        if (cm.isInbound()) {
                            cm.setSentStatus(1);
                            cm.setMsgCode(39);
                            cm.setDisplayMsg(bodyArray[0]);
                            if (isFSVideo || isWPCall) {
                                cm.setMsgBody(bodyArray[0]);
                            } else if (isFSAudio) {
                                cm.setMsgBody(bodyArray[0] + "-" + bodyArray[2]);
                            }
                        } else {
                            cm.setSentStatus(-1);
                            cm.setMsgCode(40);
                            cm.setDisplayMsg(bodyArray[1]);
                            if (isFSVideo || isWPCall) {
                                cm.setMsgBody(bodyArray[1]);
                            } else if (isFSAudio) {
                                cm.setMsgBody(bodyArray[1] + "-" + bodyArray[2]);
                            }
                        }
                    }

                    // Only these four columns are written. The sent status set above stays on the
                    // in-memory object.
                    ContentValues cv = new ContentValues();
                    cv.put("display_msg", cm.getDisplayMsg());
                    cv.put("msg_body", cm.getMsgBody());
                    cv.put("display_msg_type", cm.getMsgCode());
                    cv.put("system_msg_type", cm.getSubType());
                    update(cv, " _id=? ", new String[] {
                        String.valueOf(cm.getMsgId())
                    });
                }
            }
        }
    }

    /**
     * 删除视频升级tips
     */
    public void deleteVideoUpgradeTips() {
        String webCodeText = "http://im.example/upgrade?t=video";
        String webCodeText_s = "https://im.example/upgrade?t=video";
        // Matches either scheme of the same link text anywhere in display_msg. Each hit is then
        // removed with its own deleteById call.
        String selection = "display_msg" + " like '%" + webCodeText + "%' " + " OR "
                + "display_msg" + " like '%" + webCodeText_s + "%' ";
        Cursor cursor = queryCursor(selection, new String[] {

        }, null);
        List<ChatMessage> list = toList(cursor);
        closeCursor(cursor);
        if (list != null && !list.isEmpty()) {
            for (ChatMessage cm : list) {
                deleteById(cm.getMsgId());
            }
        }
    }

    /**
     * 删除红包升级tips
     */
    public void deleteLuckyMoneyTips() {
        String webCodeText = "im.example/upgrade?t=luckymoney";
        // Unlike the video variant, the text has no scheme, so one pattern covers both schemes.
        String selection = "display_msg" + " like '%" + webCodeText + "%' ";
        Cursor cursor = queryCursor(selection, new String[] {

        }, null);
        List<ChatMessage> list = toList(cursor);
        closeCursor(cursor);
        if (list != null && !list.isEmpty()) {
            for (ChatMessage cm : list) {
                deleteById(cm.getMsgId());
            }
        }
    }

    /**
     * 删除名片升级tips
     */
    public void deleteNameCardTips() {
        String webCodeText = "im.example/upgrade?t=namecard";
        String selection = "display_msg" + " like '%" + webCodeText + "%' ";
        Cursor cursor = queryCursor(selection, new String[] {

        }, null);
        List<ChatMessage> list = toList(cursor);
        closeCursor(cursor);
        if (null != list && !list.isEmpty()) {
            for (ChatMessage cm : list) {
                deleteById(cm.getMsgId());
            }
        }
    }

    /**
     * 删除群消息升级提示
     */
    public void deleteGroupMsgTips() {
        final String webCodeText = "im.example/upgrade?t=groupmsg";
        // Matches on msg_body instead of display_msg, unlike the other tip cleanups.
        final String selection = "msg_body" + " like '%" + webCodeText + "%' ";
        final Cursor cursor = queryCursor(selection, new String[]{}, null);
        final List<ChatMessage> list = toList(cursor);
        closeCursor(cursor);
        if (null != list && !list.isEmpty()) {
            for (ChatMessage cm : list) {
                deleteById(cm.getMsgId());
            }
        }
    }

    // 删除含有旧表情的消息
    public void deleteOldFaceMessages() {
        // In LIKE, "%" between "<face " and "id" allows any attributes in between. "_" matches any
        // single character, so id="o2_" matches any three-character id starting with o2, e.g. o2x.
        final String sql = "msg_body" + " LIKE '%<face %id=\"o2_\"%' OR " +
            "msg_body" + " LIKE '%<face %id=\"o3_\"%'";

        final Cursor cursor = queryCursor(sql, new String[] {}, null);
        final List<ChatMessage> list = toList(cursor);
        closeCursor(cursor);
        if (null != list && !list.isEmpty()) {
            for (ChatMessage cm : list) {
                deleteById(cm.getMsgId());
            }
        }
    }

    /**
     * 删除转发语音升级提示
     */
    public void deleteFwVoiceTips() {
        String webCodeText = "im.example/upgrade?t=fwvoice";
        // Same single-pattern, per-row delete as deleteLuckyMoneyTips, matched against
        // display_msg.
        String selection = "display_msg" + " like '%" + webCodeText + "%' ";
        Cursor cursor = queryCursor(selection, new String[] {

        }, null);
        List<ChatMessage> list = toList(cursor);
        closeCursor(cursor);
        if (list != null && !list.isEmpty()) {
            for (ChatMessage cm : list) {
                deleteById(cm.getMsgId());
            }
        }
    }

    public boolean batchUpdateStatus(List<ChatMessage> ms) {
        boolean rtn = true;
        // A null or empty list returns true without opening the database.
        if (ms == null || ms.isEmpty()) {
            return rtn;
        }
        SQLiteDatabase sdb = null;
        try {
            sdb = getDatabase();
            // All updates share one transaction. Any Throwable skips setTransactionSuccessful, so
            // endTransaction rolls the whole batch back and the method returns false.
            sdb.beginTransaction();
            for (ChatMessage m : ms) {
                if (m == null) {
                    continue;
                }
                final String sql = "UPDATE " + getTableName() + " SET " +
                    "msg_key_one=?, " +
                    "s_msg_id_2=?, " +
                    "display_msg_type=? WHERE " +
                    "base_msg_id=? and " +
                    "msg_id=? and " +
                    "opposite_uid=? and " +
                    "msg_ctime=? and " +
                    "opposite_owner=? and " +
                    "msg_sub_id=? and " +
                    "cut_count=?";
                // The compiled statement is cached in statementCache under its SQL text, so it is
                // compiled at most once per cache lifetime. clearBindings then resets it before
                // each message's values are bound.
                SQLiteStatement stmt = statementCache.get(sql);
                if (stmt == null) {
                    stmt = sdb.compileStatement(sql);
                    statementCache.put(sql, stmt);
                }

                stmt.clearBindings();
                // Indexes 1 to 3 fill the SET list: msg_key_one, s_msg_id_2, display_msg_type.
                // Indexes 4 to 10 fill the WHERE columns in the order written, which is not the
                // order of KEY_COLUMNS.
                stmt.bindLong(1, m.getMsgKeyOne());
                stmt.bindLong(2, m.getsMsgId2());
                stmt.bindLong(3, m.getMsgCode());
                stmt.bindLong(4, m.getBaseMessageId());
                stmt.bindLong(5, m.getMessageId());
                stmt.bindLong(6, m.getOppositeUid());
                stmt.bindString(7, m.getTimeString());
                stmt.bindLong(8, m.getGroupId());
                stmt.bindLong(9, m.getSubId());
                stmt.bindLong(10, m.getCutCount());
                stmt.executeUpdateDelete();
            }
            sdb.setTransactionSuccessful();
        } catch (Throwable t) {
            LogUtil.e("TopicMessageDBUtil", t.getMessage());
            rtn = false;
        } finally {
            // The inTransaction check covers a failure in getDatabase or beginTransaction, where
            // no transaction was opened.
            if (sdb != null && sdb.inTransaction()) {
                sdb.endTransaction();
            }
        }
        return rtn;
    }

    public void trimToCount(int count) {
        // Table-wide across all groups. It keeps the count rows with the largest msg_key_one and
        // deletes the rest. For example, with 120 rows and count 100, the subquery skips the top
        // 100 by offset and the remaining 20 are deleted. With 100 rows or fewer the outer count
        // test makes it a no-op.
        String sql = "delete from " + getTableName() + " where (select count(_id) from " + getTableName()
                + ")> " + count + " and _id in (select _id from " + getTableName()
                + " order by msg_key_one desc limit (select count(_id) from " + getTableName()
                + ") offset " + count + ")";
        execSql(sql);
    }

    public boolean updateRecalledMsg(long msgKey, String content, int code, long gid) {
        ContentValues values = new ContentValues();
        values.put("display_msg", content);
        values.put("display_msg_type", code);
        LogUtil.i("TopicMessageDBUtil", "updateRecalledMsg::");
        // Updates every row with that key in the group. Rows whose display_msg_type is already 23
        // are excluded.
        return update(values, "msg_key_one=? and opposite_owner=? and display_msg_type<>?", new String[] {
                String.valueOf(msgKey),
                String.valueOf(gid), String.valueOf(23)
        });
    }

    public ChatMessage findByKeyAndGroup(long skey, long gid) {
        // Several rows can share a key (different sub ids or cut counts). No order is given, so
        // which one comes first is not fixed; findListByKeyAndGroup returns them all.
        return findFirst("msg_key_one=? and opposite_owner=?", new String[] {
                String.valueOf(skey),
                String.valueOf(gid)
        });
    }

    public List<ChatMessage> findListByKeyAndGroup(long skey, long gid) {
        return queryList("msg_key_one=? and opposite_owner=?", new String[] {
                String.valueOf(skey),
                String.valueOf(gid)
        }, null);
    }

    public ChatMessage findByKeyAndSMsgId(long skey, long sMsgId2) {
        ChatMessage msg = null;
        // A positive sMsgId2 narrows the match. Otherwise only the key is used, with no group
        // filter, so a row from any group can be returned.
        if (sMsgId2 > 0) {
            msg = findFirst(
                    "msg_key_one=? and s_msg_id_2=?", new String[] {
                            String.valueOf(skey),
                            String.valueOf(sMsgId2)
                    });
        } else {
            msg = findFirst(
                    "msg_key_one=?",
                    new String[] {
                            String.valueOf(skey)
                    });
        }
        return msg;
    }

    public ChatMessage findByFields(long baseMsgId, long msgId, int subId, long oppsiteUid, String msgTime,
            long oppositeOwner, int cutCount, int msgType) {
        // Arguments follow placeholder order, not parameter order: msg_type comes third, and
        // cut_count comes before msgTime. msgTime is bound as given.
        return findFirst(
                "base_msg_id=? and msg_id=? and msg_type=? and msg_sub_id=? and opposite_uid=? and "
                        + "cut_count=? and msg_ctime=? and opposite_owner=? ",
                new String[] {
                        String.valueOf(baseMsgId),
                        String.valueOf(msgId),
                        String.valueOf(msgType),
                        String.valueOf(subId),
                        String.valueOf(oppsiteUid),
                        String.valueOf(cutCount),
                        msgTime,
                        String.valueOf(oppositeOwner)
                });
    }

    public boolean deleteByKeys(List<Long> skeys, List<Long> gids) {
        // The lists go to deleteBatch in the order of the placeholders they fill: key then group
        // here, group then key in deleteOlderThan.
        return deleteBatch("msg_key_one=? and opposite_owner=?",
                skeys, gids);
    }

    public boolean deleteOlderThan(List<Long> skeys, List<Long> gids) {
        // Removes each group's rows at or below the given key, the inclusive opposite of the
        // paging "after" direction.
        return deleteBatch("opposite_owner=? and msg_key_one<=? ",
                gids, skeys);
    }

    @NonNull
    public List<ChatMessage> findKeysByGroupAndType(long groupId, int type) {
        // Never returns null. A null cursor gives Collections.emptyList, which is immutable, so
        // callers must not add to it.
        List<ChatMessage> list = new ArrayList<>();
        Cursor cursor = queryColumns(KEY_COLUMNS,
                "opposite_owner=? and msg_type=? ",
                new String[] {
                        String.valueOf(groupId),
                        String.valueOf(type)
                });
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each element is a partial message holding only the key fields, type and group,
                // enough for batchUpdateStatus to match its row.
                ChatMessage m = new ChatMessage();
                m.setMsgType(type);
                m.setGroupId(groupId);

                m.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
                m.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                m.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
                m.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
                m.setTimeString(cursor.getString(cursor.getColumnIndex("msg_ctime")));
                m.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
                m.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));

                list.add(m);
            }
            cursor.close();
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    public List<MessageKey> findKeysBefore(long groupId, long keyOne, int subId, int cutCount, int limit) {
        // desc=true walks toward smaller keys. strict=true excludes the anchor position itself.
        return queryKeys(groupId, true, true, keyOne, subId, cutCount, limit);
    }

    public List<MessageKey> findKeysBeforeInclusive(long groupId, long keyOne, int subId, int cutCount, int limit) {
        // Non-strict uses "<=" at every level, so any row sharing the anchor's msg_key_one passes
        // the first clause, whatever its sub id.
        return queryKeys(groupId, true, false, keyOne, subId, cutCount, limit);
    }

    public List<MessageKey> findKeysAfter(long groupId, long keyOne, int subId, int cutCount, int limit) {
        return queryKeys(groupId, false, true, keyOne, subId, cutCount, limit);
    }

    public List<MessageKey> findKeysAfterInclusive(long groupId, long keyOne, int subId, int cutCount, int limit) {
        return queryKeys(groupId, false, false, keyOne, subId, cutCount, limit);
    }

    /**
     * Only system_msg_type 0, 7 and 8 rows are considered. The three OR'd clauses compare
     * (msg_key_one, msg_sub_id, cut_count) lexicographically. For example, anchor (100, 2, 1) with
     * desc and strict keeps key<100, key=100 with sub<2, or key=100, sub=2 and cut<1.
     */
    private List<MessageKey> queryKeys(long gid, boolean desc, boolean strict, long keyOne, int subId, int cutCount,
            int limit) {
        Cursor c = queryColumns(new String[] { "msg_key_one", "s_msg_id_2" },
                "opposite_owner=? and (system_msg_type=0 " + "or "
                        + "system_msg_type=7 or " + "system_msg_type"
                        + "=8) and (("
                        + "msg_key_one" + (desc ? (strict ? "<?" : "<=?") : (strict ? ">?" : ">=?")) + ") or ("
                        + "msg_key_one" + "=? and " + "msg_sub_id"
                        + (desc ? (strict ? "<?" : "<=?") : (strict ? ">?" : ">=?")) + ") or ("
                        + "msg_key_one" + " =? and " + "msg_sub_id" + "=? and " + "cut_count"
                        + (desc ? (strict ? "<?" : "<=?") : (strict ? ">?" : ">=?")) + "))",
                new String[] {
                        Long.toString(gid),
                        Long.toString(keyOne),
                        Long.toString(keyOne),
                        Long.toString(subId),
                        Long.toString(keyOne),
                        Long.toString(subId),
                        Long.toString(cutCount)
                },
                "msg_key_one" + (desc ? " desc, " : " asc, ") + "msg_sub_id"
                        + (desc ? " desc, " : " asc, ") + "cut_count"
                        + (desc ? " desc, " : " asc, ") + "_id"
                        + (desc ? " desc" : " asc"),
                Integer.toString(limit));
        List<MessageKey> ks;
        if (c != null) {
            ks = new ArrayList<>();
            // A descending query is read forward, while an ascending one is read from last to
            // first. Both results therefore come out newest first, and the limit keeps the rows
            // nearest the anchor.
            if (desc) {
                if (c.moveToFirst()) {
                    do {
                        MessageKey k = new MessageKey();
                        k.msgKeyOne = c.getLong(0);
                        k.sMsgId2 = c.getLong(1);
                        ks.add(k);
                    } while (c.moveToNext());
                }
            } else {
                if (c.moveToLast()) {
                    do {
                        MessageKey k = new MessageKey();
                        k.msgKeyOne = c.getLong(0);
                        k.sMsgId2 = c.getLong(1);
                        ks.add(k);
                    } while (c.moveToPrevious());
                }
            }
            c.close();
        } else {
            // A null cursor gives an immutable empty list, not null.
            ks = Collections.emptyList();
        }
        return ks;
    }

    public MessageKey findKeyById(long sid) {
        Cursor c = queryColumns(
                new String[] { "msg_key_one", "s_msg_id_2", "msg_sub_id", "cut_count" },
                "_id=?", new String[] { Long.toString(sid) }, null,
                Integer.toString(1));
        // Returns null when no row has that _id. Otherwise it returns the four ordering fields of
        // that row.
        MessageKey k = null;
        if (c != null) {
            if (c.moveToFirst()) {
                k = new MessageKey();
                k.msgKeyOne = c.getLong(0);
                k.sMsgId2 = c.getLong(1);
                k.subId = c.getInt(2);
                k.cutCount = c.getInt(3);
            }
            c.close();
        }
        return k;
    }

    /**
     * 加载群组消息（降序）
     * 
     * @param groupId
     * @param msgKeyOne 下界（含）
     * @param msgKey 上界
     * @param subMsgId
     * @param startCutCount
     * @param number 条数上限
     * @return
     */
    public List<ChatMessage> findMessagesBefore(long groupId, long msgKeyOne, long msgKey, int subMsgId,
            int startCutCount, int number, boolean state) {
        // Lower bound is msg_key_one >= msgKeyOne only, so the two zeros are unused there.
        // startCutCount becomes the cut-count part of the upper bound (msgKey, subMsgId,
        // startCutCount). Results are newest first.
        return queryMessages(groupId, true, msgKeyOne, 0, 0, msgKey, subMsgId, startCutCount, number, state);
    }

    /**
     * 加载群组消息（升序）
     * 
     * @param groupId
     * @param startMsgKey 起始msgkeyone
     * @param startSubId 起始subid
     * @param cutCount
     * @param msgKey 上界（含）
     * @param number 条数上限
     * @return
     */
    public List<ChatMessage> findMessagesAfter(long groupId, long startMsgKey, int startSubId, int cutCount,
            long msgKey, int number, boolean state) {
        // Lower bound is strictly after (startMsgKey, startSubId, cutCount), or inclusive at cut
        // count when state is true. The upper bound is msg_key_one <= msgKey. Results are oldest
        // first.
        return queryMessages(groupId, false, startMsgKey, startSubId, cutCount, msgKey, 0, 0, number, state);
    }

    private List<ChatMessage> queryMessages(long groupId, boolean descending, long startMsgKey, int startSubId,
            int startCutCount, long msgKey, int subMsgId, int cutCount, int number, boolean state) {

        // Builds "opposite_owner=? and (lower) and (upper)". The bound in the paging direction is
        // the three-level comparison; the other side compares the key alone.
        StringBuilder sb = new StringBuilder();
        sb.append("opposite_owner");
        sb.append("=? and (");
        sb.append("msg_key_one");
        if (descending) {
            sb.append(">=?");
        } else {
            sb.append(">?");
            sb.append(" or (");
            sb.append("msg_key_one");
            sb.append("=? and ");
            sb.append("msg_sub_id");
            sb.append(">?) or (");
            sb.append("msg_key_one");
            sb.append("=? and ");
            sb.append("msg_sub_id");
            sb.append("=? and ");
            sb.append("cut_count");
            // state switches only the innermost cut_count comparison to inclusive. The sub id and
            // key comparisons stay strict.
            sb.append(state ? ">=?)" : ">?)");
        }
        sb.append(") and (");
        sb.append("msg_key_one");
        if (descending) {
            sb.append("<?");
            sb.append(" or (");
            sb.append("msg_key_one");
            sb.append("=? and ");
            sb.append("msg_sub_id");
            sb.append("<?) or (");
            sb.append("msg_key_one");
            sb.append("=? and ");
            sb.append("msg_sub_id");
            sb.append("=? and ");
            sb.append("cut_count");
            sb.append(state ? "<=?)" : "<?)");
        } else {
            sb.append("<=?");
        }
        sb.append(")");


        // Eight placeholders in either branch. Descending binds group, lower key, then upper key,
        // upper key, sub, upper key, sub, cut. Ascending binds group, start key, start key, start
        // sub, start key, start sub, start cut, upper key.
        String[] asw = new String[] {
            Long.toString(groupId),
            Long.toString(startMsgKey),
            (descending ? Long.toString(msgKey) : Long.toString(startMsgKey)),
            (descending ? Long.toString(msgKey) : Long.toString(startSubId)),
            (descending ? Long.toString(subMsgId) : Long.toString(startMsgKey)),
            (descending ? Long.toString(msgKey) : Long.toString(startSubId)),
            (descending ? Long.toString(subMsgId) : Long.toString(startCutCount)),
            (descending ? Long.toString(cutCount) : Long.toString(msgKey))
        };
        final String selection = sb.toString();
        String sl = Integer.toString(number);
        // For example, descending with group 5, msgKeyOne 90, msgKey 100, subMsgId 2, cutCount 1
        // and state false returns up to number rows with key 90 to 99, plus key-100 rows before
        // (2, 1), newest first.
        final String orderBy = "msg_key_one" + (descending ? " desc" : " asc") + ", " + "msg_sub_id"
                + (descending ? " desc" : " asc") + ", " + "cut_count"
                + (descending ? " desc" : " asc") + ", " + "_id"
                + (descending ? " desc" : " asc");
        return queryList(selection, asw, orderBy, sl);
    }


    /**
     * 通用更新字段方法
     * 
     * @param dbId 表的主键
     * @param key 列名
     * @param value 列值
     * @return 操作结果
     */
    public boolean updateColumn(long dbId, String key, String value) {
        ContentValues values = new ContentValues();
        // key is used directly as the column name, so it must name a topic_message column. The
        // value is always stored as a string.
        values.put(key, value);
        return update(values, "_id=? ",
                new String[] { String.valueOf(dbId) });
    }

    public boolean updateById(long topicid, ContentValues values) {
        return update(values, "_id=? ",
                new String[] { String.valueOf(topicid) });
    }

    /**
     * 按任务id删除展台卡片消息
     *
     * @param msgs
     */
    public void removeBoothCards(final List<ChatMessage> msgs) {
        if (msgs != null) {
            final List<String[]> args = new ArrayList<>();
            for (ChatMessage m: msgs){
                // Pattern per message is the booth card tag with the message's taskId and a
                // trailing %, e.g. taskId 42 gives <booth_card_file task_id="42" %. There is no
                // leading %, so it matches only bodies that start with that tag.
                args.add(new String[]{String.valueOf(m.getOppositeUid()),"<booth_card_file task_id=\""+m.taskId+"\" %"});
            }

            // Each argument pair deletes code 52 rows from the same opposite_uid; parseCursor
            // parses code 52 as a BoothCard. A null list does nothing.
            deleteBatch("opposite_uid=? and display_msg_type=52 and msg_body like ? "
                    ,args);
            LogUtil.d("TopicMessageDBUtil","---removeBoothCardByTaskId---" + args.size());
        }
    }
}
