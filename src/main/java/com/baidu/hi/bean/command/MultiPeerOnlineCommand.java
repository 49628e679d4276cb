package com.baidu.hi.bean.command;

/**
 * user:set_data, a per-user setting kept by the server: whether the phone stays on line (and
 * gets messages) while a desktop client is on line, or the online push switch (type 2).
 * Answered by UserSetDataResponse.
 */
public class MultiPeerOnlineCommand extends BaseCommand3 {

    public MultiPeerOnlineCommand(boolean enabled, int type) {
        super("user", "set_data", "1.0");
        addParam("type", String.valueOf(type));
        addParam("value", enabled ? "1" : "0");
    }

    public MultiPeerOnlineCommand(boolean online) {
        this(online, 1);
    }

    public static String getCommandName() {
        return "user:set_data";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
