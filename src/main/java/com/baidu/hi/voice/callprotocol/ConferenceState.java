/*
 * Extends the shared conference info with mutable state: a member list, a separate list of other
 * members, a locked flag, a scene string and a second inviter reference. All of these are set and
 * read through plain accessors.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceState extends ConferenceInfo {

    private ConferenceMember inviter2;

    public ConferenceMember getInviter2() {
        return inviter2;
    }

    public void setInviter2(ConferenceMember inviter) {
        // Sets the inherited inviter field and inviter2 to the same member, so both of them refer
        // to one object.
        this.inviter = this.inviter2 = inviter;
    }

    private List<ConferenceMember> members;

    public List<ConferenceMember> getMembers() {
        return members;
    }

    public void setMembers(List<ConferenceMember> members) {
        this.members = members;
    }

    private boolean locked;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    private String scene;

    public String getScene() {
        return scene;
    }

    public void setScene(final String scene) {
        this.scene = scene;
    }

    private List<ConferenceMember> otherMembers;

    public List<ConferenceMember> getOtherMembers() {
        return otherMembers;
    }

    public void setOtherMembers(List<ConferenceMember> otherMembers) {
        this.otherMembers = otherMembers;
    }

}
