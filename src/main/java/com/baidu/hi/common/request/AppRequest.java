package com.baidu.hi.common.request;

import com.baidu.hi.bean.command.AppCenterLatestCommand;
import com.baidu.hi.net.NetworkManager;

/**
 * Asks for the latest entries of the app center after each login.
 */
public class AppRequest {

    /** Entries asked for at once. */
    private static final int COUNT = 20;

    public static void start() {
        NetworkManager.getInstance().send(new AppCenterLatestCommand(COUNT));
    }
}
