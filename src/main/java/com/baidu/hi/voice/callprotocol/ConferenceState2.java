/*
 * Mutable snapshot of a conference's state: started and ended flags, an integer mode, an upgrade
 * value, and two member lists, one for current members and one for invitees. Every field is a
 * plain getter/setter pair. The lists are stored by reference as passed, so later changes to a
 * passed list show through here.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceState2 {
    private boolean started;
    private boolean ended;
    private int mode;
    private List<ConferenceMember> members;
    private List<ConferenceMember> invitees;
    private int upgrade;

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    public void setMembers(List<ConferenceMember> members) {
        this.members = members;
    }

    public List<ConferenceMember> getInvitees() {
        return invitees;
    }

    public void setInvitees(List<ConferenceMember> invitees) {
        this.invitees = invitees;
    }

    public int getUpgrade() {
        return upgrade;
    }

    public void setUpgrade(int upgrade) {
        this.upgrade = upgrade;
    }
}
