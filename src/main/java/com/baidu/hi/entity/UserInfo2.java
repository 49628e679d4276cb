/*
 * Holds the signed-in user's account, credentials, session tokens, device details, profile and
 * status as public fields beside getters and setters. Most accessors return or assign one field as
 * it is; getDisplayName is the only one that chooses between fields. getAccount and getAccountName
 * both return the same account field. Corporation data comes in two forms: corpId with its flags,
 * and the corpMember contact record.
 */
package com.baidu.hi.entity;

import com.baidu.hi.eapp.entity.EmployeeEntity;

public class UserInfo2 {

    public long imVersion;
    /**
     * Preferred by getDisplayName over nickname and account whenever it is non-null.
     */
    public String displayName;
    public EmployeeEntity employee;
    public long corpId;
    public String account;
    public boolean corpAccount;
    public boolean corpUser;
    public int loginType;
    public String phone;
    public String password;
    public String countryOrRegion;
    public long uid;
    public String loginToken;
    public String deviceType;
    public String deviceId;
    public String hiuss;
    public boolean primaryFlag;
    public boolean secondaryFlag;
    public String bduss;
    public String stoken;
    public String name;
    public String cookieString;
    public long uuidSeed;
    public int userType;
    public int accountType;
    public int status;
    public long imid;
    public int onlineStatus;
    public String head;
    public String avatar;
    public String nickname;
    public String headUrl;
    public int imStatus;
    public String signature;
    public String headMd5;
    public String avatarUrl;
    public String privacySynced;
    public boolean autoLogin;
    public int type;
    public String avatarPath;
    public int verifyMode;
    public String deviceMd5;
    public int tmsgPolicy;
    public int loginState;
    public String profile;
    public Contact2 corpMember;

    public String getAccount() {
        return account;
    }

    /**
     * Same value as getAccount; both read the account field.
     */
    public String getAccountName() {
        return account;
    }

    public int getAccountType() {
        return accountType;
    }

    public String getBduss() {
        return bduss;
    }

    public String getCookieString() {
        return cookieString;
    }

    public boolean isCorpAccount() {
        return corpAccount;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public boolean isCorpUser() {
        return corpUser;
    }

    public String getCountryOrRegion() {
        return countryOrRegion;
    }

    public void setCountryOrRegion(String countryOrRegion) {
        this.countryOrRegion = countryOrRegion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /** The name shown for the user: the display name, else the nickname, else the account. */
    public String getDisplayName() {
        // Only null is tested, so an empty displayName is returned as it is. With displayName null
        // and nickname "Lee" the result is "Lee"; with both null it is the account, which may
        // itself be null.
        return displayName != null ? displayName : nickname != null ? nickname : account;
    }

    public EmployeeEntity getEmployee() {
        return employee;
    }

    public String getHiuss() {
        return hiuss;
    }

    public long getImVersion() {
        return imVersion;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getName() {
        return name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPrimaryFlag(boolean primaryFlag) {
        this.primaryFlag = primaryFlag;
    }

    public void setSecondaryFlag(boolean secondaryFlag) {
        this.secondaryFlag = secondaryFlag;
    }

    public String getStoken() {
        return stoken;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getUserType() {
        return userType;
    }

    public long getUuidSeed() {
        return uuidSeed;
    }

    public String getProfile() {
        return profile;
    }

    public Contact2 getCorpMember() {
        return corpMember;
    }
}
