/*
 * Builds a status command carrying the cid and session id, plus status and ability when they are
 * given; the command has no body.
 */
package com.baidu.hi.voice.callprotocol;

public class StatusMessage extends MultimediaCommand {
    private final long cid;
    private final int status;
    private final String sessionId;
    public final int ability;

    public StatusMessage(long cid, final String sessionId, int status, int ability) {
        super("status");
        this.cid = cid;
        this.status = status;
        this.sessionId = sessionId;
        this.ability = ability;
        fillParams();
    }

    private void fillParams() {
        addParam("cid", String.valueOf(cid));
        // -1 means omit: a status of -1 adds no status parameter, and the same holds for ability
        // below. Example: status 3 with ability -1 sends cid, status and sid.
        if (status != -1) {
            addParam("status", String.valueOf(status));
        }
        // String.valueOf turns a null session id into the text "null" instead of skipping the
        // parameter.
        addParam("sid", String.valueOf(sessionId));
        if (ability != -1) {
            addParam("ability", String.valueOf(ability));
        }
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getAction() {
        return getCommand() + ":status";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }
}
