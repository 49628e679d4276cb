/*
 * Holds the conference list from a sequenced query and answers lookups against it for the
 * signed-in user, whose imid is read from the account manager on every call. The finders match a
 * two-party room to a peer call request, a multi-party room to a group invite request, or a room
 * to a session key, or find the room the user hosts. Each returns the first match or null. Two
 * helpers read the user's own platform and state from a given room. Every finder iterates
 * conferences directly, so the list must be set before any of them runs.
 */
package com.baidu.hi.voice.callprotocol;

import android.text.TextUtils;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.callrequest.PhoneContact;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConferenceQuery extends SeqResponse {

    private boolean active;
    private List<Conference> conferences;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setConferences(List<Conference> conferences) {
        this.conferences = conferences;
    }

    public List<Conference> getConferences() {
        return conferences;
    }

    /**
     * Returns the first two-party room in which the current user is one side and the other side
     * matches the request. Rooms without an owner, or with other than exactly one listed member,
     * are skipped.
     */
    public Conference findByCallerRequest(PeerCallRequest request) {
        for (Conference room : conferences) {
            if (room.confType == CallSession.ConfType.doubleParty) {
                if (room.members.size() == 1 && room.ownMember != null) {
                    ConferenceMember currentMember = room.members.get(0);
                    ConferenceMember ownMember = room.ownMember;
                    // The user may be either the owner or the single listed member. If the owner
                    // is not the user, the two roles are swapped so that ownMember is the user's
                    // side and currentMember the peer. Example: owner imid 5, member imid 7,
                    // current user 7; after the swap ownMember is the member (7) and currentMember
                    // is the owner (5).
                    if(ownMember.imid != AccountManager.getInstance().getCurrentImid()) {
                        ownMember = room.members.get(0);
                        currentMember = room.ownMember;
                    }

                    // Checked again after the possible swap; if the user is neither side, the room
                    // is skipped.
                    if (ownMember.imid == AccountManager.getInstance().getCurrentImid()) {
                        // The peer matches by imid when it is not a phone member, or by phone
                        // number when it is a phone member and the request has a contact. The
                        // third branch matches the alternate phone whenever getContact() is
                        // non-null, for phone and non-phone members alike.
                        if ((!currentMember.isPhoneMember()
                                && currentMember.imid == request.getOppositeUid())
                            || (currentMember.isPhoneMember() && request.hasContact()
                                && request.getContact().getPhone().equals(currentMember.phoneNumber))
                            || (request.getContact() != null && request
                                .getContact().getPhone().equals(currentMember.alternatePhone))) {
                            return room;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first multi-party room whose id equals the request's tid and whose members,
     * owner included, are exactly the current user plus one match for each requested member id and
     * contact.
     */
    public Conference findByInviteRequest(GroupCallRequest request) {
        for (Conference room : conferences) {
            if (room.confType != CallSession.ConfType.multi || room.id != request.getTid()) {
                continue;
            }
            // Works on a copy, so adding the owner leaves the room's own member list unchanged.
            List<ConferenceMember> members = new ArrayList<>(room.members);
            if (room.ownMember != null) {
                members.add(room.ownMember);
            }
            // The expected room size is the requested ids plus the contacts plus one for the
            // current user. For example, 2 ids and 1 contact require 4 members, owner included.
            int desc = (request.hasMembers() ? request.getMemberIds().size() : 0);
            desc += (request.hasContacts() ? request.getContacts().size() : 0);
            if (members.size() != (desc + 1)) {
                continue;
            }
            int size = members.size();
            int index = 0;

            // Walks the members in order, stepping past the current user and past each member that
            // matches the request. The first unmatched member stops the walk, so index reaches
            // size only when every member matched.
            while (index < size) {
                final ConferenceMember currentMember = members.get(index);
                if (currentMember.imid == AccountManager.getInstance().getCurrentImid()) {
                    ++index;
                    continue;
                } else {
                    boolean found = false;

                    // A phone member is matched by a contact's phone or alternate phone, but only
                    // when the request has contacts. A non-phone member, or a phone member when
                    // there are no contacts, falls through to the imid list.
                    if (currentMember.isPhoneMember() && request.hasContacts()) {
                        for (PhoneContact contact : request.getContacts()) {
                            if (contact != null && !TextUtils.isEmpty(contact.getPhone())
                                    && (contact.getPhone().equals(currentMember.phoneNumber) ||
                                    contact.getPhone().equals(currentMember.alternatePhone))) {
                                found = true;
                                break;
                            }
                        }
                    } else if (request.hasMembers()) {
                        for (Long imid : request.getMemberIds()) {
                            if (imid == currentMember.imid) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (found) {
                        ++index;
                        continue;
                    }
                    break;
                }
            }
            if (index == size) {
                return room;
            }
        }
        return null;
    }

    /**
     * Returns the first room in confState 1 or 2 where the current user has member state 4, either
     * as the owner or as a listed member, or null if there is none.
     */
    public Conference findSelfHostConference() {
        long uid = AccountManager.getInstance().getCurrentImid();
        Conference room;
        for (Conference conference : conferences) {
            room = conference;
            if (room.confState == 2 || room.confState == 1) {
                // The owner is tested first. The members are scanned only when the owner is
                // absent, is someone else, or is not in state 4, and a room with no matching
                // member is skipped.
                if (room.ownMember == null || room.ownMember.imid != uid
                        || room.ownMember.getState() != 4) {
                    Iterator<ConferenceMember> itMember = room.members.iterator();
                    boolean found = false;
                    while (true) {
                        if (!itMember.hasNext()) {
                            break;
                        }
                        ConferenceMember hold = itMember.next();
                        if (hold.imid == uid && hold.getState() == 4) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        continue;
                    }
                }
                return room;
            }
        }
        return null;
    }

    /**
     * Takes plat from the owner when the owner is the user, otherwise from the first listed member
     * with the user's imid. Returns an empty string when the user is in neither.
     */
    public String getSelfPlatform(Conference room) {
        long uid = AccountManager.getInstance().getCurrentImid();
        if (room.ownMember != null && room.ownMember.imid == uid) {
            return room.ownMember.plat;
        } else {
            for (ConferenceMember holder : room.members) {
                if (holder.imid == uid) {
                    return holder.plat;
                }
            }
        }
        return "";
    }

    /**
     * Uses the same lookup order as getSelfPlatform but returns the member's state, and falls back
     * to 1 when the user is not found.
     */
    public int getSelfRole(Conference room) {
        long uid = AccountManager.getInstance().getCurrentImid();
        if (room.ownMember != null && room.ownMember.imid == uid) {
            return room.ownMember.getState();
        } else {
            for (ConferenceMember holder : room.members) {
                if (holder.imid == uid) {
                    return holder.getState();
                }
            }
        }
        return 1;
    }

    /**
     * Returns the first room whose confKey equals the given session id, or null if none does.
     */
    public Conference findBySessionId(String sessionId) {
        for (Conference room : conferences) {
            if (room.confKey.equals(sessionId)) {
                return room;
            }
        }
        return null;
    }

}
