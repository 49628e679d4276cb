/*
 * Shared base for the list commands: it fixes the first argument to "user" and the third to "1.0",
 * and holds the fields that subclasses fill in.
 */
package com.baidu.hi.cloud.command.list;

import com.baidu.hi.bean.command.BaseCommand3;

/**
 * list命令
 *
 */
public abstract class ListCommand extends BaseCommand3 {

    public String listType;

    String localFlag;

    String timestamp;

    ListCommand(String action) {
        super("user", action, "1.0");
    }
}
