/*
 * Extends the inherited conference info with per-session state: lock, mute, enabled, relay,
 * ringing and keep-alive flags, a version string, and the owner, self and member records. Setting
 * the owner also writes the inherited inviter field, so both point at the same member object until
 * one is changed separately. The member list is stored by reference as passed, not copied. All
 * state changes go through setters, and nothing here checks that hasSelf agrees with selfMember.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceDetail extends ConferenceInfo {

    private boolean locked;
    private boolean muted;
    /**
     * Starts true, so a detail counts as enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private String sessionId;

    private boolean relayed;
    private boolean hasSelf;
    private String version;

    private ConferenceMember ownerMember;
    private ConferenceMember selfMember;
    private List<ConferenceMember> memberList;

    public ConferenceMember getOwnerMember() {
        return ownerMember;
    }

    public void setOwnerMember(ConferenceMember ownerMember) {
        // Also stores the owner as the inherited inviter, so reading the inviter afterwards yields
        // this same member object.
        this.inviter = ownerMember;
        this.ownerMember = ownerMember;
    }

    public boolean isRelayed() {
        return relayed;
    }

    public void setRelayed(boolean relayed) {
        this.relayed = relayed;
    }

    /**
     * Set independently of selfMember; a null selfMember with hasSelf true is not prevented here.
     */
    public boolean hasSelf() {
        return hasSelf;
    }

    public void setHasSelf(boolean hasSelf) {
        this.hasSelf = hasSelf;
    }

    public ConferenceMember getSelfMember() {
        return selfMember;
    }

    public void setSelfMember(ConferenceMember selfMember) {
        this.selfMember = selfMember;
    }

    public List<ConferenceMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<ConferenceMember> memberList) {
        this.memberList = memberList;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Overrides the inherited accessor pair so the session id is kept in this class's own
     * sessionId field.
     */
    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** whether a call-log chat message is written for the invite (not for one rebuilt after a login) */
    private boolean needSendMsg = true;
    /**
     * Starts true like needSendMsg; only setRinging can clear it.
     */
    private boolean ringing = true;
    private boolean keepAlive;

    public boolean isNeedSendMsg() {
        return needSendMsg;
    }

    public void setNeedSendMsg(boolean needSendMsg) {
        this.needSendMsg = needSendMsg;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /** Rebuilt from the query of the user's conferences rather than pushed by the server. */
    private boolean fromOffline;

    public boolean isFromOffline() {
        return fromOffline;
    }

    public void setFromOffline(boolean fromOffline) {
        this.fromOffline = fromOffline;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Prints only the inherited id and cid, not the session id or member records.
        return "id: " + id + " cid: " + cid;
    }
}
