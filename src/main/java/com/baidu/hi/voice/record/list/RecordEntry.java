package com.baidu.hi.voice.record.list;

import android.text.TextUtils;

import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.logic.ConferenceRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of the call history: the calls made with the same members, shown by the newest of them.
 */
public class RecordEntry extends BaseRecordItem {

    public RecordEntry(ConferenceRecord newest) {
        super(newest);
    }

    public ConferenceRecord getRecord() {
        return record;
    }

    /** The other member of a two-party call; null when there is none. */
    public Member getSingleMember() {
        final List<Member> peers = getPeerMembers();
        return peers.isEmpty() ? null : peers.get(0);
    }

    /** The members to call again (the user left out). */
    public List<Member> getMemberList() {
        return getPeerMembers();
    }

    public Contact2 getContact() {
        final Member member = getSingleMember();
        return member == null || member.getType() != 0 ? null : ContactManager3.getInstance().getContact(member.getImid());
    }

    public String getName() {
        if (!isMultiCall()) {
            final Contact2 contact = getContact();
            if (contact != null) {
                return contact.getDisplayName();
            }
            final Member member = getSingleMember();
            return member == null ? "" : displayName(member);
        }
        final List<String> names = new ArrayList<>();
        for (Member member : getPeerMembers()) {
            names.add(displayName(member));
        }
        return TextUtils.join("、", names);
    }

    private static String displayName(Member member) {
        if (!TextUtils.isEmpty(member.getName())) {
            return member.getName();
        }
        return member.getType() == 0 ? String.valueOf(member.getImid()) : member.getOtherInfo();
    }

    /** An incoming call that was never answered. */
    public boolean isMissed() {
        return !isOutgoing() && !isConnected();
    }

    /** The avatar urls of the other members, for the combined avatar of a multi-party call. */
    public List<String> getAvatars() {
        final List<String> avatars = new ArrayList<>();
        for (Member member : getPeerMembers()) {
            avatars.add(member.getAvatarUrl());
        }
        return avatars;
    }

    public List<Long> getImids() {
        final List<Long> imids = new ArrayList<>();
        for (Member member : getPeerMembers()) {
            if (member.getType() == 0) {
                imids.add(member.getImid());
            }
        }
        return imids;
    }

    public List<String> getPhones() {
        final List<String> phones = new ArrayList<>();
        for (Member member : getPeerMembers()) {
            if (member.getType() >= 1 && member.getType() <= 3) {
                phones.add(member.getOtherInfo());
            }
        }
        return phones;
    }

    public List<MeetingEntity> getMeetingEntities() {
        final List<MeetingEntity> list = new ArrayList<>();
        if (!TextUtils.isEmpty(record.getRoomIdString())) {
            for (String item : record.getRoomIdString().split(";")) {
                final MeetingEntity entity = MeetingEntity.parse(item);
                if (entity != null) {
                    list.add(entity);
                }
            }
        }
        return list;
    }

    /** A meeting-room member (type 4) can't be called again by voip. */
    public boolean isMeetingUnsupported() {
        for (Member member : getPeerMembers()) {
            if (member.getType() == 4) {
                return true;
            }
        }
        return false;
    }
}
