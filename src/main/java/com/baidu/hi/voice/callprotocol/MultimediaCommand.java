/*
 * Base for every multimedia request: it passes multimedia, the action and version 7.0 to
 * BaseCommand3, then adds the current user's imid and plat=android.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.common.AccountManager;

public abstract class MultimediaCommand extends BaseCommand3 {

    MultimediaCommand(final String action) {
        super(getCommand(), action, "7.0");

        addParam("uid", String.valueOf(AccountManager.getInstance().getCurrentImid()));
        addParam("plat", "android");
    }

    static String getCommand() {
        return "multimedia";
    }

}
