package com.baidu.hi.bean.response;

/**
 * Answer to security:verify, and the verify part of answers to operations that may need one:
 * either the code itself, or the picture's URL plus the token, session and data the next
 * request sends back. All come as headers.
 */
public class VerifyResponse extends BaseResponse {

    public String verifyCode;
    public final String verifyUrl;
    public final String verifyToken;
    public final String verifySession;
    public final String verifyData;
    public final String verifyAnswer;
    public final String verifyId;
    public final String verifyExtra;
    public final String verifySeed;
    public final String verifySign;
    public final String errorMsg;
    public final String errorMsgEn;

    public VerifyResponse(BaseResponse response) {
        super(response);
        verifyCode = response.getString("v_code");
        verifyUrl = response.getString("v_url");
        verifyToken = response.getString("v_token");
        verifySession = response.getString("v_session");
        verifyData = response.getString("v_data");
        verifyAnswer = response.getString("v_answer");
        verifyId = response.getString("v_id");
        verifyExtra = response.getString("v_extra");
        verifySeed = response.getString("v_seed");
        verifySign = response.getString("v_sign");
        errorMsg = response.getString("error_msg");
        errorMsgEn = response.getString("error_msg_en");
    }

    @Override
    public String toString() {
        return "VerifyResponse{code=" + code + ", seq=" + seq + ", verifyCode=" + verifyCode + ", verifyUrl="
                + verifyUrl + ", verifyToken=" + verifyToken + ", errorMsg=" + errorMsg + "}";
    }
}
