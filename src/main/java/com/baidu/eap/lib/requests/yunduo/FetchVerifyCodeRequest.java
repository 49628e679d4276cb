/*
 * Requests an SMS code for a phone number under /common/checkMobile. The constructor puts the
 * shared parameters into a builder and adds a risk flag only for a login with risk set. It then
 * freezes the result as the URI. Response reads a token from the reply's data object.
 */
package com.baidu.eap.lib.requests.yunduo;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import org.json.JSONObject;

public class FetchVerifyCodeRequest implements ApiRequest<FetchVerifyCodeRequest.Response> {
    private Uri uri;

    public FetchVerifyCodeRequest(AppInfo appInfo, String phone, String action, boolean risk,
                                  String countryCode) {
        // The builder is kept open, rather than built at once, so the optional risk parameter can
        // be appended before build().
        Uri.Builder builder = Uri.parse("/common/checkMobile")
                .buildUpon().appendQueryParameter("phone", phone)
                .appendQueryParameter("action", action)
                .appendQueryParameter("countryCode", countryCode)
                .appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("appId", appInfo.getAppId())
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("locale", appInfo.getLocale());

        // The constant comes first, so a null action simply fails the test. For example, action
        // "login" with risk true adds risk=true. Action "login" with risk false, or any other
        // action with risk true, adds nothing.
        if ("login".equals(action) && risk) {
            builder.appendQueryParameter("risk", "true");
        }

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
        public String token;

        public Response(JSONObject reply) throws Exception {
            super(reply);
            // If data is absent, token stays null; if data has no token key, token is an empty
            // string.
            JSONObject data = reply.optJSONObject("data");
            if (data != null) {
                token = data.optString("token");
            }
        }
    }
}
