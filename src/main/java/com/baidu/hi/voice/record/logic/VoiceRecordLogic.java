package com.baidu.hi.voice.record.logic;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.net.NetworkManager;

/**
 * The call records: after each login the server is asked for the calls made on other devices.
 */
public class VoiceRecordLogic {

    private static final VoiceRecordLogic instance = new VoiceRecordLogic();

    public static VoiceRecordLogic getInstance() {
        return instance;
    }

    public void sync() {
        NetworkManager.getInstance().send(new BaseCommand3("voip", "record_sync", "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
