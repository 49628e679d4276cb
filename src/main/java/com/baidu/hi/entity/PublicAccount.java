/*
 * Extends Contact with a public account's details, mostly public fields with getters and setters
 * that store or return them unchanged. publicAccountId backs several accessor pairs, so a write
 * through setAccountId, setPublicAccountId or setPuid changes what getAccountId,
 * getPublicAccountId, getPuid and getImid all return, and the last write wins. getId reads the
 * separate id field instead.
 */
package com.baidu.hi.entity;

public class PublicAccount extends Contact {

    public long publicAccountId;
    /**
     * An int, unlike the long updateTime and localTime, so values above 2147483647 do not fit.
     */
    public int timestamp;
    public String description;
    public String verifyInfo;
    public int block;
    public int blockScheme;
    public int order;
    public int ability;
    /**
     * JSON text that PublicAccountProfile turns into OfficialMenuItem entries when, after
     * trimming, it starts with '['; anything else, empty or null, gives no items, and saveItems
     * overwrites it through setProfile.
     */
    public String profile;
    /**
     * Kept as raw text; nothing in this class parses it.
     */
    public String menu;
    public long msgReadSbmi;
    public long updateTime;
    public long lm;
    public long agentId;
    public long corpId;
    public int tempValidate;
    public boolean followed;
    public String sortPinyin;
    public String avatarUrl;
    public String showName;
    public String iconUrl;
    public long pid;
    public int chatType;
    public int scheme;
    public String authInfo;
    public String picUrl;
    public String headIcon;
    public int receiveMode;
    public String sortKey;
    /**
     * Separate from publicAccountId: getId returns this field, so it can differ from getAccountId.
     */
    public long id;
    public int type;
    public long localFlag;
    public long localTime;
    /**
     * Separate from msgReadSbmi; each has its own field and they are not kept in step here.
     */
    public long lastReadMsgId;
    /**
     * Separate from the inherited name that setName writes; only a getter is declared for it.
     */
    public String accountName;

    public int getAbility() {
        return ability;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }

    /** The account id, the puid and the imid are one id, kept in publicAccountId. */
    public long getAccountId() {
        return publicAccountId;
    }

    public void setAccountId(long accountId) {
        this.publicAccountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getBlockScheme() {
        return blockScheme;
    }

    public void setBlockScheme(int blockScheme) {
        this.blockScheme = blockScheme;
    }

    public int getChatType() {
        return chatType;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }


    public String getHeadIcon() {
        return headIcon;
    }

    /**
     * Reads headUrl inherited from Contact or above; this class declares no field of that name,
     * unlike avatarUrl, iconUrl, picUrl and headIcon, which are separate fields here.
     */
    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public long getId() {
        return id;
    }


    public long getLastReadMsgId() {
        return lastReadMsgId;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public long getLocalFlag() {
        return localFlag;
    }

    public void setLocalFlag(long localFlag) {
        this.localFlag = localFlag;
    }

    public long getLocalTime() {
        return localTime;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public long getMsgReadSbmi() {
        return msgReadSbmi;
    }

    public void setMsgReadSbmi(long msgReadSbmi) {
        this.msgReadSbmi = msgReadSbmi;
    }


    /**
     * Writes the inherited name field, not accountName or showName, which stay as they were.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public long getPid() {
        return pid;
    }

    public String getProfile() {
        return profile;
    }

    /**
     * PublicAccountProfile.saveItems calls this with its items serialized as a JSON array,
     * replacing the whole text.
     */
    public void setProfile(String profile) {
        this.profile = profile;
    }

    public long getPublicAccountId() {
        return publicAccountId;
    }

    public void setPublicAccountId(long publicAccountId) {
        this.publicAccountId = publicAccountId;
    }

    public long getPuid() {
        return publicAccountId;
    }

    /**
     * Same field as setAccountId and setPublicAccountId; for example setPuid(5) then
     * setAccountId(7) leaves getPuid at 7.
     */
    public void setPuid(long puid) {
        this.publicAccountId = puid;
    }

    public int getReceiveMode() {
        return receiveMode;
    }

    public int getScheme() {
        return scheme;
    }

    public void setScheme(int scheme) {
        this.scheme = scheme;
    }

    public String getShowName() {
        return showName;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setSortPinyin(String sortPinyin) {
        this.sortPinyin = sortPinyin;
    }

    public int getTempValidate() {
        return tempValidate;
    }

    public void setTempValidate(int tempValidate) {
        this.tempValidate = tempValidate;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the int as given; updateTime is a different field and is not touched.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getVerifyInfo() {
        return verifyInfo;
    }

    public void setVerifyInfo(String verifyInfo) {
        this.verifyInfo = verifyInfo;
    }

    /** A public account is chatted with under its account id. */
    @Override
    public long getImid() {
        return publicAccountId;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }
}
