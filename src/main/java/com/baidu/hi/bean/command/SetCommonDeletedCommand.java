package com.baidu.hi.bean.command;

/**
 * friend:set_common_deleted, tells the server the client has taken in the friends deleted
 * since the last time stamp.
 */
public class SetCommonDeletedCommand extends BaseCommand3 {

    public SetCommonDeletedCommand() {
        super("friend", "set_common_deleted", "1.0");
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
