/*
 * Builds the URLs of in-app web pages and opens them in HiAppActivity, and writes session cookies
 * for web views. Each URL gets navigation and back-button query parameters; the account-security
 * page also gets device and account parameters. Its address is fixed when the class loads, from
 * WEB_SERVER_URL and a path prefix picked by SERVER_ENV, so both must be set by then. syncCookies
 * sets several HttpOnly cookies for accounts of type 4 and then syncs the cookie store.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.baidu.android.common.util.DeviceId;
import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Login;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;
import com.baidu.hi.yunduo.utils.LoginPrefs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class HiWebUrlHelper {
    // 账号和安全
    private static final String accountSecurityUrl =
            appendSlash(Constant.WEB_SERVER_URL) + getPathPrefix() + "static/hiaccount/mobile/accountSecurity.html";

    /**
     * 打开账号和安全
     */
    public static void openAccountSecurity(Context context) {
        // Only this page gets the device and account parameters, because buildWebUrl compares
        // against this exact URL.
        String url = buildWebUrl(context, accountSecurityUrl);
        HiAppActivity.launchHiAppActivity(context, url, null, 0, true);
    }

    /**
     * 打开隐私政策界面
     */
    public static void openPrivacyPolicy(Context context) {
        String privacyPolicyUrl = "https://static.example/cloud/privacy-policy.html";
        String url = buildWebUrl(context, privacyPolicyUrl);
        HiAppActivity.launchHiAppActivity(context, url, null, 0, true);
    }

    /**
     * 打开用户协议界面
     */
    public static void openUserAgreement(Context context) {
        String userAgreementUrl = "https://static.example/cloud/user_agreement.html";
        String url = buildWebUrl(context, userAgreementUrl);
        HiAppActivity.launchHiAppActivity(context, url, null, 0, true);
    }

    /**
     * 获取用户权利协议url
     */
    public static String getMobileAgreementUrl(Context context) {
        String mobileAgreementUrl = "https://static.example/cloud/mobile_aggreement.html";
        return buildWebUrl(context, mobileAgreementUrl);
    }

    private static String buildWebUrl(Context context, String url) {
        if (url.equals(accountSecurityUrl)) {
            // getBackButtonParams starts with its own "&", so it is joined directly. A
            // privacy-policy URL ends up as "...privacy-policy.html?hi_navi_title=
            // &hi_navi_share=false&...&hi_navi_backbtn_image=<drawable id>".
            url = url + "?" + buildBaseParams(context) + "&" + getNaviParams(url) + getBackButtonParams(context);
        } else {
            url = url + "?" + getNaviParams(url) + getBackButtonParams(context);
        }

        return url;
    }

    private static String buildBaseParams(Context context) {
        // Values are concatenated as they come, in a fixed order, and the current user's phone,
        // region and account name are read. locale is "zh-cn" when the language matches
        // Locale.CHINA's and "en" otherwise. With env "rd", baseurl is "/person/".
        String ret = "deviceIdType=" + ClientInfoHelper.getDeviceType()
                + "&deviceId=" + ClientInfoHelper.getBaiduDeviceId(context)
                + "&clientVersion=" + ClientInfoHelper.getAppVersion(context)
                + "&clientOs=" + ClientInfoHelper.getClientOs()
                + "&clientIp=" + ClientInfoHelper.getDeviceIp()
                + "&locale=" + (context.getResources().getConfiguration().locale.getLanguage()
                .equals(Locale.CHINA.getLanguage()) ? "zh-cn" : "en")
                + "&appKey=" + "YOUR_APP_KEY"
                + "&phone=" + AccountManager.getInstance().getCurrentUser().getPhone()
                + "&countryCode=" + AccountManager.getInstance().getCurrentUser().getCountryOrRegion()
                + "&appId=" + HiApplication.getInstance().getAppId()
                + "&account=" + AccountManager.getInstance().getCurrentUser().getAccountName()
                + "&baseurl=" + "/" + getPathPrefix();
        return ret;
    }

    private static String getPathPrefix() {
        String path;
        // Switching on a null String throws NullPointerException, so SERVER_ENV must be set.
        // "online" gives "eap-cas-person/", and unknown values fall back to "", as with "qa".
        switch (Constant.SERVER_ENV) {
            case "qa":
                path = "";
                break;
            case "rd":
                path = "person/";
                break;
            case "online":
                path = "eap-cas-person/";
                break;
            default:
                path = "";
                break;
        }

        return path;
    }

    private static String getNaviParams(String url) {
        String params;
        // The privacy and agreement pages get a blank title and extra bar styling; every other URL
        // only turns sharing off.
        switch (url) {
            case "https://static.example/cloud/privacy-policy.html":
            case "https://static.example/cloud/user_agreement.html":
                params = "hi_navi_title= &hi_navi_share=false&hi_navi_bgcolor=00000000&hi_statusbar_fontcolor=1";
                break;
            default:
                params = "hi_navi_share=false";
                break;
        }
        return params;
    }

    private static String getBackButtonParams(Context context) {
        String params;

        // Pages opened from Login get a different back image and an extra finish-animation
        // parameter; the image is sent as its integer resource id.
        if (context instanceof Login) {
            params = "&hi_navi_backbtn_image=" + R.drawable.clear_text_btn + "&hi_anim_type_finish=origin";
        } else {
            params = "&hi_navi_backbtn_image=" + R.drawable.back_btn_black_selector;
        }
        return params;
    }

    private static String appendSlash(String uri) {
        // Adds a slash only when it is missing, so "host" and "host/" both give "host/". uri must
        // not be null.
        if (!uri.endsWith("/")) {
            uri += "/";
        }
        return uri;
    }

    public static void syncCookies(UserInfo2 user, String url) {
        // The cookie store accepts cookies and is synced for every account type; only type 4 gets
        // cookies written.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(HiApplication.context);
        if (cookieSyncManager != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            if (user.getAccountType() == 4) {//特定账号体系需要设置Cookie
                String domain = null;
                try {
                    // The host is read but not kept; a well-formed url gives the fixed domain,
                    // while a malformed one leaves domain null, which is then written into the
                    // cookie text.
                    new URL(url).getHost();
                    domain = ".corp.example";
                } catch (MalformedURLException e) {
                    domain = null;
                    e.printStackTrace();
                }

                // Each cookie goes against url with path "/" and HttpOnly. HIUSS and YDUSS both
                // carry the user's hiuss value.
                String cookieBDUSS = "HIUSS" + "=" + user.getHiuss() + "; path=/" + "; domain=" + domain + "; HttpOnly";
                cookieManager.setCookie(url, cookieBDUSS);

                String cookieYDUSS = "YDUSS" + "=" + user.getHiuss() + "; path=/" + "; domain=" + domain + "; HttpOnly";
                cookieManager.setCookie(url, cookieYDUSS);

                String cookieYunUSS = "yunUSS" + "=" + LoginPrefs.getYunuss() + "; path=/" + "; domain=" + domain + "; HttpOnly";
                cookieManager.setCookie(url, cookieYunUSS);

                String cookieBAIDUID = "BAIDUID" + "=" + DeviceId.getDeviceID(HiApplication.context) + "; path=/" + "; domain=" + domain + "; HttpOnly";
                cookieManager.setCookie(url, cookieBAIDUID);

                String cookieBUSSTYPE = "bce-login-type" + "=" + "HI_USS" + "; path=/" + "; domain=" + domain + "; HttpOnly";
                cookieManager.setCookie(url, cookieBUSSTYPE);
            }
            // Syncs the cookies to the store after all the setCookie calls.
            cookieSyncManager.sync();
        }

    }
}
