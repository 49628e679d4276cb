/*
 * Builds a reject command. The constructor stores type, id, cid, reason and session id, and adds
 * each one as a named string parameter; the command has no body.
 */
package com.baidu.hi.voice.callprotocol;

public class RejectMessage extends MultimediaCommand {
    public final long cid;
    public final int type;

    private final int reason;
    private final long id;
    private final String sessionId;

    public RejectMessage(final int type, final long id, final long cid, final int reason, final String sessionId) {
        super("reject");

        this.type = type;
        this.id = id;
        this.cid = cid;
        this.reason = reason;
        this.sessionId = sessionId;
        // Must run after all fields are assigned, because fillParams reads them.
        fillParams();
    }

    private void fillParams() {
        addParam("type", String.valueOf(type));
        addParam("id", String.valueOf(id));
        addParam("cid", String.valueOf(cid));
        addParam("reason", String.valueOf(reason));
        // The sid is passed as it is, unlike the numeric fields, which are converted with
        // String.valueOf.
        addParam("sid", sessionId);
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getAction() {
        // The action is the shared command prefix plus ":reject", and the notify action appends
        // "_notify" to that.
        return getCommand() + ":reject";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }
}
