/*
 * Builds the query get_both_list request, version 1.0, with no body. The peer imid and the type
 * are both sent as string parameters.
 */
package com.baidu.hi.bean.command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 查询双向列表
 */

public class QueryBothListCommand extends BaseCommand2 {

    /**
     * 查询type
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface QueryBothListType {
    }

    public final int type;

    /**
     * QueryBothListType is kept only in source and declares no values, so any int is accepted and
     * sent as the type parameter.
     */
    public QueryBothListCommand(final long peerImid, final @QueryBothListType int type) {
        super("get_both_list", "1.0");
        this.type = type;
        addParam("peer_imid", String.valueOf(peerImid));
        addParam("type", String.valueOf(this.type));
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getCommandName() {
        return "query:get_both_list";
    }
}
