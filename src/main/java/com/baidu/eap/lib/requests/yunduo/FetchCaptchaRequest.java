/*
 * Asks for a new image captcha by sending only device details, the app key and the locale to
 * getVecodeKey. The URI is fixed at construction. Response reads the image URL and a captcha key
 * from data; that key matches the vcodeKey parameter that CheckCaptchaRequest sends along with the
 * user's answer.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import org.json.JSONObject;

public class FetchCaptchaRequest implements ApiRequest<FetchCaptchaRequest.Response> {
    private Uri uri;

    public FetchCaptchaRequest(AppInfo appInfo) {
        // Unlike most sibling requests, this query carries no user input, so every call from the
        // same app and device builds the same URI.
        uri = Uri
                .parse("/common/verify/image/getVecodeKey")
                .buildUpon()
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("info", "").appendQueryParameter("appKey", appInfo.getAppKey())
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

        public String imageUrl;
        public String vcodeKey;

        public Response(JSONObject reply) throws Exception {
            super(reply);

            // Both fields stay null if data is absent. If data is present, each field becomes an
            // empty string on its own when its key is missing.
            JSONObject data = reply.optJSONObject("data");
            if (data != null) {
                imageUrl = data.optString("imageUrl");
                vcodeKey = data.optString("vcodeKey");
            }
        }
    }
}
