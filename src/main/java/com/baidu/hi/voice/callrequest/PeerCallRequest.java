/*
 * Describes a two-party call request aimed either at a user by uid or at a phone number with an
 * optional note, and checks whether an existing session already serves it.
 */
package com.baidu.hi.voice.callrequest;

import android.text.TextUtils;

import com.baidu.hi.voice.entities.CallSession;

public class PeerCallRequest extends CallRequestBase {

    private long oppositeUid;
    private PhoneContact contact;
    private String note;

    /**
     * Leaves contact null, so hasContact is false and matches goes by uid.
     */
    public PeerCallRequest(long oppositeUid) {
        this.oppositeUid = oppositeUid;
    }

    /**
     * Leaves oppositeUid at 0, which makes matches compare phone numbers instead.
     */
    public PeerCallRequest(String phone) {
        this.contact = new PhoneContact(phone);
    }

    public PeerCallRequest(String phone, String note) {
        this.contact = new PhoneContact(phone);
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public long getOppositeUid() {
        return oppositeUid;
    }

    public PhoneContact getContact() {
        return contact;
    }

    public boolean hasContact() {
        return contact != null && !TextUtils.isEmpty(contact.getPhone());
    }

    // A two-party session matches by the peer's uid, or else by the phone number.
    public boolean matches(CallSession callSession) {
        boolean match = false;
        if (callSession != null && callSession.isDouble()) {
            // A non-zero uid takes priority even when a contact is set. Otherwise the phone
            // matches if it equals the outgoing member's phoneNumber or alternatePhone.
            if (oppositeUid != 0) {
                if (oppositeUid == callSession.getId()) {
                    match = true;
                }
            } else if (hasContact()) {
                if (callSession.getOutgoingMember() != null
                        && (contact.getPhone().equals(callSession.getOutgoingMember().phoneNumber)
                        || contact.getPhone().equals(callSession.getOutgoingMember().alternatePhone))) {
                    match = true;
                }
            }
        }

        return match;
    }
}
