/*
 * Carries the outcome of a call attempt as public fields: the type, id, cid, status code, retry
 * count, a success flag and an optional response text.
 */
package com.baidu.hi.voice.callrequest;

import com.baidu.hi.voice.entities.CallSession;

public class CallResult {
    public final CallSession.ConfType callType;
    public final long id;
    public final long cid;
    public final int status;
    public final int retryCount;
    /**
     * Left non-final so it can be filled in later; the six-argument constructor leaves it null.
     */
    public String response;
    public final boolean success;

    public CallResult(CallSession.ConfType callType, long id, long cid, int status, int retryCount, boolean success) {
        this.callType = callType;
        this.id = id;
        this.cid = cid;
        this.status = status;
        this.retryCount = retryCount;
        this.success = success;
    }

    public CallResult(CallSession.ConfType callType, long id, long cid, int status, int retryCount, String response, boolean success) {
        this.callType = callType;
        this.id = id;
        this.cid = cid;
        this.status = status;
        this.retryCount = retryCount;
        this.response = response;
        this.success = success;
    }
}
