/*
 * Builds the body of a list item delete command. The list type and local flag become attributes of
 * a list element, and one item element per entry carries only that item's cid as its id attribute.
 */
package com.baidu.hi.cloud.command.list;

import com.baidu.hi.cloud.model.ListItem;

import java.util.List;

/**
 * list命令
 *
 */
public class ListItemDeleteCommand extends ListCommand {

    // 列表
    private final List<ListItem> items;

    /**
     * 构造参数.
     *
     * @param listType 列表类型
     * @param localFlag 本地标识
     * @param items 条目
     */
    public ListItemDeleteCommand(String listType, String localFlag, List<ListItem> items) {
        super("list_item_delete");
        this.listType = listType;
        this.localFlag = localFlag;
        this.items = items;
    }

    @Override
    protected String buildBody() {

        StringBuilder strXml = new StringBuilder();

        strXml.append("<list ");

        strXml.append("list_type=\"").append(listType);
        strXml.append("\" local_flag=\"").append(localFlag);

        strXml.append("\" >");

        for (ListItem item : items) {

            strXml.append("<item ");

            // Only the cid identifies each item here, while the append command sends unique_id,
            // data and insert_pos. Item data is not read.
            strXml.append("id=\"").append(item.getCid());

            strXml.append("\" />");
        }

        strXml.append(" </list>");

        return strXml.toString();
    }

    public List<ListItem> getItems() {
        return items;
    }

    /**
     * 获取命令名称.
     */
    public static String getCommandName() {
        // Joins the "user" first argument and the "list_item_delete" action given to the
        // superclass with a colon.
        return "user:list_item_delete";
    }
}
