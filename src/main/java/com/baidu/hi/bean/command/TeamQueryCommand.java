package com.baidu.hi.bean.command;

/**
 * friend:get_team, asks for the user's friend teams with their counts (FriendGetTeamResponse).
 */
public class TeamQueryCommand extends BaseCommand3 {

    public TeamQueryCommand() {
        super("friend", "get_team", "1.0");
    }

    public static String getCommandKey() {
        return "friend:get_team";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
