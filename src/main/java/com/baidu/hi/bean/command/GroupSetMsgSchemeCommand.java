package com.baidu.hi.bean.command;

/**
 * Sets the message scheme for a group. gid goes in params and scheme goes in the body.
 */
public class GroupSetMsgSchemeCommand extends BaseGroupCommand {

    public final long gid;

    public final int chatType;

    public final int scheme;

    /**
     *
     * @param gid
     *            群id
     * @param chatType
     * @param scheme
     */
    public GroupSetMsgSchemeCommand(long gid, int chatType, int scheme) {
        super("set_msg_scheme", "1.0");
        addParam("gid", String.valueOf(gid));
        this.gid = gid;
        this.chatType = chatType;
        this.scheme = scheme;
    }

    @Override
    protected String buildBody() {
        // The body is assembled by hand. For example, scheme 2 gives <msg_scheme scheme="2" />.
        return "<msg_scheme scheme=\"" + scheme + "\" />";
    }

    public static String getAction() {
        return "hchat:set_msg_scheme";
    }

}
