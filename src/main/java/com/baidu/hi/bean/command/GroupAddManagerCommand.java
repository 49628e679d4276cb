package com.baidu.hi.bean.command;

/**
 * hchat:add_manager, makes a member a manager of a group; the members get
 * hchat:add_manager_notify.
 */
public final class GroupAddManagerCommand {

    private GroupAddManagerCommand() {
    }

    public static String getNotifyAction() {
        return "hchat:add_manager_notify";
    }
}
