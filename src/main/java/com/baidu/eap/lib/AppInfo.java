package com.baidu.eap.lib;

import android.content.Context;

import java.util.Locale;

/**
 * What the auth library needs to know about the app: its key and id, the auth server's base URL,
 * the language replies should use and the request timeout. Built once with {@link Builder}.
 */
public class AppInfo {
    public final String appKey;
    public String baseUrl;
    public Locale locale = Locale.getDefault();
    private final Context context;
    private String appId;
    private int timeout;

    private AppInfo(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The locale as sent in the "locale" parameter, e.g. "zh_CN".
     */
    public String getLocale() {
        return locale.toString();
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * The key of the request signature is kept outside the tree: it comes from the system
     * property "eap.sign.key".
     */
    public String getSignKey() {
        return System.getProperty("eap.sign.key", "YOUR_EAP_SIGN_KEY");
    }

    public static class Builder {
        private final AppInfo info;

        public Builder(String appKey, Context context) {
            info = new AppInfo(appKey, context);
        }

        public Builder setHost(String host) {
            info.baseUrl = host;
            return this;
        }

        public Builder setLocale(Locale locale) {
            info.locale = locale;
            return this;
        }

        public Builder setTimeout(int timeout) {
            info.timeout = timeout;
            return this;
        }

        public Builder setAppId(String appId) {
            info.appId = appId;
            return this;
        }

        public AppInfo build() {
            return info;
        }
    }
}
