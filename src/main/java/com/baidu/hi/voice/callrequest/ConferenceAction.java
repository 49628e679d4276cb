/*
 * Immutable description of an action on a conference: the call type, id, cid, room key, an action
 * string and the members it concerns, all read back through getters.
 */
package com.baidu.hi.voice.callrequest;

import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceAction {

    private final CallSession.ConfType callType;
    private final long id;
    private final long cid;
    private final String roomKey;
    private final String action;
    /**
     * Holds the caller's list reference itself, so later changes to that list show through
     * getMembers.
     */
    private final List<ConferenceMember> members;

    public ConferenceAction(CallSession.ConfType callType, long id, long cid, String roomKey,
                            String action, List<ConferenceMember> members) {
        this.callType = callType;
        this.id = id;
        this.cid = cid;
        this.roomKey = roomKey;
        this.action = action;
        this.members = members;
    }

    public CallSession.ConfType getCallType() {
        return callType;
    }

    public long getId() {
        return id;
    }

    public long getCid() {
        return cid;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public String getAction() {
        return action;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }
}
