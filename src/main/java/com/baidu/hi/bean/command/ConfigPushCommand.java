package com.baidu.hi.bean.command;

/**
 * user:config_push, the server pushing a new dynamic config (body: the config).
 */
public final class ConfigPushCommand {

    private ConfigPushCommand() {
    }

    public static String getCommandType() {
        return "user:config_push";
    }
}
