/*
 * Pairs a verify-code action name with the token from each step: fetchVerifyCode and
 * forgetPassword fill tokenAfterFetch, and checkVerifyCode fills only tokenAfterCheck. The token
 * setters return this so they can be chained after construction.
 */
package com.baidu.eap.lib.models;

public class VerifyCodeInfo {
    private String action;

    private String tokenAfterFetch;

    private String tokenAfterCheck;

    public VerifyCodeInfo () {}

    public VerifyCodeInfo(String tokenAfterFetch, String action) {
        this.tokenAfterFetch = tokenAfterFetch;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTokenAfterFetch() {
        return tokenAfterFetch;
    }

    public VerifyCodeInfo setTokenAfterFetch(String tokenAfterFetch) {
        this.tokenAfterFetch = tokenAfterFetch;
        return this;
    }

    public String getTokenAfterCheck() {
        return tokenAfterCheck;
    }

    public VerifyCodeInfo setTokenAfterCheck(String tokenAfterCheck) {
        this.tokenAfterCheck = tokenAfterCheck;
        return this;
    }
}
