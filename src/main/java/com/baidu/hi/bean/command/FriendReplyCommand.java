package com.baidu.hi.bean.command;

/**
 * friend:add, asks imid to become a friend, with the request text and the verify code
 * answered (AddFriendResponse). imid receives friend:add_notify.
 */
public class FriendReplyCommand extends BaseCommand3 {

    public final long imid;

    public FriendReplyCommand(long imid, String info, String verifyUrl, String verifySession,
                              String verifyData, String verifyCode) {
        super("friend", "add", "1.0");
        this.imid = imid;
        addParam("imid", String.valueOf(imid));
        addParam("v_url", verifyUrl);
        addParam("v_session", verifySession);
        addParam("v_data", verifyData);
        addParam("v_code", verifyCode);
        addParam("text", info);
    }

    public static String getCommandName() {
        return "friend:add";
    }

    /** The notice the asked user gets. */
    public static String getCommandKey() {
        return "friend:add_notify";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
