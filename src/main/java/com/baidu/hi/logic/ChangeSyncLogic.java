package com.baidu.hi.logic;

import com.baidu.hi.bean.command.ChangedSessionListCommand;
import com.baidu.hi.net.NetworkManager;

/**
 * After each login, asks the server which sessions changed since the last local sync.
 */
public class ChangeSyncLogic {

    private static final ChangeSyncLogic instance = new ChangeSyncLogic();

    public static ChangeSyncLogic getInstance() {
        return instance;
    }

    /**
     * @param lts local time stamp the sync starts from
     */
    public void sync(long lts) {
        NetworkManager.getInstance().send(new ChangedSessionListCommand(lts));
    }
}
