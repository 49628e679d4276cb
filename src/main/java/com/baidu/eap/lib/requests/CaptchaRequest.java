/*
 * Builds the query URI that asks for a captcha image and reads the reply's image URL and
 * verification-code key. The constructor builds the whole URI once from the app info and the given
 * captcha key. uri() returns that same object on every call, and responseClass() names the type to
 * build from the reply JSON.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import org.json.JSONObject;

public class CaptchaRequest implements ApiRequest<CaptchaRequest.Response> {
    private Uri uri;

    public CaptchaRequest(AppInfo appInfo, String captchaKey) {
        // The path is relative, and the device and client values are read from ClientInfoHelper
        // once, when the object is built.
        uri = Uri.parse("/eap-cas-person/common/verify/image/generator").buildUpon()
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("info", "")
                .appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("captchaKey", captchaKey)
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
        public String imageUrl;
        public String vcodeKey;

        public Response(JSONObject data) throws Exception {
            super(data);

            // Both fields stay null when "data" is missing or is not an object, while a missing
            // key inside it gives "".
            JSONObject objData = data.optJSONObject("data");
            if (objData != null) {
                imageUrl = objData.optString("imageUrl");
                vcodeKey = objData.optString("vcodeKey");
            }
        }
    }

}
