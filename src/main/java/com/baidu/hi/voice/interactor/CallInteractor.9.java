package com.baidu.hi.voice.interactor;

import android.support.annotation.NonNull;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.report.VoipNotifyReport;
import com.baidu.hi.voice.callprotocol.AbilityHolder;
import com.baidu.hi.voice.callprotocol.ConferenceDetail;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceResponse;
import com.baidu.hi.voice.callprotocol.ConferenceState;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callprotocol.StatusNotify;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.MeetingCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.record.logic.CallRecordLogger;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.voice.utils.WorkMessage;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes protocol callbacks for voice calls. Each outstanding request is held as a seq-keyed
 * handler in one of the listener lists. A handler ignores responses carrying another seq and
 * removes itself once it has handled a matching one.
 */
public class CallInteractor implements SpeechSpilVoip.CallCallback {

    /**
     * 当前通话
     */
    CallSession currentCall;

    /**
     * 通话状态监听
     */
    CallInteractorListener listener;

    /**
     * 批量查询的回调列表
     */
    final ListenerList<BatchQueryCallback> batchQueryCallbacks = new ListenerList<>();

    /**
     * 待处理的结果回调列表
     */
    final ListenerList<ResponseHandler> pendingResultCallbacks = new ListenerList<>();

    /**
     * 联系人查询的回调列表
     */
    final ListenerList<ContactQueryCallback> callbackQueue = new ListenerList<>();


    /**
     * 会议请求结果回调
     */
    public class ConferenceResponseHandler extends SeqRequest implements ConferenceResponseCallback {
        private final long cid;

        ConferenceResponseHandler(int seq, long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onConferenceResponse(ConferenceResponse response) {
            // A response carries the seq of the request it answers. A mismatched one is logged and
            // ignored, and this handler stays registered for its own reply.
            if (!matchesSeq(response.seq)) {
                LogUtil.voipError("CallInteractor", response.seq + "---" + seq);
                return;
            }
            // The handler is removed before the success check, so a failed response also ends it.
            // Only a successful response reaches the listener.
            conferenceResponseCallbacks.remove(this);
            // Drops any queued work task with id 38 now that the reply has arrived.
            VoiceDaemon.getInstance().removeWorkMessages(38);
            if (response.isSuccess()) {
                listener.onConferenceResponse(cid, response);
            }
        }
    }


    /***
     * [处理状态请求的返回]
     * @params mute或unmute
     */
    public synchronized void onStatusResponse(AbilityHolder mute) {
        LogUtil.voip("CallInteractor", "onStatusResponse");
        VoiceDaemon.getInstance().removeWorkMessages(37);
        // Only a report with a false flag and ability 4 or 8 goes on. Ability 4 is reported as
        // "mute" and 8 as "unmute". Null input is ignored.
        if (mute == null || mute.isFlag() || (mute.getAbility() != 4 && mute.getAbility() != 8)) {
            return;
        }
        listener.onErrorReport(mute.getAbility() == 4 ? "mute" : "unmute", 2);
    }

    /***
     * [处理状态变化通知]
     * @params StatusNotify
     */
    public synchronized void onStatusNotify(StatusNotify notify) {
        // The field is read once so every branch below works on the same session.
        CallSession current = currentCall;

        LogUtil.voip("CallInteractor", "onStatusNotify:" + notify.getStatus());

        if (notify.isStatusFinished()) {
            // A finished status always triggers a record query, before and independent of the
            // ring-receipt handling.
            CallRecordLogger.getInstance().queryRecords(0);
        }
        //震铃回执
        if (notify.getStatus() == 5 || notify.getStatus() == 6) {
            LogUtil.voip("CallInteractor", "--收到响铃回执--");
            //被叫端回执单呼
            if (current != null && current.isDouble()) {
                current.getCallReport().setRingReceived(true);
                ConferenceMember calleeMember = current.getOutgoingMember();
                calleeMember.setRingReceived(true);
                VoiceDaemon.getInstance().removeWorkMessages(44);
                listener.onHandsFree();
            } else if (current != null) {
                //被叫端回执群呼
                List<ConferenceMember> list = current.getMembers();
                if (list != null) {

                    // Only the first member whose imid equals the sender is updated. A member in
                    // state 1 is moved to state 0 with ring status 1 and reported to the listener.
                    for (ConferenceMember cur : list) {
                        if (cur.imid == notify.getFrom()) {
                            cur.setRingReceived(true);
                            if (cur.getState() == 1) {
                                cur.setRingStatus(1);
                                cur.setState(0);
                                listener.onMemberMuted(cur);
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            // The order of checks matters. A net status other than -1 goes to onStatusNotify and
            // its ability is never examined. Ability -1 unmutes everyone.
            if (notify.getNetStatus() != -1) {
                listener.onStatusNotify(notify);
            } else if (notify.getAbility() == -1) {
                listener.onUnmuteAll();
            } else if (notify.getAbility() == 4 || notify.getAbility() == 8) {
                // Mute changes apply only to a group call that has a session and a listener.
                if (current == null || current.isDouble() || listener == null) {
                    return;
                }
                if (!notify.isFlag()) {
                    List<ConferenceMember> members = current.getMembers();
                    for (ConferenceMember member : members) {
                        if (member.imid == notify.getFrom()) {
                            LogUtil.voip("CallInteractor", "对其他人的mute处理");
                            // Ability 4 stores mute 2 and ability 8 stores 0. onSpeakerOn below
                            // runs even when no member matched the sender.
                            member.setMute(4 == notify.getAbility() ? 2 : 0);
                            break;
                        }
                    }
                    listener.onSpeakerOn();
                } else {
                    //自己mute变化
                    LogUtil.voip("CallInteractor", "自己mute处理");
                    // The same mapping applies to the local user: 4 gives 2, 8 gives 0.
                    listener.onMuteChanged(true, notify.getAbility() == 4 ? 2 : 0);
                }
            }
        }
    }


    /*------------------------------------ Response Callbacks ------------------------------------------ */

    private interface AckListener {

        void onMemberResult(ConferenceState3 ack);
    }

    /**
     * 会议请求结果监听器
     */
    private interface ConferenceResponseCallback {
        void onConferenceResponse(ConferenceResponse response);
    }

    /**
     * 联系人查询结果监听器
     */
    private interface ContactQueryCallback {
        void onContactQuery(ContactListResponse conf);
    }

    /**
     * 结果返回判断序列号
     */
    private class SeqRequest {
        /**
         * Fixed at construction; every response is compared against this value.
         */
        final int seq;

        SeqRequest(int seq) {
            this.seq = seq;
        }

        boolean matchesSeq(int seq) {
            return this.seq == seq;
        }
    }

    /**
     * 与会状态返回回调
     */
    private abstract class ResponseHandler extends SeqRequest {
        ResponseHandler(int seq) {
            super(seq);
        }

        protected abstract void onResponse(ConferenceQuery confState3);
    }

    /**
     * 主叫回调
     */
    public class CallRequestHandler extends ResponseHandler {
        private final PeerCallRequest callRequest;

        CallRequestHandler(int seq, PeerCallRequest callRequest) {
            super(seq);
            this.callRequest = callRequest;
        }

        @Override
        public void onResponse(ConferenceQuery conf) {
            if (!matchesSeq(conf.seq)) {
                LogUtil.voipError("CallInteractor", conf.seq + "---" + seq);
                return;
            }
            // Task 40 is cancelled and the listener informed before removal. If the listener
            // throws, this handler remains in the list.
            VoiceDaemon.getInstance().removeWorkMessages(40);
            listener.onOutgoingCall(conf, callRequest);
            pendingResultCallbacks.remove(this);
        }
    }


    /**
     * 被叫回调
     */
    public class EndpointProbeHandler extends ResponseHandler {
        private final GroupCallRequest endpoint;

        EndpointProbeHandler(int seq, GroupCallRequest endpoint) {
            super(seq);
            this.endpoint = endpoint;
        }

        @Override
        public void onResponse(ConferenceQuery conf) {
            if (!matchesSeq(conf.seq)) {
                LogUtil.voipError("CallInteractor", conf.seq + "---" + seq);
                return;
            }
            VoiceDaemon.getInstance().removeWorkMessages(40);
            listener.onIncomingCall(conf, endpoint);
            pendingResultCallbacks.remove(this);
        }
    }


    /**
     * 结果返回监听器
     */
    private interface BatchQueryCallback {
        void onEvent(ConferenceListResponse ack);
    }

    private class BatchConfStateHandler extends SeqRequest implements BatchQueryCallback {

        private final boolean notifyFlag;
        private final List<Conference> remoteConfs;

        private final List<Conference> localConfs;

        BatchConfStateHandler(int seq, boolean notifyFlag, List<Conference> localConfs, List<Conference> remoteConfs) {
            super(seq);
            this.notifyFlag = notifyFlag;
            this.localConfs = localConfs;
            this.remoteConfs = remoteConfs;
        }

        @Override
        public void onEvent(ConferenceListResponse ack) {
            if (!matchesSeq(ack.seq)) {
                LogUtil.voipError("CallInteractor", ack.seq + "---" + seq);
                return;
            }
            LogUtil.voip("CallInteractor", "onBatchQueryConfStateFinished");
            VoiceDaemon.getInstance().removeWorkMessages(36);
            // On an inactive response nothing reaches the listener, but the handler is still
            // removed below.
            if (ack.isActive()) {
                List<Conference> remoteList = ack.getConferences();
                for (Conference remote : remoteList) {
                    for (Conference local : localConfs) {
                        // Copies the remote state into the first local conference with the same
                        // cid. Remote conferences with no local match are ignored.
                        if (local.cid == remote.cid) {
                            local.confState = remote.confState;
                            break;
                        }
                    }
                }
                // Passes the remote list given at construction, not the list in this response.
                listener.onBatchQueryResult(notifyFlag, localConfs, remoteConfs);
            }
            batchQueryCallbacks.remove(this);
        }
    }

    /**
     * 根据连接状态立即或延迟挂断
     *
     * @param current 要挂断的通话
     */
    private void releaseAfterDelay(final CallSession current) {
        // When not connected, release waits 2000 ms under task 51. It only happens if the current
        // call is still disconnected then. The index released is always that of the session passed
        // in.
        if (!VoipTimeouts.getConnected()) {
            VoiceDaemon.getInstance().addWorkMessage(new WorkMessage.Task(51) {
                @Override
                public void run() {
                    // 再次判断是否仍然处于挂断状态
                    if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
                        release(current.getSessionIndex());
                    }
                }
            }, 2000L);
        } else {
            release(current.getSessionIndex());
        }
    }


    class EndpointMemberQueryHandler extends SeqRequest implements ContactQueryCallback {
        final GroupCallRequest endpoint;
        final List<ConferenceMember> members;

        EndpointMemberQueryHandler(int seq, GroupCallRequest endpoint, List<ConferenceMember> members) {
            super(seq);
            this.endpoint = endpoint;
            this.members = members;
        }

        @Override
        public void onContactQuery(ContactListResponse conf) {
            if (!matchesSeq(conf.seq)) {
                LogUtil.voipError("CallInteractor", conf.seq + "---" + seq);
                return;
            }
            // A null or empty contact list still creates the multi call, with the members passed
            // in unchanged. Found contacts are appended to that same list in place.
            callbackQueue.remove(this);
            List<Contact2> contacts = conf.getContacts();

            if (contacts != null && !contacts.isEmpty()) {
                for (Contact2 contact : contacts) {
                    ConferenceMember member = new ConferenceMember();

                    member.imid = contact.imId;
                    member.baiduId = contact.baiduId;
                    members.add(member);
                }
            }

            createMulti(endpoint, members);

        }
    }


    /**
     * 单呼查询联系人
     */
    public class OppositeUserHandler extends SeqRequest implements ContactQueryCallback {
        private final long oppositeUid;
        private final List<ContactsWithMeeting> meetings;

        OppositeUserHandler(int seq, long oppositeUid, List<ContactsWithMeeting> meetings) {
            super(seq);
            this.oppositeUid = oppositeUid;
            this.meetings = meetings;
        }


        @Override
        public void onContactQuery(ContactListResponse conf) {
            if (!matchesSeq(conf.seq)) {
                LogUtil.voipError("CallInteractor", conf.seq + "---" + seq);
                return;
            }
            List<Contact2> contacts = conf.getContacts();
            // A response that does not hold exactly one contact with the expected imid leaves this
            // handler registered, and task 47 stays queued.
            if (contacts == null || contacts.size() != 1 || contacts.get(0).imId != oppositeUid) {
                return;
            }
            callbackQueue.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(47);

            ConferenceMember member = new ConferenceMember();
            Contact2 contact = contacts.get(0);
            member.imid = contact.imId;
            member.baiduId = contact.baiduId;
            member.nickname = contact.nickname;
            member.showName = contact.displayName;
            // Falls back to getName when the display name is reported null by StringUtils2.
            if (StringUtils2.isNull(member.showName)) {
                member.showName = contact.getName();
            }
            member.corpId = contact.getCorpId();
            member.email = contact.getEmail();
            member.mobile = contact.getPhone();
            member.tel = contact.getTel();

            // Meeting info is applied before the double conference is created, so vhbox fields are
            // already set on the member.
            addMember(meetings, member);
            createDoubleConf(member);
        }
    }

    /**
     * 单呼查询联系人
     */
    public class ImidUserHandler extends SeqRequest implements ContactQueryCallback {
        private final long imid;

        ImidUserHandler(int seq, long imid) {
            super(seq);
            this.imid = imid;
        }


        @Override
        public void onContactQuery(ContactListResponse conf) {
            if (!matchesSeq(conf.seq)) {
                LogUtil.voipError("CallInteractor", conf.seq + "---" + seq);
                return;
            }
            List<Contact2> contacts = conf.getContacts();
            if (contacts == null || contacts.size() != 1 || contacts.get(0).imId != imid) {
                return;
            }
            callbackQueue.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(47);

            ConferenceMember member = new ConferenceMember();
            Contact2 contact = contacts.get(0);
            member.imid = contact.imId;
            member.baiduId = contact.baiduId;
            member.nickname = contact.nickname;
            member.showName = contact.displayName;
            if (StringUtils2.isNull(member.showName)) {
                member.showName = contact.getName();
            }
            member.corpId = contact.getCorpId();
            member.email = contact.getEmail();
            member.mobile = contact.getPhone();
            member.tel = contact.getTel();

            // Any previous call is reset before the new double-party session replaces it.
            resetCall();
            currentCall = createCallSession();
            currentCall.setConfType(CallSession.ConfType.doubleParty);
            currentCall.setOutgoingMember(member);
            currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
            listener.onCallCancelled(currentCall);
            // 单呼直接开始探测
            currentCall.setState(CallSession.CallState.networkProbing);
            listener.onNetworkProbing();
            LogUtil.voip("CallInteractor", "onContactQueryFinished queryUsrConf and networkProbe");
            int currentSeq = nextSeq();
            CallRequestHandler callRequestHandler = new CallRequestHandler(currentSeq, new PeerCallRequest(imid));
            // The handler is registered before the request is sent, so the reply can find it by
            // seq.
            pendingResultCallbacks.add(callRequestHandler);
            sendCallRequest(callRequestHandler);

        }
    }

    /**
     * [请求成员信息回调]
     */
    public class ContactMembersHandler extends SeqRequest implements ContactQueryCallback {

        final List<ConferenceMember> members;
        final List<ContactsWithMeeting> meetings;
        final MeetingCallRequest callRequest;

        ContactMembersHandler(int seq, MeetingCallRequest callRequest, List<ConferenceMember> members) {
            super(seq);
            this.callRequest = callRequest;
            this.members = members;
            // With null meetings, addMember leaves each member unchanged because applyMeetingInfo
            // returns early.
            this.meetings = null;
        }

        ContactMembersHandler(int seq, MeetingCallRequest callRequest, List<ConferenceMember> members, List<ContactsWithMeeting> meetings) {
            super(seq);
            this.callRequest = callRequest;
            this.members = members;
            this.meetings = meetings;
        }

        @Override
        public void onContactQuery(ContactListResponse conf) {
            if (!matchesSeq(conf.seq)) {
                LogUtil.voipError("CallInteractor", conf.seq + "---" + seq);
                return;
            }
            callbackQueue.remove(this);
            List<Contact2> contacts = conf.getContacts();
            // With no contacts, the multi call is not started, and this handler has already been
            // removed.
            if (contacts == null || contacts.isEmpty()) {
                return;
            }

            for (Contact2 contact : contacts) {
                ConferenceMember member = new ConferenceMember();

                member.imid = contact.imId;
                member.baiduId = contact.baiduId;
                member.nickname = contact.nickname;
                member.showName = contact.displayName;

                if (StringUtils2.isNull(member.showName)) {
                    member.showName = contact.getName();
                }

                member.corpId = contact.getCorpId();
                member.email = contact.getEmail();
                member.mobile = contact.getPhone();
                member.tel = contact.getTel();

                addMember(meetings, member);

                members.add(member);
            }
            // Starts with the caller-supplied members plus every contact appended above.
            startMultiCall(callRequest.getTid(), members, callRequest.isVoiceOnly(), callRequest.isForceCall());
        }
    }


    /**
     * 根据联系人在线状态处理响铃回执
     */
    class ContactPresenceHandler extends SeqRequest implements ContactQueryCallback {
        /**
         * Stays null when the seq-only constructor is used.
         */
        private List<ConferenceMember> members;

        ContactPresenceHandler(int seq, @NonNull List<ConferenceMember> members) {
            super(seq);
            this.members = members;
        }

        ContactPresenceHandler(int seq) {
            super(seq);
        }

        @Override
        public void onContactQuery(ContactListResponse conf) {
            if (!matchesSeq(conf.seq)) {
                LogUtil.voipError("CallInteractor", conf.seq + "---" + seq);
                return;
            }

            callbackQueue.remove(this);
            CallSession current = currentCall;
            // Acts only on a connected double call that has task 44 pending, no ring receipt yet
            // and device type 1. If the first contact has client type 0 or 1 with status 1,
            // nothing changes. Otherwise task 44 is rescheduled after forwardPstnWaitTimeout.
            if (current != null && currentCall.getState() == CallSession.CallState.connected
                    && currentCall.isDouble()
                    && VoiceDaemon.getInstance().hasWorkMessages(44)
                    && !currentCall.getOutgoingMember().isRingReceived()
                    && currentCall.getOutgoingMember().getDeviceType() == 1) {
                LogUtil.voip("CallInteractor", "--没有收到响铃回执--");
                if (conf.getContacts() == null || conf.getContacts().isEmpty()) {
                    return;
                }
                Contact2 contact = conf.getContacts().get(0);
                if (!((contact.getClientType() == 1 || contact.getClientType() == 0)
                        && contact.status == 1)) {
                    LogUtil.voip("CallInteractor", "contactQuery-->桌面端不在线");
                    VoiceDaemon.getInstance().removeWorkMessages(44);
                    VoiceDaemon.getInstance().addWorkMessage(new WorkMessage.Task(44) {
                        @Override
                        public void run() {
                            handleNoRingReceipt(true);
                        }
                    }, VoipTimeouts.forwardPstnWaitTimeout);
                } else {
                    LogUtil.voip("CallInteractor", "contactQuery-->桌面端在线");
                }
            } else if (current != null && !current.isDouble() && VoiceDaemon.getInstance().hasWorkMessages(44)) {
                if (conf.getContacts() == null) {
                    return;
                }
                for (Contact2 contact : conf.getContacts()) {
                    if (contact == null) {
                        continue;
                    }
                    for (ConferenceMember member : members) {
                        if (member.imid == contact.imId) {
                            if ((contact.getClientType() == 1 || contact.getClientType() == 0)
                                    && contact.status == 1) {
                                member.setDesktopOnline(true);
                            } else {
                                member.setDesktopOnline(false);
                            }
                            break;
                        }
                    }
                }

            }
        }
    }


    private boolean isSameCorpDoubleCall(CallSession detail) {
        // True only for a double call whose main member's corpId is the current corp. A null
        // session gives false.
        return detail != null && detail.isDouble() && EappManager.getInstance().isCurrentCorp(detail.getMainMember().corpId);
    }

    private void reportVoipNotify(ConferenceState notify) {
        // The third report argument is 0 for multi, 1 for doubleParty and 2 for doubleToMulti. Any
        // other type is not reported.
        if (notify.getConnType() == CallSession.ConfType.multi) {
            new VoipNotifyReport(notify.getCid(), 2, 0, notify.getScene(), notify.getBaseMsgId()).report();
        } else if (notify.getConnType() == CallSession.ConfType.doubleParty) {
            new VoipNotifyReport(notify.getCid(), 2, 1, notify.getScene(), notify.getBaseMsgId()).report();
        } else if (notify.getConnType() == CallSession.ConfType.doubleToMulti) {
            new VoipNotifyReport(notify.getCid(), 2, 2, notify.getScene(), notify.getBaseMsgId()).report();
        }
    }

    private void reportNotifyEnd(ConferenceDetail notify) {
        // Only multi and doubleParty ends are reported; doubleToMulti sends nothing.
        if (notify.getConnType() == CallSession.ConfType.multi) {
            new VoipNotifyReport(notify.getCid(), 1, 0, notify.getBaseMsgId()).report();
        } else if (notify.getConnType() == CallSession.ConfType.doubleParty) {
            new VoipNotifyReport(notify.getCid(), 1, 1, notify.getBaseMsgId()).report();
        }
    }


    /**
     * Wraps one member in a one-element list so the shared meeting logic can be reused.
     */
    void addMember(List<ContactsWithMeeting> meetings, ConferenceMember member) {
        List<ConferenceMember> members = new ArrayList<>();
        members.add(member);
        applyMeetingInfo(meetings, members);
    }


    void applyMeetingInfo(List<ContactsWithMeeting> meetings, List<ConferenceMember> members) {
        if (meetings == null || meetings.isEmpty()) {
            return;
        }
        for (ContactsWithMeeting meeting : meetings) {
            for (ConferenceMember member : members) {
                // A member gets vhbox fields only when the platform equals "vhbox" ignoring case
                // and the device id equals its imid. A later matching meeting overwrites an
                // earlier one.
                if ("vhbox".equalsIgnoreCase(meeting.getPlat()) && member.imid == meeting.getDeviceId()) {
                    member.plat = "vhbox";
                    member.setRoomIdXp(meeting.getRoomIdXp());
                    member.setDisplayName(meeting.getDisplayName());
                }
            }
        }
    }

}
