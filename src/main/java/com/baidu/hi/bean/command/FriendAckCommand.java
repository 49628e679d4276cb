package com.baidu.hi.bean.command;

/**
 * friend:ack, confirms imid as a friend once it has accepted, with the verify code answered
 * (JoinGroupResponse).
 */
public class FriendAckCommand extends BaseCommand3 {

    public final long imid;

    public FriendAckCommand(long imid, String verifyUrl, String verifySession, String verifyData,
                            String verifyCode) {
        super("friend", "ack", "1.0");
        this.imid = imid;
        addParam("imid", String.valueOf(imid));
        addParam("v_url", verifyUrl);
        addParam("v_session", verifySession);
        addParam("v_data", verifyData);
        addParam("v_code", verifyCode);
    }

    public static String getCommandName() {
        return "friend:ack";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
