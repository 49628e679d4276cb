/*
 * Builds the get_card command, version 1.0, for one group's cards; gid, page, page size and
 * timestamp are all sent as string parameters, and the command has no body.
 */
package com.baidu.hi.group.card;

import com.baidu.hi.bean.command.BaseGroupCommand;

public class GetCardRequest extends BaseGroupCommand {

    /**
     * 获取命令名称
     *
     * @return 命令名称
     */
    public static String getCommandName() {
        return "hchat:get_card";
    }

    //群ID
    public final long gid;


    public GetCardRequest(long gid, int page, int pageSize, long timestamp) {
        super("get_card", "1.0");
        this.gid = gid;
        addParam("gid", Long.toString(gid));
        addParam("pagesize", Integer.toString(pageSize));
        addParam("page", Integer.toString(page));
        addParam("timestamp", Long.toString(timestamp));
    }

    @Override
    protected String buildBody() {
        return null;
    }

}
