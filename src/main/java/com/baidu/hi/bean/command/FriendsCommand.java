package com.baidu.hi.bean.command;

/**
 * friend:get_friend, asks for the whole friend list (answered like contact:query).
 */
public class FriendsCommand extends BaseCommand3 {

    public FriendsCommand() {
        super("friend", "get_friend", "1.0");
    }

    public static String getCommandKey() {
        return "friend:get_friend";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
