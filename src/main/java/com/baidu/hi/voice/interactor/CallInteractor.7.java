package com.baidu.hi.voice.interactor;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.call.VoiceController;
import com.baidu.hi.voice.callprotocol.CallProtocolChannel;
import com.baidu.hi.voice.callprotocol.ConferenceCallInfo;
import com.baidu.hi.voice.callprotocol.ConferenceFlags2;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState;
import com.baidu.hi.voice.callprotocol.ConferenceState2;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.CallSession.CallDirection;
import com.baidu.hi.voice.entities.CallSession.CallState;
import com.baidu.hi.voice.entities.CallSession.ConfType;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.ContactLookup;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.speech.spil.sdk.comm.CallStrategyType;
import com.baidu.speech.spil.sdk.comm.CalleeStrategyInfo;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import com.baidu.speech.spil.sdk.comm.UserInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridges the call protocol and the voice SDK for the current call, held in currentCall. The
 * public handlers are synchronized on this instance, so they run one at a time. Every sleep or
 * wait inside them also holds up all the other handlers.
 */
public class CallInteractor implements SpeechSpilVoip.CallCallback {

    /**
     * Ack for a member request, matched by seq. A matching ack cancels work message 38 and
     * forwards the state only when it is muted.
     */
    public class CallEndListener extends SeqRequest implements AckListener {
        private final long cid;

        CallEndListener(int seq, long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(ConferenceState3 state) {
            if (matchesSeq(state.seq)) {
                memberListeners.remove(this);
                VoiceDaemon.getInstance().removeWorkMessages(38);
                if (state.isMuted()) {
                    listener.onMemberUpdate(cid, state);
                }
            } else {
                // A foreign seq is only logged, and this listener stays registered.
                LogUtil.voipError("CallInteractor", state.seq + "---" + seq);
            }
        }
    }

    final ContactLookup memberCache = MemberInfoProvider.getInstance();

    private abstract class ResponseHandler extends SeqRequest {

        ResponseHandler(int seq) {
            super(seq);
        }

        /**
         * Handles a response; implementations check that its sequence number matches.
         *
         * @param response the received response
         */
        protected abstract void onResponse(ConferenceQuery response);
    }

    /**
     * A matching reply cancels work message 40, reports the outgoing call and then unregisters the
     * handler. A mismatch is only logged.
     */
    public class CallRequestHandler extends ResponseHandler {
        private final PeerCallRequest request;

        CallRequestHandler(int seq, PeerCallRequest request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onResponse(ConferenceQuery response) {
            if (matchesSeq(response.seq)) {
                VoiceDaemon.getInstance().removeWorkMessages(40);
                listener.onOutgoingCall(response, request);
                pendingResultCallbacks.remove(this);
            } else {
                LogUtil.voipError("CallInteractor", response.seq + "---" + seq);
            }
        }
    }

    CallProtocolChannel callSender;
    CallSession currentCall;
    private CountDownLatch calleeLatch;
    ConferenceListener listener;
    SdkBridge sdkCaller;

    /**
     * Returns without effect when no call is current. Work messages 32 and 39 are cancelled before
     * the result is read, so they are gone on both success and failure.
     */
    public synchronized void onAddMemberResponse(ConferenceState2 response) {
        LogUtil.voip("CallInteractor", "onAddMemberResponse");
        if (currentCall == null) {
            return;
        }
        currentCall.setUpgrade(response.getUpgrade());
        VoiceDaemon.getInstance().removeWorkMessages(32);
        VoiceDaemon.getInstance().removeWorkMessages(39);
        if (response.isStarted()) {
            if (currentCall.isUpgradeAvailable()) {
                List<ConferenceMember> memberList = response.getMembers();
                int listSize = memberList.size();
                UserInfo[] infoArray = new UserInfo[listSize];
                // infoArray and selectArray are parallel, one slot per member in list order.
                CalleeStrategyInfo[] selectArray = new CalleeStrategyInfo[listSize];
                for (int i = 0; i < listSize; i++) {
                    ConferenceMember member = memberList.get(i);
                    String uid = String.valueOf(member.imid);
                    // A missing number is passed on as "" rather than null.
                    String phone = StringUtils2.isNotEmpty(member.phoneNumber) ? member.phoneNumber : "";
                    infoArray[i] = new UserInfo(uid, phone);
                    // phoneType -1 gets three strategy entries (0, 1, 2). Any other type gets the
                    // single entry 3.
                    if (member.phoneType == -1) {
                        CallStrategyType[] angleSelectArray = new CallStrategyType[3];
                        angleSelectArray[0] = new CallStrategyType(0, 0);
                        angleSelectArray[1] = new CallStrategyType(1, 0);
                        angleSelectArray[2] = new CallStrategyType(2, 0);
                        selectArray[i] = new CalleeStrategyInfo(angleSelectArray, angleSelectArray.length);
                    } else {
                        CallStrategyType[] angleSelectArray = new CallStrategyType[1];
                        angleSelectArray[0] = new CallStrategyType(3, 0);
                        selectArray[i] = new CalleeStrategyInfo(angleSelectArray, angleSelectArray.length);
                    }
                }
                sdkCaller.sdkAddParty(currentCall.getHangupCause(), currentCall.getDebugInfo(), infoArray, selectArray,
                        1);
                LogUtil.voip("CallInteractor",
                        "sdkAddParty:userName" + infoArray[0].getUserName() + infoArray[0].getUserPhoneNum());
            }
            // Ended: the whole member list is added to the report count, e.g. count 2 with 3
            // members gives 5.
            if (response.isEnded()) {
                currentCall.setJoinCount(0);
                int memberCount = currentCall.getCallReport().getMemberCount();
                currentCall.getCallReport().setMemberCount(memberCount + response.getMembers().size());
            } else {
                currentCall.setJoinCount(1);
                List<ConferenceMember> mInvitees = response.getInvitees();
                List<ConferenceMember> mResponeMember = response.getMembers();
                List<ConferenceMember> mNotifyMember = new ArrayList<>();
                for (ConferenceMember mMember : mInvitees) {
                    // Each invitee in state 0 adds one to the report count. States 1, 2, 4 and 5
                    // drop the uid from joinedUids.
                    if (mMember.getState() == 0) {
                        int memberCount = currentCall.getCallReport().getMemberCount();
                        currentCall.getCallReport().setMemberCount(memberCount + 1);
                    } else if (mMember.getState() == 1
                            || mMember.getState() == 2
                            || mMember.getState() == 4
                            || mMember.getState() == 5) {
                        currentCall.joinedUids.remove(mMember.imid);
                    }
                    // Matches by imid from the end. Removing inside the loop is fine because the
                    // break follows straight after.
                    for (int i = mResponeMember.size() - 1; i >= 0; i--) {
                        ConferenceMember mResMember = mResponeMember.get(i);
                        if (mResMember.imid == mMember.imid) {
                            mResMember.setState(mMember.getState());
                            if (mMember.getState() != 0) {
                                mNotifyMember.add(mResMember);
                                // State-8 members are still reported in mNotifyMember but leave
                                // the response list.
                                if (mResMember.getState() == 8) {
                                    mResponeMember.remove(mResMember);
                                }
                            }
                            break;
                        }
                    }
                }
                listener.onMemberListChanged(mNotifyMember);
            }
        } else {
            // Failure path. The 1 s pause runs while holding this instance's lock. An interrupt is
            // only printed, and the interrupt flag stays cleared once the exception is caught.
            currentCall.setJoinCount(2);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each known mode is copied into lastError. Mode 70 also sets joinCount 4. Any other
            // mode leaves lastError unchanged, but the method still goes on to onCallEnded.
            switch (response.getMode()) {
                case 51:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_PROTOCOL_ERROR");
                    currentCall.setLastError(51);
                    break;
                case 55:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                    currentCall.setLastError(55);
                    break;
                case 56:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_ERROR_ALL_FAIL");
                    List<ConferenceMember> invitees = response.getInvitees();
                    List<ConferenceMember> members = response.getMembers();
                    // Copies each invitee's state onto the member with the same imid before the
                    // list is reported.
                    for (ConferenceMember invi : invitees) {
                        for (ConferenceMember member : members) {
                            if (member.imid == invi.imid) {
                                member.setState(invi.getState());
                                break;
                            }
                        }
                    }
                    listener.onMemberListChanged(members);
                    // With exactly one member left in state 6, 5 or 8, the method returns here.
                    // That skips setLastError(56), the speaker handling below and onCallEnded.
                    if (members.size() == 1) {
                        int state = members.get(0).getState();
                        if (state == 6 || state == 5 || state == 8) {
                            return;
                        }
                    }
                    currentCall.setLastError(56);
                    break;
                case 53:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_ERROR_EXCEED_MEMBER");
                    currentCall.setLastError(53);
                    break;
                case 63:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_SERVER_TIMEOUT");
                    currentCall.setLastError(63);
                    break;
                case 64:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_VOICE_SERVER_ERROR");
                    currentCall.setLastError(64);
                    break;
                case 65:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_SERVER_ERROR");
                    currentCall.setLastError(65);
                    break;
                case 70:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_LOW_VERSION");
                    currentCall.setJoinCount(4);
                    currentCall.setLastError(70);
                    break;
                case 68:
                    LogUtil.voip("CallInteractor", "Add member response error: RESPONSE_ERROR_UNKNOWN");
                    currentCall.setLastError(68);
                    break;
                default:
                    break;
            }
        }
        // A multi call down to one other member resets the speaker and turns it back on only while
        // active.
        if (currentCall.getConfType() == ConfType.multi && currentCall.countOtherMembers() == 1) {
            currentCall.setOutgoingPending(false);
            listener.onSpeakerOff();
            if (currentCall.getState() == CallState.active) {
                listener.onSpeakerOn();
            }
        }
        // Reached on success too, not only on failure.
        listener.onCallEnded();
    }

    private interface BatchQueryCallback {
        void onEvent(ConferenceListResponse response);
    }

    private interface ContactQueryCallback {
        void onContactQuery(ContactListResponse response);
    }

    public synchronized void onAddMemberNotify(ConferenceState state) {
        LogUtil.voip("CallInteractor", "onAddMemberNotify");
        // One-shot flag. With no current call, a pending refresh swallows exactly this one
        // notification and is then cleared.
        if (currentCall == null && refreshPending.get()) {
            refreshPending.set(false);
            return;
        }
        if (currentCall != null) {
            // Only for locked, non-doubleParty states: version, phoneType and phoneNumber are
            // copied onto the member already in the call with the same imid.
            if (state.isLocked()) {
                if (state.getConnType() != ConfType.doubleParty) {
                    List<Long> contactQueryIds = new ArrayList<>();
                    List<ConferenceMember> refreshMembers = new ArrayList<>();
                    List<ConferenceMember> refresh = state.getMembers();
                    List<ConferenceMember> current = currentCall.getMembers();
                    for (ConferenceMember refreshMember : refresh) {
                        for (ConferenceMember cm : current) {
                            if (cm.imid == refreshMember.imid) {
                                cm.version = refreshMember.version;
                                cm.phoneType = refreshMember.phoneType;
                                cm.phoneNumber = refreshMember.phoneNumber;
                                // Only members in state 0 or 3 that are not blocked get a contact
                                // query and a fresh update time.
                                if (refreshMember.getState() == 0 || refreshMember.getState() == 3) {
                                    if (!refreshMember.isBlocked()) {
                                        contactQueryIds.add(refreshMember.imid);
                                        cm.setUpdateTime(System.currentTimeMillis());
                                        refreshMembers.add(cm);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    if (!contactQueryIds.isEmpty()) {
                        List<ConferenceMember> resolves = new ArrayList<>();
                        for (ConferenceMember member : refreshMembers) {
                            final ConferenceMember coming = member.resolveContact();
                            if (coming != null) {
                                resolves.add(coming);
                            }
                        }
                        // The query and its handler are registered only when at least one member
                        // resolved. Otherwise contactQueryIds are dropped.
                        if (!resolves.isEmpty()) {
                            // refreshMembers(resolves) runs later as work message 44, delayed by
                            // forwardPstnWaitTimeoutDuo.
                            VoiceDaemon.getInstance().sendWorkMessage(new VoiceThreadManager.MessageTask(44) {
                                @Override
                                public void run() {
                                    CallInteractor.this.refreshMembers(resolves);
                                }
                            }, VoipTimeouts.forwardPstnWaitTimeoutDuo);
                            int seq = queryContacts(contactQueryIds);
                            callbackQueue.add(new ContactPresenceHandler(seq, refreshMembers));
                        }
                    }
                }
            }
        }
        // Walks backwards so removing a state-8 member does not skip the next index.
        for (int i = state.getMembers().size() - 1; i >= 0; i--) {
            if (state.getMembers().get(i).getState() == 8) {
                state.getMembers().remove(i);
            }
        }
        if (state.getScene() != null && state.getScene().equals("transfer")) {
            for (ConferenceMember member : state.getMembers()) {
                member.scene = "transfer_invitee";
            }
        }
        // A locked state is cancelled at once unless it upgrades a double call to multi. The
        // locked doubleToMulti case is handled further down.
        if (state.isLocked() && state.getConnType() != ConfType.doubleToMulti) {
            listener.onCallCancelled(state);
            return;
        }
        if (state.getConnType() == ConfType.multi && currentCall != null && !state.isLocked()) {
            if (currentCall.countOtherMembers() == 1) {
                currentCall.setOutgoingPending(false);
                listener.onSpeakerOff();
                if (currentCall.getState() == CallState.active) {
                    listener.onSpeakerOn();
                }
            }
        }
        // A notify for the multi call already held is reported as answered and then cancelled.
        if (currentCall != null
                && currentCall.getConfType() == ConfType.multi
                && currentCall.matchesCid(state.getCid())
                && state.getConnType() != ConfType.doubleToMulti) {
            listener.onCallAnswered(state);
            listener.onCallCancelled(state);
            return;
        }
        if (state.getConnType() == ConfType.multi || state.getConnType() == ConfType.doubleToMulti) {
            addInCallTopic(state.getId(), state.getCid());
        }
        if (currentCall != null && currentCall.getCid() == state.getCid()) {
            currentCall.setSelfMember(state.getInviter2());
        }
        // Double-to-multi upgrade of the current call. Only an active call moves its main member,
        // with status 4, into the member list together with the new members.
        if (currentCall != null && currentCall.getCid() == state.getCid()
                && state.getConnType() == ConfType.doubleToMulti) {
            currentCall.setConfType(ConfType.multi);
            currentCall.setId(state.getId());
            listener.onSpeakerOff();
            if (currentCall.getState() == CallState.active) {
                currentCall.getMainMember().setStatus(4);
                currentCall.addMember(currentCall.getMainMember());
                currentCall.addMembers(state.getMembers());
                listener.onSpeakerOn();
            }
            // The state's member list is replaced by just the local member before it is passed on
            // as cancelled.
            state.getMembers().clear();
            state.getMembers().add(memberCache.getLocalMember());
            listener.onCallCancelled(state);
            return;
        }
        // Only handle the invitation when the local user is one of the invitees.
        ConferenceMember localMember = MemberInfoProvider.getInstance().getLocalMember();
        boolean found = false;
        for (ConferenceMember member : state.getMembers()) {
            if (member.imid == localMember.imid) {
                found = true;
                break;
            }
        }
        if (found) {
            // Any nonzero daemon call state makes the invite be answered with result 2, 2 instead
            // of ringing.
            if (VoiceDaemonService.getCallState() != 0) {
                onCreateConferenceResponse(new CallResult(state.getConnType(), state.getId(), state.getCid(),
                        2, 2, false));
            } else if (currentCall != null && CallState.isInCall(currentCall.getState())
                    && currentCall.getCid() != state.getCid()) {
                // While in a different call, only one waiting invite is kept in pendingIncoming. A
                // further one is rejected with -1, 3.
                if (pendingIncoming == null) {
                    trackCall(state.getCid(), state.getSessionId());
                    memberCache.updateMember(state.getInviter());
                    pendingIncoming = state;
                    listener.onInvite((ConferenceInfo) state);
                } else {
                    LogUtil.voip("CallInteractor", "incoming third call, auto reject");
                    onCreateConferenceResponse(new CallResult(state.getConnType(), state.getId(), state.getCid(),
                            -1, 3, false));
                }
            } else {
                // A leftover disconnected session is released, then the 2 s pause holds the lock.
                // If interrupted, the invite is dropped without onCallEvent.
                if (currentCall != null && currentCall.getState() == CallState.disconnected) {
                    release(currentCall.getSessionIndex());
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        LogUtil.e("CallInteractor", e.toString());
                        return;
                    }
                }
                listener.onCallEvent(state);
            }
        }
    }

    public synchronized void addMemberNotify(ConferenceState state) {
        LogUtil.voip("CallInteractor", "addMemberNotify");
        // The delayed release of the state comes first, so it is scheduled even when this notify
        // turns out to be a duplicate.
        releaseAfterDelay(state);
        // A notify for the cid already held is a duplicate and changes nothing.
        if (currentCall != null && currentCall.matchesCid(state.getCid())) {
            return;
        }
        if (currentCall == null) {
            resetReady();
            currentCall = createSession();
        }
        if (state.getConnType() == ConfType.doubleToMulti || state.getConnType() == ConfType.multi) {
            currentCall.setConfType(ConfType.multi);
        } else {
            currentCall.setConfType(ConfType.doubleParty);
        }
        currentCall.setId(state.getId());
        currentCall.setCid(state.getCid());
        currentCall.setConfKey(state.getSessionId());
        currentCall.setDirection(CallDirection.incoming);
        currentCall.setLastActiveTime(0L);
        currentCall.setCreateTime(0L);
        // Capability 2 only when the inviter's plat is "vhbox", otherwise 3.
        currentCall.addCapability("vhbox".equals(state.getInviter2().plat) ? 2 : 3);
        currentCall.setState(CallState.incomingRinging);
        currentCall.setUpgrade(state.getUpgrade());
        currentCall.setSelfMember(state.getInviter2());
        currentCall.setMembers(state.getOtherMembers());
        // Only an upgradable call needs the SDK call index for this cid. If it is missing, this
        // waits up to 10 s on calleeLatch while holding the instance lock. An interrupt ends the
        // wait early and falls through to the second check.
        if (currentCall.isUpgradeAvailable()) {
            if (callIndexByRoom.get(state.getCid()) == null) {
                VoiceController.sdkRegiste();
                LogUtil.voip("CallInteractor", "onAddMemberNotify :: didn't get the callback of onIncomingCall.");
                calleeLatch = new CountDownLatch(1);
                try {
                    calleeLatch.await(10L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared on every path, so a later countdown cannot reach a latch that is no longer
            // being waited on.
            calleeLatch = null;
            // Still no index after the wait: the session is released after a delay, and the
            // listener hears nothing about this invite.
            if (callIndexByRoom.get(state.getCid()) == null) {
                LogUtil.voip("CallInteractor", "onAddMemberNotify :: The callback of onIncomingCall is timeout.");
                releaseAfterDelay(currentCall);
                return;
            }
            LogUtil.voip("CallInteractor", "onAddMemberNotify  callIndexFromSdk::" + callIndexByRoom.get(state.getCid()));
            currentCall.setHangupCause(callIndexByRoom.get(state.getCid()));
        }
        listener.onCallCancelled(currentCall);
        listener.onMicClosed();
        listener.onCallAnswered(currentCall);
        currentCall.getCallReport().setReportStage(4);
        trackCall(state.getCid(), state.getSessionId());
        // If nobody joins, onLocalNoJoinTimeout runs as work message 34 after
        // multiIncomingTimeout.
        VoiceDaemon.getInstance().sendWorkMessage(new VoiceThreadManager.MessageTask(34) {
            @Override
            public void run() {
                CallInteractor.this.onLocalNoJoinTimeout();
            }
        }, VoipTimeouts.multiIncomingTimeout);
    }

    public synchronized void onLeaveResponse(ConferenceFlags2 flags) {
        LogUtil.voip("CallInteractor", "onLeaveResponse");
    }

    public synchronized void onLeaveNotify(final ConferenceCallInfo info) {

        // getDuration() is logged as leaveUid and compared with member imids below, so here it
        // carries the leaving member's id.
        LogUtil.voip("CallInteractor",
                "onLeaveNotify->confType: " + info.getConnType() + " leaveUid:" + info.getDuration() + " id:"
                        + info.getId() + " cid:" + info.getCid());
        // Multi leave with priority 0 is a remote hangup whether or not a call is current.
        if (info.getConnType() == ConfType.multi && info.getPriority() == 0) {
            onRemoteHangup(info.getId(), info.getCid(), info.getDuration(), info.getRetryCount());
            return;
        }
        // Retry code 15 for the current multi cid is ignored.
        if (info.getConnType() == ConfType.multi && currentCall != null && currentCall.getCid() == info.getCid()
                && info.getRetryCount() == 15) {
            return;
        }
        if (currentCall == null || !CallState.isInCall(currentCall.getState())) {
            // With no call in progress, a plain doubleParty leave (not enabled, paused or
            // keepAlive) still hangs up the SDK leg when upgradable and sends a protocol hangup.
            if (info.getConnType() == ConfType.doubleParty && !info.isEnabled() && !info.isPaused() && !info.isKeepAlive()) {
                if (currentCall != null && currentCall.isUpgradeAvailable()) {
                    sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                }
                callSender.hangupCall(1, info.getDuration(), info.getCid(), info.getSessionId(), 3, false);
            }
            return;
        }
        // A leave for the invite waiting in pendingIncoming cancels only that invite.
        if (pendingIncoming != null && pendingIncoming.getCid() == info.getCid()) {
            cancelPendingIncoming();
            return;
        }
        if (!info.isEnabled()) {
            if (info.isPaused()) {
                onCidHangup(info.getCid());
                return;
            }
            LogUtil.voip("CallInteractor", "onLeaveNotify->mCall: cid:" + currentCall.getCid());
            if (info.getConnType() == ConfType.doubleParty && currentCall.isDouble()
                    && info.getCid() == currentCall.getCid()) {
                // The main member leaving with keepAlive set is a hold, not an end.
                if (info.getDuration() == currentCall.getMainMember().imid && info.isKeepAlive()) {
                    LogUtil.voip("CallInteractor", "holdon call and wait");
                    return;
                }
                onCallEndedLocally(info.isEncrypted(), info.getDescription(), info.getTitle(), info.getRetryCount(), false);
                return;
            } else if (currentCall.getConfType() == ConfType.multi) {
                if (info.getCid() == currentCall.getCid() && currentCall.matchesCid(info.getCid())) {
                    if (info.isKeepAlive()) {
                        LogUtil.voip("CallInteractor", "holdon call and wait");
                        return;
                    }
                }
                // A leaving member not found among in-call members is not reported.
                List<ConferenceMember> members = getInCallMembers();
                ConferenceMember target = null;
                if (members != null) {
                    for (ConferenceMember member : members) {
                        if (member.imid == info.getDuration()) {
                            target = member;
                            break;
                        }
                    }
                }
                int retryCode = info.getRetryCount();
                if (target != null) {
                    target.setRetryCount(retryCode);
                    target.joined = false;
                    target.scene = info.getScene();
                    target.setStatus(6);
                    target.setDescription(info.getDescription());
                    target.setTitle(info.getTitle());
                    listener.onMemberLeft(target);
                }
            }
        } else {
            if (info.isKeepAlive()) {
                currentCall.getCallReport().setTransferCode(18);
                currentCall.getCallReport().setTransferMode(1);
                currentCall.getCallReport().setTransferTarget("trans_current_client");
            }
            if (currentCall != null && listener != null) {
                // Retry code 10 without keepAlive disconnects with reason 1. For a double call,
                // the code is also recorded on the main member.
                if (!info.isKeepAlive() && info.getRetryCount() == 10) {
                    currentCall.setState(CallState.disconnected);
                    currentCall.setDisconnectReason(1);
                    if (currentCall.isDouble()) {
                        currentCall.getMainMember().setRetryCount(10);
                    }
                    if (currentCall.isUpgradeAvailable()) {
                        sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                    }
                    listener.onMicClosed();
                    releaseAfterDelay(currentCall);
                }
            }
        }
    }

    /**
     * Pairs a request with its reply through the sequence number it was sent with.
     */
    private class SeqRequest {
        final int seq;

        SeqRequest(int seq) {
            this.seq = seq;
        }

        boolean matchesSeq(int seq) {
            return this.seq == seq;
        }
    }

    /**
     * At most one invite waiting while another call is in progress.
     */
    private ConferenceInfo pendingIncoming = null;
    /**
     * SDK call index per cid. A cid with no entry makes get return null, which addMemberNotify
     * treats as not yet reported.
     */
    private final ConcurrentHashMap<Long, Integer> callIndexByRoom = new ConcurrentHashMap<>();
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);
    final ListenerList<ContactQueryCallback> callbackQueue = new ListenerList<>();

}
