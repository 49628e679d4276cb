package com.baidu.hi.bean.command;

/**
 * user:get_timestamp, asks for the server's change stamps of teams, friends, blacklist and
 * deleted friends; TimestampResponse carries them.
 */
public class GetTimestampCommand extends BaseCommand3 {

    public GetTimestampCommand() {
        super("user", "get_timestamp", "1.0");
    }

    public static String getKey() {
        return "user:get_timestamp";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
