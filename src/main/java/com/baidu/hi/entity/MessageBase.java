/*
 * Fields are protected and reached through getters and setters that store or return them as given,
 * with no checks or conversion. Concrete message types must supply the read flag and the opposite
 * uid, declared abstract at the end, so where those values are kept is up to each subclass.
 * ownMessage has a setter but no getter here; subclasses read the protected field directly.
 */
package com.baidu.hi.entity;

/**
 * The stored columns a chat message shares across the message tables.
 */
public abstract class MessageBase {

    /** Whether the current user sent the message. */
    protected boolean ownMessage;
    /**
     * Null until set; nothing in this class builds it from rawMsg or any other field.
     */
    protected BoothCard boothCard;
    protected String cfnString;
    protected int displayImgType;
    protected int displayMsgType;
    protected String displayTime;
    protected String followUsers;
    protected long fromUid;
    protected boolean groupAtMe;
    /**
     * A flag separate from groupAtMe: each has its own getter and setter, and setting one leaves
     * the other unchanged.
     */
    protected boolean groupAtMe2;
    protected boolean hasPic;
    protected String headUrl;
    /**
     * isGray and isParse are ints, not booleans, so callers compare them to numbers; no range is
     * checked when they are set.
     */
    protected int isGray;
    protected int isParse;
    /**
     * msgCtime and displayTime are kept as strings, so any parsing or formatting of them happens
     * outside this class.
     */
    protected String msgCtime;
    protected String msgKeyTwo;
    protected int msgSubId;
    /**
     * Stored apart from the display fields; changing rawMsg does not update displayMsgType, hasPic
     * or the URLs.
     */
    protected String rawMsg;
    protected int systemMsgType;
    protected String thumbnailUrl;
    protected long xlargeSize;
    protected String xlargeUrl;

    public BoothCard getBoothCard() {
        return boothCard;
    }

    public void setBoothCard(BoothCard boothCard) {
        this.boothCard = boothCard;
    }

    public String getCfnString() {
        return cfnString;
    }

    public void setCfnString(String cfnString) {
        this.cfnString = cfnString;
    }

    public int getDisplayImgType() {
        return displayImgType;
    }

    public void setDisplayImgType(int displayImgType) {
        this.displayImgType = displayImgType;
    }

    public int getDisplayMsgType() {
        return displayMsgType;
    }

    public void setDisplayMsgType(int displayMsgType) {
        this.displayMsgType = displayMsgType;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    public String getFollowUsers() {
        return followUsers;
    }

    public void setFollowUsers(String followUsers) {
        this.followUsers = followUsers;
    }

    public long getFromUid() {
        return fromUid;
    }

    public void setFromUid(long fromUid) {
        this.fromUid = fromUid;
    }

    public boolean isGroupAtMe() {
        return groupAtMe;
    }

    public void setGroupAtMe(boolean groupAtMe) {
        this.groupAtMe = groupAtMe;
    }

    public boolean isGroupAtMe2() {
        return groupAtMe2;
    }

    public void setGroupAtMe2(boolean groupAtMe2) {
        this.groupAtMe2 = groupAtMe2;
    }

    /**
     * Named hasPic rather than isHasPic or getHasPic, so JavaBeans-style introspection does not
     * see it as the property's getter.
     */
    public boolean hasPic() {
        return hasPic;
    }

    public void setHasPic(boolean hasPic) {
        this.hasPic = hasPic;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public int getIsGray() {
        return isGray;
    }

    public void setIsGray(int isGray) {
        this.isGray = isGray;
    }

    public int getIsParse() {
        return isParse;
    }

    public void setIsParse(int isParse) {
        this.isParse = isParse;
    }

    public String getMsgCtime() {
        return msgCtime;
    }

    public void setMsgCtime(String msgCtime) {
        this.msgCtime = msgCtime;
    }

    public String getMsgKeyTwo() {
        return msgKeyTwo;
    }

    public void setMsgKeyTwo(String msgKeyTwo) {
        this.msgKeyTwo = msgKeyTwo;
    }

    public int getMsgSubId() {
        return msgSubId;
    }

    public void setMsgSubId(int msgSubId) {
        this.msgSubId = msgSubId;
    }

    public String getRawMsg() {
        return rawMsg;
    }

    public void setRawMsg(String rawMsg) {
        this.rawMsg = rawMsg;
    }

    public int getSystemMsgType() {
        return systemMsgType;
    }

    public void setSystemMsgType(int systemMsgType) {
        this.systemMsgType = systemMsgType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getXlargeSize() {
        return xlargeSize;
    }

    public void setXlargeSize(long xlargeSize) {
        this.xlargeSize = xlargeSize;
    }

    public String getXlargeUrl() {
        return xlargeUrl;
    }

    public void setXlargeUrl(String xlargeUrl) {
        this.xlargeUrl = xlargeUrl;
    }

    public void setOwnMessage(boolean ownMessage) {
        this.ownMessage = ownMessage;
    }

    /**
     * Abstract so each subclass decides where the read state lives; MessageBase keeps no field for
     * it.
     */
    public abstract boolean isReadOrNot();

    public abstract void setReadOrNot(boolean readOrNot);

    /**
     * Abstract like the read flag: MessageBase declares no field for this uid.
     */
    public abstract long getOppositeUid();

    public abstract void setOppositeUid(long oppositeUid);
}
