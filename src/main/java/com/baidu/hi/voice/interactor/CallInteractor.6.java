package com.baidu.hi.voice.interactor;

import android.content.Context;
import android.media.AudioManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.VoiceController;
import com.baidu.hi.voice.callprotocol.CallControlNotify;
import com.baidu.hi.voice.callprotocol.CallControlResponse;
import com.baidu.hi.voice.callprotocol.CallProtocolChannel;
import com.baidu.hi.voice.callprotocol.ConferenceDetail;
import com.baidu.hi.voice.callprotocol.ConferenceEvent;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.SessionHolder;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.utils.ContactLookup;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CallInteractor implements SpeechSpilVoip.CallCallback{

    final ContactLookup memberCache = MemberInfoProvider.getInstance();
    SdkBridge sdkCaller;
    CallProtocolChannel callSender;
    ConferenceListener listener;
    private ConferenceInfo pendingIncoming = null;

    CallSession currentCall;
    private CountDownLatch calleeLatch;
    private volatile int registState;//rtc注册状态

    /**
     * -1 until the SDK reports a state; 3 selects hangup over cancel.
     */
    volatile int callState = -1;

    /**
     * Keyed by cid; holds the SDK call index read during incoming setup.
     */
    private final ConcurrentHashMap<Long,Integer> callIndexByRoom = new ConcurrentHashMap<>();
    public static SlotState callConfig;

    private class SeqRequest {
        final int seq;
        SeqRequest(final int seq) {
            this.seq = seq;
        }
        boolean matchesSeq(final int responseSeq) {
            return this.seq == responseSeq;
        }
    }

    private abstract  class ResponseHandler extends SeqRequest {
        ResponseHandler(final int seq) {
            super(seq);
        }
        protected abstract void onResponse(ConferenceQuery response);
    }

    private interface AckListener {
        void onMemberResult(ConferenceState3 response);
    }

    private interface ControlResponseListener {
        void onControlResponse(CallControlResponse response);
    }

    private interface ControlNotifyListener {
        void onControlNotify(CallControlNotify notify);
    }

    public class CallRequestHandler extends ResponseHandler {
        private final PeerCallRequest request;
        CallRequestHandler(final int seq, final PeerCallRequest request) {
            super(seq);
            this.request = request;
        }
        @Override
        public void onResponse(final ConferenceQuery response) {
            // A response for another sequence number is logged and ignored; the handler stays
            // registered until its own response arrives.
            if (!matchesSeq(response.seq)) {
                LogUtil.voipError("CallInteractor", response.seq + "---" + seq);
                return;
            }

            VoiceDaemon.getInstance().removeWorkMessages(40);
            listener.onOutgoingCall(response, request);
            pendingResultCallbacks.remove(this);
        }
    }

    public class CallEndListener extends SeqRequest implements AckListener {

        private final long cid;
        CallEndListener(final int seq, final long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(final ConferenceState3 response) {
            // Mismatched sequence numbers leave this listener registered.
            if (!matchesSeq(response.seq)) {
                LogUtil.voipError("CallInteractor", response.seq + "---" + seq);
                return;
            }

            // Deregistered before the muted check, so a matching response is consumed even when it
            // triggers no update.
            memberListeners.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(38);
            if (response.isMuted()) {
                listener.onMemberUpdate(cid, response);
            }
        }
    }

    private boolean checkSdkReady() {
        if (currentCall.isSdkCall()) {
            LogUtil.voip("CallInteractor", "sdkMakeCall" + " spilSDKRegState"+ registState +"  spilSDKCallState:"+ callState);
            int sdkStatus = sdkCaller.getSdkStatus();
            // A negative status aborts the call. For -4 registration is retried, but this attempt
            // still fails.
            if (sdkStatus < 0) {
                LogUtil.voipError("CallInteractor", "sdkMakeCall :: SpeechSpilVoip SDK sdkMakeCall failed." + sdkStatus);
                if (sdkStatus == -4) {
                    LogUtil.voipError("CallInteractor", "sdkMakeCall:: sdkRegiste");
                    SpeechSpilVoip.sdkRegiste();
                }
                onSdkStartError();
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the session disconnected (reason 74, report result 15), cancels on the server with
     * reason 8 and releases after a delay.
     */
    private void onSdkStartError() {
        currentCall.setState(CallSession.CallState.disconnected);

        currentCall.setDisconnectReason(74);
        currentCall.getCallReport().setCallResult(15);
        currentCall.getCallReport().setDisconnectReason(-1);
        currentCall.getCallReport().setResultDesc("sdk start error");
        //提示
        ToastUtil.showToast(R.string.voip_sdk_init_error);

        // Type 1 for double party, 0 otherwise; rejectCall uses the same mapping.
        int type = currentCall.isDouble() ? 1 : 0;
        callSender.cancelCall(type, currentCall.getId(), currentCall.getCid(),
                currentCall.getConfKey(), 8);
        releaseAfterDelay(currentCall);
    }

    public synchronized void queryOfflineConfList(final ConferenceDetail detail) {
        LogUtil.voip("CallInteractor", "onCreateConferenceNotify->caller:" + detail.getOwnerMember().imid + " confType:" + detail.getConfType());
        // drop members in state 8 from the member list
        if (detail.getMemberList() != null) {
            // Walk the list backwards so that removing index i does not shift the next unchecked
            // entry into the slot just checked.
            for (int i = detail.getMemberList().size() - 1; i >= 0; i--) {
                if (detail.getMemberList().get(i).getState() == 8) {
                    detail.getMemberList().remove(i);
                }
            }
        }

        if (detail.hasSelf()) {
            LogUtil.voip("CallInteractor", "---要开始发消息了----");
            // onInviteCancelled is skipped only for a double-party invite whose self phoneType is
            // not -1 while currentCall is redirecting to PSTN.
            if (detail.getConfType() != CallSession.ConfType.doubleParty || detail.getSelfMember().phoneType == -1
                    || currentCall == null || currentCall.getState () != CallSession.CallState.redirectingPstn) {
                listener.onInviteCancelled(detail);
            }
            // Sleeps 800 ms while holding this object's lock when the local member invited itself
            // on the current double call.
            if (currentCall != null
                    && currentCall.getCid() == detail.getCid()
                    && currentCall.isDouble() && (currentCall.getLocalMember().imid == detail.getInviter().imid)) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (detail.isMuted()) {
            // Owner imid for double party, topic id otherwise; used as the account in rejection
            // results.
            final long accountId = detail.getConfType() == CallSession.ConfType.doubleParty ? detail.getOwnerMember().imid : detail.getId();
            // An invite for the cid already held by currentCall is only logged; nothing else
            // happens.
            if (currentCall != null && currentCall.getCid() == detail.getCid()) {
                LogUtil.voip("CallInteractor", "duplicate incoming call, auto reject");
            } else if (currentCall == null
                    || (!currentCall.isDouble() || detail.getConfType() != CallSession.ConfType.doubleParty
                            || currentCall.getLocalMember().imid != detail.getOwnerMember().imid)
                    && (currentCall.isDouble() || !currentCall.matchesCid(detail.getCid()))
                    && (!currentCall.isDouble() || detail.getConfType() != CallSession.ConfType.doubleParty
                            || currentCall.getLocalMember().imid != detail.getSelfMember().imid
                            || currentCall.getOutgoingMember().imid != detail.getOwnerMember().imid)) {
                // A double-party call already in progress with the same owner and the same local
                // member is torn down before the new invite is handled. When connected, the SDK
                // leg is hung up if callState is 3 and cancelled otherwise, then the server side
                // is cancelled with reason 1. The 1200 ms sleep holds the lock.
                if (currentCall != null && CallSession.CallState.isInCall(currentCall.getState())
                        && currentCall.isDouble() && (detail.getConfType() == CallSession.ConfType.doubleParty)
                        && currentCall.getMainMember().imid == detail.getOwnerMember().imid
                        && currentCall.getLocalMember().imid == detail.getSelfMember().imid){
                    VoiceDaemon.getInstance().removeWorkMessages(31);
                    VoiceDaemon.getInstance().removeWorkMessages(51);
                    if (currentCall.getState() == CallSession.CallState.connected) {
                        if (currentCall.isSdkCall()) {
                            if(callState == 3){
                                sdkCaller.sdkHangupCall(currentCall.getHangupCause() , currentCall.getDebugInfo());
                            }else {
                                sdkCaller.sdkCancelCall(currentCall.getHangupCause() , currentCall.getDebugInfo());
                            }
                        }
                        callSender.cancelCall(1, currentCall.getId(), currentCall.getCid(),
                                currentCall.getConfKey(), 1);
                    }
                    release(currentCall.getSessionIndex());
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (detail.getConfType() == CallSession.ConfType.multi) {
                    addInCallTopic(detail.getId(), detail.getCid());
                }
                // A non-zero daemon call state means busy: the invite is refused with result 2,
                // and busy is sent 1000 ms later. The accept id is the topic id for multi and the
                // inviter's imid otherwise.
                if (VoiceDaemonService.getCallState() != 0) {
                    listener.onInviteCancelled(detail);
                    onCreateConferenceResponse(new CallResult(detail.getConfType(), accountId, detail.getCid(), -1, 2, false));
                    final ConferenceDetail conferenceDetail = detail;
                    VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long acceptId = conferenceDetail.getConfType() == CallSession.ConfType.multi ? conferenceDetail.getId() : conferenceDetail.getInviter().imid;
                            CallHandler.getInstance().callMsgSender.notifyBusy(conferenceDetail.getId(), conferenceDetail.getConfType(), conferenceDetail.getInviter().imid, acceptId);
                        }
                    }, 1000);
                } else if (currentCall != null && CallSession.CallState.isInCall(currentCall.getState())
                        && currentCall.getCid() != detail.getCid()) {
                    if (!(currentCall.isDouble() && (detail.getConfType() == CallSession.ConfType.doubleParty) && currentCall.getMainMember().imid == detail.getOwnerMember().imid)
                            && !(currentCall.getConfType() == CallSession.ConfType.multi && detail.getConfType() == CallSession.ConfType.multi && currentCall.matchesCid(detail.getCid()))) {
                        // While in another call, only one incoming invite can be pending; a third
                        // is auto-rejected with result 3.
                        if (pendingIncoming == null) {
                            startIncomingAlert(detail.getCid(), detail.getSessionId());
                            memberCache.updateMember(detail.getInviter());
                            pendingIncoming = detail;
                            listener.onQuery((ConferenceInfo) detail);
                        } else {
                            LogUtil.voip("CallInteractor", "incoming third call, auto reject");
                            onCreateConferenceResponse(new CallResult(detail.getConfType(), accountId, detail.getCid(), -1, 3, false));
                        }
                    }
                } else {
                    // A leftover disconnected session is released and followed by a 2 s pause. If
                    // that pause is interrupted, onInvite is never called.
                    if(currentCall != null && currentCall.getState() == CallSession.CallState.disconnected){
                        release(currentCall.getSessionIndex());
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            LogUtil.e("CallInteractor", e.toString());
                            return;
                        }
                    }

                    listener.onInvite(detail);
                }
            }
        }
    }

    /**
     * 创建会议通知（被叫）
     */
    public synchronized void createConferenceNotify(final ConferenceDetail detail) {
        LogUtil.voip("CallInteractor", "createConferenceNotify");

        reportNotifyEnd(detail);
        // Static, so every incoming notify replaces the slot state shared by all instances.
        callConfig = new SlotState(30);
        // An existing session is reused; its fields are overwritten below.
        if (null == currentCall) {
            resetReady();
            currentCall = createSession();
        }

        currentCall.setConfType(detail.getConfType());
        currentCall.setId(detail.getId());
        currentCall.setCid(detail.getCid());
        currentCall.setConfKey(detail.getSessionId());

        currentCall.setDirection(CallSession.CallDirection.incoming);
        currentCall.setLastActiveTime(0);
        currentCall.setCreateTime(0);
        // Capability 2 for an owner on the vhbox platform, 3 for everyone else.
        currentCall.addCapability(!"vhbox".equals(detail.getOwnerMember().plat) ? 3 : 2);
        currentCall.setState(CallSession.CallState.incomingRinging);
        currentCall.setUpgrade(detail.getUpgradeLevel());

        if (currentCall.isDouble()) {
            memberCache.updateMember(detail.getOwnerMember());
            currentCall.setPrimaryMember(detail.getOwnerMember());
            currentCall.setOutgoingMember(MemberInfoProvider.getInstance().getLocalMember());
        } else {
            currentCall.setRemoteMember(detail.getOwnerMember());
            currentCall.setSelfMember(detail.getOwnerMember());
            currentCall.setMembers(detail.getMemberList());
            // Exactly one other member marks the call as outgoing-pending.
            if (currentCall.countOtherMembers() == 1) {
                currentCall.setOutgoingPending(true);
            }
        }

        // wait up to 10 seconds for the SDK's onIncomingCall callback to report the call index
        if (!detail.isRelayed() && currentCall.isSdkCall()) {
            // Without a call index for this cid, wait up to 10 seconds, holding this object's
            // lock, so every other synchronized method here blocks meanwhile. An interrupt ends
            // the wait early and falls through to the same re-check.
            if (callIndexByRoom.get(detail.getCid()) == null){
                VoiceController.sdkRegiste();
                LogUtil.voip("CallInteractor", "createConferenceNotify :: didn't get the callback of onIncomingCall. spilSDKRegState:" + registState);

                calleeLatch = new CountDownLatch(1);
                try {
                    calleeLatch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LogUtil.e("CallInteractor", "createConferenceNotify :: incomingCallCountDownLatch.await" + e.toString());
                    e.printStackTrace();
                }
            }

            // Cleared whether the wait finished, timed out or was interrupted.
            calleeLatch = null;
            // Still no index after waiting: reject with reason 8 (type 1 for double party, 0
            // otherwise) and release the session.
            if (callIndexByRoom.get(detail.getCid()) == null) {
                LogUtil.voip("CallInteractor", "createConferenceNotify :: The callback of onIncomingCall is timeout.");
                int type = currentCall.getConfType() == CallSession.ConfType.doubleParty
                        ? 1 : 0;
                callSender.rejectCall(type, currentCall.getId(), currentCall.getCid(), 8, currentCall.getConfKey());
                releaseAfterDelay(currentCall);
                return;
            }

            LogUtil.voip("CallInteractor", "createConferenceNotify  callIndexFromSdk::" + callIndexByRoom.get(detail.getCid()));
            // The SDK call index is stored through setHangupCause. That value is what
            // sdkHangupCall and sdkCancelCall receive later, so changing its meaning breaks
            // hangup.
            currentCall.setHangupCause(callIndexByRoom.get(detail.getCid()));
        }

        listener.onCallCancelled(currentCall);
        listener.onMicClosed();
        listener.onCallAnswered(currentCall);
        currentCall.getCallReport().setDirection(2);
        currentCall.getCallReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());

        startIncomingAlert(detail.getCid(), detail.getSessionId());

        // Local no-join timeout, with separate limits for double-party and multi calls.
        VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(34) {
            @Override
            public void run() {
                onLocalNoJoinTimeout();
            }
        }, currentCall.isDouble() ? VoipTimeouts.dualIncomingTimeout : VoipTimeouts.multiIncomingTimeout);
        listener.onInviteCancelled(detail);
    }

    private void startIncomingAlert(final long cid, final String sessionId) {
        // Status 5 with a normal ringer, 6 when silent or vibrating; if no AudioManager is
        // available, it stays 5.
        int incomeStatus = 5;
        AudioManager am = (AudioManager) HiApplication.context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            incomeStatus = 6;
        }

        boolean inDontDisturbModel = SettingLogic.getInstance().isDontDisturb() && SettingLogic.getInstance().isInDontDisturbWindow();
        // No status is sent while do-not-disturb is on and inside its window.
        if (!inDontDisturbModel) {
            sendStatus(cid, sessionId, incomeStatus, -1);
        }
    }

    public synchronized void onCancelResponse(SessionHolder sessionHolder) {
        LogUtil.voip("CallInteractor", "onCancelResponse");

        if (currentCall != null) {
            // Redirect to PSTN only when the flag is set, the call is redirecting and the cid
            // matches. Otherwise member events are forwarded unless the reason is 3.
            if (sessionHolder.isFlag()
                && currentCall.getState() == CallSession.CallState.redirectingPstn && sessionHolder.getCid() == currentCall.getCid()) {
                redirectDoublePstn();
                listener.onMicClosed();
            } else if (sessionHolder.getSession().reason != 3) {
                listener.onMemberEvent(sessionHolder);
            }

        }
    }


    public synchronized void onCancelNotify(ConferenceEvent event) {
        LogUtil.voip("CallInteractor", "onCancelNotify->confType:" + event.getConfType() + " callerId:" + event.getUpdateTime() + " id:" + event.getId() + " cid:" + event.getCid());

        // Runs even for already-notified events. A multi hang-up-all (reason 3) stops the
        // conference timer with false when there is no current call or the cid matches.
        if (event.getConfType() == CallSession.ConfType.multi && event.getReason() == 3
                && (currentCall == null || currentCall.getCid() == event.getCid())) {
            if (this.isTopicInCall(event.getId())) {
                this.removeInCallTopic(event.getId());
            }
            listener.onConfTimer(false, event.getUpdateTime(), event.getId());
        }

        // Everything below applies only to events not yet notified.
        if (!event.isNotified()) {
            if (event.getConfType() == CallSession.ConfType.multi
                    && event.getReason() != 3
                    && isTopicInCall(event.getId())) {
                removeInCallTopic(event.getId());
                listener.onConfTimer(true, event.getUpdateTime(), event.getId());
            }

            // Cancelling the pending second invite clears it and leaves currentCall untouched.
            if (pendingIncoming != null && event.getCid() == pendingIncoming.getCid()) {
                clearPendingIncoming();
            } else if (currentCall != null &&
                    (currentCall.getState() == CallSession.CallState.incomingRinging
                    || currentCall.getState() == CallSession.CallState.active)) {
                if (currentCall.getCid() == event.getCid()) {
                    onRemoteCancel(event.getConfType(), event.getReason(), event.getId(), event.getUpdateTime());
                }
            } else if (currentCall != null && currentCall.getCid() == event.getCid()) {
                this.release(currentCall.getSessionIndex());
            }
        }
    }

    /**
     * Not synchronized and dereferences currentCall without a null check, so callers must hold the
     * lock and guarantee a current call.
     */
    public void onRemoteCancel(CallSession.ConfType confType, int reason, long id, long updateTime) {
        if (confType == CallSession.ConfType.multi
                && reason != 3
                && isTopicInCall(id)) {
            removeInCallTopic(id);
            listener.onConfTimer(true, updateTime, id);
        }

        currentCall.setState(CallSession.CallState.disconnected);
        // Reason 2 maps to disconnect 13 / result 7, reason 3 to 14 / 12, and anything else to 6 /
        // 7.
        if (reason == 2) {
            currentCall.setDisconnectReason(13);
            currentCall.getCallReport().setCallResult(7);
            currentCall.getCallReport().setDisconnectReason(13);
            currentCall.getCallReport().setResultDesc("timeout cancel");
        } else if (reason == 3) {
            currentCall.setDisconnectReason(14);
            currentCall.getCallReport().setCallResult(12);
            currentCall.getCallReport().setDisconnectReason(14);
            currentCall.getCallReport().setResultDesc("huangUp all");
        } else {
            currentCall.setDisconnectReason(6);
            currentCall.getCallReport().setCallResult(7);
            currentCall.getCallReport().setDisconnectReason(6);
            currentCall.getCallReport().setResultDesc("remote cancel");
        }

        if (currentCall.isDouble()) {
            // The cancel reason is kept on the main member only for double-party calls.
            currentCall.getMainMember().setCancelReason(reason);
        }

        listener.onMicClosed();
        releaseAfterDelay(currentCall);
    }

}
