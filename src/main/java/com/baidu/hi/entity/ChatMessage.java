/*
 * Holds one chat message as the app keeps it in memory: ids, body, text shown in lists, direction,
 * send status and attached objects such as audio, shares, tasks, files, video and receipt notices.
 * The static make* factories build new outgoing or local messages; most take the time from
 * ServerTimeLogic, store it in msgKeyOne shifted left 20 bits, get the base and message ids from
 * MessageLogic.createLocalMessage, then fill the body and display text, often run through
 * AtTextUtils mention rendering. msgType selects the conversation kind: 2 and 6 route keys and
 * targets through the group id, all other values through oppositeUid. getMsgKey, toKeyString and
 * getOwnerKey join these fields with "@", while packMediaSize and unpackMediaSize fold image width
 * and height into mediaPath and take them back out.
 */
package com.baidu.hi.entity;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.DynamicConfigLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelMessage;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyInfo;
import com.baidu.hi.message.MessageTimeInfo;
import com.baidu.hi.message.richmedia.MessageBodyBuilder;
import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.receipt.ReceiptLog;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.AtTextUtils;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

/**
 * A mutable message record that MessageBase-typed code can also read through the overridden
 * msg_ctime and display-type accessors; each make* factory returns a fresh instance and fills only
 * the fields its kind of message needs, leaving the rest at their defaults.
 */
public class ChatMessage extends MessageBase implements Cloneable {

    /**
     * These labels are resolved once, when the class is first initialised, from
     * HiApplication.context, so that context must already be set before any code touches
     * ChatMessage; the factories reuse them as body and display text for images and videos.
     */
    public static final String VIDEO_LABEL = HiApplication.context.getResources().getString(R.string.video_label);
    public static final String PICTURE_LABEL = HiApplication.context.getResources().getString(R.string.picture_label);
    public static final String FACE_LABEL = HiApplication.context.getResources().getString(R.string.face_label);

    /**
     * Both ids come from the MessageTimeInfo that MessageLogic.createLocalMessage returns for the
     * message time; with subId, oppositeUid, timeString and cutCount they form the key that
     * getMsgKey and toKeyString build.
     */
    private long messageId;
    private long baseMessageId;
    /**
     * Packs the message time into the bits above the low 20: the factories store time << 20 and
     * read it back with >> 20, so time 1000 gives 1048576000 and back 1000. Values of time at or
     * above 2^43 do not fit and lose their top bits in the shift.
     */
    private long msgKeyOne;
    /**
     * The factories here set it to 0; it is one of the parts of the message key, so two messages
     * differing only in subId get different keys.
     */
    private int subId;
    /** 发送中的消息: 发送它的请求的序号. */
    public int seq;
    /** 会话的标签和附加信息, 发送时从界面的消息带过来. */
    public String chatTag;
    public String chatExtra;
    /** 本地消息的时间分组 (天) 和组内次序. */
    private long timeGroup;
    private int timeIndex;
    /**
     * Last part of every key from getMsgKey and toKeyString; starts at 0 and only setCutCount
     * changes it.
     */
    private int cutCount = 0;

    private long msgId;
    /**
     * Text fields start as a single space rather than null, so TextUtils.isEmpty reports them as
     * non-empty until a setter stores null or "".
     */
    private String msgBody = " ";
    private String mediaPath = " ";
    private boolean inbound;
    private boolean readOrNot;
    private int sentStatus;
    /**
     * Written by both setsMsgId2 and setSMsgId2; either one replaces the same value.
     */
    private long sMsgId2;
    private String timeString = " ";
    private int subType;
    private String displayName = " ";
    private String extraDisplay = " ";

    private int msgType;
    private long oppositeUid;
    /**
     * Holds the group or topic id behind getGroupId and setGroupId, starting at 1 until a setter
     * runs; keys and getTargetId read it only when msgType is 2 or 6.
     */
    private long groupOwner = 1;
    /**
     * Sticker key set through setContentKey; when present on a message with code 23 and subType
     * 70, getDisplayText asks DynamicConfigLogic for text instead of using displayMsg.
     */
    private String contentKey;

    public int sortIndex;
    public String taskId;
    public boolean selected;
    public long receiptFlag;//判断是否回执消息
    public int receiptId;//回执id

    private boolean needNotificationFlag = true; // 初始化值:默认显示通知
    private boolean hasUnreadCountFlag = false;
    private int unreadCount;

    private String displayMsg = " "; // 用于显示的文本

    private String formattedTime = " ";
    private int msgCode = 0;
    private int extraFlag;
    /**
     * Read by getMediaPath and isImageMessage to decide whether a share carries an image;
     * makeShareContentMessage stores its ShareContent here, so ShareContent is a kind of
     * ShareMessage.
     */
    private ShareMessage shareMessage;
    private String account;

    private String contentTag;
    private ExtraItem extraItem;
    /** 视频消息实体 */
    private VideoEntity contentItem;
    /**
     * Two separate mention flags with plain accessors; nothing in this class derives one from the
     * other.
     */
    private boolean isGroupAt;
    private boolean isGroupAt2;
    public String fromType;
    private boolean needsSync;
    private boolean isHidden;
    private boolean isLocked;
    private boolean isDeleted;

    private String extraStr0;
    private String extraStr1;
    private long extraLong1;
    private long extraLong2;

    private String quoteText;

    private String extraInfo;

    private int extraInt1 = 0;
    private int extraInt2 = 0;
    private int agree = 0;

    /**
     * Set either directly by the audio factories, which also write the body themselves, or through
     * setAudioObject, which rewrites msgBody from the object.
     */
    private AudioObject audioObject;

    private OATask task;

    private long messageSeq;

    private String sourceId;

    private String followUid;

    private FShareFile fileShare;

    private BoothCard fileEntity;

    /**
     * Filled only by makeReceiptReadMessage, which also copies notify.getJson() into msgBody.
     */
    private MsgReceiptReadNotify receiptNotify;

    // 富文本引擎
    private MsgEngine textParsed;

    public int getCutCount() {
        return cutCount;
    }

    public void setCutCount(int cutCount) {
        this.cutCount = cutCount;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getMsgKeyOne() {
        return msgKeyOne;
    }

    public void setMsgKeyOne(long msgKeyOne) {
        this.msgKeyOne = msgKeyOne;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public String getExtraStr0() {
        return extraStr0;
    }

    private void setExtraStr0(String extraStr0) {

        this.extraStr0 = extraStr0;
    }

    public String getExtraStr1() {
        return extraStr1;
    }

    private void setExtraStr1(String extraStr1) {
        this.extraStr1 = extraStr1;
    }

    public long getExtraLong1() {
        return extraLong1;
    }

    private void setExtraLong1(long extraLong1) {
        this.extraLong1 = extraLong1;
    }

    public long getExtraLong2() {
        return extraLong2;
    }

    private void setExtraLong2(long extraLong2) {
        this.extraLong2 = extraLong2;
    }

    /**
     * 分享图片时返回分享文件名，否则返回本地文件路径.
     * @return
     */
    public String getMediaPath() {
        // Starts from the stored path and only swaps it when the message code is 27, 28 or 29 and
        // an image share is attached; in every other case mediaPath comes back unchanged,
        // including its default single space.
        String source = mediaPath;
        if ((getMsgCode() == 27
                || getMsgCode() == 28
                || getMsgCode() == 29)
                && shareMessage != null && ContentType.IMAGE.equals(shareMessage.getContentType())) {
            // Builds a file name from the share: a null base name becomes "" and a null or empty
            // extension becomes ".jpg", so base "photo" with no extension yields "photo.jpg"; a
            // non-empty extension is appended as stored, so it must carry its own dot.
            source = (shareMessage.getFileBaseName() == null ? "" : shareMessage.getFileBaseName())
                    + (shareMessage.getFileExtension()
                    == null || shareMessage.getFileExtension().length() == 0 ? ".jpg" : shareMessage.getFileExtension());
        }

        return source;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public boolean isInbound() {
        return inbound;
    }

    public void setInbound(boolean inbound) {
        this.inbound = inbound;
    }

    @Override
    public boolean isReadOrNot() {
        return readOrNot;
    }

    @Override
    public void setReadOrNot(boolean readOrNot) {
        this.readOrNot = readOrNot;
    }

    public int getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }

    @Override
    public long getOppositeUid() {
        return oppositeUid;
    }

    @Override
    public void setOppositeUid(long oppositeUid) {
        this.oppositeUid = oppositeUid;
    }

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    /** The time column (msg_ctime) as the group tables name it: the same value as timeString. */
    @Override
    public String getMsgCtime() {
        return timeString;
    }

    @Override
    public void setMsgCtime(String msgCtime) {
        this.timeString = msgCtime;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getExtraDisplay() {
        return extraDisplay;
    }

    public void setExtraDisplay(String extraDisplay) {
        this.extraDisplay = extraDisplay;
    }

    /**
     * The message's unique key, in the format ChatInformation.getMsgKey builds: ids, chat and
     * cutCount; group and topic keys end with the group id, others with the direction.
     */
    public String getMsgKey() {
        // Example: msgType 2, baseMessageId 5, messageId 7, subId 0, oppositeUid 9, timeString
        // "1000", group id 42, cutCount 0 gives "group@5@7@0@9@1000@42@0"; a msgType 1 message
        // that is inbound ends "@true@0" instead. toKeyString yields the same string for the same
        // fields.
        String kind = msgType == 2 ? "group@" : msgType == 6 ? "topic@" : "normal@";
        return kind + baseMessageId + "@" + messageId + "@" + subId + "@" + oppositeUid + "@" + timeString + "@"
                + (msgType == 2 || msgType == 6 ? String.valueOf(groupOwner) : String.valueOf(inbound)) + "@" + cutCount;
    }

    public long getGroupId() {
        return groupOwner;
    }

    public void setGroupId(long groupId) {
        this.groupOwner = groupId;
    }

    /**
     * Sticker messages are shown with text from DynamicConfigLogic chosen by contentKey and
     * direction; all other messages show displayMsg as stored.
     */
    public String getDisplayText() {
        return hasStickerText() ? DynamicConfigLogic.getInstance().
                getRiskText(contentKey, inbound) : displayMsg;
    }

    public String getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    /** The display type is the message code: the tables store it as display_msg_type and read it back. */
    @Override
    public int getDisplayMsgType() {
        return msgCode;
    }

    @Override
    public void setDisplayMsgType(int displayMsgType) {
        this.msgCode = displayMsgType;
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public void setFormattedTime(String formattedTime) {
        this.formattedTime = formattedTime;
    }

    public int getExtraInt1() {
        return extraInt1;
    }

    public void setExtraInt1(int extraInt1) {
        this.extraInt1 = extraInt1;
    }

    public int getAgree() {
        return agree;
    }

    public void setAgree(int agree) {
        this.agree = agree;
    }

    public int getExtraInt2() {
        return extraInt2;
    }

    public void setExtraInt2(int extraInt2) {
        this.extraInt2 = extraInt2;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getExtraFlag() {
        return extraFlag;
    }

    public void setExtraFlag(int extraFlag) {
        this.extraFlag = extraFlag;
    }

    public long getBaseMessageId() {
        return baseMessageId;
    }

    /**
     * Only tests for null, so an empty chatExtra still counts as present.
     */
    public boolean hasChatExtra() {
        return chatExtra != null;
    }

    public void setTimeGroup(long timeGroup) {
        this.timeGroup = timeGroup;
    }

    public void setTimeIndex(int timeIndex) {
        this.timeIndex = timeIndex;
    }

    public void setBaseMessageId(long baseMessageId) {
        this.baseMessageId = baseMessageId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public void setNeedNotification(boolean is) {
        this.needNotificationFlag = is;
    }

    public boolean isNeedNotification() {
        return needNotificationFlag;
    }

    /**
     * Whether a phone maker's push channel brought the message (vendorPushed) or already showed it
     * in the system bar (vendorNotified): then the app does not notify it again. No such channel
     * is wired in, so both stay false.
     */
    private boolean vendorPushed;
    private boolean vendorNotified;

    public boolean isVendorPushed() {
        return vendorPushed;
    }

    public boolean isVendorNotified() {
        return vendorNotified;
    }

    public boolean hasUnreadCountFlag() {
        return hasUnreadCountFlag;
    }

    public void setHasUnreadCount(boolean is) {
        this.hasUnreadCountFlag = is;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isGroupAt() {
        return isGroupAt;
    }

    public void setGroupAt(boolean isGroupAt) {
        this.isGroupAt = isGroupAt;
    }

    public boolean isGroupAt2() {
        return isGroupAt2;
    }

    public void setGroupAt2(boolean isGroupAt2) {
        this.isGroupAt2 = isGroupAt2;
    }

    public String getQuoteText() {
        return quoteText;
    }

    public void setQuoteText(String quoteText) {
        this.quoteText = quoteText;
    }

    public String getFollowUid() {
        return followUid;
    }

    public void setFollowUid(String followUid) {
        this.followUid = followUid;
    }

    /**
     * Matches ten codes; the set includes 61, 70, 72 and 76, which makeShareTodoMessage,
     * makeShareNoteMessage, makeLocationMessage and makeSkypeCardMessage assign, so messages from
     * those factories answer true.
     */
    public boolean isTransferType() {
        return msgCode == 58
                || msgCode == 59
                || msgCode == 60
                || msgCode == 61
                || msgCode == 69
                || msgCode == 70
                || msgCode == 75
                || msgCode == 76
                || msgCode == 73
                || msgCode == 72;
    }

    public void setContentItem(VideoEntity item) {
        contentItem = item;
    }

    public VideoEntity getContentItem() {
        return contentItem;
    }

    /**
     * 群聊和话题返回群id，其他返回对方uid
     * @return
     */
    public long getTargetId() {
        // Chooses by msgType alone: types 2 and 6 give the group id, all others oppositeUid, so
        // one-to-one messages whose group id the factories also set to toUid still resolve through
        // oppositeUid.
        long id = 0;
        switch (getMsgType()) {
            case 2:
            case 6:
                id = getGroupId();
                break;

            default:
                id = getOppositeUid();
        }

        return id;
    }

    /**
     * 设置表情ID
     * @param key
     */
    public void setContentKey(String key) {
        // Stores the key as given; an empty or null key turns hasStickerText off, so
        // getDisplayText falls back to displayMsg.
        contentKey = key;
    }

    /**
     * All three conditions must hold: code 23, subType 70 and a non-empty content key.
     */
    private boolean hasStickerText() {
        return msgCode == 23
                && subType == 70 && !TextUtils.isEmpty(contentKey);
    }

    public ExtraItem getExtraItem() {
        return extraItem;
    }

    public void setExtraItem(final ExtraItem extra) {
        extraItem = extra;
    }

    public String getContentTag() {
        return contentTag;
    }

    public void setContentTag(String tag) {
        contentTag = tag;
    }

    public BoothCard getFileEntity() {
        return fileEntity;
    }

    public void setFileEntity(BoothCard fe) {
        this.fileEntity = fe;
    }

    /**
     * The shared build steps of the factories below start here: fresh instance, read and inbound
     * flags set true, subId 0, server time and key, local ids, formatted send time, then the type
     * fields and kind-specific body and display text.
     */
    public static ChatMessage makeImageMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final String imagePath,
            final int extraFlag) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMediaPath(imagePath);
        messageEntity.setInbound(true);
        messageEntity.setMsgBody(PICTURE_LABEL);
        messageEntity.setSubId(0);
        // sendTime comes from the local clock and only feeds formattedTime, while the key,
        // timeString and ids use the server time, so the shown time and the stored time can differ
        // by the clock offset.
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        // The key is the server time shifted up 20 bits; createLocalMessage receives the unshifted
        // time, so both derive from the same value.
        messageEntity.setMsgKeyOne(time << 20);
        // The returned MessageTimeInfo supplies both ids in one call; callers that rebuild a
        // message keep them together rather than taking each from a different call.
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        // Code 3 marks this as an image in isImageMessage; the path given as imagePath goes to
        // mediaPath while body and display text are both the picture label.
        messageEntity.setMsgCode(3);
        messageEntity.setExtraFlag(extraFlag);
        messageEntity.setDisplayMsg(PICTURE_LABEL);

        // The target uid is written to both oppositeUid and the group id; keys and getTargetId
        // still use oppositeUid because msgType decides which field they read.
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    public static ChatMessage makeSendMessage(
            final long fromUid,
            final long toUid,
            final String chatContent,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final long receiptFlag,
            final int receitid) {
        // Builds a text message to one user; chatContent becomes body and quote text, and the
        // display text is the same content after mention rendering.
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(chatContent);
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setMsgKeyOne(time << 20);
        messageEntity.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(chatContent);
        messageEntity.setGroupId(toUid);
        messageEntity.setDisplayMsg(chatContent);
        // Runs after msgType, oppositeUid and group id are set, since buildDisplayText reads them
        // to pick the conversation for mention rendering; moving it above those setters would
        // render against default ids. The first setDisplayMsg is what buildDisplayText reads.
        messageEntity.setDisplayMsg(buildDisplayText(messageEntity));

        // The code is set only after the display text is built, so rendering never depends on it.
        messageEntity.setMsgCode(msgCode);
        messageEntity.receiptFlag = receiptFlag;
        // receiptFlag must be assigned first because isReceiptMessage tests it; receiptId is kept
        // only for flag value 2 and otherwise stays 0.
        if (messageEntity.isReceiptMessage()) {
            ReceiptLog.I("MessageChat", "receipt::makeSendMessage:: 是回执消息");
            messageEntity.receiptId = receitid;
        }
        return messageEntity;
    }

   /**
    * Delegates with receiptFlag 0 and receipt id 0, so the result is never a receipt message.
    */
   public static ChatMessage makeSendMessage(
            final long fromUid,
            final long toUid,
            final String chatContent,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        return makeSendMessage(fromUid, toUid, chatContent, sentStatus, msgType, subType, msgCode, 0L, 0);
    }

    /**
     * The location XML serves as both body and quote text while the entity's summary is shown; the
     * code is fixed at 72 whatever the caller intends.
     */
    public static ChatMessage makeLocationMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final LocationEntity entity) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(entity.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setMsgKeyOne(time << 20);
        messageEntity.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(entity.toXml());
        messageEntity.setDisplayMsg(entity.getSummaryText());

        messageEntity.setMsgCode(72);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Same layout as the location factory but the body is a shared note's XML and the code is
     * fixed at 70.
     */
    public static ChatMessage makeShareNoteMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final ShareNoteEntity entity) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(entity.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setMsgKeyOne(time << 20);
        messageEntity.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(entity.toXml());
        messageEntity.setDisplayMsg(entity.getSummaryText());

        messageEntity.setMsgCode(70);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Shows the card's link text rather than a summary; the code is fixed at 76.
     */
    public static ChatMessage makeSkypeCardMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final SkypeCardEntity entity) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(entity.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setMsgKeyOne(time << 20);
        messageEntity.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(entity.toXml());
        messageEntity.setDisplayMsg(entity.getSkypeLinkText());

        messageEntity.setMsgCode(76);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Shared to-do item: XML in body and quote, summary as display text, code fixed at 61.
     */
    public static ChatMessage makeShareTodoMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final ShareTodoEntity entity) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(entity.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setMsgKeyOne(time << 20);
        messageEntity.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(entity.toXml());
        messageEntity.setDisplayMsg(entity.getSummaryText());

        messageEntity.setMsgCode(61);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Builds a message from values the caller already has, including an optional existing key, and
     * lets the caller choose the code and the group id separately from oppositeUid.
     */
    public static ChatMessage makeMessage(
            final long toUid,
            final long groupId,
            final long oppositeUid,
            long msgKeyOne,
            final String sourceId,
            final String quoteText,
            final String content,
            final int msgType,
            final int subType,
            final int msgCode,
            final int sentStatus,
            final boolean showNotify) {
        ChatMessage messageEntity = new ChatMessage();
        long time;
        messageEntity.setOppositeUid(oppositeUid);
        // A non-null sourceId is shown as the display name; the sourceId field itself is not set
        // here.
        if (sourceId != null) {
            messageEntity.setDisplayName(sourceId);
        }
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(content);
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        // A non-zero key is reused and its time recovered with >> 20, so key 1048576000 gives time
        // 1000; zero makes a new key from server time. A negative key also counts as non-zero
        // here.
        if (msgKeyOne != 0L) {
            time = msgKeyOne >> 20;
        } else {
            time = ServerTimeLogic.getInstance().getServerTime();
            msgKeyOne = time << 20;
        }
        messageEntity.setTimeString(String.valueOf(time));

        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setMsgKeyOne(msgKeyOne);
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        // The display text is the quoteText argument, not the content, and no mention rendering
        // runs on it.
        messageEntity.setDisplayMsg(quoteText);

        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(groupId);
        return messageEntity;
    }

    /**
     * Only display text and media path describe the content; msgBody is never set here and keeps
     * its default single space.
     */
    public static ChatMessage makeMediaMessage(
            final long fromUid,
            final long toUid,
            final String lastMsg,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag,
            final String mediaPath) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(lastMsg);
        messageEntity.setMsgCode(msgCode);
        messageEntity.setExtraFlag(extraFlag);
        messageEntity.setMediaPath(mediaPath);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Delegates with no account and key 0, so the key is always built from server time.
     */
    public static ChatMessage makeSendGroupMessage(
            final long fromUid,
            final long toUid,
            final String chatContent,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag,
            final long receiptFlag,
            final int receitid) {
        return makeSendGroupMessage(fromUid, null, toUid, 0L, chatContent, sentStatus, msgType, subType, msgCode,
                extraFlag, receiptFlag, receitid);
    }

    /**
     * msgKeyOne大于0时使用传入的msgKeyOne，否则按服务器时间生成
     */
    public static ChatMessage makeSendGroupMessage(
            final long fromUid,
            final String account,
            final long toUid,
            final long msgKeyOne,
            final String chatContent,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag,
            final long receiptFlag,
            final int receitid) {
        // The sender uid goes into oppositeUid and the group into the group id, which is how group
        // keys and getOwnerKey find the conversation.
        ChatMessage messageEntity = new ChatMessage();
        long sendTime = 0L;
        long time = 0L;
        messageEntity.setOppositeUid(fromUid);
        // A null or empty account is skipped, leaving the field null.
        if (StringUtils2.isNotEmpty(account)) {
            messageEntity.setAccount(account);
        }
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(chatContent);
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);

        // Only a positive key is reused here, whereas makeMessage reuses any non-zero key. With a
        // reused key, time is taken from the key and sendTime from the local clock, as in
        // makeMessage.
        if (msgKeyOne > 0) {
            sendTime = System.currentTimeMillis();
            time = msgKeyOne >> 20;
            messageEntity.setTimeString(String.valueOf(time));
            messageEntity.setMsgKeyOne(msgKeyOne);
        } else {
            sendTime = System.currentTimeMillis();
            time = ServerTimeLogic.getInstance().getServerTime();
            messageEntity.setTimeString(String.valueOf(time));
            messageEntity.setMsgKeyOne(time << 20);
        }

        // Whichever branch ran, time is the value encoded in the stored key, so the ids match the
        // key.
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(chatContent);
        messageEntity.setGroupId(toUid);
        messageEntity.setDisplayMsg(chatContent);

        // Code 3 treats chatContent as an image path: it is copied to mediaPath and the picture
        // label is shown; any other code renders mentions in the content, which needs the group id
        // set above.
        if (msgCode == 3) {
            messageEntity.setDisplayMsg(PICTURE_LABEL);
            messageEntity.setMediaPath(chatContent);
        } else {
            messageEntity.setDisplayMsg(buildDisplayText(messageEntity));
        }

        messageEntity.setMsgCode(msgCode);
        messageEntity.setExtraFlag(extraFlag);

        messageEntity.receiptFlag = receiptFlag;
        if (messageEntity.isReceiptMessage()) {
            LogUtil.i("MessageChat", "makeSendGroupMessage:: 是回执消息");
            messageEntity.receiptId = receitid;
        }

        return messageEntity;
    }

    /**
     * Short form with no account, no preset key and no receipt.
     */
    public static ChatMessage makeSendGroupMessage(
            final long fromUid,
            final long toUid,
            final String chatContent,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag) {
        return makeSendGroupMessage(fromUid, null, toUid, 0L, chatContent, sentStatus, msgType, subType, msgCode,
                extraFlag, 0L, 0);
    }

    /**
     * Keeps the caller's account and key but turns off receipts with flag 0 and id 0.
     */
    public static ChatMessage makeSendGroupMessage(
            final long fromUid,
            final String account,
            final long toUid,
            final long msgKeyOne,
            final String chatContent,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag) {
        return makeSendGroupMessage(fromUid, account, toUid, msgKeyOne, chatContent, sentStatus, msgType, subType,
                msgCode, extraFlag, 0L, 0);
    }

    /**
     * Group form of the location factory: the sender uid goes to oppositeUid and the group to the
     * group id, code fixed at 72.
     */
    public static ChatMessage makeGroupLocationMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final LocationEntity entity) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(fromUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(entity.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(entity.toXml());
        messageEntity.setDisplayMsg(entity.getSummaryText());

        messageEntity.setMsgCode(72);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Group form of the card factory, code fixed at 76, sender in oppositeUid.
     */
    public static ChatMessage makeGroupSkypeCardMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final SkypeCardEntity entity) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(fromUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(entity.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(entity.toXml());
        messageEntity.setDisplayMsg(entity.getSkypeLinkText());

        messageEntity.setMsgCode(76);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Group form of the shared note factory, code fixed at 70.
     */
    public static ChatMessage makeGroupShareNoteMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final ShareNoteEntity entity) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(fromUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(entity.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(entity.toXml());
        messageEntity.setDisplayMsg(entity.getSummaryText());

        messageEntity.setMsgCode(70);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Group form of the shared to-do factory, code fixed at 61.
     */
    public static ChatMessage makeGroupShareTodoMessage(
            final long fromUid,
            final long toUid,
            final int sentStatus,
            final int msgType,
            final int subType,
            final ShareTodoEntity entity) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(fromUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(entity.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(entity.toXml());
        messageEntity.setDisplayMsg(entity.getSummaryText());

        messageEntity.setMsgCode(61);
        messageEntity.setGroupId(toUid);
        return messageEntity;
    }

    /**
     * Builds a one-to-one reply: the new text goes to the body, and the quoted message's content,
     * name and the two reply uids go to the extra fields that only these reply factories fill.
     */
    public static ChatMessage makeReplyMessage(
            final long fromUid,
            final long toUid,
            final String lastMsg,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag,
            final String replyContent,
            final String replyName,
            final long fromReplyUid,
            final long toReplyUid,
            final long receiptFlag,
            final int receitid) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(lastMsg);

        // The extra-field setters are private, so only the factories in this class can fill the
        // reply data.
        messageEntity.setExtraStr0(replyContent);
        messageEntity.setExtraStr1(replyName);
        messageEntity.setExtraLong1(fromReplyUid);
        messageEntity.setExtraLong2(toReplyUid);

        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setMsgKeyOne(time << 20);
        messageEntity.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        // Provisional quote text; the non-image branch below replaces it with the full reply
        // header.
        messageEntity.setQuoteText("\r\n" + lastMsg);
        messageEntity.setDisplayMsg(lastMsg);
        // An image reply keeps only the picture label and path, with no reply header; any other
        // code gets the header in both display and quote text.
        if (msgCode == 3) {
            messageEntity.setDisplayMsg(PICTURE_LABEL);
            messageEntity.setMediaPath(lastMsg);
        } else {
            // msgType and ids are already set, which buildReplyText needs for the rendered part.
            messageEntity.setDisplayMsg(buildReplyText(replyName,
                    replyContent, messageEntity));
            messageEntity.setQuoteText(buildReplyTextWithParams(replyName,
                    replyContent, fromReplyUid, toReplyUid, lastMsg));
        }

        messageEntity.setMsgCode(msgCode);
        messageEntity.setExtraFlag(extraFlag);
        messageEntity.setGroupId(toUid);

        // For a receipt the code is forced to 55 unless it is 56, so isFileMessage then reports
        // true; receiptId is stored only in that case.
        messageEntity.receiptFlag = receiptFlag;
        if (messageEntity.isReceiptMessage()) {
            if (msgCode != 56) {
                messageEntity.setMsgCode(55);
            }
            LogUtil.i("MessageChat", "makeSendGroupMessage:: 是回执消息");
            messageEntity.receiptId = receitid;
        }

        return messageEntity;
    }

    /**
     * Prepends a header to the rendered display text: name "A", content "hi" and display "ok" give
     * {回复:"A;hi"} then CRLF then "ok". It reads cm's current displayMsg, so callers set that
     * first.
     */
    private static String buildReplyText(String replyDisplay, String contents, ChatMessage cm) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{回复:\"")
                .append(replyDisplay)
                .append(";")
                .append(contents)
                .append("\"}")
                .append("\r\n")
                .append(buildDisplayText(cm));
        return stringBuilder.toString();
    }

    /**
     * Like buildReplyText but adds the two reply uids and appends lastMsg without mention
     * rendering: name "A", content "hi", uids 1 and 2 with "ok" give {回复:"A;hi" 参数:"1:2"} then
     * CRLF then "ok".
     */
    private static String buildReplyTextWithParams(String replyDisplay, String contents, long fromReplyUid, long toReplyUid, String lastMsg) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{回复:\"")
                .append(replyDisplay)
                .append(";")
                .append(contents)
                .append("\" 参数:\"")
                .append(fromReplyUid)
                .append(":")
                .append(toReplyUid)
                .append("\"}")
                .append("\r\n")
                .append(lastMsg);
        return stringBuilder.toString();
    }


    /**
     * Renders mentions in the current display text for the conversation chosen by isGroupOrTopic:
     * the group id for types 2 and 6, oppositeUid otherwise. The result goes through toString, so
     * any styling the renderer adds is dropped.
     */
    public static String buildDisplayText(ChatMessage cm) {
        return AtTextUtils.renderMentions(cm.getDisplayMsg(),
                cm.getMsgType(),
                cm.isGroupOrTopic() ? cm.getGroupId() : cm.getOppositeUid(),
                HiApplication.context, false).toString();
    }

    /**
     * Group reply: same extras as makeReplyMessage, but the sender goes to oppositeUid and the
     * group to the group id.
     */
    public static ChatMessage makeGroupReplyMessage(
            final long fromUid,
            final long toUid,
            final String lastMsg,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag,
            final String replyContent,
            final String replyName,
            final long fromReplyUid,
            final long toReplyUid,
            final long receiptFlag,
            final int receitid) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(fromUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(lastMsg);

        messageEntity.setExtraStr0(replyContent);
        messageEntity.setExtraStr1(replyName);
        messageEntity.setExtraLong1(fromReplyUid);
        messageEntity.setExtraLong2(toReplyUid);

        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText("\r\n" + lastMsg);
        messageEntity.setGroupId(toUid);
        messageEntity.setDisplayMsg(lastMsg);
        if (msgCode == 3) {
            messageEntity.setDisplayMsg(PICTURE_LABEL);
            messageEntity.setMediaPath(lastMsg);
        } else {
            // Unlike the one-to-one reply, only codes 36 and 56 get the reply header; other codes
            // show plain rendered text and keep the quote text set above.
            if (msgCode == 36
                    || msgCode == 56) {
                messageEntity.setDisplayMsg(buildReplyText(replyName,
                        replyContent, messageEntity));
                messageEntity.setQuoteText(buildReplyTextWithParams(replyName,
                        replyContent, fromReplyUid, toReplyUid, lastMsg));
            } else {
                messageEntity.setDisplayMsg(buildDisplayText(messageEntity));
            }
        }

        messageEntity.setMsgCode(msgCode);
        messageEntity.setExtraFlag(extraFlag);

        messageEntity.receiptFlag = receiptFlag;
        // Receipt handling matches the one-to-one reply: 55 replaces any code except 56.
        if (messageEntity.isReceiptMessage()) {
            if (msgCode != 56) {
                messageEntity.setMsgCode(55);
            }

            LogUtil.i("MessageChat", "makeSendGroupMessage:: 是回执消息");
            messageEntity.receiptId = receitid;
        }

        return messageEntity;
    }

    /**
     * Topic reply, identical in steps to the group reply; msgType alone makes it a topic message.
     */
    public static ChatMessage makeTopicReplyMessage(
            final long fromUid,
            final long toUid,
            final String lastMsg,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag,
            final String replyContent,
            final String replyName,
            final long fromReplyUid,
            final long toReplyUid,
            final long receiptFlag,
            final int receitid) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(fromUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(lastMsg);

        messageEntity.setExtraStr0(replyContent);
        messageEntity.setExtraStr1(replyName);
        messageEntity.setExtraLong1(fromReplyUid);
        messageEntity.setExtraLong2(toReplyUid);

        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText("\r\n" + lastMsg);
        messageEntity.setGroupId(toUid);

        messageEntity.setDisplayMsg(lastMsg);
        if (msgCode == 3) {
            messageEntity.setDisplayMsg(PICTURE_LABEL);
            messageEntity.setMediaPath(lastMsg);
        } else {
            if (msgCode == 36
                    || msgCode == 56) {
                messageEntity.setDisplayMsg(buildReplyText(replyName, replyContent, messageEntity));
                messageEntity.setQuoteText(buildReplyTextWithParams(replyName,
                        replyContent, fromReplyUid, toReplyUid, lastMsg));
            } else {
                messageEntity.setDisplayMsg(buildDisplayText(messageEntity));
            }
        }

        messageEntity.setMsgCode(msgCode);
        messageEntity.setExtraFlag(extraFlag);

        messageEntity.receiptFlag = receiptFlag;
        if (messageEntity.isReceiptMessage()) {
            if (msgCode != 56) {
                messageEntity.setMsgCode(55);
            }

            LogUtil.i("MessageChat", "makeSendGroupMessage:: 是回执消息");
            messageEntity.receiptId = receitid;
        }

        return messageEntity;
    }

    /**
     * 构建话题消息
     * @param fromUid 消息来源
     * @param groupId 消息接收群或话题id
     * @return
     */
    public static ChatMessage makeSendTopicMessage(
            final long fromUid,
            final long groupId,
            final String chatContent,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag,
            long receiptFlag,
            int receitid) {
        // Topic message with the same image and mention handling as the group sender, but never
        // taking a preset key or account.
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(fromUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(chatContent);
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setQuoteText(chatContent);
        messageEntity.setGroupId(groupId);
        messageEntity.setDisplayMsg(chatContent);

        // As in the group sender, code 3 means chatContent is the image path and the picture label
        // is shown.
        if (msgCode == 3) {
            messageEntity.setDisplayMsg(PICTURE_LABEL);
            messageEntity.setMediaPath(chatContent);
        } else {
            messageEntity.setDisplayMsg(buildDisplayText(messageEntity));
        }

        messageEntity.setMsgCode(msgCode);
        messageEntity.setExtraFlag(extraFlag);

        messageEntity.receiptFlag = receiptFlag;
        if (messageEntity.isReceiptMessage()) {
            LogUtil.i("MessageChat", "makeSendTopicMessage:: 是回执消息");
            messageEntity.receiptId = receitid;
        }

        return messageEntity;
    }

    public static ChatMessage makeSendTopicMessage(
            final long fromUid,
            final long groupId,
            final String chatContent,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag) {
        // Delegates with receipts off.
        return makeSendTopicMessage(fromUid, groupId, chatContent, sentStatus, msgType, subType, msgCode, extraFlag, 0L, 0);
    }

    /**
     * Group media message: caller supplies sender, group, path and display text; the body keeps
     * its default single space.
     */
    public static ChatMessage makeGroupMediaMessage(
            final long oppositeUid,
            final long groupId,
            final String lastMsg,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final int extraFlag,
            final String mediaPath) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(oppositeUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setMediaPath(mediaPath);
        messageEntity.setDisplayMsg(lastMsg);
        messageEntity.setMsgCode(msgCode);
        messageEntity.setExtraFlag(extraFlag);
        messageEntity.setGroupId(groupId);
        return messageEntity;
    }

    /**
     * Voice message with code fixed at 8; the body is the audio XML and the display text the
     * object's type label.
     */
    public static ChatMessage makeAudioMessage(
            final long fromUid,
            final long toUid,
            final AudioObject obj,
            final int sentStatus,
            final int msgType,
            final int subType) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel());
        messageEntity.setMsgCode(8);
        messageEntity.setGroupId(toUid);
        // Assigns the field directly instead of calling setAudioObject, since the body was already
        // set from the same object's XML above.
        messageEntity.audioObject = obj;
        return messageEntity;
    }

    /**
     * Share message: display text starts as the object's type label and the code as given.
     */
    public static ChatMessage makeShareMessage(
            final long fromUid,
            final long toUid,
            final ShareMessage obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel());
        messageEntity.setMsgCode(msgCode);
        // An outgoing share shows the share_out string followed by the title and always gets code
        // 28, overriding the caller's code.
        if (obj.isShareOut()) {
            messageEntity.setDisplayMsg(HiApplication.context.getResources().getString(R.string.share_out) + obj.title);
            messageEntity.setMsgCode(28);
        }
        messageEntity.setGroupId(toUid);
        messageEntity.setShareMessage(obj);
        return messageEntity;
    }

    /**
     * Group share: outgoing shares get the share_out display text, but the caller's code is kept.
     */
    public static ChatMessage makeGroupShareMessage(
            final long oppositeUid,
            final long groupId,
            final ShareMessage obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(oppositeUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel());
        if (obj.isShareOut()) {
            messageEntity.setDisplayMsg(HiApplication.context.getResources().getString(R.string.share_out) + obj.title);
        }
        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(groupId);
        messageEntity.setShareMessage(obj);
        return messageEntity;
    }

    /**
     * Group voice message; unlike makeAudioMessage the caller chooses the code.
     */
    public static ChatMessage makeGroupAudioMessage(
            final long oppositeUid,
            final long groupId,
            final AudioObject obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(oppositeUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel());
        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(groupId);
        messageEntity.audioObject = obj;
        return messageEntity;
    }

    /**
     * Task message; display text is the type label, a colon and the task title, e.g. label "T"
     * with title "Plan" gives "T:Plan".
     */
    public static ChatMessage makeTaskMessage(
            final long fromUid,
            final long toUid,
            final OATask obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel() + ":" + obj.title);
        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(toUid);
        messageEntity.setTask(obj);
        return messageEntity;
    }

    /**
     * Group form of the task factory with the same display text.
     */
    public static ChatMessage makeGroupTaskMessage(
            final long oppositeUid,
            final long groupId,
            final OATask obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(oppositeUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel() + ":" + obj.title);
        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(groupId);
        messageEntity.setTask(obj);
        return messageEntity;
    }

    /**
     * Group video: body is the video XML, display text the video label, code 46 and extra flag 11,
     * with the entity kept in contentItem.
     */
    public static ChatMessage makeGroupVideoMessage(
            final long fromUid,
            final long toUid,
            final VideoEntity item,
            final int sentStatus,
            final int msgType,
            final int subType) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(fromUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        messageEntity.setMsgBody(item.toXml());
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setGroupId(toUid);
        messageEntity.setDisplayMsg(VIDEO_LABEL);
        messageEntity.setMsgCode(46);
        messageEntity.setExtraFlag(11);
        messageEntity.setContentItem(item);
        return messageEntity;
    }

    /**
     * One-to-one video with the same code, flag and display text as the group form.
     */
    public static ChatMessage makeVideoMessage(
            final long fromUid,
            final long toUid,
            final VideoEntity item,
            final int sentStatus,
            final int msgType,
            final int subType) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        messageEntity.setMsgBody(item.toXml());
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);

        messageEntity.setDisplayMsg(VIDEO_LABEL);
        messageEntity.setMsgCode(46);
        messageEntity.setExtraFlag(11);
        messageEntity.setContentItem(item);
        return messageEntity;
    }

    /**
     * Group file message; display text joins type label, file name and the formatted size in
     * parentheses, so a name "a.pdf" with size text "1KB" ends "a.pdf(1KB)".
     */
    public static ChatMessage makeGroupFileMessage(
            final long oppositeUid,
            final long groupId,
            final BoothCard obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(oppositeUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel() + obj.getFileName() + "(" + FileUtil.formatFileSize(obj.getFileSize()) + ")");
        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(groupId);
        messageEntity.setFileEntity(obj);
        return messageEntity;
    }

    /**
     * Shared-file form: body comes from the object's own getMsgBody rather than toXml, and the
     * size text from getFileSizeText.
     */
    public static ChatMessage makeGroupShareFileMessage(
            final long oppositeUid,
            final long groupId,
            final FShareFile obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(oppositeUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.getMsgBody());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel() + obj.fileName + "(" + obj.getFileSizeText() + ")");
        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(groupId);
        messageEntity.setFileShare(obj);
        return messageEntity;
    }

    /**
     * One-to-one file message with the same display layout as the group form.
     */
    public static ChatMessage makeFileMessage(
            final long fromUid,
            final long toUid,
            final BoothCard obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel() + obj.getFileName() + "(" + FileUtil.formatFileSize(obj.getFileSize()) + ")");
        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(toUid);
        messageEntity.setFileEntity(obj);
        return messageEntity;
    }

    /**
     * One-to-one shared-file message.
     */
    public static ChatMessage makeShareFileMessage(
            final long fromUid,
            final long toUid,
            final FShareFile obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode) {
        ChatMessage messageEntity = new ChatMessage();
        messageEntity.setOppositeUid(toUid);
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.getMsgBody());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        messageEntity.setDisplayMsg(obj.getTypeLabel() + obj.fileName + "(" + obj.getFileSizeText() + ")");
        messageEntity.setMsgCode(msgCode);
        messageEntity.setGroupId(toUid);
        messageEntity.setFileShare(obj);
        return messageEntity;
    }

    /**
     * Wraps a lucky-money channel message; sent status 1 and subType 9 are fixed, and the key is
     * copied from lm as is.
     */
    public static ChatMessage makeLuckyMoneyMessage(LuckyMoneyChannelMessage lm, int msgCode, boolean readFromDB) {
        ChatMessage msgChat = new ChatMessage();
        msgChat.setMsgBody(lm.getMessageBody());
        msgChat.setReadOrNot(true);
        msgChat.setInbound(true);

        int chatType = lm.getChatType();
        if (chatType == 2
                || chatType == 6) {
            msgChat.setGroupId(lm.getGroupId());
        } else {
            // For one-to-one chats the other party is the receiver when the current user sent the
            // money and the sender otherwise.
            long uid = AccountManager.getInstance().getCurrentImid();
            if (uid == lm.getSenderUid()) {
                msgChat.setOppositeUid(lm.getReceiverUid());
            } else {
                msgChat.setOppositeUid(lm.getSenderUid());
            }
        }

        msgChat.setMsgType(chatType);
        msgChat.setMsgCode(msgCode);
        msgChat.setSubId(0);
        long time = ServerTimeLogic.getInstance().getServerTime();
        long msgKeyTime = lm.getMsgKeyOne();
        // When rebuilding from the database the time comes from the stored key, e.g. 1048576000 >>
        // 20 = 1000; otherwise it is the current server time.
        if (readFromDB) time = msgKeyTime >> 20;

        msgChat.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        msgChat.setBaseMessageId(mtimeInfo.getBaseMessageId());
        msgChat.setMessageId(mtimeInfo.getMessageId());
        msgChat.setSubType(9);
        // The stored key is kept even when time came from the server, so for new messages key and
        // timeString need not agree.
        msgChat.setMsgKeyOne(msgKeyTime);

        // A stored message shows only the date of its key time, while a new one shows the full
        // local clock time.
        if (readFromDB) {
            msgChat.setFormattedTime(DateUtil.formatTime(time, "yyyy-MM-dd"));
        } else {
            msgChat.setFormattedTime(DateUtil.formatTime(System.currentTimeMillis(),
                    "yyyy-MM-dd HH:mm:ss"));
        }
        msgChat.setSentStatus(1);
        return msgChat;
    }

    /**
     *
     * @param lm LuckyMoneyInfo
     * @param msgCode 消息Code
     * @param readFromDB 是否从DB读取
     * @return ChatMessage
     */
    public static ChatMessage makeLuckyMoneyMessage(LuckyMoneyInfo lm, int msgCode, boolean readFromDB) {
        // Same steps as the channel-message form, but only group and topic chats get a target id
        // here; for other chat types oppositeUid stays 0.
        ChatMessage msgChat = new ChatMessage();
        msgChat.setMsgBody(lm.getMessageBody());
        msgChat.setReadOrNot(true);
        msgChat.setInbound(true);

        int chatType = lm.getChatType();
        if (chatType == 2
                || chatType == 6) {
            msgChat.setGroupId(lm.getGroupId());
        }

        msgChat.setMsgType(chatType);
        msgChat.setMsgCode(msgCode);
        msgChat.setSubId(0);
        long time = ServerTimeLogic.getInstance().getServerTime();
        long msgKeyTime = lm.getMsgKeyOne();
        if (readFromDB) time = msgKeyTime >> 20;

        msgChat.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        msgChat.setBaseMessageId(mtimeInfo.getBaseMessageId());
        msgChat.setMessageId(mtimeInfo.getMessageId());
        msgChat.setSubType(9);
        msgChat.setMsgKeyOne(msgKeyTime);

        if (readFromDB) {
            msgChat.setFormattedTime(DateUtil.formatTime(time, "yyyy-MM-dd"));
        } else {
            msgChat.setFormattedTime(DateUtil.formatTime(System.currentTimeMillis(),
                    "yyyy-MM-dd HH:mm:ss"));
        }
        msgChat.setSentStatus(1);
        return msgChat;
    }

    /**
     * Builds a read-receipt notice with code 53 and subType 17; isShareCard therefore answers true
     * for it.
     */
    public static ChatMessage makeReceiptReadMessage(MsgReceiptReadNotify notify, boolean readFromDB) {
        ChatMessage msgChat = new ChatMessage();
        msgChat.receiptNotify = notify;
        msgChat.setMsgBody(notify.getJson());
        msgChat.setReadOrNot(true);
        msgChat.setInbound(true);

        int chatType = notify.getChatType();
        if (chatType == 2
                || chatType == 6) {
            msgChat.setGroupId(notify.getChatId());
        } else {
            // When the current user is the sender the notice is filed under the reader, otherwise
            // under the sender.
            if (notify.isTheSender()) {
                msgChat.setOppositeUid(notify.getReader());
            } else {
                msgChat.setOppositeUid(notify.getSender());
            }
        }

        msgChat.setMsgType(chatType);
        msgChat.setSubId(0);
        // timeString and ids always use the current server time, even when readFromDB is true;
        // only the formatted date looks at the stored key.
        long time = ServerTimeLogic.getInstance().getServerTime();
        msgChat.setTimeString(String.valueOf(time));
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        msgChat.setBaseMessageId(mtimeInfo.getBaseMessageId());
        msgChat.setMessageId(mtimeInfo.getMessageId());
        msgChat.setMsgCode(53);
        msgChat.setSubType(17);
        // The key is copied from the notify, so it can differ from time << 20.
        msgChat.setMsgKeyOne(notify.msgKeyOne);

        if (readFromDB) {
            // The stored date is formatted from the time in notify.msgKeyOne, recovered with >> 20.
            msgChat.setFormattedTime(DateUtil.formatTime(notify.msgKeyOne >> 20, "yyyy-MM-dd"));
        } else {
            msgChat.setFormattedTime(DateUtil.formatTime(System.currentTimeMillis(),
                    "yyyy-MM-dd HH:mm:ss"));
        }
        msgChat.setSentStatus(1);
        return msgChat;
    }

    /**
     * 构建分享消息
     * @param fromUid 发送人
     * @param toUid   消息目标
     * @param obj     分享实体
     * @param sentStatus 状态
     * @param msgType
     * @param subType
     * @param msgCode
     * @param adminDisplay 优先显示的摘要
     * @param shareName 摘要为空时显示的文本
     * @return
     */
    public static ChatMessage makeShareContentMessage(
            final long fromUid,
            final long toUid,
            final ShareContent obj,
            final int sentStatus,
            final int msgType,
            final int subType,
            final int msgCode,
            final String adminDisplay,
            final String shareName) {
        // Share-content message with code fixed at 28 and the ShareContent stored as its share
        // message.
        ChatMessage messageEntity = new ChatMessage();
        // Types 1 and 7 file the message under toUid; any other type files it under fromUid, with
        // toUid as the group id.
        if (msgType != 1 && msgType != 7) {
            messageEntity.setOppositeUid(fromUid);
        } else {
            messageEntity.setOppositeUid(toUid);
        }
        messageEntity.setReadOrNot(true);
        messageEntity.setMsgBody(obj.toXml());
        messageEntity.setInbound(true);
        messageEntity.setSubId(0);
        long sendTime = System.currentTimeMillis();
        long time = ServerTimeLogic.getInstance().getServerTime();
        messageEntity.setTimeString(String.valueOf(time));
        messageEntity.setMsgKeyOne(time << 20);
        MessageTimeInfo mtimeInfo = MessageLogic.getInstance().createLocalMessage(time);
        messageEntity.setBaseMessageId(mtimeInfo.getBaseMessageId());
        messageEntity.setMessageId(mtimeInfo.getMessageId());
        messageEntity.setFormattedTime(DateUtil.formatTime(sendTime, "yyyy-MM-dd HH:mm:ss"));
        messageEntity.setSentStatus(sentStatus);
        messageEntity.setMsgType(msgType);
        messageEntity.setSubType(subType);
        //显示摘要字段
        messageEntity.setDisplayMsg(adminDisplay);
        // Fallback chain for the summary: adminDisplay, then title, then digest, then shareName,
        // each tried only while the text is still null or empty.
        if (TextUtils.isEmpty(messageEntity.getDisplayMsg())) {
            messageEntity.setDisplayMsg(obj.title);
        }

        if (TextUtils.isEmpty(messageEntity.getDisplayMsg())) {
            messageEntity.setDisplayMsg(obj.digest);
        }

        if (TextUtils.isEmpty(messageEntity.getDisplayMsg())) {
            messageEntity.setDisplayMsg(shareName);
        }

        messageEntity.setMsgCode(28);
        messageEntity.setGroupId(toUid);
        messageEntity.shareMessage = obj;
        return messageEntity;
    }

    /**
     * A non-null object replaces msgBody with its XML; null clears the object but leaves the body
     * as it was.
     */
    public void setAudioObject(AudioObject obj) {
        audioObject = obj;
        if (obj != null) {
            this.msgBody = obj.toXml();
        }
    }

    public AudioObject getAudioObject() {
        return audioObject;
    }

    public ShareMessage getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(final ShareMessage msg) {
        this.shareMessage = msg;
    }

    public void setTask(final OATask t) {
        task = t;
    }

    public OATask getTask() {
        return task;
    }

    public FShareFile getFileShare() {
        return fileShare;
    }

    public void setFileShare(final FShareFile fs) {
        this.fileShare = fs;
    }


    /**
     * Same effect as setSMsgId2; both write sMsgId2.
     */
    public void setsMsgId2(long sMsgId2) {
        this.sMsgId2 = sMsgId2;
    }

    public long getsMsgId2() {
        return sMsgId2;
    }


    public void setSMsgId2(final long sId2) {
        this.sMsgId2 = sId2;
    }

    @Override
    public String toString() {
        // Labels inbound as "inOut" and the group id as "oppositeOwner", and appends MessageBase's
        // own toString, so log searches must use these labels.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("MessageChat{")
                .append("cutCount=").append(cutCount)
                .append(", msgId=").append(msgId)
                .append(", baseMessageId=").append(baseMessageId)
                .append(", messageId=").append(messageId)
                .append(", msgKeyOne=").append(msgKeyOne)
                .append(", subId=").append(subId)
                .append(", sMsgId2=").append(sMsgId2)
                .append(", msgBody='").append(msgBody).append('\'')
                .append(", inOut=").append(inbound)
                .append(", readOrNot=").append(readOrNot)
                .append(", sentStatus=").append(sentStatus)
                .append(", oppositeUid=").append(oppositeUid)
                .append(", msgType=").append(msgType)
                .append(", oppositeOwner=").append(groupOwner)
                .append(", needNotification=").append(needNotificationFlag)
                .append(", hasUnreadCount=").append(hasUnreadCountFlag)
                .append(", unreadCount=").append(unreadCount)
                .append(", isGroupAt=").append(isGroupAt)
                .append(", isGroupAt2=").append(isGroupAt2)
                .append(", followUid='").append(followUid).append('\'')
                .append("} ")
                .append(super.toString());
        return stringBuilder.toString();
    }

    /**
     * 是否是图片消息.
     * @return
     */
    public boolean isImageMessage() {
        // True for codes 1, 3 and 5, or for codes 27 to 29 only when an image share is attached;
        // isShareImage below skips that content check.
        return msgCode == 1
                || msgCode == 3
                || msgCode == 5
                || ((msgCode == 27
                || msgCode == 28
                || msgCode == 29) && shareMessage != null
                && ContentType.IMAGE.equals(shareMessage.getContentType()));
    }

    /**
     * Produces exactly the same string as getMsgKey for the same fields, built with a
     * StringBuilder instead of concatenation.
     */
    public String toKeyString() {
        final StringBuilder sb = new StringBuilder();
        switch (msgType) {
            case 2:
                sb.append("group")
                        .append("@").append(this.baseMessageId)
                        .append("@").append(this.messageId)
                        .append("@").append(this.subId)
                        .append("@").append(this.oppositeUid)
                        .append("@").append(this.timeString)
                        .append("@").append(this.groupOwner)
                        .append("@").append(this.cutCount);
                break;
            case 6:
                sb.append("topic")
                        .append("@").append(this.baseMessageId)
                        .append("@").append(this.messageId)
                        .append("@").append(this.subId)
                        .append("@").append(this.oppositeUid)
                        .append("@").append(this.timeString)
                        .append("@").append(this.groupOwner)
                        .append("@").append(this.cutCount);
                break;
            default:
                sb.append("normal")
                        .append("@").append(this.baseMessageId)
                        .append("@").append(this.messageId)
                        .append("@").append(this.subId)
                        .append("@").append(this.oppositeUid)
                        .append("@").append(this.timeString)
                        .append("@").append(this.inbound)
                        .append("@").append(this.cutCount);
                break;

        }
        return sb.toString();
    }

    /**
     * Identifies the conversation only: group id 42 gives "group@42" or "topic@42", and a
     * one-to-one chat with uid 9 gives "normal@9".
     */
    public String getOwnerKey() {
        String groupKey = "";
        switch (msgType) {
            case 2:
                groupKey = "group" + "@" + this.groupOwner;
                break;
            case 6:
                groupKey = "topic" + "@" + this.groupOwner;
                break;
            default:
                groupKey = "normal" + "@" + this.oppositeUid;
                break;

        }

        return groupKey;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public long getMessageSeq() {
        return messageSeq;
    }

    public void setMessageSeq(long messageSeq) {
        this.messageSeq = messageSeq;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Image size in whatever units the caller supplies; both start at 0 and only packMediaSize and
     * unpackMediaSize move them through mediaPath.
     */
    private int height;
    private int width;

    /**
     * Appends ";width;height" only when the path is non-empty and both sizes are positive, so
     * "a.jpg" with 100 and 50 becomes "a.jpg;100;50". Calling it twice appends a second pair,
     * which leaves five parts that unpackMediaSize does not handle.
     */
    public void packMediaSize() {
        if (!TextUtils.isEmpty(mediaPath)) {
            if (width > 0 && height > 0) {
                mediaPath += (";" + width + ";" + height);
            }
        }
    }

    /**
     * Reverses packMediaSize: only a path that splits into exactly three parts is changed.
     * String.split drops trailing empty parts, so "a.jpg;;" becomes one part and is left alone.
     */
    public void unpackMediaSize() {
        if (!TextUtils.isEmpty(mediaPath)) {
            String[] mediaInfos = mediaPath.split(";");
            if (mediaInfos.length == 3) {
                mediaPath = mediaInfos[0];
                if (!TextUtils.isEmpty(mediaInfos[1])) {
                    // If a size part carries a dotted suffix and the path has none, the suffix
                    // moves onto the path: "a;100.png;50" becomes path "a.png", width 100, height
                    // 50.
                    if (mediaInfos[1].contains(".") && (mediaPath != null && !mediaPath.contains("."))) {
                        mediaPath += mediaInfos[1].substring(mediaInfos[1].lastIndexOf("."));
                    }
                    width = parseInt(mediaInfos[1]);
                }
                if (!TextUtils.isEmpty(mediaInfos[2])) {
                    if (mediaInfos[2].contains(".") && (mediaPath != null && !mediaPath.contains("."))) {
                        mediaPath += mediaInfos[2].substring(mediaInfos[2].lastIndexOf("."));
                    }
                    height = parseInt(mediaInfos[2]);
                }
            }
        }
    }

    /**
     * Reads only the leading digits: "100.png" gives 100, "px" or "" gives 0, and "-5" gives 0
     * because the minus sign stops the scan. A digit run too large for an int makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int parseInt(String str) {
        int v = 0;
        if (!TextUtils.isEmpty(str)) {
            String newStr = "";
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (Character.isDigit(ch)) {
                    newStr += ch;
                } else {
                    break;
                }
            }
            if (!TextUtils.isEmpty(newStr)) {
                v = Integer.parseInt(newStr);
            }
        }
        return v;
    }

    /**
     * Widens clone to public; the copy comes from super.clone, and Cloneable on this class lets
     * Object.clone proceed.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Code-only test: codes 27, 28 and 29 match whether or not the attached share is an image.
     */
    public boolean isShareImage() {
        return msgCode == 27
                || msgCode == 29
                || msgCode == 28;
    }

    /**
     * 判断是否是回执类型消息.
     * @return
     */
    public boolean isReceiptMessage() {
        // Only the exact value 2 counts; the factories read this after assigning receiptFlag to
        // decide whether to keep receiptId.
        return receiptFlag == 2L;
    }

    public boolean isChatCard() {
        return msgCode == 54;
    }

    /**
     * Codes 55 and 56 are also the ones the reply factories leave on receipt messages.
     */
    public boolean isFileMessage() {
        return msgCode == 55
                || msgCode == 56;
    }

    public boolean isShareCard() {
        return msgCode == 53;
    }

    /**
     * 是否群组或者话题
     * @return
     */
    public boolean isGroupOrTopic() {
        // Same test that keys, getTargetId and buildDisplayText use to choose between the group id
        // and oppositeUid.
        return msgType == 2
                || msgType == 6;
    }

    /**
     * @return 得到文本富文本操作引擎
     */
    public MsgEngine getTextParsed() {
        // Parses msgBody once and caches the engine; later setMsgBody calls do not clear it, so
        // callers that change the body reset it with setTextParsed(null). An empty body returns
        // null, but the default single-space body is parsed.
        if (textParsed == null && !TextUtils.isEmpty(msgBody)) {
            textParsed = new MessageBodyBuilder().parse(msgBody);
        }
        return textParsed;
    }

    /**
     * 设置富文本引擎
     * @param engine
     */
    public void setTextParsed(MsgEngine engine) {
        // Replaces the cached engine; passing null makes the next getTextParsed parse msgBody
        // again.
        textParsed = engine;
    }

    /**
     * makeLuckyMoneyMessage takes its code from the caller, so its results match here only when
     * the caller passes 43 or 71.
     */
    public boolean isLuckyMoneyMessage() {
        return msgCode == 43
                || msgCode == 71;
    }
}
