/*
 * Builds the query that checks an SMS code the user typed, under /common/verify/sms/check. It
 * combines phone, country code, action, an earlier token and the code with app and device details.
 * The URI is fixed at construction, and uri() and responseClass() only return stored values.
 * Response reads a token from the reply's data object.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import org.json.JSONObject;

/**
 * 检查验证码是否正确
 */
public class CheckVerifyCodeRequest implements ApiRequest<CheckVerifyCodeRequest.Response> {
    private Uri uri;

    public CheckVerifyCodeRequest(AppInfo appInfo, String phone, String action, String token,
                                  String code, String countryCode) {
        // appendQueryParameter percent-encodes every value. For example, a '+' in the phone number
        // is sent as %2B and so is not read as a space.
        uri = Uri
                .parse("/common/verify/sms/check")
                .buildUpon()
                .appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("phone", phone)
                .appendQueryParameter("action", action)
                .appendQueryParameter("token", token)
                .appendQueryParameter("code", code)
                .appendQueryParameter("countryCode", countryCode)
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
            // A missing data object leaves token null, while data without a token key gives an
            // empty string.
            JSONObject data = reply.optJSONObject("data");
            if (data != null) {
                token = data.optString("token");
            }
        }
    }
}
