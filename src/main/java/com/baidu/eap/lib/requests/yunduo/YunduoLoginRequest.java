/*
 * Builds the login call for two ticket types. loginType 261 sends phone, token and code as plain
 * parameters to /user/smsLoginAuth. loginType 262 packs the credentials into one encrypted
 * loginMsg for /user/login. The constructor stores enc and timeStamp first because both helpers
 * read them, then adds the optional captcha pair and the shared app and device parameters.
 * Response copies the login result fields out of data.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;
import android.text.TextUtils;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Login with a password or an SMS verification code.
 */
public class YunduoLoginRequest implements ApiRequest<YunduoLoginRequest.Response> {
    /**
     * Read only by appendLoginMsgForPasswordType, so it must be assigned before that helper runs
     * in the constructor.
     */
    private final Encryptor enc;
    Uri uri;
    /**
     * Overwritten in the constructor before either helper reads it, so the 0 default never reaches
     * a query.
     */
    long timeStamp = 0;
    /**
     * Static, so all instances share one generator; each makeSalt call takes its next value.
     */
    private static SecureRandom secureRandom = new SecureRandom();

    public YunduoLoginRequest(AppInfo appInfo, Ticket ticket, Encryptor enc, long timeStamp) {
        this.enc = enc;
        this.timeStamp = timeStamp;

        // Stays null for any loginType other than 261 or 262. In that case nothing is appended,
        // uri is never assigned, and uri() returns null.
        Uri.Builder builder = null;
        // 261: SMS verification code login, 262: password login
        if (ticket.loginType == 261) {
            builder = Uri.parse("/user/smsLoginAuth").buildUpon();
            appendLoginMsgForVerifyCodeType(builder, appInfo, ticket);
        } else if (ticket.loginType == 262) {
            builder = Uri.parse("/user/login").buildUpon();
            appendLoginMsgForPasswordType(builder, appInfo, ticket);
        }
        if (builder != null) {
            // Both captcha values must be non-empty. If only one of them is set, neither is sent.
            if (!TextUtils.isEmpty(ticket.vcodeKey) && !TextUtils.isEmpty(ticket.verifyCode)) {
                builder.appendQueryParameter("vcodeKey", ticket.vcodeKey)
                        .appendQueryParameter("verifyCode", ticket.verifyCode);
            }
            // The shared parameters come after the type-specific ones. For type 262, deviceId,
            // deviceIdType and resolution appear both inside the encrypted loginMsg and here in
            // plain form.
            uri = builder
                    .appendQueryParameter("appKey", appInfo.getAppKey())
                    .appendQueryParameter("appId", appInfo.getAppId())
                    .appendQueryParameter("clientIp", ClientInfoHelper.getDeviceIp())
                    .appendQueryParameter("resolution",
                            ClientInfoHelper.getResolution(appInfo.getContext()))
                    .appendQueryParameter("deviceId",
                            ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                    .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                    .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                    .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                    .appendQueryParameter("locale", appInfo.getLocale()).build();
        }
    }

    private void appendLoginMsgForVerifyCodeType(Uri.Builder builder, AppInfo appInfo, Ticket ticket) {
        // The ticket's password field carries the SMS code on this path and is sent as code.
        // timestamp and salt are sent unencrypted here.
        builder.appendQueryParameter("phone", ticket.username)
                .appendQueryParameter("token", ticket.smsToken)
                .appendQueryParameter("code", ticket.password)
                .appendQueryParameter("countryCode", ticket.countryCode)
                .appendQueryParameter("timestamp", Long.toString(timeStamp))
                .appendQueryParameter("salt", makeSalt());
    }

    private void appendLoginMsgForPasswordType(Uri.Builder builder, AppInfo appInfo, Ticket ticket) {
        // The password must be URL-encoded explicitly.
        Uri.Builder loginMsg = Uri.EMPTY.buildUpon();
        loginMsg.appendQueryParameter("username", ticket.username)
                .appendQueryParameter("password", URLEncoder.encode(ticket.password))
                .appendQueryParameter("timestamp", Long.toString(timeStamp))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("resolution", ClientInfoHelper.getResolution(appInfo.getContext()))
                .appendQueryParameter("salt", makeSalt());
        // getEncodedQuery returns the joined key=value pairs, percent-encoded and without a
        // leading '?'. The password is therefore encoded twice: "a b" becomes "a+b" through
        // URLEncoder, then "a%2Bb" in msg.
        String msg = loginMsg.build().getEncodedQuery();

        // Only msg is encrypted. countryCode, smsCode and token, plus the fixed values
        // loginFlag=true and isRememberMe=false, go in plain text.
        builder.appendQueryParameter("loginMsg", enc.encrypt(msg))
                .appendQueryParameter("countryCode", ticket.countryCode)
                .appendQueryParameter("loginFlag", "true")
                .appendQueryParameter("isRememberMe", "false")
                .appendQueryParameter("smsCode", ticket.smsCode)
                .appendQueryParameter("token", ticket.smsToken);
    }

    private String makeSalt() {
        // Returns a signed random long as decimal text, so a salt may start with '-'. Each call
        // draws a new value, so every request built gets its own salt.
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

        public String status;
        public String uid;
        public String loginToken;
        public String eapToken;
        public String account;
        public String token;

        public Response(JSONObject reply) throws Exception {
            super(reply);
            // If data is missing, all six fields stay null.
            JSONObject data = reply.optJSONObject("data");
            if (data != null) {
                this.uid = data.optString("uid");
                this.loginToken = data.optString("loginToken");
                this.eapToken = data.optString("eapToken");
                this.account = data.optString("account");
                // When data lacks a status key, status falls back to "0", while the other fields
                // fall back to an empty string.
                this.status = data.optString("status", "0");
                this.token = data.optString("token");
            }
        }
    }
}
