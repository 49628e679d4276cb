/*
 * Builds the request for one member's details: the group id travels as the gid parameter, while
 * the member's imid goes only into the XML body written by buildBody.
 */
package com.baidu.hi.bean.command;

/**
 * hchat:get_member_detail, one member's details in a group (card, role, join time).
 */
public class GroupMemberDetailCommand extends BaseGroupCommand {

    private final long imid;

    public GroupMemberDetailCommand(long gid, long imid) {
        super("get_member_detail", "1.0");
        addParam("gid", String.valueOf(gid));
        this.imid = imid;
    }

    public static String getAction() {
        return "hchat:get_member_detail";
    }

    public static String getNotifyAction() {
        // Appends _notify to the action, giving hchat:get_member_detail_notify.
        return getAction() + "_notify";
    }

    @Override
    protected String buildBody() {
        return "<member imid=\"" + imid + "\"/>";
    }
}
