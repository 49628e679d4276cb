/*
 * Builds a login request from a token issued by another provider. The token, its type, the current
 * time and a random salt are joined into one string, URL-encoded, encrypted, and added as
 * "thirdLoginMsg" after the plain app and device fields. The URI is final and set once in the
 * constructor. The class is also typed as a SignedRequest, and its response takes the account, uid
 * and both tokens from the reply's "data" object.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.IEAPSessionManager;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;
import com.baidu.eap.lib.network.SignedRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONObject;

public class ThirdLoginRequest implements ApiRequest<ThirdLoginRequest.Response>, SignedRequest {

    private final Uri uri;
    private final Encryptor enc;
    private static SecureRandom secureRandom = new SecureRandom();

    public ThirdLoginRequest(AppInfo appInfo, IEAPSessionManager.ThirdPartyTokenType tokenType, String tToken, Encryptor encryptor) {
        this.enc = encryptor;
        Uri.Builder builder = Uri.parse("/eap-cas-person/app/third/login").buildUpon()
                .appendQueryParameter("appKey", appInfo.getAppKey())
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(appInfo.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("locale", appInfo.getLocale());

        // Called before build() so the encrypted message becomes part of the stored URI.
        appendThirdLoginMsg(builder, tokenType, tToken);
        uri = builder.build();
    }

    private void appendThirdLoginMsg(Uri.Builder builder, IEAPSessionManager.ThirdPartyTokenType tokenType, String token) {
        // The string is joined by hand, so the token and type are not escaped here. The timestamp
        // comes from the device clock at construction, and a new salt is drawn each time.
        String loginMsgStr = "thirdToken=" + token
                + "&thirdAuthType=" + tokenType.getType()
                + "&timestamp=" + System.currentTimeMillis()
                + "&salt=" + Long.toString(secureRandom.nextLong());

        String encodeMsg = "";
        try {
            // The whole message is URL-encoded before encryption, so & and = become %26 and %3D
            // inside the plaintext, unlike in LoginRequest.
            encodeMsg = URLEncoder.encode(loginMsgStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String encrypted = enc.encrypt(encodeMsg);

        builder.appendQueryParameter("thirdLoginMsg", encrypted);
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
        public String account;
        public long uid;
        public String eapToken;
        public String loginToken;

        public Response(JSONObject dataObj) throws Exception {
            super(dataObj);

            // When "data" is missing or not an object, the strings stay null and uid stays 0.
            if (dataObj != null) {
                JSONObject objData = dataObj.optJSONObject("data");
                if (objData != null) {
                    account = objData.optString("account");
                    uid = objData.optLong("uid");
                    eapToken = objData.optString("eapToken");
                    loginToken = objData.optString("loginToken");
                }
            }
        }
    }
}
