/*
 * Describes a request to start a meeting call for a tid, with an int call type, IM members, phone
 * numbers and flags for voice-only and forcing the call; unlike GroupCallRequest it has no
 * matching logic.
 */
package com.baidu.hi.voice.callrequest;

import java.util.ArrayList;
import java.util.List;

public class MeetingCallRequest extends CallRequestBase {

    /**
     * Kept as a plain int, not the ConfType enum that the other classes use.
     */
    private final int callType;
    private final long tid;
    private final List<Long> members;
    private List<PhoneContact> contacts;
    private final boolean voiceOnly;
    private final boolean forceCall;

    public MeetingCallRequest(int callType, long tid, List<Long> members, List<String> phones,
                              boolean voiceOnly, boolean forceCall) {
        this.callType = callType;
        this.tid = tid;
        this.members = members;
        this.voiceOnly = voiceOnly;
        this.forceCall = forceCall;
        // Null or empty phones leave contacts null, so hasContacts is false; otherwise each number
        // becomes an unselected PhoneContact.
        if (phones != null && !phones.isEmpty()) {
            contacts = new ArrayList<>();
            for (String phone : phones) {
                contacts.add(new PhoneContact(phone));
            }
        }
    }

    public int getCallType() {
        return callType;
    }

    public long getTid() {
        return tid;
    }

    public List<Long> getMembers() {
        return members;
    }

    public List<PhoneContact> getContacts() {
        return contacts;
    }

    public boolean isVoiceOnly() {
        return voiceOnly;
    }

    public boolean isForceCall() {
        return forceCall;
    }

    public boolean hasMembers() {
        return members != null && !members.isEmpty();
    }

    public boolean hasContacts() {
        return contacts != null && !contacts.isEmpty();
    }
}
