package com.baidu.hi.bean.command;

/**
 * user:kick_out, forces another device of the same account off line. The server tells that
 * device with user:kick_out_notify.
 */
public class KickOutCommand extends BaseCommand3 {

    /** The device signed out. */
    public final String device;

    public KickOutCommand(long uid, String platform, String device) {
        super("user", "kick_out", "1.0");
        this.device = device;
        addParam("uid", String.valueOf(uid));
        addParam("platform", platform);
        addParam("device", device);
    }

    public static String getKey() {
        return "user:kick_out";
    }

    public static String getNotifyKey() {
        return "user:kick_out_notify";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
