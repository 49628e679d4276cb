/*
 * Describes a request to start a group call for a tid, listing IM members and phone numbers, with
 * flags for auto-join and forcing the call. The constructor wraps each phone number in a
 * PhoneContact. matches compares the request with an existing session to decide whether that
 * session already satisfies it.
 */
package com.baidu.hi.voice.callrequest;

import android.support.annotation.NonNull;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.ArrayList;
import java.util.List;

public class GroupCallRequest extends CallRequestBase {

    private final long tid;
    private final List<Long> members;
    private List<PhoneContact> contacts;
    private final boolean autoJoin;
    private final boolean forceCall;

    public GroupCallRequest(long tid, List<Long> members, List<String> phones,
                            boolean autoJoin, boolean forceCall) {
        this.tid = tid;
        this.members = members;
        this.autoJoin = autoJoin;
        this.forceCall = forceCall;
        // Null or empty phones leave contacts null, which hasContacts and matches treat as having
        // no phone participants.
        if (phones != null && !phones.isEmpty()) {
            contacts = new ArrayList<>();
            for (String phone : phones) {
                contacts.add(new PhoneContact(phone));
            }
        }
    }

    // Matches a multi-party session of this group whose members (other than the current user)
    // and phone participants equal the requested ones.
    public boolean matches(CallSession callSession) {
        boolean match = false;
        // Only a multi session whose id equals tid can match; any other session, or null, gives
        // false.
        if (callSession != null && callSession.getConfType() == CallSession.ConfType.multi && tid == callSession.getId()) {
            List<ConferenceMember> conferenceMembers = callSession.getMembers();
            List<Long> memberIds = new ArrayList<>();
            List<String> phones = new ArrayList<>();
            for (ConferenceMember member : conferenceMembers) {
                // The current user is left out, so a request that names only the other members
                // still matches a session that includes the user.
                if (member.imid != AccountManager.getInstance().getCurrentImid()) {
                    if (member.isPhoneMember()) {
                        phones.add(member.phoneNumber);
                    } else {
                        memberIds.add(member.imid);
                    }
                }
            }
            // Skipped only when both sides lack IM members; otherwise the sizes must agree and the
            // session must contain each requested id. For example, requested [5, 7] against
            // session [7, 5] matches, but against [5, 7, 9] fails on size.
            if ((hasMembers() || !memberIds.isEmpty()) && (members == null || members.size() != memberIds.size() || !memberIds.containsAll(members))) {
                return false;
            }
            if ((hasContacts() || !phones.isEmpty()) && (contacts == null || contacts.size() != phones.size() || !phonesMatch(phones))) {
                return false;
            }
            match = true;
        }

        return match;
    }

    // True when every given phone is among the contacts.
    private boolean phonesMatch(@NonNull List<String> phones) {
        // Each phone resets match by scanning contacts, and the check at the top of the loop stops
        // once a phone was not found. Example: contacts [a, b] and phones [b, c]: b is found, c is
        // not, so the result is false.
        boolean match = true;
        for (String phone : phones) {
            if (!match) {
                break;
            }
            for (PhoneContact contact : contacts) {
                if (contact.getPhone().equals(phone)) {
                    match = true;
                    break;
                } else {
                    match = false;
                }
            }
        }
        return match;
    }

    public long getTid() {
        return tid;
    }

    public List<Long> getMemberIds() {
        return members;
    }

    public List<PhoneContact> getContacts() {
        return contacts;
    }

    /**
     * After this, hasContacts is false and matches accepts only sessions without phone members.
     */
    public void clearContacts() {
        this.contacts = null;
    }

    public boolean isAutoJoin() {
        return autoJoin;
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
