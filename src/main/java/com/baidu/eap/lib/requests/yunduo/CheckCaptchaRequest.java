/*
 * Builds the query for checking a user's answer to an image captcha. The constructor assembles,
 * once, a relative path carrying the app key, the answer, the captcha key, the action and device
 * details. uri() returns that fixed value, and responseClass() names the nested Response type to
 * build from the JSON reply.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import org.json.JSONObject;

public class CheckCaptchaRequest implements ApiRequest<CheckCaptchaRequest.Response> {
    /**
     * Built once in the constructor and never reassigned, so each instance stands for exactly one
     * check call.
     */
    private Uri uri;

    public CheckCaptchaRequest(AppInfo appInfo, String vcodeKey, String verifyCode,
            String action) {
        uri = Uri
                .parse("/common/verify/image/check")
                .buildUpon()
                .appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("verifyCode", verifyCode)
                .appendQueryParameter("vcodeKey", vcodeKey)
                .appendQueryParameter("action", action)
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
        public String vcodeKey;
        public String imageUrl;

        /**
         * The reply is passed only to the superclass constructor; this constructor reads nothing
         * from it itself.
         */
        public Response(JSONObject reply) throws Exception {
            super(reply);
        }
    }
}
