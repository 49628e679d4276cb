/*
 * Pairs a CancelResponse, fixed when code in this package constructs the holder, with a flag, a
 * cid and a sequence number that are set later.
 */
package com.baidu.hi.voice.callprotocol;

public class SessionHolder {
    private final CancelResponse session;
    private boolean flag;
    private long cid;
    private int seq;

    SessionHolder(CancelResponse session) {
        this.session = session;
    }

    public boolean isFlag() {
        return flag;
    }

    /**
     * Package-private, so only code in this package can change the value that isFlag returns.
     */
    void setFlag(boolean flag) {
        this.flag = flag;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public CancelResponse getSession() {
        return session;
    }
}
