/*
 * Builds a password reset call under /user/password/resetPwd with both session tokens, the
 * encrypted new password, a token, and app and device details. action and phone are optional: each
 * is appended after the fixed parameters, and only when it is non-empty. The URI is frozen at the
 * end of the constructor, so uri() keeps returning the same value. Response adds no fields.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;
import android.text.TextUtils;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 凭令牌进行密码重置
 */
public class ResetPwdRequest implements ApiRequest<ResetPwdRequest.Response> {

    private Uri uri;

    public ResetPwdRequest(AppInfo appInfo, Encryptor enc, String eapToken, String accToken,
                           String newPassword, String token, String action, String phone) {
        // A builder is kept here, rather than a built URI, so the optional parameters can still be
        // added before build().
        Uri.Builder builder = Uri
                .parse("/user/password/resetPwd")
                .buildUpon()
                .appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("eapToken", eapToken)
                .appendQueryParameter("accToken", accToken)
                .appendQueryParameter("newPassword",
                    enc.encrypt(URLEncoder.encode(newPassword)))
                .appendQueryParameter("token", token)
                .appendQueryParameter("appId", appInfo.getAppId())
                .appendQueryParameter("deviceId",
                    ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("locale", appInfo.getLocale());

        // TextUtils.isEmpty treats null and "" alike. Either value leaves the parameter out
        // entirely rather than sending action with no value.
        if (!TextUtils.isEmpty(action)) {
            builder.appendQueryParameter("action", action);
        }
        if (!TextUtils.isEmpty(phone)) {
            builder.appendQueryParameter("phone", phone);
        }
        // build() must run last, because parameters appended after it would not reach uri.
        uri = builder.build();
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
         * The reply is handed to ApiResponse unchanged; this type reads no data fields.
         */
        public Response(JSONObject reply) throws Exception {
            super(reply);
        }
    }
}
