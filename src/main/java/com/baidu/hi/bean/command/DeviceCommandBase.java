package com.baidu.hi.bean.command;

/**
 * A request of the user module about this device (login_ready, set_device).
 */
public abstract class DeviceCommandBase extends BaseCommand3 {

    protected DeviceCommandBase(String method, String version) {
        super("user", method, version);
    }
}
