/*
 * Holds a login result: account, uid and the login, EAP and account tokens. AuthApi fills it after
 * a successful login, and SessionStore persists it, keeping a stored one only when isAvailable
 * passes.
 */
package com.baidu.eap.lib.models;

public class Session {

    /** 用户输入的帐号名 */
    private String account;
    /** EAP服务中用户的ID */
    private long uid;

    /** 登录Token */
    private String loginToken;
    /** EAP Token，用于App的EAP请求 */
    private String eapToken;

    /** 帐号Token */
    private String accToken;

    public Session() {
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public String getEapToken() {
        return eapToken;
    }

    public void setEapToken(String eapToken) {
        this.eapToken = eapToken;
    }

    public String getAccToken() {
        return accToken;
    }

    public void setAccToken(String accToken) {
        this.accToken = accToken;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return String.format("{%s %s %s %s %s}",
                account, uid, loginToken, eapToken, accToken);
    }

    public boolean isAvailable() {
        // The account token is not checked. The default uid of 0 passes the uid >= 0 test, and an
        // empty account string passes too.
        return loginToken != null && loginToken.length() != 0
                && eapToken != null && eapToken.length() != 0
                && uid >= 0
                && account != null;
    }
}
