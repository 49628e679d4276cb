/*
 * Mutable holder for the identifying details of a conference invitation: base message id,
 * connection type, id, cid, inviter, session id and an upgrade value.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;

public class ConferenceInfo {
    /**
     * This field is public and also exposed through getBaseMsgId and setBaseMsgId, so it can be
     * written either way.
     */
    public long baseMsgId;
    private CallSession.ConfType connType;
    /**
     * id, cid and inviter are package-private, so classes in this package may assign them directly
     * without the setters.
     */
    long id;
    long cid;
    ConferenceMember inviter;
    private String sessionId;
    private int upgrade;

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    public CallSession.ConfType getConnType() {
        return connType;
    }

    public void setConnType(CallSession.ConfType connType) {
        this.connType = connType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public ConferenceMember getInviter() {
        return inviter;
    }

    public void setInviter(ConferenceMember inviter) {
        this.inviter = inviter;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Reads the upgrade field under the name upgrade level; setUpgradeLevel writes the same field.
     */
    public int getUpgradeLevel() {
        return upgrade;
    }

    public void setUpgradeLevel(int upgrade) {
        this.upgrade = upgrade;
    }
}
