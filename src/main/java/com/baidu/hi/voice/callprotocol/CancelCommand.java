/*
 * Builds the multimedia cancel request. The constructor stores the call identifiers and the
 * reason, then addParams copies each of them into a request parameter. Because everything travels
 * as parameters, buildBody supplies no body, and the static helpers give the matching action
 * names.
 */
package com.baidu.hi.voice.callprotocol;

/**
 * multimedia:cancel 请求
 */
public class CancelCommand extends MultimediaCommand {

    private final int type;
    private final long id;
    private final long cid;
    private final int reason;
    private final String sid;

    public CancelCommand(final int type, final long id,
                         final long cid, final String sid, final int reason) {

        super("cancel");

        this.type = type;
        this.id = id;
        this.cid = cid;
        this.reason = reason;
        this.sid = sid;

        addParams();
    }

    private void addParams() {
        addParam("type", String.valueOf(type));
        addParam("id", String.valueOf(id));
        addParam("cid", String.valueOf(cid));
        addParam("reason", String.valueOf(reason));
        addParam("sid", String.valueOf(sid));

    }

    // other body parameters
    @Override
    protected String buildBody() {
        return null;
    }

    public static String cancelAction() {
        // Yields "multimedia:cancel"; the prefix comes from MultimediaCommand.getCommand().
        return getCommand() + ":" + "cancel";
    }

    public static String cancelNotifyAction() {
        return cancelAction() + "_notify";
    }

}
