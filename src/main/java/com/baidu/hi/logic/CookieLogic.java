/*
 * Keeps login and device cookies in step across two cookie stores: the platform android.webkit
 * store and the Sailor kernel's com.baidu.webkit.sdk store. It also builds matching OkHttp
 * headers. Writes go to the platform store first, and setCookieWeb and setCookieForCommonWebView
 * then copy that store's cookies for a fixed set of hosts into the Sailor store through
 * copyCookiesForDomain. Clearing runs the other way: cleanCookieWeb empties both stores, while
 * clearAllCookies overwrites Sailor cookies with expired values and then removes them all.
 * One-time cleanups are gated by boolean flags kept in PreferenceUtil, which persist between
 * calls; the class itself holds no state beyond its singleton.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.browser.sailor.BdSailor;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.sapi2.api.HiSapiManager;
import com.baidu.hi.utils.CookieParser;
import com.baidu.hi.utils.HiWebUrlHelper;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.VersionUtil;
import com.baidu.hi.webapp.core.webview.SailorInitializer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class CookieLogic {

    private static final String TAG = "CookieLogic";

    /**
     * Lazily created singleton; volatile so that double-checked locking in getInstance publishes a
     * fully constructed object to other threads.
     */
    private static volatile CookieLogic instance;

    private CookieLogic() {
    }

    public static CookieLogic getInstance() {
        // The unlocked first check avoids taking the lock once the instance exists; the second
        // check inside the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (CookieLogic.class) {
                if (instance == null) {
                    instance = new CookieLogic();
                }
            }
        }
        return instance;
    }

    /*
     * 清除webkit与sailor内核中的cookie
     */
    private boolean cleanCookieWeb(Context context, boolean sync) {
        LogUtil.d(TAG, "cleanCookieWeb: " + sync);
        // With sync false, removeAllCookie still runs but no explicit flush follows.
        android.webkit.CookieSyncManager cookieSyncManager = android.webkit.CookieSyncManager.createInstance(context);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.removeAllCookie();
        if (sync) {
            cookieSyncManager.sync();
        }

        // The return value reflects only the Sailor clear, since the platform clear above reports
        // nothing. True means the Sailor store was emptied, and also flushed when sync is true.
        return cleanSailorCookieWeb(context, sync);
    }

    /*
     * 清除sailor内核中的cookie
     */
    private boolean cleanSailorCookieWeb(Context context, boolean sync) {
        LogUtil.d(TAG, "cleanCookieSailorWeb: " + sync);
        // The Sailor kernel has to be initialised before its cookie managers are used, so it is
        // initialised here on demand if needed.
        if (!BdSailor.getInstance().isInit()) {
            SailorInitializer.init(context);
        }
        boolean res = false;
        try {
            com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager = com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
            com.baidu.webkit.sdk.CookieManager cookieManager = com.baidu.webkit.sdk.CookieManager.getInstance();
            // Either manager can be null. Each null path returns false without throwing, which
            // leaves the clean-cookie flag set in cleanCookieOnlyOnce so the clear is tried again
            // on a later call.
            if (cookieManager == null) {
                LogUtil.d(TAG, "cookieManager null ");
                return res;
            }
            cookieManager.removeAllCookie();
            if (sync) {
                if (cookieSyncManager == null) {
                    LogUtil.d(TAG, "cookieSyncManager null ");
                    return res;
                }
                cookieSyncManager.sync();
            }
            // Reached only after removal and, when requested, the sync call. Any exception skips
            // this line and leaves res false.
            res = true;
        } catch (Exception e) {
            LogUtil.d(TAG, "Exception", e);
        }
        return res;
    }

    /*
     * 清除脏cookie
     */
    void cleanCookieOnlyOnce(Context context) {
        // Read before the block below can change it. On the first run where the
        // clearDirtyCookie_6_5_0_0 key is absent, setCleanCookie(true) affects only later calls,
        // and this call clears only if the flag was already true.
        boolean sCleanCookie = PreferenceUtil.isCleanCookie();
        LogUtil.d(TAG, "cleanCookieOnlyOnceWebi sCleanCookie:" + sCleanCookie);

        // A missing key reads as true. After this block runs, the key is stored as false, so the
        // migration happens once until the preferences are cleared.
        if (PreferenceUtil.getBoolean("clearDirtyCookie_6_5_0_0", true)) {
            PreferenceUtil.remove("clearDirtyCookie_6_3_1_0");
            PreferenceUtil.setCleanCookie(true);
            PreferenceUtil.putBoolean("clearDirtyCookie_6_5_0_0", false);
        }

        // 清除webkit与sailor内核中的cookie
        if (sCleanCookie) {
            // Passing sync=true flushes both stores. The flag stays true when the Sailor clear
            // fails, so the clear is retried on the next call.
            boolean isCleared = cleanCookieWeb(context, true);
            PreferenceUtil.setCleanCookie(!isCleared);
        }
    }

    /*
     * 清除sailor内核中的cookie缓存
     */
    private void cleanCookieCache4Sailor(Context context) {
        LogUtil.d(TAG, "cleanCookieCache4Sailor:" + PreferenceUtil.isCleanCookie());
        // 清除sailor缓存
        if (PreferenceUtil.getBoolean("clearDirtyCookie_6_6_0_0_", true)) {
            BdSailor.getInstance().clearCache(true);
            cleanSailorCookieWeb(context, true);
            PreferenceUtil.putBoolean("clearDirtyCookie_6_6_0_0_", false);
        }
    }

    /**
     * 登录完成之后设置Cookie信息
     */
    void setCookieAfterLogin(final UserInfo2 userInfo) {
        // Writes only to the platform store; the Sailor store is filled afterwards by copying from
        // it in setSailorCookieWeb.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(HiApplication.context);
        if (cookieSyncManager == null) {
            return;
        }
        final android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Login type 4 gets only the HIUSS cookie on the im host. Every other type first triggers
        // a web login through HiSapiManager, then gets BDUSS and STOKEN on both the im and www
        // hosts.
        if (userInfo.getLoginType() == 4) {
            LogUtil.d(TAG, "setCookieAfterLogin::setHitokenToCookie");
            // Each cookie is written for both the http and https URL of its host, with a
            // leading-dot domain attribute so that subdomains receive it too.
            cookieManager.setCookie("http://im.portal.example", "HIUSS=" + userInfo.getHiuss() + "; " + "path=/; "
                    + "domain=.im.portal.example; " + "HttpOnly");
            cookieManager.setCookie("https://im.portal.example", "HIUSS=" + userInfo.getHiuss() + "; " + "path=/; "
                    + "domain=.im.portal.example; " + "HttpOnly");
        } else {
            HiSapiManager.getInstance().webLogin(HiApplication.context);
            LogUtil.d(TAG, "setCookieAfterLogin::setBdussToCookie");
            cookieManager.setCookie("http://im.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                    "domain=.im.portal.example; " + "HttpOnly");
            cookieManager.setCookie("https://im.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                    "domain=.im.portal.example; " + "HttpOnly");
            cookieManager.setCookie("http://im.portal.example", "STOKEN=" + userInfo.getStoken() + "; " + "path=/; " +
                    "domain=.im.portal.example; " + "HttpOnly");
            cookieManager.setCookie("https://im.portal.example", "STOKEN=" + userInfo.getStoken() + "; " + "path=/; " +
                    "domain=.im.portal.example; " + "HttpOnly");
            cookieManager.setCookie("http://www.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                    "domain=.portal.example; " + "HttpOnly");
            cookieManager.setCookie("https://www.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                    "domain=.portal.example; " + "HttpOnly");
            cookieManager.setCookie("http://www.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                    "domain=.wallet.example; " + "HttpOnly");
            cookieManager.setCookie("https://www.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                    "domain=.wallet.example; " + "HttpOnly");
            cookieManager.setCookie("http://www.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                    "domain=.deals.example; " + "HttpOnly");
            cookieManager.setCookie("https://www.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                    "domain=.deals.example; " + "HttpOnly");
            cookieManager.setCookie("http://www.portal.example", "STOKEN=" + userInfo.getStoken() + "; " + "path=/; " +
                    "domain=.portal.example; " + "HttpOnly");
            cookieManager.setCookie("https://www.portal.example", "STOKEN=" + userInfo.getStoken() + "; " + "path=/; " +
                    "domain=.portal.example; " + "HttpOnly");
        }
        // One flush after all the writes persists every cookie set above.
        cookieSyncManager.sync();
    }

    /**
     * 更新cookie相关内容
     * @param context   调用的上下文
     * @param hisign 　  登录返回的时候设置的hisign
     * @return          设置的结果
     */
    public boolean setCookieWeb(Context context, String hisign) {
        LogUtil.d(TAG, "setCookieWeb");
        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        // With no current user nothing is written, yet the method still returns true; the return
        // value never reports a failure.
        if(userInfo != null) {
            // Login cookies go in first. The hisign, uname and device cookies below are added to
            // the same platform store before a single sync, and the Sailor copy runs last so it
            // picks all of them up.
            setCookieAfterLogin(userInfo);
            HiWebUrlHelper.syncCookies(userInfo, hisign);

            android.webkit.CookieSyncManager cookieSyncManager = android.webkit.CookieSyncManager.createInstance(context);
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String webDomain = "http://im.portal.example";
            // HiSignUtil.formatSign shapes the sign before it is stored, whereas setHiSignCookie
            // stores the hisign value exactly as passed.
            cookieManager.setCookie(webDomain, "hisign" + "=" + HiSignUtil.formatSign(hisign) + "; " + "path=/; "
                    + "domain=.portal.example; " + "HttpOnly");
            webDomain = "https://im.portal.example";
            cookieManager.setCookie(webDomain, "hisign" + "=" + HiSignUtil.formatSign(hisign) + "; " + "path=/; "
                    + "domain=.portal.example; " + "HttpOnly");

            // Prefers account and falls back to the display name when account is null or empty.
            String name = TextUtils.isEmpty(userInfo.account) ? userInfo.getName() : userInfo.account;
            String encodeName;
            try {
                // URL-encoding keeps characters such as ';', '=' or spaces from breaking the
                // cookie string; for example "a b" becomes "a+b".
                encodeName = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(TAG, "encode uname error", e);
                // UTF-8 is a charset every JVM must support, so this placeholder value is not
                // expected to be reached.
                encodeName = "encodeError";
            }
            webDomain = "http://im.portal.example";
            cookieManager.setCookie(webDomain, "uname=" + encodeName + "; " + "path=/; "
                    + "domain=.portal.example; " + "HttpOnly");
            webDomain = "https://im.portal.example";
            cookieManager.setCookie(webDomain, "uname=" + encodeName + "; " + "path=/; "
                    + "domain=.portal.example; " + "HttpOnly");

            String device_md5 = userInfo.deviceMd5;
            // A missing value is written as "0" rather than the text "null" that string
            // concatenation would produce.
            if (device_md5 == null) {
                device_md5 = "0";
            }
            cookieManager.setCookie("http://im.portal.example", "device_md5=" + device_md5 + "; " + "path=/; "
                    + "domain=.portal.example; " + "HttpOnly");
            cookieManager.setCookie("https://im.portal.example", "device_md5=" + device_md5 + "; " + "path=/; "
                    + "domain=.portal.example; " + "HttpOnly");

            String mDeviceId = PreferenceUtil.getDeviceId();
            // Same "0" fallback as for device_md5.
            if (mDeviceId == null) {
                mDeviceId = "0";
            }
            cookieManager.setCookie("http://im.portal.example", "device_id=" + mDeviceId + "; " + "path=/; "
                    + "domain=.portal.example; " + "HttpOnly");
            cookieManager.setCookie("https://im.portal.example", "device_id=" + mDeviceId + "; " + "path=/; "
                    + "domain=.portal.example; " + "HttpOnly");

            // Flushes the platform store once, after all of its writes and before the Sailor copy.
            cookieSyncManager.sync();
            setSailorCookieWeb(context);
        }
        return true;
    }

    /*
     * 设置sailor内核中cookie
     */
    private void setSailorCookieWeb(Context context) {
        LogUtil.d(TAG, "setSailorCookieWeb");
        // Runs the one-shot Sailor cache and cookie wipe first, so old Sailor entries are gone
        // before fresh copies are written.
        cleanCookieCache4Sailor(context);

        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        if (userInfo != null) {
            com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager = com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
            com.baidu.webkit.sdk.CookieManager cookieManager = com.baidu.webkit.sdk.CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            android.webkit.CookieManager mobileCookieManager = android.webkit.CookieManager.getInstance();
            // Copies from five URLs. Each copied pair gets the attribute suffix passed here, so
            // cookies for the passport host keep their own narrower domain.
            copyCookiesForDomain("http://im.portal.example", mobileCookieManager, cookieManager,
                    "; " + "path=/; " + "domain=.portal.example; " + "HttpOnly");
            copyCookiesForDomain("https://im.portal.example", mobileCookieManager, cookieManager,
                    "; " + "path=/; " + "domain=.portal.example; " + "HttpOnly");
            copyCookiesForDomain("http://www.portal.example", mobileCookieManager, cookieManager,
                    "; " + "path=/; " + "domain=.portal.example; " + "HttpOnly");
            copyCookiesForDomain("https://www.portal.example", mobileCookieManager, cookieManager,
                    "; " + "path=/; " + "domain=.portal.example; " + "HttpOnly");
            copyCookiesForDomain("https://passport.portal.example", mobileCookieManager, cookieManager,
                    "; " + "path=/; " + "domain=.passport.portal.example; " + "HttpOnly");
            cookieSyncManager.sync();
        }
    }

    /**
     * Writes only the hisign cookie to the platform store and flushes it. It then writes the same
     * value straight into the Sailor store through setHiSignSailorCookie, without going through
     * copyCookiesForDomain.
     */
    public void setHiSignCookie(Context context, String hisign) {
        LogUtil.d(TAG, "setHiSignCookie");
        android.webkit.CookieSyncManager cookieSyncManager = android.webkit.CookieSyncManager.createInstance(context);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String webDomain = "http://www.portal.example";
            cookieManager.setCookie(webDomain, "hisign" + "=" + hisign + "; " + "path=/; "
                    + "domain=.im.portal.example" + "; " + "HttpOnly");
        cookieSyncManager.sync();
        setHiSignSailorCookie(context, hisign);
    }

    private void setHiSignSailorCookie(Context context, String hisign) {
        LogUtil.d(TAG, "setHiSignSailorCookie");
        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager = com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
        com.baidu.webkit.sdk.CookieManager cookieManager = com.baidu.webkit.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String webDomain = "http://www.portal.example";
        cookieManager.setCookie(webDomain, "hisign" + "=" + hisign + "; " + "path=/; "
                + "domain=.im.portal.example" + "; " + "HttpOnly");
        cookieSyncManager.sync();
    }

    /*
     * 设置通用webview的cookie
     */
    public void setCookieForCommonWebView(Context context, UserInfo2 userInfo) {
        LogUtil.d(TAG, "setCookieForCommonWebView");
        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager = com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
        com.baidu.webkit.sdk.CookieManager cookieManager = com.baidu.webkit.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // device_id is read only when a userInfo argument is given, while device_md5 comes from
        // the current account. Either missing value is written as "0".
        String deviceid = null;
        String deviceMd5 = null;
        if (userInfo != null) {
            deviceid = PreferenceUtil.getDeviceId();
        }
        if (AccountManager.getInstance().getCurrentUser() != null) {
            deviceMd5 = AccountManager.getInstance().getCurrentUser().deviceMd5;
        }
        cookieManager.setCookie("http://www.portal.example", "device_id=" + (deviceid == null ? "0" : deviceid) + "; "
                + "path=/; " + "domain=.portal.example; " + "HttpOnly");
        cookieManager.setCookie("http://www.portal.example", "device_md5=" + (deviceMd5 == null ? "0" : deviceMd5) + "; "
                + "path=/; " + "domain=.portal.example; " + "HttpOnly");
        cookieSyncManager.sync();
        // Only the two cookies above are written directly to the Sailor store. The copy step then
        // adds whatever the platform store holds for the five hosts, and it is skipped when
        // userInfo is null.
        setSailorCookieForCommonWebView(context, userInfo);
    }

    /*
     * 设置sailor内核中cookie
     */
    private void setSailorCookieForCommonWebView(Context context, UserInfo2 userInfo) {
        LogUtil.d(TAG, "setSailorCookieForCommonWebView");
        if (userInfo == null) {
            return;
        }
        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager = com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
        com.baidu.webkit.sdk.CookieManager cookieManager = com.baidu.webkit.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        android.webkit.CookieManager mobileCookieManager = android.webkit.CookieManager.getInstance();
        copyCookiesForDomain("http://im.portal.example", mobileCookieManager, cookieManager,
                "; " + "path=/; " + "domain=.portal.example; " + "HttpOnly");
        copyCookiesForDomain("https://im.portal.example", mobileCookieManager, cookieManager,
                "; " + "path=/; " + "domain=.portal.example; " + "HttpOnly");
        copyCookiesForDomain("http://www.portal.example", mobileCookieManager, cookieManager,
                "; " + "path=/; " + "domain=.portal.example; " + "HttpOnly");
        copyCookiesForDomain("https://www.portal.example", mobileCookieManager, cookieManager,
                "; " + "path=/; " + "domain=.portal.example; " + "HttpOnly");
        copyCookiesForDomain("https://passport.portal.example", mobileCookieManager, cookieManager,
                "; " + "path=/; " + "domain=.passport.portal.example; " + "HttpOnly");

        cookieSyncManager.sync();
    }

    /**
     * Writes STOKEN and BDUSS for the corpass host into the platform store only. userInfo must be
     * non-null, because its getters are called without a check.
     */
    void setCookieForSecurityAndPrivacy(Context context, UserInfo2 userInfo) {
        LogUtil.d(TAG, "setCookieForSecurityAndPrivacy");
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        cookieManager.setCookie("corpass.im.portal.example", "STOKEN=" + userInfo.getStoken() + "; " + "path=/; " +
                "domain=.portal.example; " + "HttpOnly");

        cookieManager.setCookie("corpass.im.portal.example", "BDUSS=" + userInfo.getBduss() + "; " + "path=/; " +
                "domain=.portal.example; " + "HttpOnly");

        cookieManager.setCookie("corpass.im.portal.example", "STOKEN=" + userInfo.getStoken() + "; " + "path=/; " +
                "domain=.portal.example; " + "HttpOnly");

        cookieSyncManager.sync();
    }

    /**
     * Adds device and client identity headers to an OkHttp request and ignores a null builder.
     * Builder.header replaces any earlier value of the same name rather than appending another.
     */
    public static void addRequestHeaders(okhttp3.Request.Builder builderTemp) {
        if (builderTemp != null) {

            String deviceType = ClientInfoHelper.getDeviceType();
            String clientOs = ClientInfoHelper.getClientOs();
            String deviceId = ClientInfoHelper.getBaiduDeviceId(HiApplication.context);
            String clientVer = ClientInfoHelper.getAppVersion(HiApplication.context);
            // A null device id becomes an empty header value, and surrounding whitespace is
            // trimmed off.
            if (deviceId != null) {
                deviceId = deviceId.trim();
            } else {
                deviceId = "";
            }
            builderTemp.header("X-Deviceid-Type", deviceType);
            builderTemp.header("X-Deviceid", deviceId);
            // OS name and release are joined with no separator; for example, a client OS of
            // "android" with release "10" gives "android10".
            builderTemp.header("X-Client-OS", clientOs + Build.VERSION.RELEASE);
            builderTemp.header("X-Client-Ver", clientVer);
            // The format is the fixed prefix, a space, the version code, then " messenger_appid/"
            // followed by the app id.
            String userAgent = "messenger_android_int " + VersionUtil.getVersionCode(HiApplication.context) +
                    " messenger_appid/" + HiApplication.getInstance().getAppId();
            builderTemp.header("User-Agent", userAgent);
        }
    }

    /**
     * Sends a short Cookie header built from the stored cookie string instead of the whole string:
     * just the session cookie chosen by login type, plus device_id. Nothing is added when the
     * builder or the current user is null.
     */
    public static void addCookieHeader(okhttp3.Request.Builder builderTemp) {
        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        if (builderTemp != null && userInfo != null) {
            String cookie = userInfo.getCookieString();
            HashMap<String, String> info = CookieParser.parse(cookie);
            // Login type 4 sends HIUSS and any other type sends BDUSS. A key missing from the
            // parsed map is appended as the text "null".
            String user = (userInfo.getLoginType() != 4) ? "BDUSS=" + info.get("BDUSS") : "HIUSS=" + info.get("HIUSS");
            if (userInfo.getLoginType() == 4 && HiApplication.getInstance().isAppId("2")) {
                // For login type 4 with app id "2", the HIUSS value is sent a second time under
                // the name YDUSS, giving e.g. "HIUSS=x;YDUSS=x".
                user += ";YDUSS=" + info.get("HIUSS");
            }
            // The final header looks like "BDUSS=v;device_id=d".
            cookie = user + ";device_id=" + PreferenceUtil.getDeviceId();
            builderTemp.header("Cookie", cookie);
        }
    }

    // 将webkit中的cookie复制到sailor内核中
    private static void copyCookiesForDomain(String url, android.webkit.CookieManager mobileCookieManager,
                                             com.baidu.webkit.sdk.CookieManager cookieManager, String str) {
        // Reads the platform store's cookie header for url, a "k1=v1; k2=v2" list that carries no
        // attributes. Each pair is written into the Sailor store with str appended, so path,
        // domain and HttpOnly are added back. An empty url or an empty cookie list does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String cookie = mobileCookieManager.getCookie(url);
        if (TextUtils.isEmpty(cookie)) {
            return;
        }

        String[] tempCookies = cookie.split(";");
        for (int i = 0; i < tempCookies.length; i++) {
            tempCookies[i] = tempCookies[i].trim();
            if (TextUtils.isEmpty(tempCookies[i])) {
                continue;
            }
            // Pairs with no usable value are skipped. For example, "k=" splits into one element
            // and is dropped, while "k=a=b" is kept whole because the original text is written,
            // not the split parts.
            String[] keyValues = tempCookies[i].split("=");
            if (keyValues.length < 2) {
                continue;
            }
            cookieManager.setCookie(url, tempCookies[i] + str);
        }
    }

    /**
     * 清除sailor内核中的全部Cookie
     *
     * @param context        上下文
     */
    void clearAllCookies(Context context) {

        // Expires cookies for the base and im domains over both schemes before the blanket
        // removeAllCookie, then flushes. The Sailor managers are null-checked at each step, so a
        // missing manager just skips that work.
        expireCookies(context, "portal.example", false);
        expireCookies(context, "portal.example", true);
        expireCookies(context, "im.portal.example", false);
        expireCookies(context, "im.portal.example", true);

        com.baidu.webkit.sdk.CookieSyncManager sailorCookieSyncManager = com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
        com.baidu.webkit.sdk.CookieManager sailorCookieManager = com.baidu.webkit.sdk.CookieManager.getInstance();
        if (sailorCookieManager != null) {
            sailorCookieManager.removeAllCookie();
            if (sailorCookieSyncManager != null) {
                sailorCookieSyncManager.sync();
            }
        }
    }

    /**
     * 强制删除Cookie
     * 通过Cookie过期的方式清理
     *
     * @param context        上下文
     * @param domain         域名
     * @param isHttps        是否是https
     */
    private static void expireCookies(Context context, String domain, boolean isHttps) {
        // Overwrites each cookie returned for domain with an empty value, a past Expires date and
        // the domain attribute, then flushes once. Nothing is written or synced when no cookies
        // come back.
        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager = com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
        if (cookieSyncManager != null) {
            com.baidu.webkit.sdk.CookieManager cookieManager = com.baidu.webkit.sdk.CookieManager.getInstance();
            if (cookieManager != null) {
                String url = "http" + (isHttps ? "s" : "") + "://" + domain;
                String cookies = cookieManager.getCookie(domain);
                if (cookies != null) {
                    for (String cookie : cookies.split(";")) {
                        // The key is the text before the first '='; for example, "a=1" gives "a".
                        String key = cookie.split("=")[0];
                        // 这里没有使用Cookie的属性，而使用懒人法，改值直接设置为失效。
                        String newValue = key + "=;Expires=Sat, 01 Jan 2000 00:00:00 UTC;; "
                                + "path=/; " + "domain=" + domain + "; HttpOnly";
                        cookieManager.setCookie(url, newValue);
                    }
                    cookieSyncManager.sync();
                }
            }
        }
    }
}
