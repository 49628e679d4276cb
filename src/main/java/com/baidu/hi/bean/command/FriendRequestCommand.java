package com.baidu.hi.bean.command;

/**
 * friend:reply, accepts (agree 1) or refuses (agree 0) the friend request of imid
 * (FriendReplyResponse). imid receives friend:ack_notify.
 */
public class FriendRequestCommand extends BaseCommand3 {

    public final int agree;

    public final long imid;

    public FriendRequestCommand(int agree, long imid) {
        super("friend", "reply", "1.0");
        this.agree = agree;
        this.imid = imid;
        addParam("imid", String.valueOf(imid));
        addParam("agree", String.valueOf(agree));
    }

    public static String getCommandName() {
        return "friend:reply";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
