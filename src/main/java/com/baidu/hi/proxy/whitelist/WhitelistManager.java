package com.baidu.hi.proxy.whitelist;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.net.NetworkManager;

/**
 * The hosts of a corp that the app reaches through the corp's proxy: their list is asked for
 * once the corp is known to be authenticated.
 */
public class WhitelistManager {

    private static final WhitelistManager instance = new WhitelistManager();

    public static WhitelistManager getInstance() {
        return instance;
    }

    public void requestWhitelist() {
        NetworkManager.getInstance().send(new BaseCommand3("proxy", "get_whitelist", "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
