/*
 * Immutable value holder that bundles a call's type, id, room key and cid; they are fixed at
 * construction and only read back through getters.
 */
package com.baidu.hi.voice.callrequest;

import com.baidu.hi.voice.entities.CallSession;

public class CallInfo {

    private final CallSession.ConfType callType;
    private final long id;
    private final String roomKey;
    private final long cid;

    public CallInfo(CallSession.ConfType callType, long id, String roomKey, long cid) {
        this.callType = callType;
        this.id = id;
        this.roomKey = roomKey;
        this.cid = cid;
    }

    public long getId() {
        return id;
    }

    public CallSession.ConfType getCallType() {
        return callType;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public long getCid() {
        return cid;
    }
}
