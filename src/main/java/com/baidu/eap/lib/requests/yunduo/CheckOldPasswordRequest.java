/*
 * Builds the query that checks a user's current password under /user/password/passwordCheck. It
 * sends the app key, both session tokens, the encrypted old password and device details. The
 * constructor does all the work once, and uri() and responseClass() just return stored values.
 * Response pulls a token out of the reply's data object.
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
 * 检查旧密码正确性
 */
public class CheckOldPasswordRequest implements ApiRequest<CheckOldPasswordRequest.Response> {

    private Uri uri;

    public CheckOldPasswordRequest(AppInfo appInfo, Encryptor enc,
                                   String eapToken, String accToken, String oldPassword) {
        // The old password is URL-encoded first, and only that encoded text is passed to
        // enc.encrypt. appendQueryParameter then encodes the encrypted result once more, like
        // every other value here.
        uri = Uri
                .parse("/user/password/passwordCheck")
                .buildUpon()
                .appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("eapToken", eapToken)
                .appendQueryParameter("accToken", accToken)
                .appendQueryParameter("oldPassword",
                        enc.encrypt(URLEncoder.encode(oldPassword)))
                .appendQueryParameter("appId", appInfo.getAppId())
                .appendQueryParameter("deviceId",
                        ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("locale", appInfo.getLocale()).build();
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
        public String token;

        public Response(JSONObject reply) throws Exception {
            super(reply);
            // optJSONObject yields null when data is missing or is not an object, and token then
            // stays null. When data is present but has no token key, optString gives an empty
            // string instead, so callers can tell the two cases apart.
            JSONObject data = reply.optJSONObject("data");
            if (data != null) {
                token = data.optString("token");
            }

        }
    }
}
