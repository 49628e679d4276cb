/*
 * Requests the list of country calling codes and turns the reply's "data" array into CountryInfo
 * objects in the order the server sent them. The constructor picks the path by app ID and builds
 * the URI once, and uri() returns it unchanged. The caller builds the nested Response from the
 * reply JSON through responseClass().
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryInfoRequest implements ApiRequest<CountryInfoRequest.Response> {
    private Uri uri;

    public CountryInfoRequest(AppInfo appInfo) {
        String requestUrl;
        // 没有 cas 前缀
        if ("2".equals(appInfo.getAppId())) {
            requestUrl = "/common/getCountryCode";
        } else {
            requestUrl = "/eap-cas-person/common/getCountryCode";
        }
        uri = Uri.parse(requestUrl).buildUpon()
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("info", "")
                .appendQueryParameter("appKey", appInfo.getAppKey())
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

        /**
         * Set up front so the list is empty, not null, when the reply has no "data" array.
         */
        public List<CountryInfo> countryInfoList = new ArrayList<>();

        public Response(JSONObject jsonObject) throws Exception {
            super(jsonObject);

            JSONArray dataArray = jsonObject.optJSONArray("data");
            if (dataArray != null) {
                for (int i = 0; i < dataArray.length(); i++) {
                    // getJSONObject throws if an element is not an object, and that stops the
                    // whole parse. Missing keys inside an element fall back to 0 or "".
                    JSONObject obj = dataArray.getJSONObject(i);
                    // The loop index is passed as the first argument, so the first entry gets 0,
                    // the second 1, and so on.
                    countryInfoList.add(new CountryInfo(i, obj.optInt("code"), obj.optString("zh-Hans"),
                            obj.optString("en"), obj.optString("ISO3166")));
                }
            }
        }
    }

}
