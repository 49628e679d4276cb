/*
 * A plain holder for a user's region, phone, corporation id, corp-user flag, corp member and
 * nickname, with getters for all but the nickname.
 */
package com.baidu.hi.entity;

public class UserInfo {

    public String countryOrRegion;
    public String phone;
    public long corpId;
    public boolean corpUser;
    public String corpMember;
    public String nickname;

    public long getCorpId() {
        return corpId;
    }

    public String getCorpMember() {
        return corpMember;
    }

    public boolean isCorpUser() {
        return corpUser;
    }

    public String getCountryOrRegion() {
        return countryOrRegion;
    }

    public String getPhone() {
        return phone;
    }
}
