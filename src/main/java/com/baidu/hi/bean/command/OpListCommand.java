package com.baidu.hi.bean.command;

/**
 * msg:op_list, asks for the operations on messages since timestamp that this device missed:
 * type 1 recalls, 2 read receipts, 3 deletes; count per page, nextType the page to go on with.
 */
public class OpListCommand extends BaseCommand {

    public OpListCommand(int type, long timestamp, int count, int nextType) {
        super("op_list", "1.0");
        addParam("type", String.valueOf(type));
        addParam("timestamp", String.valueOf(timestamp));
        addParam("count", String.valueOf(count));
        addParam("next_type", String.valueOf(nextType));
    }

    public static String getKey() {
        return getCommand() + ":op_list";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
