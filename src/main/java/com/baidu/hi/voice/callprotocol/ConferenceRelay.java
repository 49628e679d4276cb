/*
 * Mutable holder for a conference relay: a session id, a transferred flag, the connection type, a
 * session type, a cid, a result code and a relay id.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;

public class ConferenceRelay {
    private String sessionId;
    /**
     * transferred reads false until setTransferred is called.
     */
    private boolean transferred;
    private CallSession.ConfType connType;
    private int sessionType;
    private long cid;
    /**
     * This code is its own field set by callers; the class does not extend BaseResponse.
     */
    private int code;
    /**
     * relayId is an int while cid is a long, and both are stored as given without range checks.
     */
    private int relayId;

    public boolean isTransferred() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getRelayId() {
        return relayId;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
    }

    public CallSession.ConfType getConnType() {
        return connType;
    }

    public void setConnType(CallSession.ConfType connType) {
        this.connType = connType;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
