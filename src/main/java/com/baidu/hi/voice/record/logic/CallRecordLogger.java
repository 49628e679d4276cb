package com.baidu.hi.voice.record.logic;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.eapp.event.VoipEventRecordChange;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.voice.callprotocol.ConferenceUpdate;
import com.baidu.hi.voice.callprotocol.ConferenceUpdate2;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the call history: a record is made when a call starts ringing or dialling and completed
 * when it ends. Readers are told of changes by a VoipEventRecordChange on the event bus.
 */
public class CallRecordLogger {

    private static final String TAG = "CallRecordLogger";

    private static final CallRecordLogger instance = new CallRecordLogger();

    /** The record of the call in progress, null between calls. */
    private ConferenceRecord current;
    private int currentSession = -1;

    private volatile List<ConferenceRecord> records = Collections.emptyList();

    public static CallRecordLogger getInstance() {
        return instance;
    }

    /** A phone call placed through the system dialer to phone (imid is the contact's, 0 if none). */
    public static void record(long imid, String phone) {
        final ConferenceRecord record = new ConferenceRecord();
        record.outgoing = true;
        record.beginTime = System.currentTimeMillis();
        record.endTime = record.beginTime;
        record.status = ConferenceRecord.STATUS_ENDED;
        record.members.add(selfMember());
        record.members.add(new Member(null, phone, 1));
        fillKeys(record);
        instance.save(record);
    }

    /** The host removed the user from the conference; lastActiveTime is how long ago the call was last active. */
    public static void processRemovedCallEvent(ConferenceUpdate2 event, long lastActiveTime) {
        synchronized (instance) {
            if (instance.current != null && (event.getCid() == 0 || instance.current.cid == event.getCid())) {
                instance.current.cancelCause = 4;
                instance.current.stopTime = System.currentTimeMillis() - lastActiveTime;
            }
        }
    }

    /** The answer to creating a conference: anything but 200 marks the call being made as failed. */
    public static void processFailedCall(ConferenceUpdate event) {
        synchronized (instance) {
            if (event.getCode() != 200 && instance.current != null && instance.current.outgoing) {
                instance.current.status = ConferenceRecord.STATUS_CREATE_FAILED;
            }
        }
    }

    /** Follows a call's states (from VoiceCallLogger): opens the record, notes the join, closes it at the end. */
    public synchronized void onCallStateChanged(CallSession session) {
        final CallSession.CallState state = session.getState();
        if (current == null || currentSession != session.getSessionIndex()) {
            if (state == CallSession.CallState.idel || state == CallSession.CallState.invalid
                    || state == CallSession.CallState.disconnected) {
                return;
            }
            current = new ConferenceRecord();
            currentSession = session.getSessionIndex();
            current.outgoing = session.getDirection() == CallSession.CallDirection.outgoing;
            current.beginTime = session.getStartTimeStamp();
            current.status = ConferenceRecord.STATUS_CALLING;
        }
        final ConferenceRecord record = current;
        record.cid = session.getCid();
        record.multi = !session.isDouble();
        record.chatId = record.multi ? session.getId() : 0;
        // A two-party call keeps its other party as the main member, not in the member list.
        final ConferenceMember main = session.isDouble() ? session.getMainMember() : null;
        setMembers(record, main != null ? Collections.singletonList(main) : session.getMembers());
        if (state == CallSession.CallState.active && record.joinTime == 0) {
            record.joinTime = System.currentTimeMillis();
        } else if (state == CallSession.CallState.disconnected) {
            record.endTime = System.currentTimeMillis();
            if (record.stopTime == 0) {
                record.stopTime = record.endTime;
            }
            if (record.status == ConferenceRecord.STATUS_CALLING) {
                record.status = endStatus(record, session.getDisconnectReason());
            }
            current = null;
        }
        save(record);
    }

    private static int endStatus(ConferenceRecord record, int reason) {
        if (record.joinTime > 0) {
            return ConferenceRecord.STATUS_ENDED;
        }
        if (record.outgoing) {
            if (reason == 11) {
                return ConferenceRecord.STATUS_CANCELED;
            }
            if (reason == 4) {
                return record.multi ? ConferenceRecord.STATUS_ALL_REJECTED : ConferenceRecord.STATUS_REJECTED;
            }
        } else if (reason == 3) {
            return ConferenceRecord.STATUS_SELF_REJECTED;
        } else if (reason == 4) {
            return ConferenceRecord.STATUS_PEER_REJECTED;
        }
        return ConferenceRecord.STATUS_ENDED;
    }

    private static Member selfMember() {
        final long self = AccountManager.getInstance().getCurrentImid();
        final UserInfo2 user = AccountManager.getInstance().getCurrentUser();
        return new Member(self, null, user == null ? null : user.getDisplayName(), null);
    }

    /** The user first, then the other members; a phone member (no imid, or the phone gateway's id) is kept by its number. */
    private static void setMembers(ConferenceRecord record, List<ConferenceMember> members) {
        final long self = AccountManager.getInstance().getCurrentImid();
        final List<Member> list = new ArrayList<>();
        final List<String> rooms = new ArrayList<>();
        list.add(selfMember());
        for (ConferenceMember member : members) {
            if (member.imid == self && !member.isPhoneMember()) {
                list.set(0, new Member(self, member.avatar, member.getDisplayName(), member.phoneNumber));
            } else if (member.isPhoneMember() || VoiceUtils.isInPstnRange(member.imid)) {
                final int type = member.phoneType >= 1 && member.phoneType <= 3 ? member.phoneType : 1;
                list.add(new Member(member.getShowName(), member.phoneNumber, type));
            } else {
                list.add(new Member(member.imid, member.avatar, member.getDisplayName(), member.phoneNumber));
                if (!TextUtils.isEmpty(member.getRoomIdXp())) {
                    rooms.add(new MeetingEntity(String.valueOf(member.imid), member.getRoomIdXp(), member.plat,
                            member.getDisplayName()).toString());
                }
            }
        }
        if (list.size() > 1 || record.members.isEmpty()) {
            record.members = list;
            Collections.sort(rooms);
            record.roomIds = TextUtils.join(";", rooms);
            fillKeys(record);
        }
    }

    /** The sorted imids and phones of the members besides the user: the key that groups a history entry. */
    private static void fillKeys(ConferenceRecord record) {
        final List<Long> imids = new ArrayList<>();
        final List<String> phones = new ArrayList<>();
        for (int i = 1; i < record.members.size(); i++) {
            final Member member = record.members.get(i);
            if (member.getType() == 0) {
                imids.add(member.getImid());
            } else {
                phones.add(member.getOtherInfo());
            }
        }
        Collections.sort(imids);
        Collections.sort(phones);
        record.imids = TextUtils.join(",", imids);
        record.phones = TextUtils.join(",", phones);
    }

    private void save(final ConferenceRecord record) {
        TaskExecutor.getInstance().executeInQueue(new Runnable() {
            @Override
            public void run() {
                final CallRecordDBUtil db = CallRecordDBUtil.getInstance();
                if (db != null) {
                    synchronized (CallRecordLogger.this) {
                        db.save(record);
                    }
                    queryRecords(0);
                }
            }
        });
    }

    /** Reads the records begun since the given time into the cache and tells the readers. */
    public void queryRecords(final long since) {
        TaskExecutor.getInstance().executeInQueue(new Runnable() {
            @Override
            public void run() {
                final CallRecordDBUtil db = CallRecordDBUtil.getInstance();
                if (db == null) {
                    return;
                }
                records = db.queryRecords(since);
                LogUtil.d(TAG, "queryRecords: " + records.size());
                TaskExecutor.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        HiApplication.getEventBus().post(new VoipEventRecordChange());
                    }
                });
            }
        });
    }

    /** The records last read, newest first. */
    public List<ConferenceRecord> getRecords() {
        return records;
    }
}
