/*
 * Sends a phone number and country code to /user/checkPhoneAndVerifyCode, with the action fixed to
 * resetpassword, plus app and device details. The constructor builds the URI once, and uri() and
 * responseClass() just return stored values. Response reads a token from the reply's data object.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import org.json.JSONObject;

/**
 * 校验用户输入的手机号码是否已绑定手机号和密码
 */
public class ForgetPasswordRequest implements ApiRequest<ForgetPasswordRequest.Response> {

    private Uri uri;

    public ForgetPasswordRequest(AppInfo appInfo, String phone, String countryCode){
        // Here action is a constant, so unlike CheckVerifyCodeRequest or FetchVerifyCodeRequest
        // the caller cannot choose it.
        uri = Uri.parse("/user/checkPhoneAndVerifyCode")
                .buildUpon()
                .appendQueryParameter("phone", phone)
                .appendQueryParameter("action", "resetpassword")
                .appendQueryParameter("countryCode", countryCode)
                .appendQueryParameter("appKey", appInfo.getAppKey())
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
        public String token;

        public Response(JSONObject reply) throws Exception {
            super(reply);

            // A missing data object leaves token null; data without a token key yields an empty
            // string.
            JSONObject data = reply.optJSONObject("data");
            if (data != null) {
                token = data.optString("token");
            }
        }
    }
}
