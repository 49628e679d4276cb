/*
 * Holds one immutable call-log row and answers whether its uid belongs to the signed-in account.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.Nullable;

import com.baidu.hi.common.AccountManager;

class CallRecord {

    private final String callKey;
    private final String uid;
    private final int reason;
    private final long time;
    private final boolean outgoing;
    private final int status;
    @Nullable
    private final String remark;

    CallRecord(String callKey,
               String uid,
               int reason,
               long time,
               boolean outgoing,
               int status,
               @Nullable String remark) {
        this.callKey = callKey;
        this.uid = uid;
        this.reason = reason;
        this.time = time;
        this.outgoing = outgoing;
        this.status = status;
        this.remark = remark;
    }

    public String getCallKey() {
        return callKey;
    }

    public int getReason() {
        return reason;
    }

    /**
     * Converts the current account's imid to its decimal string and compares it with uid, ignoring
     * case. A null uid gives false.
     */
    boolean isSelf() {
        return String.valueOf(AccountManager.getInstance().getCurrentImid()).equalsIgnoreCase(uid);
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public long getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

}
