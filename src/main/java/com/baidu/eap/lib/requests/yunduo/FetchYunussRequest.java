/*
 * Sends the hiUss value, under the name uss, to /v3/sapi/auth/getYunUssByHiUss together with app
 * and device details. Response reads yunUss and expireTime from the reply's data object. The query
 * is built once in the constructor, and uri() and responseClass() only return fixed values.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import org.json.JSONObject;

public class FetchYunussRequest implements ApiRequest<FetchYunussRequest.Response> {
    private Uri uri;

    public FetchYunussRequest(AppInfo appInfo, String hiUss) {
        // The caller's hiUss argument is sent under the parameter name uss, not hiUss.
        uri = Uri
                .parse("/v3/sapi/auth/getYunUssByHiUss")
                .buildUpon()
                .appendQueryParameter("uss", hiUss)
                .appendQueryParameter("appKey", appInfo.getAppKey())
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
        public String yunUss;
        public String expireTime;

        public Response(JSONObject reply) throws Exception {
            super(reply);

            // expireTime keeps whatever string optString returns. A numeric value becomes its
            // decimal text, a missing key becomes an empty string, and no data object at all
            // leaves both fields null.
            JSONObject data = reply.optJSONObject("data");
            if (data != null) {
                yunUss = data.optString("yunUss");
                expireTime = data.optString("expireTime");
            }
        }
    }
}
