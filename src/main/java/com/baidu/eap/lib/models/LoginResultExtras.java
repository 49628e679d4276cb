package com.baidu.eap.lib.models;

/**
 * Fields of a login reply handed back to the caller through the ticket: status "1" means the
 * account has no password yet and setPwdToken lets it set one; sMsg is the remembered-login secret.
 */
public class LoginResultExtras {
    private String status;
    private String setPwdToken;
    private String sMsg;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSetPwdToken() {
        return setPwdToken;
    }

    public void setSetPwdToken(String setPwdToken) {
        this.setPwdToken = setPwdToken;
    }

    public String getsMsg() {
        return sMsg;
    }

    public void setsMsg(String sMsg) {
        this.sMsg = sMsg;
    }
}
