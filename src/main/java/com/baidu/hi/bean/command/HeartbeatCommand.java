package com.baidu.hi.bean.command;

/**
 * user:heartbeat, sent at a fixed interval while logged in; an unanswered one means the
 * connection is dead.
 */
public class HeartbeatCommand extends BaseCommand3 {

    public HeartbeatCommand(long uid) {
        super("user", "heartbeat", "1.0");
        addParam("uid", String.valueOf(uid));
    }

    public static String getKey() {
        return "user:heartbeat";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
