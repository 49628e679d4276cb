/*
 * Sets the user's personal remark for a group, sending gid as a parameter and a hand-built
 * group_info element as the body.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

public class GroupSetPersonalCommand extends BaseGroupCommand {

    private final String remark;

    public GroupSetPersonalCommand(long gid, String remark) {
        super("set_personal", "1.0");
        addParam("gid", String.valueOf(gid));
        this.remark = remark;
    }

    /**
     * String.valueOf turns a null remark into the text "null", which is then sent as the remark.
     */
    @Override
    protected String buildBody() {
        // remark is user input, escape it before putting it into the attribute
        return "<group_info remark=" + "\"" + TextUtils.htmlEncode(String.valueOf(remark)) + "\"" + " />";
    }

    public static String getAction() {
        return "hchat:set_personal";
    }

    public static String getPersonalNotifyAction() {
        return "hchat:personal_notify";
    }

}
