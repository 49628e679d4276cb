package com.baidu.hi.bean.command;

/**
 * A request of the pin module (sessions and events).
 */
public abstract class PinCommand extends BaseCommand3 {

    protected PinCommand(String method, String version) {
        super("pin", method, version);
    }
}
