/*
 * Mutable holder for one company's id, name, portal URL, logo, alias, state, notice, staff invite
 * text and app-management permission, filled through setters and read through getters with no
 * validation.
 */
package com.baidu.hi.eapp.entity;

/**
 * 企业对象
 *
 */
public class CorpInfoEntity {

    // 公司ID
    private long corpId = -1;
    // 公司名称
    private String corpName;
    // 公司门户
    private String corpUrl;
    // logo
    private String logo;
    // 公司简称
    private String corpAlias;
    // 状态
    private int corpState;
    // 公司公告
    private String corpNotice;
    // 企业邀请信息
    private String staffInviteInfo;
    //企业应用管理权限判断
    private CorpPermission corpPermission;


    /**
     * Null until setCorpPermission is called.
     */
    public CorpPermission getCorpPermission() {
        return corpPermission;
    }

    public void setCorpPermission(CorpPermission corpPermission) {
        this.corpPermission = corpPermission;
    }

    /**
     * Returns -1 until setCorpId is called.
     */
    public long getCorpId() {

        return corpId;
    }

    public void setCorpId(long corpId) {

        this.corpId = corpId;
    }

    public String getCorpName() {

        return corpName;
    }

    public void setCorpName(String corpName) {

        this.corpName = corpName;
    }

    public String getCorpUrl() {

        return corpUrl;
    }

    public void setCorpUrl(String corpUrl) {

        this.corpUrl = corpUrl;
    }

    public String getLogo() {

        return logo;
    }

    public void setLogo(String logo) {

        this.logo = logo;
    }

    public String getCorpAlias() {

        return corpAlias;
    }

    public void setCorpAlias(String corpAlias) {

        this.corpAlias = corpAlias;
    }

    /**
     * Defaults to 0 until setCorpState is called, while the string fields default to null.
     */
    public int getCorpState() {

        return corpState;
    }

    public void setCorpState(int corpState) {
        this.corpState = corpState;
    }

    public String getCorpNotice() {
        return corpNotice;
    }

    public void setCorpNotice(String corpNotice) {
        this.corpNotice = corpNotice;
    }

    public String getStaffInviteInfo() {
        return staffInviteInfo;
    }

    public void setStaffInviteInfo(String staffInviteInfo) {
        this.staffInviteInfo = staffInviteInfo;
    }

    @Override
    public String toString() {
        // Includes only id, name, logo and invite text; URL, alias, state, notice and permission
        // are left out of the output.
        return " corpId = " + corpId + ", corpName = " + corpName + ", logo = " + logo + ", staffInviteInfo = " + staffInviteInfo;
    }
}
