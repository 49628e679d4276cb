/*
 * Holds a conference's tid, cid, room key and member list, and splits the members into IM ids and
 * phone numbers on demand, using each member's isPhoneMember flag.
 */
package com.baidu.hi.voice.callrequest;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.ArrayList;
import java.util.List;

public class ConferenceInfo {

    private final long tid;
    private final long cid;
    private final String roomKey;
    private final List<ConferenceMember> members;

    public ConferenceInfo(long tid, long cid, String roomKey, List<ConferenceMember> members) {
        this.tid = tid;
        this.cid = cid;
        this.roomKey = roomKey;
        this.members = members;
    }

    public long getTid() {
        return tid;
    }

    public long getCid() {
        return cid;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    /**
     * Builds a new list on each call from the non-phone members only; members must be non-null or
     * the loop throws.
     */
    public List<Long> getMemberIds() {
        List<Long> memberIds = new ArrayList<>();
        for (ConferenceMember member : members) {
            if (!member.isPhoneMember()) {
                memberIds.add(member.imid);
            }
        }
        return memberIds;
    }

    /**
     * The complement of getMemberIds: only phone members contribute, so each member lands in
     * exactly one of the two lists.
     */
    public List<String> getPhones() {
        List<String> phones = new ArrayList<>();
        for (ConferenceMember member : members) {
            if (member.isPhoneMember()) {
                phones.add(member.phoneNumber);
            }
        }
        return phones;
    }
}
