package com.baidu.hi.webapp.core.webview.cachemannager;

import android.webkit.WebStorage;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.EappHttp;

/**
 * The app pages' stored web data: when the app centre announces a new version of the pages,
 * what the web screens stored for the old one is dropped.
 */
public final class WebCacheManager {

    private static final String KEY_VERSION = "web_cache_version";
    private static final WebCacheManager INSTANCE = new WebCacheManager();

    private WebCacheManager() {
    }

    public static WebCacheManager getInstance() {
        return INSTANCE;
    }

    public void checkUpdate() {
        EappHttp.get("webcache/version", new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                if (!(data instanceof JSONObject)) {
                    return;
                }
                long version = ((JSONObject) data).getLongValue("version");
                if (version != PreferenceUtil.getLong(KEY_VERSION, 0L)) {
                    WebStorage.getInstance().deleteAllData();
                    PreferenceUtil.putLong(KEY_VERSION, version);
                }
            }
        });
    }
}
