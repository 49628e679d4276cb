/*
 * Mutable record of a reject notification: the conference it concerns (id, cid, type, session id),
 * the source id and name, the rejecting member with a reason code, and whether it has been
 * notified. Two flags, both starting false, separate a reject made by the user on this client from
 * one made by the user on another client. Every field is filled through setters.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;

public class RejectNotify {
    private String sessionId;
    private boolean notified;
    private CallSession.ConfType confType;
    private long id;
    private String sourceId;
    private String sourceName;
    private long cid;
    private ConferenceMember rejecter;
    private int rejectReason;

    /**
     * The two self flags are set independently; nothing here stops both from being true.
     */
    private boolean selfReject = false;
    private boolean selfOtherClientReject = false;

    public ConferenceMember getRejecter() {
        return rejecter;
    }

    public void setRejecter(ConferenceMember rejecter) {
        this.rejecter = rejecter;
    }

    public CallSession.ConfType getConfType() {
        return confType;
    }

    public void setConfType(CallSession.ConfType confType) {
        this.confType = confType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public boolean isSelfReject() {
        return selfReject;
    }

    public void setSelfReject(boolean selfReject) {
        this.selfReject = selfReject;
    }

    public boolean isSelfOtherClientReject() {
        return selfOtherClientReject;
    }

    public void setSelfOtherClientReject(boolean selfOtherClientReject) {
        this.selfOtherClientReject = selfOtherClientReject;
    }

    public int getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(int rejectReason) {
        this.rejectReason = rejectReason;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public String toString() {
        // Labels the two flags isSelfRejectNotify and isSelfOtherClientRejectNotify and quotes the
        // sid. The source id and name are left out.
        return "RejectNotify{" +
                "isSelfRejectNotify=" + selfReject +
                ", isSelfOtherClientRejectNotify=" + selfOtherClientReject +
                ", confType=" + confType +
                ", id=" + id +
                ", cid=" + cid +
                ", rejecter=" + rejecter +
                ", rejectReason=" + rejectReason +
                ", sid='" + sessionId + '\'' +
                '}';
    }
}
