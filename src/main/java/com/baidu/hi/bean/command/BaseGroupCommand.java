/*
 * Base for the group commands: passes "hchat" with the subclass's method and version up, then adds
 * the current account's imid as uid.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountManager;

public abstract class BaseGroupCommand extends BaseCommand3 {

    protected BaseGroupCommand(String method, String version) {
        super("hchat", method, version);
        addParam("uid", String.valueOf(AccountManager.getInstance().getCurrentImid()));
    }

}
