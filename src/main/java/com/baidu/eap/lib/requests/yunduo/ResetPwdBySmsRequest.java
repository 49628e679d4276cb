/*
 * Builds the password reset call under /user/password/resetPwdBySms from a phone number, country
 * code, new password and token, plus app and device details. The new password is URL-encoded and
 * passed through the Encryptor before it is added. The URI is fixed in the constructor, and
 * Response adds no fields to ApiResponse.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 通过验证码认证后进行密码重置
 */
public class ResetPwdBySmsRequest implements ApiRequest {

    /**
     * Assigned once in the constructor; uri() returns this same object on every call.
     */
    private Uri uri;

    public ResetPwdBySmsRequest(AppInfo appInfo, Encryptor enc, String phone, String countryCode,
                                String newPassword, String token) {
        // Only the encrypted text of the URL-encoded password goes into the query, and
        // appendQueryParameter encodes that text once more. For example, a password "a b" becomes
        // "a+b" before it reaches enc.encrypt.
        uri = Uri.parse("/user/password/resetPwdBySms")
                .buildUpon()
                .appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("phone", phone)
                .appendQueryParameter("countryCode", countryCode)
                .appendQueryParameter("newPassword", enc.encrypt(URLEncoder.encode(newPassword)))
                .appendQueryParameter("token", token)
                .appendQueryParameter("appId", appInfo.getAppId())
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("locale", appInfo.getLocale())
                .build();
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
        /**
         * Nothing beyond what ApiResponse handles is read from the reply.
         */
        public Response(JSONObject reply) throws Exception {
            super(reply);
        }
    }
}
