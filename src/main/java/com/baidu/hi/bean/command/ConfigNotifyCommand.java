package com.baidu.hi.bean.command;

/**
 * user:config_notify, the server's notice that the dynamic config changed (body: the config).
 */
public final class ConfigNotifyCommand {

    private ConfigNotifyCommand() {
    }

    public static String getCommandType() {
        return "user:config_notify";
    }
}
