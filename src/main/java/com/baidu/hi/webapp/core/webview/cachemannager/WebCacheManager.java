package com.baidu.hi.webapp.core.webview.cachemannager;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.net.NetworkManager;

/**
 * The offline packages of the web apps: after each login the server is asked which have a newer version.
 */
public class WebCacheManager {

    private static final WebCacheManager instance = new WebCacheManager();

    public static WebCacheManager getInstance() {
        return instance;
    }

    public void checkUpdate() {
        NetworkManager.getInstance().send(new BaseCommand3("webapp", "check_update", "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
