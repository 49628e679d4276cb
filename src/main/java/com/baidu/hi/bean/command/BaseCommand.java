package com.baidu.hi.bean.command;

/**
 * A request of the msg module.
 */
public abstract class BaseCommand extends BaseCommand3 {

    protected BaseCommand(String method, String version) {
        super(getCommand(), method, version);
    }

    public static String getCommand() {
        return "msg";
    }
}
