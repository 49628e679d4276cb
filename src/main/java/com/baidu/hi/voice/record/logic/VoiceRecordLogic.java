package com.baidu.hi.voice.record.logic;

/**
 * The call records after each login: they live in the account's database, so the new account's
 * records are read and the record screens refreshed.
 */
public class VoiceRecordLogic {

    private static final VoiceRecordLogic instance = new VoiceRecordLogic();

    public static VoiceRecordLogic getInstance() {
        return instance;
    }

    public void sync() {
        CallRecordLogger.getInstance().queryRecords(0);
    }
}
