/*
 * Carries a conference state snapshot on top of ConferenceEvent: the member list, the inviter, a
 * session type, a timestamp, and speaking and muted flags.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceState3 extends ConferenceEvent {
    /** the seq of the get_member request this answers */
    public int seq;
    private int sessionType;
    /**
     * The members list is kept by reference exactly as passed to setMembers, so it may be null or
     * shared with the caller.
     */
    private List<ConferenceMember> members;
    /**
     * timestamp is a plain long, stored without any unit conversion.
     */
    private long timestamp;
    private boolean speaking;
    private boolean muted;
    private ConferenceMember inviter;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    public void setMembers(List<ConferenceMember> members) {
        this.members = members;
    }

    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public ConferenceMember getInviter() {
        return inviter;
    }

    public void setInviter(ConferenceMember inviter) {
        this.inviter = inviter;
    }
}
