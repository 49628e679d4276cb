/*
 * Mutable record of one conference event: the conference it concerns (id, cid, conference type),
 * an update time, an integer reason code and whether it has already been notified. All fields are
 * filled through setters and start at zero, false or null.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;

public class ConferenceEvent {
    private CallSession.ConfType confType;
    private boolean notified;
    private long updateTime;
    private long id;
    private long cid;
    private int reason;

    public CallSession.ConfType getConfType() {
        return confType;
    }

    public void setConfType(CallSession.ConfType confType) {
        this.confType = confType;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }
}
