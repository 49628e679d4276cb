/*
 * Mutable record of one conference update: result and state codes, ready and forced flags, cid,
 * session id, relay id, mode, conference type and upgrade value, plus the rejecting member, the
 * user's own member, and lists of members and invitees. Values are filled through setters, and
 * nothing here validates or links them; for example, rejecter may stay null while memberList is
 * set. Lists are kept by reference as passed, not copied, so a caller that changes its list
 * afterwards also changes what this update reports.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceUpdate {
    private boolean ready;
    /**
     * code and stateCode are separate integers with their own setters; neither is derived from the
     * other.
     */
    private int code;
    private int stateCode;
    private boolean forced;
    private long cid;
    private String sessionId;
    private int relayId;
    private int mode;
    private CallSession.ConfType confType;
    /**
     * Stays null unless setRejecter is called.
     */
    private ConferenceMember rejecter;
    private ConferenceMember selfMember;
    private List<ConferenceMember> memberList;
    private List<ConferenceMember> invitees;

    /**
     * Stays 0 until setUpgrade is called.
     */
    private int upgrade;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getRelayId() {
        return relayId;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public CallSession.ConfType getConfType() {
        return confType;
    }

    public void setConfType(CallSession.ConfType confType) {
        this.confType = confType;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public ConferenceMember getSelfMember() {
        return selfMember;
    }

    public void setSelfMember(ConferenceMember selfMember) {
        this.selfMember = selfMember;
    }

    public ConferenceMember getRejecter() {
        return rejecter;
    }

    public void setRejecter(ConferenceMember rejecter) {
        this.rejecter = rejecter;
    }

    public List<ConferenceMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<ConferenceMember> memberList) {
        this.memberList = memberList;
    }

    public List<ConferenceMember> getInvitees() {
        return invitees;
    }

    public void setInvitees(List<ConferenceMember> invitees) {
        this.invitees = invitees;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getUpgrade() {
        return upgrade;
    }

    public void setUpgrade(int upgrade) {
        this.upgrade = upgrade;
    }
}
