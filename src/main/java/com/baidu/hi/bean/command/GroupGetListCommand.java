/*
 * Requests the group list. It sends the group-list timestamp stored in preferences, read at
 * construction time, and has no body.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.PreferenceUtil;

public class GroupGetListCommand extends BaseGroupCommand {

    public GroupGetListCommand() {
        super("get_list", "1.0");
        addParam("timestamp", String.valueOf(PreferenceUtil.getGroupListTimestamp()));
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getAction() {
        return "hchat:get_list";
    }

}
