/*
 * Disband request that carries only the group id as a parameter; buildBody supplies no body text
 * and returns null.
 */
package com.baidu.hi.bean.command;

/**
 * 解散群
 */
public class GroupDisbandCommand extends BaseGroupCommand {

    public GroupDisbandCommand(long gid) {
        super("disband", "1.0");
        addParam("gid", String.valueOf(gid));
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getAction() {
        return "hchat:disband";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }
}
