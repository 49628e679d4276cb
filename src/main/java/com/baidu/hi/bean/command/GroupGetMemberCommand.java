/*
 * Requests one page of a group's members. gid, page, timestamp and a fixed page size of 250 go out
 * as parameters, and buildBody returns null.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.utils.LogUtil;

/**
 * get_member command
 *
 */
public class GroupGetMemberCommand extends BaseGroupCommand {

    private final int page;

    public final long gid;

    /**
     *
     * @param gid
     * @param page 每次获取250个群成员
     * @param timestamp 要获取的群的时戳
     */
    public GroupGetMemberCommand(long gid, int page, long timestamp) {
        super("get_member", "1.0");
        // Logs gid and page each time a command is constructed.
        LogUtil.i(" GroupGetMemberCommand", "获取群成员列表:" + gid + ":page:" + page);
        this.gid = gid;
        this.page = page;
        addParam("gid", String.valueOf(gid));
        addParam("pagesize", String.valueOf(250));
        addParam("page", String.valueOf(this.page));
        addParam("timestamp", String.valueOf(timestamp));

    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getAction() {
        return "hchat:get_member";
    }

}
