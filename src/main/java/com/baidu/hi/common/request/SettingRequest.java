package com.baidu.hi.common.request;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.net.NetworkManager;

/**
 * Asks for the user's settings that the server keeps, after each login.
 */
public class SettingRequest {

    public static void send() {
        NetworkManager.getInstance().send(new BaseCommand3("user", "get_setting", "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
