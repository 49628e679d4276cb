package com.baidu.hi.file.fileshare;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.net.NetworkManager;

/**
 * Shared files: after each login the server is asked for the state of the files shared with the user.
 */
public class FileShareLogic {

    private static final FileShareLogic instance = new FileShareLogic();

    public static FileShareLogic getInstance() {
        return instance;
    }

    public void sync() {
        NetworkManager.getInstance().send(new BaseCommand3("fshare", "sync", "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
