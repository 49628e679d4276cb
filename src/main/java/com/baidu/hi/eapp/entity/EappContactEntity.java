package com.baidu.hi.eapp.entity;

/**
 * A user whose corp card the app keeps: ims is how long (ms) a fetched card stays fresh, time when
 * it was fetched.
 */
public class EappContactEntity {

    private long uid;
    private long ims;
    private long time;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getIms() {
        return ims;
    }

    public void setIms(long ims) {
        this.ims = ims;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** The card was fetched and is still fresh. */
    public boolean isActive() {
        return time > 0 && System.currentTimeMillis() - time < ims;
    }
}
