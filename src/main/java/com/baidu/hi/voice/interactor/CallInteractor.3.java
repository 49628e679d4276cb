package com.baidu.hi.voice.interactor;

import android.content.Context;
import com.baidu.hi.R;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.callprotocol.CallProtocolChannel;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.MeetingCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.sdk.VoipSdk;
import com.baidu.hi.voice.utils.ContactLookup;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import com.baidu.speech.spil.sdk.comm.SpilVoiceModule;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallInteractor implements SpeechSpilVoip.CallCallback {
    /**
     * Cleared to null whenever the current session is released.
     */
    public static SlotState instance;
    CallSession currentCall;
    CallStateListener listener;
    SdkCaller sdkCaller;
    CallProtocolChannel callSender;
    /**
     * Written outside this class's lock. The value 2 blocks conference creation.
     */
    private volatile int sdkRegisterState;
    final ContactLookup memberCache = MemberInfoProvider.getInstance();
    private ConferenceInfo pendingIncomingConf = null;
    /**
     * Keyed by conference cid. The entry is removed when its session is released.
     */
    private final ConcurrentHashMap<Long, Integer> callIndexByRoom = new ConcurrentHashMap<>();
    /**
     * -1 when no call is active, reset on every release. The value 3 makes cancelWithReason hang
     * up instead of cancel.
     */
    volatile int callState = -1;
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);
    final ListenerList<ContactQueryCallback> callbackQueue = new ListenerList<>();
    final ListenerList<BgResultListener> bgTasks = new ListenerList<>();

    final Context mContext;

    private abstract class ResponseHandler extends SeqRequest {
        ResponseHandler(int seq) { super(seq); }
        protected abstract void onResponse(ConferenceQuery query);
    }

    private class SeqRequest {
        final int seq;

        SeqRequest(int seq) { this.seq = seq; }
        boolean matchesSeq(int s) { return seq == s; }
    }

    public class CallRequestHandler extends ResponseHandler {
        private final PeerCallRequest request;
        CallRequestHandler(int seq, PeerCallRequest request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onResponse(ConferenceQuery query) {
            // A reply with another seq is logged and ignored, and this handler stays in
            // pendingResultCallbacks, so a later reply can still match it.
            if (!matchesSeq(query.seq)) {
                LogUtil.voipError("CallInteractor", query.seq + "---" + seq);
                return;
            }
            // Work message 40 is removed only when this handler's own reply arrives.
            VoiceDaemon.getInstance().removeWorkMessages(40);
            listener.onOutgoingCall(query, request);
            pendingResultCallbacks.remove(this);
        }
    }


    public class CallEndListener extends SeqRequest implements AckListener {
        private final long cid;
        CallEndListener(int seq, long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(ConferenceState3 state) {
            // A state with another seq leaves this listener registered. A matching one removes it
            // and cancels work message 38, but only muted states reach the listener.
            if (!matchesSeq(state.seq)) {
                LogUtil.voipError("CallInteractor", state.seq + "---" + seq);
                return;
            }

            memberListeners.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(38);
            if (state.isMuted()) {
                listener.onMemberUpdate(cid, state);
            }
        }
    }

    private interface ContactQueryCallback {
        void onContactQuery(ContactListResponse response);
    }

    private interface BatchQueryCallback {
        void onEvent(ConferenceListResponse event);
    }

    public class EndpointProbeHandler extends ResponseHandler {
        private final GroupCallRequest endpoint;
        EndpointProbeHandler(int seq, GroupCallRequest endpoint) {
            super(seq);
            this.endpoint = endpoint;
        }

        @Override
        public void onResponse(ConferenceQuery query) {
            if (!matchesSeq(query.seq)) {
                LogUtil.voipError("CallInteractor", query.seq + "---" + seq);
                return;
            }
            VoiceDaemon.getInstance().removeWorkMessages(40);
            listener.onIncomingCall(query, endpoint);
            pendingResultCallbacks.remove(this);
        }
    }

    private void redirectDoublePstn() {
        LogUtil.voip("CallInteractor", "redirectDoublePstn");
        if (currentCall == null) {
            LogUtil.voip("CallInteractor", "redirectDoublePstn mCall null");
            return;
        }
        int payloadCodec = Conference.getPayloadCodec(mContext);
        ConferenceMember ext = currentCall.getOutgoingMember();
        callSender.createDoublePstn(0, 2, payloadCodec, 1, ext.imid,
                                    ext.getDisplayName(), ext,
                                    1, ext.phoneType, ext.phoneNumber);
    }

    synchronized void createMultiConf(GroupCallRequest request, List<ConferenceMember> members) {
        long tid = request.getTid();
        boolean voiceOnly = request.isVoiceOnly();
        boolean forceCall = request.isForceCall();
        LogUtil.voip("CallInteractor", "createMulti tid: " + tid);
        applyMeetingInfo(request.getMeetingContacts(), members);
        // a call that already ended is released first
        if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
            release(currentCall.getSessionIndex());
            try {
                // Runs while holding this object's lock, so the one-second sleep also blocks every
                // other synchronized call on this instance. The release just above always clears
                // currentCall, because it is passed the session's own index.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LogUtil.e("CallInteractor", "sleep", e);
            }
        }
        // An in-progress call is not replaced: it is marked disconnected and scheduled for delayed
        // release, and the new conference is not created.
        if (currentCall != null && currentCall.isInProgress()) {
            currentCall.setState(CallSession.CallState.disconnected);
            releaseAfterDelay(currentCall);
            return;
        }

        if (currentCall == null) {
            resetReady();
            currentCall = createSession();
        }
        currentCall.setConfType(CallSession.ConfType.multi);
        currentCall.setId(tid);
        currentCall.setDirection(CallSession.CallDirection.outgoing);
        currentCall.setConnectedTime(0L);
        currentCall.setStartTime(0L);
        currentCall.setForceCall(forceCall);
        currentCall.setCallMode(voiceOnly ? 1 : 0);
        currentCall.setState(CallSession.CallState.creating);
        currentCall.setOwnerMember(MemberInfoProvider.getInstance().getLocalMember());
        currentCall.setSelfMember(MemberInfoProvider.getInstance().getLocalMember());
        // With null or empty members, no member list is set. With exactly one member, the call is
        // marked as a single invite.
        if (members != null && members.size() > 0) {
            currentCall.initMembers(members);
            if (currentCall.getMemberCount() == 1) {
                currentCall.setSingleInvite(true);
            }
            for (ConferenceMember member : members) {
                currentCall.joinedUids.add(member.imid);
            }
        }
        listener.onCallCreated(currentCall);
        listener.onMicClosed();
        currentCall.getCallReport().setStateCode(String.valueOf(CallSession.CallState.creating.value()));
        currentCall.getCallReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());

        // State 2 is treated as a failed SDK account registration. The session stays current and
        // disconnected with reason 74, and no release happens here.
        if (sdkRegisterState == 2) {
            LogUtil.voipError("CallInteractor", "createMultiConf::SPIL_SDK_ACCOUNT_REGISTER_FAILED");
            currentCall.setDisconnectReason(74);
            currentCall.setState(CallSession.CallState.disconnected);
            listener.onMicClosed();
            ToastUtil.showToast(R.string.voip_sdk_init_error);
            return;
        }

        String topicName = memberCache.getTopicName(tid);
        // SDK registration is requested before the create request is sent.
        VoipSdk.sdkRegiste();
        callSender.createConference(0, 2, Conference.getPayloadCodec(mContext), 0, tid, topicName, members,
                voiceOnly ? 1 : 0, forceCall ? 1 : 0);
        // Timer 32 waits multiOutgoingTimeout for remote joins, and timer 31 allows 15 s for
        // creation. cancelTimers clears both.
        VoiceDaemon.getInstance().sendWorkMessageDelayed(new VoiceThreadManager.MessageTask(32) {
            @Override
            public void run() {
                onRemoteNoJoinTimeout();
            }
        }, VoipTimeouts.multiOutgoingTimeout);
        VoiceDaemon.getInstance().sendWorkMessageDelayed(new VoiceThreadManager.MessageTask(31) {
            @Override
            public void run() {
                onCreateTimeout();
            }
        }, 15000L);
        // Reached only when the create request was sent.
        currentCall.getCallReport().setCreateResult(1);
    }

    /**
     * Expects a current session. Timer 32 is removed before it is rescheduled, so only one no-join
     * timer with the PSTN timeout is pending.
     */
    public synchronized void cancelCall(int seq) {
        VoiceDaemon.getInstance().removeWorkMessages(32);
        VoiceDaemon.getInstance().sendWorkMessageDelayed(new VoiceThreadManager.MessageTask(32) {
            @Override
            public void run() {
                onRemoteNoJoinTimeout();
            }
        }, VoipTimeouts.pstnOutcomingTimeout);

        currentCall.setState(CallSession.CallState.redirectingPstn);
        if (currentCall.isUpgradeAvailable()) {
            sdkCaller.sdkCancelCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
        } else {
            SpilVoiceModule.sdkStopAudioEngineByRelayid();
        }

        callSender.cancelCall(1, currentCall.getId(), currentCall.getCid(),
                currentCall.getConfKey(), seq);
        // Only seq 4 and 5 set a cancel source (2 and 1). The same seq is sent as the cancel
        // reason.
        if (seq == 4) {
            currentCall.getCallReport().setCancelSource(2);
        } else if (seq == 5) {
            currentCall.getCallReport().setCancelSource(1);
        }
    }

    /**
     * Ids not listed here, such as 33, 38, 40 and 48, stay pending after release.
     */
    private void cancelTimers() {
        VoiceDaemon.getInstance().removeWorkMessages(31);
        VoiceDaemon.getInstance().removeWorkMessages(32);
        VoiceDaemon.getInstance().removeWorkMessages(34);
        VoiceDaemon.getInstance().removeWorkMessages(35);
        VoiceDaemon.getInstance().removeWorkMessages(39);
        VoiceDaemon.getInstance().removeWorkMessages(41);
        VoiceDaemon.getInstance().removeWorkMessages(44);
        VoiceDaemon.getInstance().removeWorkMessages(46);
        VoiceDaemon.getInstance().removeWorkMessages(51);
        VoiceDaemon.getInstance().removeWorkMessages(53);
    }

    /**
     * Only a session whose index equals id is cleared. callState, refreshPending and the static
     * SDK listener are reset even when the index does not match.
     */
    public synchronized void release(int id) {
        LogUtil.voip("CallInteractor", "release");
        if (currentCall != null) {
            currentCall.setState(CallSession.CallState.disconnected);
            // Reasons 74 and 75 also send a timeout-end report. createMultiConf sets 74 when SDK
            // registration has failed.
            if (currentCall.getDisconnectReason() == 75 ||
                    currentCall.getDisconnectReason() == 74) {
                CallHandler.getInstance().callMsgSender.reportTimeoutEnd(currentCall);
            }
            // A negative hangup cause (-1 in this class) skips the SDK hangup.
            if (sdkCaller != null && currentCall.getHangupCause() >= 0) {
                sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
            }
        }
        // The call report is sent only once a conference type has been set. Its end time is local
        // time, while createMultiConf records the create time as server time.
        if (currentCall != null && currentCall.getConfType() != null) {
            currentCall.getCallReport().setRoleType(currentCall.isSelfMain() ? 1 : 2);
            currentCall.getCallReport().setEndTime(System.currentTimeMillis());
            currentCall.getCallReport().report();
        }

        // Every timer this class starts that must not outlive the call needs its id in
        // cancelTimers.
        cancelTimers();

        if (currentCall != null && currentCall.getSessionIndex() == id) {
            callIndexByRoom.remove(currentCall.getCid());
            currentCall.getMembers().clear();
            currentCall.setInvitedMembers(null);
            currentCall = null;
            instance = null;
            listener.onMicOpened();

        }
        callState = -1;
        refreshPending.set(false);
        SpeechSpilVoip.mSpeechSpilVoipListener = null;
    }

    /**
     * 本地取消呼叫
     * @param reason 取消的原因
     * @param now 是否立即释放
     */
    public synchronized void cancelWithReason(int seq, int reason, boolean now) {
        LogUtil.voip("CallInteractor", "cancel");
        if (currentCall == null) {
            LogUtil.voipWarning("CallInteractor", "cancel:: call is null.");
            return;
        }

        //如果不是接听也不是拨号   不应该执行取消操作
        if (!CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
            if (currentCall.isDouble()) {
                LogUtil.voipWarning("CallInteractor", "cancel:: double call is not Outgoing");
                return;
            }
            ConferenceMember member = currentCall.getRemoteMember();
            if (member.imid != MemberInfoProvider.getInstance().getLocalMember().imid) {
                LogUtil.voipWarning("CallInteractor", "cancel:: multi call is not Outgoing");
                return;
            }
        }

        if (currentCall.isUpgradeAvailable()) {
            // Reason 3 releases the whole conference in the SDK. Otherwise callState 3 selects
            // hangup, and any other state selects cancel.
            if (reason == 3) {
                sdkCaller.sdkReleaseConf(currentCall.getHangupCause(), currentCall.getDebugInfo());
            } else {
                if (callState == 3) {
                    sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                } else {
                    sdkCaller.sdkCancelCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                }
            }
        }

        callSender.cancelCall(currentCall.isDouble() ? 1 : 0,
                currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(), reason);
        if (currentCall.getConfType() == CallSession.ConfType.multi) {
            if (isTopicInCall(currentCall.getId())) {
                removeInCallTopic(currentCall.getId());
                listener.onConfTimer(true, currentCall.getRemoteMember().imid, currentCall.getId());
            }
        }
        currentCall.setState(CallSession.CallState.disconnected);
        // Maps cancel reasons to disconnect reasons: 14 to 19, 9 to 16, 8 to 12, and everything
        // else to 5.
        if (reason == 14) {
            currentCall.setDisconnectReason(19);
        } else if (reason == 9) {
            currentCall.setDisconnectReason(16);
        } else if (reason == 8) {
            currentCall.setDisconnectReason(12);
        } else {
            currentCall.setDisconnectReason(5);
        }

        // For a double call the cancel reason is stored on the local member, and for other calls
        // on the remote member.
        if (currentCall.isDouble()) {
            currentCall.getLocalMember().setCancelReason(reason);
        } else {
            currentCall.getRemoteMember().setCancelReason(reason);
        }

        listener.onMicClosed();
        if (reason == 6) {
            currentCall.getCallReport().setEndType(13);
            currentCall.getCallReport().setEndSide(2);
            currentCall.getCallReport().setEndCode(5);
            currentCall.getCallReport().setEndMessage("pstn seize");
        } else if (reason == 9) {
            currentCall.getCallReport().setEndSide(1);
            currentCall.getCallReport().setEndType(13);
            currentCall.getCallReport().setEndCode(reason);
            currentCall.getCallReport().setEndMessage("media seize");
        } else if (reason == 8) {
            currentCall.getCallReport().setEndType(11);
            currentCall.getCallReport().setEndCode(reason);
            currentCall.getCallReport().setEndMessage("media stop");
        } else {
            currentCall.getCallReport().setEndType(7);
            currentCall.getCallReport().setEndCode(5);
            currentCall.getCallReport().setEndMessage("local canceled");
        }
        if (now) {
            release(currentCall.getSessionIndex());
        } else {
            releaseAfterDelay(currentCall);
        }
    }


    /**
     * The reject is always sent, even without a current session; the conf key is then empty.
     */
    public synchronized void rejectCall(CallResult session) {
        LogUtil.voip("CallInteractor", "reject with msg: " + session.response);
        boolean isDouble = (session.callType == CallSession.ConfType.doubleParty);
        callSender.rejectCall(isDouble ? 1 : 0, session.id, session.cid, session.retryCount,
                currentCall == null ? "" : currentCall.getConfKey());
        if (pendingIncomingConf != null && session.cid == pendingIncomingConf.getCid()) {
            clearPendingIncoming();
        }

        // Local state is changed only when session.status equals the current session index and the
        // call is still in a call state.
        if (currentCall == null || currentCall.getSessionIndex() != session.status
                || !CallSession.CallState.isInCall(currentCall.getState())) {
            return;
        }
        // retryCount 3 also sends a reject notice. retryCount 2 is reported below as a PSTN
        // reject.
        if (session.retryCount == 3) {
            CallHandler.getInstance().callMsgSender.sendRejectNotice(currentCall.getId(), currentCall.getConfType(),
                    currentCall.getConfType() == CallSession.ConfType.multi ?
                            currentCall.getRemoteMember().imid : currentCall.getLocalMember().imid, currentCall.getId());
        }

        if (currentCall.isUpgradeAvailable()) {
            // A hangup cause of -1 is passed to the SDK as 0.
            sdkCaller.sdkRejectCall(currentCall.getHangupCause() == -1 ? 0 : currentCall.getHangupCause(),
                    currentCall.getDebugInfo());
        }
        currentCall.setState(CallSession.CallState.disconnected);
        if (session.retryCount == 2) {
            currentCall.setDisconnectReason(15);
            currentCall.getCallReport().setEndSide(2);
            currentCall.getCallReport().setEndType(13);
            currentCall.getCallReport().setEndCode(15);
            currentCall.getCallReport().setEndMessage("pstn reject");
        } else {
            currentCall.setDisconnectReason(3);
            currentCall.getCallReport().setEndType(6);
            currentCall.getCallReport().setEndCode(3);
            currentCall.getCallReport().setEndMessage("local reject");
        }
        listener.onMicClosed();
        // A successful reject releases at once, and a failed one releases after a delay.
        if (session.success) {
            release(currentCall.getSessionIndex());
        } else {
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * Not synchronized, and the contacts branch reads currentCall.getCid(), so a current session
     * is expected. With neither contacts nor members, nothing happens.
     */
    public void onCallRequest(final MeetingCallRequest request) {
        if (request.hasContacts()) {
            int seq = callSender.sendCallRequest(request.isVoiceOnly() ?
                    CallSession.ConfType.doubleToMulti.value() : CallSession.ConfType.multi.value(),
                    currentCall.getCid(), request.getContacts());
            final BatchQueryCallback2 batchCallback = new BatchQueryCallback2(seq, request);
            bgTasks.add(batchCallback);
            // The batch callback is cleared 3 s after the request even if no reply has come.
            VoiceDaemon.getInstance().sendWorkMessageDelayed(new VoiceThreadManager.MessageTask(48) {
                @Override
                public void run() {
                    clearPending(batchCallback);
                }
            }, 3000L);
        }else if (request.hasMembers()) {
            List<ConferenceMember> members = new ArrayList<>();
            List<Long> members2 = new ArrayList<>();
            // Cached members are used directly, and unknown uids are looked up first.
            for (final long uid : request.getMembers()) {
                ConferenceMember member = memberCache.findMember(uid);
                if (member != null) {
                    members.add(member);
                } else {
                    members2.add(uid);
                }
            }

            applyMeetingInfo(request.getMeetingContacts(), members);
            if (!members2.isEmpty()) {
                int seq = queryContacts(members2);
                final ContactQueryCallback contactCallback = new ContactMembersHandler(seq, request, members, request.getMeetingContacts());
                callbackQueue.add(contactCallback);
                // After 3 s the whole callback queue is cleared, not only this entry, and
                // onSdkError is reported with this callback.
                VoiceDaemon.getInstance().runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbackQueue.clear();
                        listener.onSdkError(contactCallback);
                    }
                }, 3000L);
            }else {
                addMembers(request.getTid(), members, request.isVoiceOnly(), request.isForceCall());
            }
        }
    }

    synchronized void addMembers(long tid, List<ConferenceMember> members, boolean twoIsFirst, boolean isForbidden) {
        LogUtil.voip("CallInteractor", "addMembers");
        // Ignored without an established call or with an empty list.
        if (currentCall == null || !CallSession.CallState.isEstablished(currentCall.getState()) || members.size() < 1) {
            return;
        }

        currentCall.setSelfMember(MemberInfoProvider.getInstance().getLocalMember());

        int seq;
        // Sends seq 2 when twoIsFirst is set or the call is a double call, and otherwise 0.
        if (twoIsFirst) {
            seq = 2;
        } else {
            seq = currentCall.isDouble() ? 2 : 0;
        }

        // The invited list is replaced. The uids are added to joinedUids, and uids already there
        // remain.
        currentCall.setInvitedMembers(members);
        for (ConferenceMember member : members) {
            currentCall.joinedUids.add(member.imid);
        }
        callSender.addMembers(seq, tid, currentCall.getCid(), currentCall.getConfKey(), members, isForbidden);
        VoiceDaemon.getInstance().sendWorkMessageDelayed(new VoiceThreadManager.MessageTask(39) {
            @Override
            public void run() {
                onAddMemberTimeout();
            }
        }, 15000L);
    }

    /**
     * Resets the passed member itself before re-inviting it. Always returns 0, even when
     * addMembers ignores the request.
     */
    public int recallMember(int seq, long tid, ConferenceMember member) {
        LogUtil.voip("CallInteractor", "recallMember");
        List<ConferenceMember> members = new ArrayList<>();
        members.add(member);
        member.setAccepted(false);
        member.resetState();
        addMembers(tid, members, false, false);
        return 0;
    }

    public synchronized void hangup(int seqId, int reason, boolean now, boolean isTransfer) {
        LogUtil.voip("CallInteractor", "hangup::callId" + seqId + " reason:" + reason
                + " releaseImmediately:" + now
                + " isTransfer:" + isTransfer);
        // No error: -1 and a null message, which the report uses for reasons 13 and 6.
        hangupWithError(seqId, reason, now, -1, null, isTransfer);
    }

    private synchronized void hangupWithError(int callId, int reason, boolean now, int error, String message, boolean isTransfer) {
        LogUtil.voip("CallInteractor", "hangup::callId" + callId + " reason:" + reason
                + " releaseImmediately:" + now + " error:" + error + " errorMsg:" + message
                + " isTransfer:" + isTransfer);

        if (currentCall == null) {
            return;
        }

        int seq = currentCall.isDouble() ? 1 : 0;
        if (currentCall.isUpgradeAvailable()) {
            sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
        }
        callSender.hangupCall(seq, currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(), reason, isTransfer);
        currentCall.setState(CallSession.CallState.disconnected);

        // Maps hangup reasons to disconnect reasons: 13 to 16, 12 to 12, 7 to 101, 6 to 20, and
        // any other reason to 1.
        int disconnectReason = 1;

        if (reason == 13) {
            disconnectReason = 16;

        } else if (reason == 12) {
            disconnectReason = 12;

        } else if (reason == 7) {
            disconnectReason = 101;

        } else if (reason == 6) {
            disconnectReason = 20;
        }
        currentCall.setDisconnectReason(disconnectReason);
        if (currentCall.isDouble()) {
            currentCall.getMainMember().setHangupReason(reason);
        }
        listener.onMicClosed();
        // Reason 12 records error and message as given, even -1 and null. For 13 and 6 with error
        // -1, the code is the reason itself, for example 6, with "pstn hangup".
        if (reason == 12) {
            currentCall.getCallReport().setEndType(11);
            currentCall.getCallReport().setEndCode(error);
            currentCall.getCallReport().setEndMessage(message);
        } else if (reason == 13 || reason == 6) {
            if (reason == 13) {
                currentCall.getCallReport().setEndSide(1);
            } else {
                currentCall.getCallReport().setEndSide(2);
            }
            currentCall.getCallReport().setEndType(13);
            currentCall.getCallReport().setEndCode(error == -1 ? reason : error);
            currentCall.getCallReport().setEndMessage(error == -1 ? "pstn hangup" : message);
        } else {
            currentCall.getCallReport().setEndType(12);
            currentCall.getCallReport().setEndCode(disconnectReason);

            if (reason != 7) {
                currentCall.getCallReport().setEndMessage("local hangup");
            } else {
                currentCall.getCallReport().setEndMessage("local hangup multi only one");
            }

        }

        if (now) {
            release(currentCall.getSessionIndex());
        } else {
            releaseAfterDelay(currentCall);   //延迟挂断
        }
    }

    /**
     * Only the session whose index equals seq is joined. Returns 0 either way.
     */
    public synchronized int acceptCall(int seq) {
        LogUtil.voip("CallInteractor", "accept");
        if (currentCall != null && currentCall.getSessionIndex() == seq) {
            int payload = Conference.getPayloadCodec(mContext);
            LogUtil.voip("CallInteractor", "join payloadCodec: " + payload);
            int type = currentCall.isDouble() ? 1 : 0;
            callSender.acceptCall(0, 2, payload, type, currentCall, false);

            currentCall.getCallReport().setJoinTime(System.currentTimeMillis());

            currentCall.setState(CallSession.CallState.joining);

            listener.onMicClosed();
            // Message 34 is cancelled, and timer 33 allows 15 s for the join.
            VoiceDaemon.getInstance().removeWorkMessages(34);
            VoiceDaemon.getInstance().sendWorkMessageDelayed(new VoiceThreadManager.MessageTask(33) {
                @Override
                public void run() {
                    onJoinTimeout();
                }
            }, 15000L);
        }

        return 0;
    }
}
