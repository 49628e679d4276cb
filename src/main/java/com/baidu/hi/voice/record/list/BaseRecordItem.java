/*
 * Wraps one ConferenceRecord and answers the history screens' questions about it. Every method
 * reads a field of that shared record, and nothing here changes it. The status checks each compare
 * status with one ConferenceRecord constant, so at most one of them is true, and none is true for
 * STATUS_ENDED.
 */
package com.baidu.hi.voice.record.list;

import com.baidu.hi.voice.record.logic.ConferenceRecord;

import java.util.List;

/**
 * A call record as the history screens read it: direction, members and how the call ended.
 */
public class BaseRecordItem {

    protected final ConferenceRecord record;

    public BaseRecordItem(ConferenceRecord record) {
        this.record = record;
    }

    public boolean isOutgoing() {
        return record.outgoing;
    }

    public boolean isMultiCall() {
        return record.multi;
    }

    /** Every member, the user first. */
    public List<Member> getMembers() {
        return record.members;
    }

    /** The members besides the user. */
    public List<Member> getPeerMembers() {
        // Math.min keeps an empty member list from throwing: subList(0, 0) is empty. With three
        // members this is indexes 1 and 2. As a subList it is a view of record.members, not a
        // copy.
        return record.members.subList(Math.min(1, record.members.size()), record.members.size());
    }

    public boolean isConnected() {
        // joinTime stays 0 until the call first went active, so 0 means it never connected.
        return record.joinTime > 0;
    }

    public long getJoinTime() {
        return record.joinTime;
    }

    public long getStopTime() {
        return record.stopTime;
    }

    public boolean hasCancelCause() {
        // 0 means no cancel cause; ConferenceRecord documents 4 as removal by the host.
        return record.cancelCause != 0;
    }

    public int getCancelCause() {
        return record.cancelCause;
    }

    public boolean isCalling() {
        return record.status == ConferenceRecord.STATUS_CALLING;
    }

    public boolean isCreateFailed() {
        return record.status == ConferenceRecord.STATUS_CREATE_FAILED;
    }

    public boolean isCanceled() {
        return record.status == ConferenceRecord.STATUS_CANCELED;
    }

    public boolean isRejected() {
        return record.status == ConferenceRecord.STATUS_REJECTED;
    }

    public boolean isAllRejected() {
        return record.status == ConferenceRecord.STATUS_ALL_REJECTED;
    }

    public boolean isSelfRejected() {
        return record.status == ConferenceRecord.STATUS_SELF_REJECTED;
    }

    public boolean isPeerRejected() {
        return record.status == ConferenceRecord.STATUS_PEER_REJECTED;
    }
}
