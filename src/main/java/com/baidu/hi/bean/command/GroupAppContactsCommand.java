/*
 * Builds the app get_group_app_contacts request, version 2.0, with no body. Its only parameter is
 * the last query time read from preferences.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.PreferenceUtil;

/**
 * 获取讨论组和公号的消息状态
 *
 */
public class GroupAppContactsCommand extends BaseCommand3 {

    public GroupAppContactsCommand() {
        super("app", "get_group_app_contacts", "2.0");
        // If the preference key was never stored, the 0L default makes the request send
        // last_query_time=0.
        addParam("last_query_time", String.valueOf(PreferenceUtil.getLong("GroupAppLogic_get_group_app_contacts", 0L)));
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getCommandName() {
        return  "app:get_group_app_contacts";
    }
}
