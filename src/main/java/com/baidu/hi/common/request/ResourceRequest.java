package com.baidu.hi.common.request;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.net.NetworkManager;

/**
 * Asks for the list of downloadable resources (emotion packages and the like) after each login.
 */
public class ResourceRequest {

    public static void send() {
        NetworkManager.getInstance().send(new BaseCommand3("user", "get_resource", "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
