/*
 * Snapshot of whether a call is connected, with its cid and room key; the constructor sets the
 * fields and nothing changes them afterward.
 */
package com.baidu.hi.voice.callrequest;

public class CallState {

    private boolean connected;
    private long cid;
    private String roomKey;

    public CallState(boolean connected, long cid, String roomKey) {
        this.connected = connected;
        this.cid = cid;
        this.roomKey = roomKey;
    }

    public boolean isConnected() {
        return connected;
    }

    public long getCid() {
        return cid;
    }

    public String getRoomKey() {
        return roomKey;
    }
}
