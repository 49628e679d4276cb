/*
 * Quit request carrying gid and the four invite-code strings as parameters, with no body; the
 * strings are passed through unchecked, so null or empty values reach addParam as they are.
 */
package com.baidu.hi.bean.command;

/**
 * 退出群
 */
public class GroupQuitCommand extends BaseGroupCommand {

    public GroupQuitCommand(long gid, String url, String time, String period, String code) {
        super("quit", "1.0");
        addParam("gid", String.valueOf(gid));
        addParam("v_url", url);
        addParam("v_time", time);
        addParam("v_period", period);
        addParam("v_code", code);
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getAction() {
        return "hchat:quit";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }

}
