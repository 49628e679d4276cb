/*
 * Builds the body of a list sync request, a single empty list element whose list_type and
 * local_timestamp attributes come from the constructor. The local flag is not set.
 */
package com.baidu.hi.cloud.command.list;

/**
 * list命令
 *
 */
public class ListSyncCommand extends ListCommand {

    /**
     * 构造参数.
     *
     * @param listType 列表类型
     * @param timestamp 时间戳
     */
    public ListSyncCommand(String listType, String timestamp) {
        super("list_sync");
        this.listType = listType;
        this.timestamp = timestamp;
    }

    @Override
    protected String buildBody() {
        // With type "x" and timestamp "0", this yields <list list_type="x" local_timestamp="0" />.
        return "<list list_type=\"" + listType + "\" local_timestamp=\"" + timestamp + "\" />";
    }

    /**
     * 获取命令名称.
     */
    public static String getCommandName() {
        return "user:list_sync";
    }

}
