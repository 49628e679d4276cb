package com.baidu.hi.bean.command;

/**
 * user:get_config, asks for the dynamic client config newer than the version held; the server
 * answers 210 when that version is the latest.
 */
public class GetConfigCommand extends BaseCommand3 {

    public GetConfigCommand(String configVersion) {
        super("user", "get_config", "1.0");
        addParam("version", configVersion);
    }

    public static String getCommandType() {
        return "user:get_config";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
