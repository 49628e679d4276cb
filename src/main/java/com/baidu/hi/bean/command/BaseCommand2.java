package com.baidu.hi.bean.command;

/**
 * A request of the query module.
 */
public abstract class BaseCommand2 extends BaseCommand3 {

    protected BaseCommand2(String method, String version) {
        super("query", method, version);
    }
}
