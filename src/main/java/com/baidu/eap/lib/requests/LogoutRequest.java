/*
 * Builds the logout URI with device details, the app key, the third-party access token and the
 * session token. The reply is parsed only as the base ApiResponse. The constructor fixes the URI,
 * and uri() returns it unchanged.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

public class LogoutRequest implements ApiRequest<ApiResponse> {

    private Uri uri;

    public LogoutRequest(AppInfo appInfo, String thirdToken, String eapToken) {
        uri = Uri.parse("/eap-cas-person/auth/logout").buildUpon()
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("locale", appInfo.getLocale())
                .appendQueryParameter("info", "")
                .appendQueryParameter("appKey", appInfo.appKey)
                .appendQueryParameter("accToken", thirdToken)
                .appendQueryParameter("eapToken", eapToken)
                .build();
    }


    @Override
    public Class<ApiResponse> responseClass() {
        return ApiResponse.class;
    }

    @Override
    public Uri uri() {
        return uri;
    }

}
