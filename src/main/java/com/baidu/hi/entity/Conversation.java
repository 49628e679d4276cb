/*
 * Holds one entry of the conversation list and turns its stored fields into the text that the list
 * row shows. Most members are plain fields with accessors. getMsgBodySpan builds the preview line
 * lazily through buildMsgBodySpan and keeps it in msgBodySpan until setMsgBody, clearMsgBodySpan
 * or a change of app locale drops it. buildMsgBodySpan first rewrites the body by message type and
 * send/receive status, then puts status, unread and mention markers in front of it. The static
 * buildSystemMessage renders system notices from a body split on blank lines. formatDisplayTime
 * and getBaseMsgTime both read the message time from the bits of msgKeyOne above its low 20, and
 * formatDisplayTime caches its result in displayTime.
 */
package com.baidu.hi.entity;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.response.ReceiptParser;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.group.card2.GroupCardManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelMessage;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyInfo;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.receipt.ReceiptLog;
import com.baidu.hi.utils.AtTextUtils;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageTextUtils;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.VoiceCallLogger;

import java.util.Locale;

/**
 * 会话实体
 *
 * @className：Conversation
 * @packageName：com.baidu.hi.entity
 */
public class Conversation implements Cloneable {

    /**
     * Public and read back by getDraft, so callers may set it directly without a setter; nothing
     * else in this class reads it.
     */
    public String draftText;

    private long id;//会话实体id

    private String msgBody;//消息内容

    /**
     * Cached result of buildMsgBodySpan. Null means getMsgBodySpan must rebuild it on its next
     * call; setMsgBody and clearMsgBodySpan reset it to null.
     */
    private Spanned msgBodySpan;

    private int unreadCount;//未读数

    private long oppositeUid;//对方用户id

    private int status;//消息状态

    private int sendOrReceiveStatus;//标识是否为发送或接收的消息

    /**
     * Starts true for every new instance; only setEffective changes it, and nothing else in this
     * class reads it.
     */
    private boolean effective = true;

    private int msgType;// 消息类型

    private String oppositeDisplayName;//显示名字

    private String headMd5;//头像

    private long gid;//群id

    private String groupName;//群name

    private int type;//会话类型

    private long msgKeyOne;//第一时间戳

    private long sMsgId2;//第二时间戳

    private long readTimestamp = 0;  // 消息已读时间戳

    private int msgGroupAtUnreadCount;//群消息@我未读数

    private String msgExtra;//消息扩展

    private String previewText;//预览文字消息

    private String auxText;//辅助文字

    private int groupAppUnreadCount;

    private boolean followed;

    private boolean isSelected;

    /**
     * Filled lazily by getBaseChater through loadBaseChater. If the lookup returns null the field
     * stays null, so the lookup runs again on the next call.
     */
    private Contact baseChater = null;

    //receipt相关信息
    private String receiptText;
    private int receiptCount;
    private boolean receiptInEdit;


    /**
     * Locale in force when msgBodySpan was last built; getMsgBodySpan passes it to
     * HiApplication.isLocaleChanged to decide whether the cached text must be rebuilt in the new
     * language.
     */
    private Locale currentLocale = null;

    /**
     * Starts at -1; isLikeLuckyMoney compares it with 57 to choose which lucky money text
     * buildMsgBodySpan produces, so a value left at -1 takes the other lucky money branch.
     */
    private int displayMsgType = -1;

    /**
     * Delegates to copy, so the clone is shallow: reference fields such as msgBodySpan, baseChater
     * and currentLocale are shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * The one-space body and the "--" name are placeholders for a row that has not been filled
     * yet; mode keeps its field default of 2.
     */
    public Conversation() {
        msgBody = " ";
        oppositeDisplayName = "--";
    }

    /**
     * 指定mode的构造方法。
     *
     * @param mode 会话模式
     */
    public Conversation(int mode) {
        // Field initializers run before the constructor body, so this assignment replaces the
        // default mode of 2; no setter exists, so a constructor is the only place mode can be
        // chosen.
        this.mode = mode;
        msgBody = " ";
        oppositeDisplayName = "--";
    }

    public int flag;

    public int layoutFlag;
    public int extraFlag;

    private int pendingFlag;

    private int isTop;
    private long topTimestamp;

    public int pinOrder;
    public int sortWeight;

    public boolean isEffective() {
        return effective;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    public int getSendOrReceiveStatus() {
        return sendOrReceiveStatus;
    }

    /**
     * Default used by the no-argument constructor; read only through getMode.
     */
    private int mode = 2;

    public int getDisplayMsgType() {
        return displayMsgType;
    }

    public void setDisplayMsgType(int displayMsgType) {
        this.displayMsgType = displayMsgType;
    }

    public int getMode() {
        return mode;
    }

    public int getGroupAppUnreadCount() {
        return groupAppUnreadCount;
    }

    public void setGroupAppUnreadCount(int groupAppUnreadCount) {
        this.groupAppUnreadCount = groupAppUnreadCount;
    }

    public int getPendingFlag() {
        return pendingFlag;
    }

    public void setPendingFlag(int pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public long getTopTimestamp() {
        return topTimestamp;
    }

    public void setTopTimestamp(long topTimestamp) {
        this.topTimestamp = topTimestamp;
    }

    public long getsMsgId2() {
        return sMsgId2;
    }

    public void setsMsgId2(long sMsgId2) {
        this.sMsgId2 = sMsgId2;
    }

    public long getMsgKeyOne() {
        return msgKeyOne;
    }

    /** The last message's time in ms: the key carries it above its low 20 bits. */
    public long getBaseMsgTime() {
        // Arithmetic right shift by 20: for msgKeyOne = (3 << 20) | 7, that is 3145735, the result
        // is 3, and the low 20 bits are discarded.
        return msgKeyOne >> 20;
    }

    /**
     * 0 不是   1 是
     */
    private int groupAssistantStatus;

    public int getGroupAssistantStatus() {
        return groupAssistantStatus;
    }

    public void setGroupAssistantStatus(int groupAssistantStatus) {
        this.groupAssistantStatus = groupAssistantStatus;
    }

    /**
     * 设置群助手增减的状态
     *
     * @param msgType msgtype
     */
    public void setAssistantStatusByType(int msgType) {
        // Only msgType 5 sets the status to 1; any other value, including 0 or a negative type,
        // resets it to 0.
        if (msgType == 5) {
            setGroupAssistantStatus(1);
        } else {
            setGroupAssistantStatus(0);
        }
    }

    public void setMsgKeyOne(long msgKeyOne) {
        this.msgKeyOne = msgKeyOne;
    }

    public String getMsgExtra() {
        // Maps null, the empty string and the literal text "null" to an empty string, so callers
        // never receive null; the field itself still holds whatever was set.
        return !TextUtils.isEmpty(msgExtra) && !"null".equals(msgExtra) ? msgExtra : "";
    }

    /**
     * Stores the raw value without normalizing it; the getter does the cleanup.
     */
    public void setMsgExtra(String msgExtra) {
        this.msgExtra = msgExtra;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * 构建系统提示消息内容
     *
     * @param msgType    消息类型
     * @param msgbody    消息体
     * @param triggerUid 操作者名称
     * @param myUid      操作者uid
     * @param isTruncate 留空间，截取词组
     * @return 消息内容
     */
    public static String buildSystemMessage(int msgType, String msgbody, String triggerUid, long myUid, boolean isTruncate) {
        // Returns null for any msgType not handled below, for a body that splits into an
        // unsupported number of parts, and in case 2 when someone else triggered the change but no
        // status part was sent. Callers must handle a null result.
        String sysmsgString = null;
        String[] bodies;
        String datas;
        String cutDatas;
        StringBuilder sysmsg;
        switch (msgType) {
            case 2: { // 主题讨论组信息通知
                // Parts are separated by a blank line (CRLF CRLF); inside a part, names are
                // separated by a single CRLF. For example "A\r\nB\r\n\r\nC" gives the parts
                // "A\r\nB" and "C".
                bodies = msgbody.split("\r\n\r\n");
                int comma;
                // One part carries names only; two parts add a second name list, shown through the
                // add_member_disablity string; three parts also add a numeric status that is
                // parsed into comma.
                if (bodies.length == 1) {
                    datas = bodies[0];
                    cutDatas = null;
                    comma = -1;
                } else if (bodies.length == 2) {
                    datas = bodies[0];
                    cutDatas = bodies[1];
                    comma = -1;
                } else if (bodies.length == 3) {
                    datas = bodies[0];
                    cutDatas = bodies[1];
                    String status = bodies[2];
                    comma = -1;
                    if (StringUtils2.isNotEmpty(status)) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric status;
                        // nothing here catches it, so the exception reaches the caller.
                        comma = Integer.parseInt(status);
                    }
                } else {
                    return sysmsgString;
                }
                // With isTruncate set, a names part longer than 40 characters keeps only its first
                // 39. A 41-character part becomes 39 characters, and the cut may fall inside a
                // name.
                if (isTruncate) {
                    if (datas.length() > 40) {
                        datas = datas.substring(0, 39);
                    }
                }
                sysmsg = new StringBuilder();
                // The myself wording is chosen only when myUid equals the signed-in account's id;
                // triggerUid is then not used.
                if (myUid == AccountManager.getInstance().getCurrentImid()) {
                    StringBuilder buff = new StringBuilder();
                    // Joins the names with the localized comma string. The first name gets no
                    // separator because buff is still empty, and an empty name gets none either,
                    // so "A\r\n\r\nB" becomes A, then an empty append, then comma plus B.
                    for (String data : datas.split("\r\n")) {
                        if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                            buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                        }
                        buff.append(data);
                    }
                    datas = buff.toString();
                    sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_info_notify_myself, datas));
                } else {
                    // If someone else triggered the change and no status part was given, the whole
                    // notice is dropped and null is returned.
                    if (comma == -1) {
                        return null;
                    }
                    StringBuilder buff = new StringBuilder();
                    // buff already holds the myself string, so even the first non-empty name is
                    // preceded by a comma: "A\r\nB" becomes myself, comma, A, comma, B.
                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_myself));
                    for (String data : datas.split("\r\n")) {
                        if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                            buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                        }
                        buff.append(data);
                    }
                    datas = buff.toString();
                    sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_info_notify_others, triggerUid, datas));
                }
                // The second part is appended only when it is non-empty, after the main sentence,
                // using the same separator rule as the first list.
                if (StringUtils2.isNotEmpty(cutDatas)) {
                    StringBuilder buff = new StringBuilder();
                    for (String data : cutDatas.split("\r\n")) {
                        if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                            buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                        }
                        buff.append(data);
                    }
                    cutDatas = buff.toString();
                    sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_disablity, cutDatas));
                }
                sysmsgString = sysmsg.toString();
                break;
            }
            case 3: // 主题讨论组添加成员
                // Same three layouts as case 2, but each part count is handled in its own branch;
                // unlike case 2, a missing status does not make the method return null.
                bodies = msgbody.split("\r\n\r\n");
                if (bodies.length == 1) {
                    datas = bodies[0];
                    cutDatas = null;
                    // comma stays -1 in this branch because no status part exists, so the others
                    // path below takes the comma == -1 join.
                    int comma = -1;
                    if (isTruncate) {
                        if (datas.length() > 40) {
                            datas = datas.substring(0, 39);
                        }
                    }
                    sysmsg = new StringBuilder();
                    if (myUid == AccountManager.getInstance().getCurrentImid()) {
                        StringBuilder buff = new StringBuilder();
                        for (String data : datas.split("\r\n")) {
                            if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                            }
                            buff.append(data);
                        }
                        datas = buff.toString();
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_notify_myself, datas));
                    } else {
                        // This join puts a comma before every name after the first, including
                        // empty ones, and adds no myself prefix: "A\r\n\r\nB" becomes A, comma,
                        // empty, comma, B.
                        if (comma == -1) {
                            StringBuilder buff = new StringBuilder();
                            for (String data : datas.split("\r\n")) {
                                if (buff.length() > 0) {
                                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                                }
                                buff.append(data);
                            }
                            datas = buff.toString();
                        } else {
                            // Status given: the list starts with the myself string, and only
                            // non-empty names get a comma before them, as in case 2.
                            StringBuilder buff = new StringBuilder();
                            buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_myself));
                            for (String data : datas.split("\r\n")) {
                                if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                                }
                                buff.append(data);

                            }
                            datas = buff.toString();
                        }

                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_notify_others, triggerUid, datas));

                    }
                } else if (bodies.length == 2) {
                    // Two parts: names and a second list; there is no status here, so comma stays
                    // -1.
                    datas = bodies[0];
                    cutDatas = bodies[1];
                    int comma = -1;
                    if (isTruncate) {
                        if (datas.length() > 40) {
                            datas = datas.substring(0, 39);
                        }
                    }
                    sysmsg = new StringBuilder();
                    if (myUid == AccountManager.getInstance().getCurrentImid()) {
                        StringBuilder buff = new StringBuilder();
                        for (String data : datas.split("\r\n")) {
                            if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                            }
                            buff.append(data);
                        }
                        datas = buff.toString();
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_notify_myself, datas));
                    } else {
                        if (comma == -1) {
                            StringBuilder buff = new StringBuilder();
                            for (String data : datas.split("\r\n")) {
                                if (buff.length() > 0) {
                                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                                }
                                buff.append(data);
                            }
                            datas = buff.toString();
                        } else {
                            StringBuilder buff = new StringBuilder();
                            buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_myself));
                            for (String data : datas.split("\r\n")) {
                                if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                                }
                                buff.append(data);

                            }
                            datas = buff.toString();
                        }

                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_notify_others, triggerUid, datas));

                    }
                    // The second list is shown only when non-empty, joined with the rule that
                    // skips separators before empty names.
                    if (StringUtils2.isNotEmpty(cutDatas)) {
                        StringBuilder buff = new StringBuilder();
                        for (String data : cutDatas.split("\r\n")) {
                            if ((buff.length() > 0)  && StringUtils2.isNotEmpty(data)) {
                                buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                            }
                            buff.append(data);
                        }
                        cutDatas = buff.toString();
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_disablity, cutDatas));
                    }

                } else if (bodies.length == 3) {
                    // Three parts: names, second list and status; only this layout of case 3 can
                    // reach the myself-prefixed join.
                    datas = bodies[0];
                    cutDatas = bodies[1];
                    String status = bodies[2];
                    int comma = -1;
                    // An empty status leaves comma at -1; a non-numeric one throws from parseInt.
                    if (StringUtils2.isNotEmpty(status)) {
                        comma = Integer.parseInt(status);
                    }
                    if (isTruncate) {
                        if (datas.length() > 40) {
                            datas = datas.substring(0, 39);
                        }
                    }
                    sysmsg = new StringBuilder();
                    if (myUid == AccountManager.getInstance().getCurrentImid()) {
                        StringBuilder buff = new StringBuilder();
                        for (String data : datas.split("\r\n")) {
                            if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                            }
                            buff.append(data);
                        }
                        datas = buff.toString();
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_notify_myself, datas));
                    } else {
                        if (comma == -1) {
                            StringBuilder buff = new StringBuilder();
                            for (String data : datas.split("\r\n")) {
                                if (buff.length() > 0) {
                                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                                }
                                buff.append(data);
                            }
                            datas = buff.toString();
                        } else {
                            StringBuilder buff = new StringBuilder();
                            buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_myself));
                            for (String data : datas.split("\r\n")) {
                                if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                                }
                                buff.append(data);

                            }
                            datas = buff.toString();
                        }

                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_notify_others, triggerUid, datas));

                    }
                    if (StringUtils2.isNotEmpty(cutDatas)) {
                        StringBuilder buff = new StringBuilder();
                        for (String data : cutDatas.split("\r\n")) {
                            if ((buff.length() > 0)  && StringUtils2.isNotEmpty(data)) {
                                buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                            }
                            buff.append(data);
                        }
                        cutDatas = buff.toString();
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_add_member_disablity, cutDatas));
                    }

                } else {
                    return sysmsgString;
                }
                sysmsgString = sysmsg.toString();
                break;
            case 4: // 主题讨论组删除成员
                // Removal notices have one part (names) or two parts (names and status); any other
                // count returns null.
                bodies = msgbody.split("\r\n\r\n");
                if (bodies.length == 1) {
                    datas = bodies[0];
                    // With no status part comma is -1, so a removal done by someone else takes the
                    // raw-names path below.
                    int comma = -1;
                    if (isTruncate) {
                        if (datas.length() > 40) {
                            datas = datas.substring(0, 39);
                        }
                    }
                    sysmsg = new StringBuilder();
                    if (myUid == AccountManager.getInstance().getCurrentImid()) { // remove me
                        StringBuilder buff = new StringBuilder();
                        for (String data : datas.split("\r\n")) {
                            if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                            }
                            buff.append(data);
                        }
                        datas = buff.toString();
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_delete_member_notify_myself, datas));
                    } else if (comma == -1) {
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_delete_member_notify_others, triggerUid, datas));
                    } else {
                        StringBuilder buff = new StringBuilder();
                        // A single removed name with status 0 uses the by_others wording, which
                        // names only the trigger and lists no names.
                        if (datas.split("\r\n").length == 1 && comma == 0) {
                            sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_delete_member_notify_by_others, triggerUid));

                        } else {
                            buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_myself));
                            for (String data : datas.split("\r\n")) {
                                if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                                }
                                buff.append(data);
                            }

                            datas = buff.toString();
                            sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_delete_member_notify_others, triggerUid, datas));
                        }
                    }
                } else if (bodies.length == 2) {
                    datas = bodies[0];
                    // Second part is the status; empty leaves comma at -1, non-numeric throws
                    // NumberFormatException.
                    String status = bodies[1];
                    int comma = -1;
                    if (StringUtils2.isNotEmpty(status)) {
                        comma = Integer.parseInt(status);
                    }
                    if (isTruncate) {
                        if (datas.length() > 40) {
                            datas = datas.substring(0, 39);
                        }
                    }
                    sysmsg = new StringBuilder();
                    if (myUid == AccountManager.getInstance().getCurrentImid()) { // remove me
                        StringBuilder buff = new StringBuilder();
                        for (String data : datas.split("\r\n")) {
                            if ((buff.length() > 0)  && StringUtils2.isNotEmpty(data)) {
                                buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                            }
                            buff.append(data);
                        }
                        datas = buff.toString();
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_delete_member_notify_myself, datas));
                    } else if (comma == -1) {
                        sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_delete_member_notify_others, triggerUid, datas));
                    } else {
                        // Split once and reused both for the single-name test and for the join.
                        String[] splitArray = datas.split("\r\n");
                        if (splitArray.length == 1 && comma == 0) {
                            sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_delete_member_notify_by_others, triggerUid));

                        } else {
                            StringBuilder buff = new StringBuilder();
                            buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_myself));
                            for (String data : splitArray) {
                                if ((buff.length() > 0) && StringUtils2.isNotEmpty(data)) {
                                    buff.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_name_comma));
                                }
                                buff.append(data);
                            }

                            datas = buff.toString();
                            sysmsg.append(HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_delete_member_notify_others, triggerUid, datas));
                        }
                    }
                } else {
                    return sysmsgString;
                }
                sysmsgString = sysmsg.toString();
                break;
            case 5:
                // Settings change: the body is inserted into the format string as is, without
                // splitting or truncating.
                if (myUid == AccountManager.getInstance().getCurrentImid()) { // mean set info
                    sysmsgString = HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_set_info_notify_myself, msgbody);
                } else {
                    sysmsgString = HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_set_info_notify_others, triggerUid, msgbody);
                }
                break;
            case 6:
                // Quit notice: the body is not used, only who triggered it.
                if (myUid == AccountManager.getInstance().getCurrentImid()) {
                    sysmsgString = HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_quit_notify_myself);
                } else {
                    sysmsgString = HiApplication.context.getString(com.baidu.hi.R.string.topic_sys_message_quit_notify_others, triggerUid);
                }
                break;
            case 15:
                // Fixed text; msgbody, triggerUid and myUid are ignored.
                sysmsgString = HiApplication.context.getString(com.baidu.hi.R.string.group_assistant_topic_add);
                break;
            case 19:
                // Only triggerUid fills the format string; the body is ignored.
                sysmsgString = HiApplication.context.getString(com.baidu.hi.R.string.topis_sys_message_transfer, triggerUid);
                break;
            case 20:
            case 23:
            case 24:
            case 25:
            case 29:
                // These types show the body unchanged, without truncation or name joining.
                sysmsgString = msgbody;
                break;
            case 31:
            case 32:
                // Same fixed system-message string that buildMsgBodySpan uses for msgType 31 and
                // 32.
                sysmsgString = HiApplication.getInstance().getString(com.baidu.hi.R.string.conversation_system_msg);
                break;
            default:
                // Unknown types return null, like the unsupported part counts above.
                return sysmsgString;
        }
        return sysmsgString;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgBody() {
        return msgBody;
    }

    /**
     * Only this setter drops the cached span. Changing msgType, statuses, unread counts or names
     * leaves the old span in place until clearMsgBodySpan is called.
     */
    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
        this.msgBodySpan = null;
    }

    /**
     * Works in two stages. First messageBody, a local copy of the field, is rewritten by message
     * type and send/receive status, and case -2 builds a coloured builder instead. Then a prefix
     * of status and unread markers is built and the body is appended after it. The method reads
     * the contact and account managers and can query the message database, so getMsgBodySpan
     * caches its result.
     */
    private Spanned buildMsgBodySpan() {
        String messageBody = this.msgBody;
        SpannableStringBuilder builder = null;

        // For types 7 and 8, a body "<op>-<rest>" with op 30 becomes the voice call prefix plus
        // the call log text; "30-a-b" splits into "30" and "a-b" because the limit is 2. A
        // non-numeric part before the first dash throws NumberFormatException.
        if (getMsgType() == 7 || getMsgType() == 8) {
            String voiceMsgBodys[] = messageBody.split("-", 2);
            if (voiceMsgBodys.length > 1) {
                int operate = Integer.parseInt(voiceMsgBodys[0]);
                if (30 == operate) {
                    String voiceCallLogDesc = voiceMsgBodys[1];
                    messageBody = HiApplication.context.getResources().getString(R.string.voice_call_conversation_prefix) + VoiceCallLogger.getCallLogText(voiceCallLogDesc);
                }
            }
        }

        // Lucky money (msgType 9) is handled only here: because of the else-if chain it never
        // receives the sender-name or recall rewriting further down.
        if (isLuckyMoneyMsg()) {
            Context context = HiApplication.getInstance().getApplicationContext();
            String luckyMoneyStr = context.getString(R.string.lucky_money_type_like);

            // An empty body or the literal text "null" yields an empty preview with no lucky money
            // wording.
            if (TextUtils.isEmpty(msgBody) || "null".equals(msgBody)) {
                messageBody = "";
            } else {
                if (isLikeLuckyMoney()) {
                    StringBuilder builderLike = new StringBuilder();
                    LuckyMoneyInfo luckyMoneyInfo = LuckyMoneyInfo.parse(msgBody);
                    if (luckyMoneyInfo.getAmount() == 0) {  // 金额为0时从消息表重新读取消息体
                        ChatMessage maybeMessage = MessageLogic.getInstance().getMessageChatFromDb(getMsgKeyOne(), getType(), getTargetUid());
                        if (maybeMessage != null) {
                            // This overwrites the msgBody field, so getMsgBody returns the stored
                            // message's body from now on. The lookup here is keyed by getTargetUid,
                            // as in the branch below.
                            msgBody = maybeMessage.getMsgBody();
                            luckyMoneyInfo = LuckyMoneyInfo.parse(msgBody);
                        }
                    }
                    // Resolved before the amount is formatted; it stays empty only if the chosen
                    // lookup returns an empty name.
                    String nickName = "";
                    // For type 2 a receiver found as a group member is named by their name in the
                    // group; otherwise the name is resolved from the lucky money info.
                    if (getType() == 2) {
                        Contact2 contact = ContactManager3.getInstance().getGroupContact(luckyMoneyInfo.getReceiverUid(), getGid());
                        if (contact == null) {
                            nickName = LuckyMoneyLogic.getInstance().getDisplayName(luckyMoneyInfo.getReceiverName(), luckyMoneyInfo.getReceiverUid());
                        } else {
                            nickName = contact.getGroupNickName();
                        }
                    } else {
                        nickName = LuckyMoneyLogic.getInstance().getDisplayName(luckyMoneyInfo.getReceiverName(), luckyMoneyInfo.getReceiverUid());
                    }

                    // The amount is divided by 100 and shown with two decimals, so 1234 becomes
                    // "12.34"; the default locale decides the decimal separator.
                    String amountStr = String.format(Locale.getDefault(), "%.2f", luckyMoneyInfo.getAmount() / 100.0f);
                    // When the signed-in user is the receiver, the nickname is used bare;
                    // otherwise it is wrapped in the msg_1 template before the lucky money word
                    // and the amount.
                    if (luckyMoneyInfo.getReceiverUid() == AccountManager.getInstance().getCurrentImid()) {
                        builderLike.append(nickName);
                    } else {
                        builderLike.append(String.format(context.getString(R.string.like_lucky_money_finish_notify_msg_1), nickName));
                    }
                    builderLike.append(luckyMoneyStr).append(String.format(context.getString(R.string.like_lucky_money_finish_notify_msg_2), amountStr));
                    messageBody = builderLike.toString();
                } else {
                    // Non-like lucky money: a parsed type of 0 triggers the same database reread
                    // as the amount check above, and it also overwrites the msgBody field.
                    LuckyMoneyChannelMessage luckyMoneyMessage = LuckyMoneyChannelMessage.parse(msgBody);
                    if (luckyMoneyMessage.getType() == 0) {
                        ChatMessage maybeMessage = MessageLogic.getInstance().getMessageChatFromDb(getMsgKeyOne(), getType(), getTargetUid());
                        if (maybeMessage != null) {
                            msgBody = maybeMessage.getMsgBody();
                            luckyMoneyMessage = LuckyMoneyChannelMessage.parse(msgBody);
                        }
                    }

                    // Only the exact language code "zh" takes the first set of templates, which
                    // does not check whether the user is the opener or the receiver; any other
                    // value, including null, takes the second set, which does.
                    String locale = PreferenceUtil.getCurrentLanguage();
                    // Entries 0 and 1 are read below, so getNickNames must return at least two
                    // names.
                    String[] nickArray = LuckyMoneyLogic.getInstance().getNickNames(luckyMoneyMessage);
                    boolean self_opener = AccountManager.getInstance().getCurrentImid() == luckyMoneyMessage.getOpenerUid();
                    boolean self_receiver = AccountManager.getInstance().getCurrentImid() == luckyMoneyMessage.getReceiverUid();
                    StringBuilder builderIm = null;
                    // Each branch below builds builderIm, so it is never null when appended to or
                    // read at the end.
                    if ("zh".equals(locale)) {
                        if (luckyMoneyMessage.isRepeat()) {
                            builderIm = new StringBuilder();
                            builderIm.append(String.format(context.getString(R.string.like_someone_lucky_money_again), nickArray[1]));
                            builderIm.append(luckyMoneyStr);
                            builderIm.append(context.getString(R.string.like_thumbs_up_1));
                        } else {
                            builderIm = new StringBuilder(String.format(context.getString(R.string.lucky_money_system_msg), nickArray[0], nickArray[1]));
                            builderIm.append(context.getString(R.string.lucky_money));
                        }
                    } else {
                        if (luckyMoneyMessage.isRepeat()) {
                            builderIm = new StringBuilder();
                            builderIm.append(context.getString(R.string.like_someone_lucky_money_again_1));
                            if (self_receiver) {
                                builderIm.append(context.getString(R.string.lucky_money_system_msg_yourself));
                            } else {
                                builderIm.append(String.format(context.getString(R.string.like_someone_lucky_money_again_2), nickArray[1]));
                            }
                            builderIm.append(luckyMoneyStr);
                        } else {
                            builderIm = new StringBuilder();
                            String luckyMoney = context.getString(R.string.lucky_money);
                            if (self_opener) {
                                builderIm.append(context.getString(R.string.lucky_money_system_msg_you_are_opener_pre));
                                builderIm.append(luckyMoney);
                                builderIm.append(String.format(context.getString(R.string.lucky_money_system_msg_you_are_opener_post), nickArray[1]));
                            } else {
                                builderIm.append(String.format(context.getString(R.string.lucky_money_system_msg_you_are_sender), nickArray[0]));
                                builderIm.append(luckyMoney);
                            }
                        }
                    }
                    // The "last one" suffix is added only when nothing remains, the signed-in user
                    // is the receiver, the message is not a repeat, and the conversation type is 6
                    // or 2.
                    if (luckyMoneyMessage.getRemainCount() == 0) {
                        if (luckyMoneyMessage.getReceiverUid() == AccountManager.getInstance().getCurrentImid() && !luckyMoneyMessage.isRepeat() &&
                                (type == 6 || type == 2)) {
                            builderIm.append(HiApplication.getInstance().getApplicationContext().getString(R.string.lucky_money_system_msg_last));
                        }
                    }
                    messageBody = builderIm.toString();
                }
            }
        } else if (getMsgType() == 16) {
            // Fixed text built from two resource strings joined by a colon; the stored body is not
            // used.
            messageBody = HiApplication.context.getString(R.string.system_msg)+ ":" + HiApplication.context.getString(R.string.group_assistant_group_add);
        } else if (getMsgType() == 31 || getMsgType() == 32) {
            // Types 31 and 32 show only the fixed system-message string and drop the body.
            messageBody = HiApplication.context.getString(R.string.conversation_system_msg);
        } else if (getMsgType() == 17) {
            // 回执消息特殊处理
            if (!TextUtils.isEmpty(msgBody)) {
                // Any exception from parsing or rendering the receipt notice is caught and
                // replaced by a fixed Chinese label; an empty body gets the same label without an
                // attempt to parse.
                try {
                    ReceiptLog.I("Conversation", "RECEIPT::createMsgBodySpan:: msgBody->" + msgBody);
                    MsgReceiptReadNotify notify = ReceiptParser.parseReadNotify(msgBody);
                    messageBody = MessageLogic.getInstance().getDisplayForReceiptNotify(notify);
                } catch (Exception e) {
                    LogUtil.e("Conversation", "RECEIPT::createMsgBodySpan:: error->" + e.getMessage());
                    messageBody = "回执消息";
                }
            } else {
                LogUtil.e("Conversation", "RECEIPT::createMsgBodySpan:: error ");
                messageBody = "回执消息";
            }
        } else if (!(getMsgType() == 13 || getMsgType() == 62
                || getMsgType() == 46 ||
                getMsgType() == 63
                || getMsgType() == 56)) {
            // Reached for every type except 13, 62, 46, 63 and 56; those five skip the
            // status-based rewriting and take the final else, which puts the system-message string
            // in front of the body.
            switch (getSendOrReceiveStatus()) {
                case -3:
                // Statuses -3 and -1 share this code; -3 replaces the body with a recall notice,
                // -1 keeps the body and may only add the sender's name.
                case -1: {
                    switch (getType()) {
                        // One-to-one chats (type 1) change the body only for -3; for -1 the body
                        // is left as it is.
                        case 1: {
                            if (getSendOrReceiveStatus() == -3) {
                                if (ContactManager3.getInstance().isMyself(getOppositeUid())) {
                                    messageBody = HiApplication.context.getResources().getString(R.string.display_name_prefix_you)
                                            + HiApplication.context.getResources().getString(R.string.recall_msg_body);
                                } else {
                                    Contact2 cu = ContactManager3.getInstance().getContact(getOppositeUid());
                                    // The name is XML-escaped because the final stage parses
                                    // messageBody as HTML; a contact that is not found gives an
                                    // empty name.
                                    messageBody = ClipboardUtil.escapeXml(cu != null ? cu.getDisplayName() : "")
                                            + HiApplication.context.getResources().getString(R.string.recall_msg_body_other);
                                }
                            }
                            break;
                        }
                        case 2:
                        case 6: {
                            String str = null;
                            // In types 2 and 6 the sender is looked up as a member of group gid;
                            // when found, its group nickname is preferred over the stored display
                            // name.
                            Contact2 cu = ContactManager3.getInstance().getGroupContact(getOppositeUid(), getGid());
                            if (cu != null) {
                                str = cu.getGroupNickName();
                                GroupCard groupCard = cu.getGroupCard();
                                // initialized is set before queueing, so one card is queued at
                                // most once across rebuilds of this and other spans that share it.
                                if (groupCard != null && !groupCard.initialized) {
                                    groupCard.initialized = true;
                                    GroupCardManager.getInstance().queueCard(groupCard);
                                }
                            }
                            if (TextUtils.isEmpty(str)) {
                                str = getOppositeDisplayName();
                            }
                            if (!TextUtils.isEmpty(str)) {
                                // Names longer than 12 characters are cut to 12 plus "...": a
                                // 15-character name shows its first 12 characters followed by the
                                // dots.
                                if (str.length() > 12) {
                                    str = str.substring(0, 12) + "...";
                                }
                                if (getSendOrReceiveStatus() == -3) {
                                    messageBody = ClipboardUtil.escapeXml(str) + HiApplication.context.getResources().getString(R.string.recall_msg_body_other);
                                } else {
                                    messageBody = ClipboardUtil.escapeXml(str) + ": " + messageBody;
                                }
                            } else {
                                // With no name at all, the system-message string goes in front of
                                // the original body, and no colon is added.
                                messageBody = HiApplication.context.getResources().getString(R.string.conversation_system_msg)
                                        + messageBody;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    break;
                }
                // Status -2 wraps the whole body in a red span. Because builder is then non-null,
                // the final stage appends it directly, so this body is not parsed as HTML.
                case -2: {
                    builder = new SpannableStringBuilder();
                    // 指定一个color的span
                    if (HiApplication.context != null) {
                        builder.append(messageBody);
                        builder.setSpan(new ForegroundColorSpan(HiApplication.context.getResources().getColor(
                                R.color.prompt_red)), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        builder.append(messageBody);
                    }
                    String categoryCn = null;
                    Contact2 cu = null;
                    // Type 2 uses the group nickname, type 6 the contact's display name; other
                    // types get no name prefix.
                    if (getType() == 2) {
                        cu = ContactManager3.getInstance().getGroupContact(getOppositeUid(), getGid());
                        if (cu == null) {
                            categoryCn = null;
                        } else {
                            categoryCn = cu.getGroupNickName();
                        }

                    } else if (getType() == 6) {
                        cu = ContactManager3.getInstance().getContact(getOppositeUid());
                        if (cu == null) {
                            categoryCn = null;
                        } else {
                            categoryCn = cu.getDisplayName();
                        }
                    }
                    // No name found: builder is kept as the red body alone, and the break leaves
                    // the status switch.
                    if (TextUtils.isEmpty(categoryCn)) {
                        break;
                    }
                    SpannableStringBuilder tmpBuilder = new SpannableStringBuilder();
                    // The name is escaped and then parsed by Html.fromHtml, so characters like <
                    // show up literally rather than as markup.
                    tmpBuilder.append(Html.fromHtml(ClipboardUtil.escapeXml(categoryCn))).append(": ");
                    tmpBuilder.append(builder);
                    builder = tmpBuilder;
                    break;
                }
                // Status 9 replaces the body with the "you recalled" text for every conversation
                // type except 7, which keeps the body.
                case 9: {
                    switch (getType()) {
                        case 7:
                            break;
                        default:
                            messageBody = HiApplication.context.getResources().getString(R.string.display_name_prefix_you) +
                                    HiApplication.context.getResources().getString(R.string.recall_msg_body);
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

        } else {
            // Types 13, 62, 46, 63 and 56 reach this else; their body is shown after the
            // system-message string.
            messageBody = HiApplication.context.getString(R.string.conversation_system_msg) + messageBody;
        }

        // Second stage: builds the markers that go in front of the body; the order of appends here
        // is the order shown.
        SpannableStringBuilder conversationContent = new SpannableStringBuilder();
        switch (getSendOrReceiveStatus()) {
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            // Statuses -5 to -1 and 1 share the marker logic; status 1 stops early below unless
            // msgType is 16.
            case 1: {
                switch (getType()) {
                    case 2:
                    case 6:
                        // In groups (types 2 and 6), a last message from the signed-in user gets
                        // the myself prefix, except for the message types listed here.
                        if (AccountManager.getInstance().getCurrentImid() == getOppositeUid() && getMsgType() != 9
                                && getMsgType() != 16
                                && getMsgType() != 13
                                && getMsgType() != 62
                                && getMsgType() != 63
                                && getMsgType() != 46
                                && getMsgType() != 56) {
                            conversationContent.append(HiApplication.context.getString(com.baidu.hi.R.string.conversation_myself));
                        }
                        break;
                    default:
                        break;
                }
                // Status 1 ends after the myself prefix unless msgType is 16, so a status-1 row
                // shows no follow, receipt or mention markers.
                if (getSendOrReceiveStatus() == 1 && getMsgType() != 16) {
                    break;
                }

                // The follow tip needs an unread count above zero, except for msgType 1001, which
                // shows it even with no unread messages.
                if (isFollowed() && (getUnreadCount() > 0 || getMsgType() == 1001)) {
                    conversationContent.append(HiApplication.context.getText(com.baidu.hi.R.string.follow_conversation_tip));
                }
                // The receipt prefix needs both unread messages and unread receipts; msgType 1001
                // needs only unread receipts. At most one receipt prefix is appended.
                if (getUnreadCount() > 0 && getMsgReceiptUnreadCount() > 0) {
                    conversationContent.append(AtTextUtils.getReceiptMsgPrefix(HiApplication.context));
                } else if (getMsgType() == 1001 &&  getMsgReceiptUnreadCount() > 0) {
                    conversationContent.append(AtTextUtils.getReceiptMsgPrefix(HiApplication.context));
                }

                // Mirrors the receipt rule for @ mentions: msgType 1001 needs only mention
                // unreads, and any other type also needs at least one unread message.
                if (getMsgType() == 1001 && getMsgGroupAtUnreadCount() > 0) {
                    conversationContent.append(AtTextUtils.getGroupAtPrefix(HiApplication.context));
                } else if (getUnreadCount() >= 1 && getMsgGroupAtUnreadCount() >= 1) {
                    conversationContent.append(AtTextUtils.getGroupAtPrefix(HiApplication.context));
                }
                break;
            }
            case 0:
            case 2:
            case 6: {
                // Statuses 0, 2 and 6 show the send-failed label and two spaces, except for voice
                // types 7 and 8, which skip the label but still get the myself prefix.
                if (getMsgType() != 7 && getMsgType() != 8) {
                    conversationContent.append(HiApplication.context.getResources().getString(R.string.conversation_list_send_fail));
                    conversationContent.append("  ");
                }
                switch (getType()) {
                    case 2:
                    case 6:
                        if (AccountManager.getInstance().getCurrentImid() == getOppositeUid()) {
                            conversationContent.append(HiApplication.context.getString(com.baidu.hi.R.string.conversation_myself));
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4:
            case 5: {
                // Statuses 4 and 5 always show the sending label, whatever the message type,
                // followed by two spaces.
                conversationContent.append(HiApplication.context.getResources().getString(R.string.conversation_list_sending));
                conversationContent.append("  ");
                switch (getType()) {
                    case 2:
                    case 6:
                        if (AccountManager.getInstance().getCurrentImid() == getOppositeUid()) {
                            conversationContent.append(HiApplication.context.getString(com.baidu.hi.R.string.conversation_myself));
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

        // Only case -2 sets builder, which keeps its colour span. Any other body is parsed as HTML
        // and turned back into a plain string, so markup is removed and entities decoded; a null
        // body becomes "".
        if (builder != null) {
            conversationContent.append(builder);
        } else {
            conversationContent.append(Html.fromHtml(messageBody == null ? "" : messageBody).toString());
        }
        return conversationContent;
    }


    public Spanned getMsgBodySpan() {
        // Rebuilds when nothing is cached or when the app locale has changed since the last build,
        // then records the locale so the next call can reuse the cached text.
        if (this.msgBodySpan == null || HiApplication.isLocaleChanged(currentLocale)) {
            this.msgBodySpan = buildMsgBodySpan();
            this.currentLocale = HiApplication.getAppLocale();
        }
        return this.msgBodySpan;
    }

    /**
     * Forces the next getMsgBodySpan call to rebuild; needed after changing any field other than
     * msgBody that the text depends on.
     */
    public void clearMsgBodySpan() {
        this.msgBodySpan = null;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setSendOrReceiveStatus(int sendOrReceiveStatus) {
        this.sendOrReceiveStatus = sendOrReceiveStatus;
    }

    public long getOppositeUid() {
        return oppositeUid;
    }

    public void setOppositeUid(long oppositeUid) {
        this.oppositeUid = oppositeUid;
    }

    /**
     * Cached result of formatDisplayTime; once set, nothing in this class clears it, so later
     * changes to msgKeyOne or the current day leave it as first computed.
     */
    private String displayTime;

    /**
     * today, yestoday and dayBeforeYestoday are compared as strings with the yyyy-MM-dd form made
     * here, so callers must pass them in that exact format.
     */
    public String formatDisplayTime(Context context, String today, String yestoday, String dayBeforeYestoday) {
        if (TextUtils.isEmpty(displayTime)) {
            String dateString = "";
            long date = 0;
            // Same shift as getBaseMsgTime; 20l is a long literal, but only its low bits count, so
            // it acts like 20.
            long _msgKeyOne = msgKeyOne >> 20l;
            if (_msgKeyOne == 0) {
                // A time of zero (no message key) shows the current time, which therefore always
                // counts as today.
                date = System.currentTimeMillis();
            } else {
                date = _msgKeyOne; //转化为毫秒数
            }

            dateString = DateUtil.formatTime(date, "yyyy-MM-dd");
            if (dateString.equals(today)) { //today
                // Today shows only hour and minute in 24-hour form.
                displayTime = DateUtil.formatTime(date, "HH:mm");
            } else if (dateString.equals(yestoday)) {
                // Without a context the localized "yesterday" word cannot be loaded, so the full
                // date and time are shown instead; the day-before branch does the same.
                if (context != null) {
                    displayTime = context.getResources().getString(R.string.yestoday);
                } else {
                    displayTime = (DateUtil.formatTime(date, "yyyy-MM-dd HH:mm"));
                }
            } else if (dateString.equals(dayBeforeYestoday)) {
                if (context != null) {
                    displayTime = context.getResources().getString(R.string.day_before_yestoday);
                } else {
                    displayTime = (DateUtil.formatTime(date, "yyyy-MM-dd HH:mm"));
                }

            } else {
                // Older dates drop the first two characters of yyyy-MM-dd, so a four-digit year
                // keeps its last two digits and the text becomes yy-MM-dd.
                displayTime = (dateString.substring(2));
            }
        }
        return displayTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getOppositeDisplayName() {
        return oppositeDisplayName;
    }

    public void setOppositeDisplayName(String oppositeDisplayName) {
        this.oppositeDisplayName = oppositeDisplayName;
    }

    public String getHeadMd5() {
        return headMd5;
    }

    public void setHeadMd5(String headMd5) {
        this.headMd5 = headMd5;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMsgGroupAtUnreadCount() {
        return msgGroupAtUnreadCount;
    }

    public void setMsgGroupAtUnreadCount(int msgGroupAtUnreadCount) {
        this.msgGroupAtUnreadCount = msgGroupAtUnreadCount;
    }

    @Override
    public String toString() {
        // Reads msgBodySpan and baseChater as fields, so printing never triggers their lazy
        // loading; several later fields are left out.
        return "Conversation{" +
                "id=" + id +
                ", group_assistant_status=" + groupAssistantStatus +
                ", msgBody='" + msgBody + '\'' +
                ", mMsgBodySpan=" + msgBodySpan +
                ", unreadCount=" + unreadCount +
                ", oppositeUid=" + oppositeUid +
                ", status=" + status +
                ", sendOrReceiveStatus=" + sendOrReceiveStatus +
                ", effective=" + effective +
                ", msgType=" + msgType +
                ", oppositeDisplayName='" + oppositeDisplayName + '\'' +
                ", headMd5='" + headMd5 + '\'' +
                ", gid=" + gid +
                ", groupName='" + groupName + '\'' +
                ", type=" + type +
                ", msgKeyOne=" + msgKeyOne +
                ", sMsgId2=" + sMsgId2 +
                ", msgGroupAtUnreadCount=" + msgGroupAtUnreadCount +
                ", msgReceiptUnreadCount=" + msgReceiptUnreadCount +
                ", baseChater=" + baseChater +
                ", currentLocale=" + currentLocale +
                ", displayMsgType=" + displayMsgType +
                ", isTop=" + isTop +
                ", topTimestamp=" + topTimestamp +
                '}';
    }

    /**
     * A non-null result stays cached; a null result causes another lookup on the next call.
     */
    public Contact getBaseChater() {
        if (baseChater == null) {
            loadBaseChater();
        }
        return baseChater;
    }

    private void loadBaseChater() {
        // Type 2 looks the sender up as a member of group gid, type 7 in the public account cache,
        // and every other type as a plain contact by oppositeUid.
        switch (getType()) {
            case 2: {
                baseChater = ContactManager3.getInstance().getGroupContact(getOppositeUid(), getGid());
                break;
            }
            case 7: {
                baseChater = PublicAccountLogic.getInstance().getCachedAccountAlt(getOppositeUid());
                break;
            }
            default: {
                baseChater = ContactManager3.getInstance().getContact(getOppositeUid());
            }
        }
    }

    private int msgReceiptUnreadCount;

    public int getMsgReceiptUnreadCount() {
        return msgReceiptUnreadCount;
    }

    public void setMsgReceiptUnreadCount(int msgReceiptUnreadCount) {
        this.msgReceiptUnreadCount = msgReceiptUnreadCount;
    }

    public String getPreviewText() {
        // Getter and setter both map null, empty and "null" to ""; the getter check also covers
        // the initial null before any setter call.
        return !TextUtils.isEmpty(previewText) && !"null".equals(previewText) ? previewText : "";
    }

    public void setPreviewText(String previewText) {
        this.previewText = TextUtils.isEmpty(previewText) || "null".equals(previewText) ? "" : previewText;
    }

    public String getAuxText() {
        return !TextUtils.isEmpty(auxText) && !"null".equals(auxText) ? auxText : "";
    }

    public void setAuxText(String auxText) {
        // Normalized on write like the preview text, so a stored null can only be the initial
        // value.
        this.auxText = TextUtils.isEmpty(auxText) || "null".equals(auxText) ? "" : auxText;
    }

    private boolean isLikeLuckyMoney() {
        // Chooses between the two lucky money texts in buildMsgBodySpan; has effect only when
        // isLuckyMoneyMsg is also true.
        return displayMsgType == 57;
    }

    private boolean isLuckyMoneyMsg() {
        // msgType 9 sends buildMsgBodySpan into its lucky money branch and also excludes the
        // myself prefix in the second stage.
        return msgType == 9;
    }

    public long getTargetUid() {
        // For types 6 and 2 the target is gid, otherwise oppositeUid; setTargetUid writes to the
        // field chosen the same way, so changing type between the two calls switches which field
        // is used.
        return (getType() == 6 || getType() == 2) ? gid : oppositeUid;
    }

    public void setTargetUid(long uid) {
        if (getType() == 6 || getType() == 2) {
            gid = uid;
        } else {
            oppositeUid = uid;
        }
    }


    public boolean hasSendOrReceiveStatus() {
        // Only positive values count; negative statuses such as -1 or -3 and zero give false.
        return sendOrReceiveStatus > 0;
    }


    public int getReceiptCount() {
        return receiptCount;
    }

    public void setReceiptCount(int receiptCount) {
        this.receiptCount = receiptCount;
    }

    public String getReceiptEditText() {
        // The in-edit marker comes first, followed by the receipt text; both parts fall back to
        // "", so the result is never null.
        return (receiptInEdit ? HiApplication.context.getString(R.string.receipt_msg_in_edittext) : "")
                + (TextUtils.isEmpty(receiptText) ? "" : receiptText);
    }

    public String getReceiptText() {
        return receiptText;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public boolean isReceiptInEdit() {
        return receiptInEdit;
    }

    public void setReceiptInEdit(boolean receiptInEdit) {
        this.receiptInEdit = receiptInEdit;
    }

    public long getReadTimestamp() {
        return readTimestamp;
    }

    public void setReadTimestamp(long readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    /**
     * 重写浅拷贝
     */
    public Conversation copy() {
        // Shallow copy: primitive fields are duplicated, while strings, the cached span,
        // baseChater and currentLocale are shared with the original.
        Conversation result = null;
        try {
            result = (Conversation) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }


    // Columns of the conversation row that the list view does not otherwise keep.
    private int subType;
    private int msgCode;
    private String groupAtUnreadIds;
    private String receiptUnreadIds;
    private boolean followMe;
    private String followMsgIds;
    private boolean hasFollowMsg;
    private boolean visible;
    private int state;
    private long timestamp;
    private int scheme;
    private String equalId;
    private long toImId;
    private boolean draftReceipt;
    private long draftTime;
    /** The avatar shown for a list entry that is not a stored chat (e.g. a VIP contact). */
    private String avatarUrl;

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public String getGroupAtUnreadIds() {
        return groupAtUnreadIds;
    }

    public void setGroupAtUnreadIds(String groupAtUnreadIds) {
        this.groupAtUnreadIds = groupAtUnreadIds;
    }

    public String getReceiptUnreadIds() {
        return receiptUnreadIds;
    }

    public void setReceiptUnreadIds(String receiptUnreadIds) {
        this.receiptUnreadIds = receiptUnreadIds;
    }

    public boolean isFollowMe() {
        return followMe;
    }

    public void setFollowMe(boolean followMe) {
        this.followMe = followMe;
    }

    public String getFollowMsgIds() {
        return followMsgIds;
    }

    public void setFollowMsgIds(String followMsgIds) {
        this.followMsgIds = followMsgIds;
    }

    public boolean hasFollowMsg() {
        return hasFollowMsg;
    }

    public void setHasFollowMsg(boolean hasFollowMsg) {
        this.hasFollowMsg = hasFollowMsg;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getScheme() {
        return scheme;
    }

    public void setScheme(int scheme) {
        this.scheme = scheme;
    }

    public String getEqualId() {
        return equalId;
    }

    public void setEqualId(String equalId) {
        this.equalId = equalId;
    }

    public long getToImId() {
        return toImId;
    }

    public void setToImId(long toImId) {
        this.toImId = toImId;
    }

    public boolean isDraftReceipt() {
        return draftReceipt;
    }

    public void setDraftReceipt(boolean draftReceipt) {
        this.draftReceipt = draftReceipt;
    }

    public long getDraftTime() {
        return draftTime;
    }

    public void setDraftTime(long draftTime) {
        this.draftTime = draftTime;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDraft() {
        // Returns the public draftText field as is, with no normalization of null or "null".
        return draftText;
    }

    public String getDebugInfo() {
        // Short one-line form with identity, top-pin state and message key, for logging; unlike
        // toString it does not print the body or the cached span.
        return "id=" + id + " type=" + type + " uid=" + oppositeUid + " gid=" + gid + " isTop=" + isTop
                + " topTimestamp=" + topTimestamp + " msgKeyOne=" + msgKeyOne;
    }

    public String quoteText;
}
