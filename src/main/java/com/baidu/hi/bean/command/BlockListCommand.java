package com.baidu.hi.bean.command;

/**
 * friend:block_list, one page of the blocked contacts; version 0 asks for all. The server
 * answers 210 while more pages follow.
 */
public class BlockListCommand extends BaseCommand3 {

    public BlockListCommand(int version, int page) {
        super("friend", "block_list", "1.0");
        addParam("version", String.valueOf(version));
        addParam("page", String.valueOf(page));
    }

    public static String getCommandKey() {
        return "friend:block_list";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
