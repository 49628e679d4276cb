/*
 * Builds the password-login request. Credentials and device details are packed into an inner query
 * string, encrypted, and sent as "loginMsg" next to plain device and app parameters. The
 * constructor assigns the encryptor and timestamp first because appendLoginMsg reads both. It then
 * adds the login message, the optional verify code, the optional country code and the common
 * fields, and stores the built URI. The response reads the account, tokens and server time, and
 * records whether a captcha key came back.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONObject;

public class LoginRequest implements ApiRequest<LoginRequest.Response>{
    Uri uri;
    private final Encryptor enc;
    /**
     * One instance is shared by every request and used only for the salt.
     */
    private static SecureRandom secureRandom = new SecureRandom();
    long timeStamp = 0;


    public LoginRequest(AppInfo appInfo, Ticket ticket, Encryptor encryptor, long timeStamp) {
        this.enc = encryptor;
        this.timeStamp = timeStamp;
        Uri.Builder builder = Uri.parse("/eap-cas-person/user/login").buildUpon();
        appendLoginMsg(builder, appInfo, ticket);
        appendVerifyInfo(builder, ticket);
        // Login type 256 is the only case that adds countryCode to the outer query.
        if(ticket.loginType == 256){
            builder.appendQueryParameter("countryCode", ticket.countryCode);
        }

        uri = builder.appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("isRememberMe", ticket.rememberMe ? "true" : "false")
                .appendQueryParameter("clientIp", ClientInfoHelper.getDeviceIp())
                .appendQueryParameter("resolution", ClientInfoHelper.getResolution(appInfo.getContext()))
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("locale", appInfo.getLocale())
                .appendQueryParameter("info", "")
                .build();
    }

    private void appendVerifyInfo(Uri.Builder builder, Ticket ticket) {
        // The verify code and its key are added together or not at all, as ticket.hasVerifyCode()
        // decides.
        if (ticket.hasVerifyCode()) {
            builder.appendQueryParameter("verifyCode", ticket.verifyCode)
                    .appendQueryParameter("vcodeKey", ticket.vcodeKey);
        }
    }

    private void appendLoginMsg(Uri.Builder builder, AppInfo appInfo, Ticket ticket) {
        // 首次登录发送密码，之后发送 sMsg
        String username = ticket.username;
        boolean firstTime = ticket.firstTime;
        // Starts from an empty URI, so this builder only puts together an encoded key=value&...
        // string, not a real address.
        Uri.Builder loginMsgBuilder = Uri.EMPTY.buildUpon();
        loginMsgBuilder
                .appendQueryParameter("username", username)
                .appendQueryParameter("timestamp", Long.toString(this.timeStamp))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("resolution", ClientInfoHelper.getResolution(appInfo.getContext()))
                .appendQueryParameter("salt", makeSalt());

        // A first login sends the password, and later logins send the stored secret message plus
        // client details. The password is URL-encoded here and then encoded again by
        // appendQueryParameter.
        if (firstTime) {
            loginMsgBuilder.appendQueryParameter("password", URLEncoder.encode(ticket.password));
        } else {
            loginMsgBuilder.appendQueryParameter("sMsg", ticket.secretMsg)
                    .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                    .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                    .appendQueryParameter("info", "");
        }

        // getEncodedQuery joins the parameters with & in the order they were added, for example
        // username=...&timestamp=...&..., and this whole string is what gets encrypted.
        String loginMsgStr = loginMsgBuilder.build().getEncodedQuery();

        builder.appendQueryParameter("loginMsg", enc.encrypt(loginMsgStr));
        // loginFlag tells the server which of the two branches above filled the encrypted message.
        builder.appendQueryParameter("loginFlag", Boolean.toString(firstTime));
    }



    private String makeSalt() {
        return Long.toString(secureRandom.nextLong());
    }

    @Override
    public Uri uri() {
        return uri;
    }

    @Override
    public Class<Response> responseClass() {
        return Response.class;
    }



    public static class Response extends ApiResponse {
        public String account;
        public long uid;
        public String eapToken;
        public String loginToken;

        public String captchaKey;
        public String tid;
        public String taccount;
        public String sMsg;
        boolean hasCaptchaKey;

        /**
         * Stays -1 when the reply has no "data" object, but a missing serverTime inside "data"
         * becomes 0 through optLong.
         */
        long serverTime = -1;

        public Response(JSONObject data) throws Exception {
            super(data);
            hasCaptchaKey = false;
            JSONObject objData = data.optJSONObject("data");
            // captchaKey is read from the top level, not from "data", so it is found even without
            // "data". has() is true even for an empty value, and then needCaptchaNextTime returns
            // true.
            this.hasCaptchaKey = data.has("captchaKey");
            captchaKey = data.optString("captchaKey");

            if (objData != null) {
                uid = objData.optLong("uid");
                eapToken = objData.optString("eapToken");
                loginToken = objData.optString("loginToken");
                tid = objData.optString("tid");
                taccount = objData.optString("taccount");
                sMsg = objData.optString("sMsg");
                account = objData.optString("account");
                serverTime = objData.optLong("serverTime");

            }
        }

        public boolean needCaptchaNextTime() {
            return hasCaptchaKey;
        }

        public long getServerTime() {
            return serverTime;
        }
    }


}
