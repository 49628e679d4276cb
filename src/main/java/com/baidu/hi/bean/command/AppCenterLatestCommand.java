/*
 * Builds the appcenter get_latest_appcenters request, version 1.0. The request has no body, and
 * the requested count is sent as its only string parameter.
 */
package com.baidu.hi.bean.command;

/**
 * 获取最新的应用中心
 */
public class AppCenterLatestCommand extends BaseCommand3 {

    private final int count;

    public AppCenterLatestCommand(final int count) {
        super("appcenter", "get_latest_appcenters", "1.0");
        this.count = count;
        addParam("count", String.valueOf(this.count));
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getCommandName() {
        return  "appcenter:get_latest_appcenters";
    }

}
