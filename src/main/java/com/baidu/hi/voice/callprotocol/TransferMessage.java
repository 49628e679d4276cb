/*
 * Builds a transfer command: the box id, cid and tid are sent as parameters, and the check code
 * goes in an XML body.
 */
package com.baidu.hi.voice.callprotocol;

public class TransferMessage extends MultimediaCommand {
    private final long cid;
    private final long tid;
    private final long boxId;
    private final String checkCode;

    public TransferMessage(final long boxId, final long cid, final long tid, final String checkCode) {
        super("transfer");
        this.boxId = boxId;
        this.cid = cid;
        this.tid = tid;
        this.checkCode = checkCode;
        fillParams();
    }

    private void fillParams() {
        addParam("boxid", String.valueOf(boxId));
        addParam("cid", String.valueOf(cid));
        addParam("tid", String.valueOf(tid));
    }

    @Override
    protected String buildBody() {
        // The check code is inserted into the code attribute as it is. For example, the code abc
        // gives <transfer_info><info code="abc" /></transfer_info>.
        return "<transfer_info><info code=\"" + checkCode + "\" /></transfer_info>";
    }

    public static String getAction() {
        return getCommand() + ":transfer";
    }
}
