package com.baidu.hi.voice.interactor;

import android.os.SystemClock;
import android.text.TextUtils;
import com.baidu.hi.R;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.callprotocol.CallProtocolChannel;
import com.baidu.hi.voice.callprotocol.ConferenceFlags;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceRelay;
import com.baidu.hi.voice.callprotocol.ConferenceSession;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callprotocol.PendingCallInfo;
import com.baidu.hi.voice.callprotocol.QueryIdAllocResponse;
import com.baidu.hi.voice.callprotocol.RejectNotify;
import com.baidu.hi.voice.callprotocol.SeqFlagHolder;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.CallSession.CallState;
import com.baidu.hi.voice.entities.CallSession.ConfType;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.kx.util.UtilPinyin;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drives one call session through its states from server notifications and responses, mirroring
 * each step to the SDK when an upgrade is available.
 */
public class CallInteractor implements SpeechSpilVoip.CallCallback {
    private static final String TAG = "CallInteractor";

    // cids whose call was rejected with reason 4
    public static final HashSet<Long> activeRoomIds = new HashSet<>();

    // current calling session
    CallSession currentCall;

    // notifies the app layer about the progress of the call
    ConferenceListener listener;
    SdkBridge sdkCaller;
    CallProtocolChannel callSender;

    private volatile int spilSDKRegState;
    private PendingCallInfo pendingIncoming = null;
    /**
     * Maps a conference cid to the SDK call index. The presence of an entry decides between
     * accepting and joining in onJoinResponse.
     */
    private final ConcurrentHashMap<Long, Integer> callIndexByRoom = new ConcurrentHashMap<>();
    /**
     * Starts at -1 before any SDK call state has been reported.
     */
    volatile int spilSDKCallState = -1;

    final ListenerList<BatchQueryCallback> batchQueryCallbacks = new ListenerList<>();
    final ListenerList<ResultListener> memberListeners = new ListenerList<>();
    final ListenerList<ResponseHandler> pendingResultCallbacks = new ListenerList<>();
    final ListenerList<ContactQueryCallback> callbackQueue = new ListenerList<>();
    final ListenerList<BgResultListener> bgTasks = new ListenerList<>();

    // base for callbacks bound to a request sequence number
    private class SeqCallback {
        final int seq;

        SeqCallback(int seq) {
            this.seq = seq;
        }

        boolean matchesSeq(int otherSeq) {
            return seq == otherSeq;
        }
    }

    private interface BgResultListener {
        void onAck(QueryIdAllocResponse response);
    }

    private interface ResultListener {
        void onMemberResult(ConferenceState3 conference);
    }

    private abstract class ResponseHandler extends SeqCallback {
        ResponseHandler(int seq) {
            super(seq);
        }

        protected abstract void onResponse(ConferenceQuery conference);
    }

    private interface ContactQueryCallback {
        void onContactQuery(ContactListResponse response);
    }

    private interface BatchQueryCallback {
        void onEvent(ConferenceListResponse response);
    }

    /**
     * Delivers the outgoing-call result for one request once the response with its sequence number
     * arrives.
     */
    public class CallRequestHandler extends ResponseHandler {
        private final PeerCallRequest request;

        CallRequestHandler(int seq, PeerCallRequest request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onResponse(ConferenceQuery conference) {
            // Every pending handler receives every query response, so each one filters by its own
            // sequence number. It removes itself only on a match.
            if (!matchesSeq(conference.seq)) {
                LogUtil.voipError(TAG, conference.seq + "---" + seq);
                return;
            }
            // Work message 40 is cancelled only when the matching response arrives.
            VoiceDaemon.getInstance().removeWorkMessages(40);

            listener.onOutgoingCall(conference, request);

            pendingResultCallbacks.remove(this);
        }
    }

    // ends the current call when its cid has been hung up
    public void onCidHangup(long hangupCid) {

        // Only a hangup for the cid of the current call ends it. The listener must be non-null
        // here, as it is not checked.
        if (currentCall != null &&
                currentCall.getCid() == hangupCid) {
            currentCall.setState(CallState.disconnected);
            currentCall.setDisconnectReason(303);

            listener.onMicClosed();

            releaseAfterDelay(currentCall);
        }
    }

    /**
     * Tears down the current call when a remote hangup names its relay id, unless code is 15.
     */
    public void onRemoteHangup(long confKey, long relayId, long id, int code) {
        if (isTopicInCall(confKey)) {
            removeInCallTopic(confKey);
        }

        if (listener != null) {
            listener.onConfTimer(false, id, confKey);
        }
        if (currentCall != null && currentCall.isUpgradeAvailable()) {
            sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
        }

        // Code 15 skips the local teardown, but the topic cleanup, the conf timer notice and the
        // SDK hangup above still happen.
        if (code != 15) {
            // A call still ringing is released at once. Any other call on this relay that is not
            // yet disconnected gets reason 73 and a delayed release.
            if (currentCall != null && currentCall.getCid() == relayId &&
                    currentCall.getState() == CallState.incomingRinging) {
                // release current pending call
                release(currentCall.getSessionIndex());
            } else if (currentCall != null && currentCall.getCid() == relayId &&
                    currentCall.getState() != CallState.disconnected) {
                currentCall.setState(CallState.disconnected);
                currentCall.setDisconnectReason(73);

                if(listener != null) {
                    listener.onMicClosed();
                }

                releaseAfterDelay(currentCall);
            }
        }
    }

    public void onCallEndedLocally(boolean initiative, String sourceId, String sourceName, int code, boolean isDoubleHangup) {
        // When the hangup is a double hangup, no reject or hangup is sent to the SDK or server,
        // but the local state is still torn down.
        if (!isDoubleHangup) {
            // currentCall is dereferenced without a check, so callers must ensure a session
            // exists.
            if (currentCall.getState() == CallState.incomingRinging) {
                if (currentCall.isUpgradeAvailable()) {
                    sdkCaller.sdkRejectCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                }
                callSender.rejectCall(1, currentCall.getId(), currentCall.getCid(),
                        1, currentCall.getConfKey());
            } else {
                if (currentCall.isUpgradeAvailable()) {
                    sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                }
                callSender.hangupCall(1, currentCall.getId(), currentCall.getCid(),
                        currentCall.getConfKey(),
                        3, false);
            }
        }

        currentCall.setState(CallState.disconnected);
        // The disconnect reason is chosen in this order: 71 for an initiative hangup with a source
        // id, then 17 for code 6, otherwise 2.
        if (initiative && !TextUtils.isEmpty(sourceId)) {
            currentCall.setDisconnectReason(71);
        } else if (code == 6) {
            currentCall.setDisconnectReason(17);
        } else {
            currentCall.setDisconnectReason(2);
        }

        currentCall.getMainMember().setSourceId(sourceId);
        currentCall.getMainMember().setSourceName(sourceName);
        currentCall.getMainMember().setCloseCode(code);

        listener.onMicClosed();

        if (initiative) {
            currentCall.getCallReport().setErrorType(12);
            currentCall.getCallReport().setErrorCode(code);
            currentCall.getCallReport().setErrorMessage(sourceId);
        } else {
            currentCall.getCallReport().setErrorType(12);
            currentCall.getCallReport().setErrorCode(2);
            currentCall.getCallReport().setErrorMessage("leave_notify remote hungup");
        }

        releaseAfterDelay(currentCall);
    }

    /**
     * Handles the server's answer to this client's join. On failure it records a disconnect
     * reason; on success it adopts the new relay, cid and conf key.
     */
    public synchronized void onJoinResponse(ConferenceRelay relay) {
        LogUtil.voip(TAG, "onJoinResponse->failedReason: "
                + relay.getSessionType()
                + " relayId:" + relay.getRelayId()
                + " confType:" + relay.getConnType()
                + " cid:" + relay.getCid());

        // With no current call, the response is dropped before any timer is cancelled.
        if (currentCall == null) {
            return;
        }

        currentCall.getCallReport().setResponseCode(relay.getCode());
        VoiceDaemon.getInstance().removeWorkMessages(31);
        VoiceDaemon.getInstance().removeWorkMessages(33);

        // A repeated join response for an active two-party call on the same relay is ignored. The
        // response code and the cancellation of work messages 31 and 33 above still take effect.
        if (currentCall.isDouble() && currentCall.getState() == CallState.active
                && currentCall.getRelayId() == relay.getRelayId()) {
            return;
        }

        // A response that is not transferred is always a failure. Session types not listed keep
        // whatever disconnect reason the call already had.
        if (!relay.isTransferred()) {
            currentCall.setState(CallState.disconnected);
            if (relay.getSessionType() == 51) {
                LogUtil.voip(TAG, "join response error: RESPONSE_PROTOCOL_ERROR");
                currentCall.setDisconnectReason(51);
            } else if (relay.getSessionType() == 55) {
                LogUtil.voip(TAG, "join response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                currentCall.setDisconnectReason(55);
            } else if (relay.getSessionType() == 54) {
                LogUtil.voip(TAG, "join response error: RESPONSE_CONF_RELEASE");
                currentCall.setDisconnectReason(54);
            } else if (relay.getSessionType() == 62) {
                LogUtil.voip(TAG, "create double conf response error: RESPONSE_FORBIDDEN_JOIN");
                currentCall.setDisconnectReason(62);
            } else if (relay.getSessionType() == 69) {
                LogUtil.voip(TAG, "create double conf response error: RESPONSE_NO_INVITATION");
                currentCall.setDisconnectReason(69);
            } else if (relay.getSessionType() == 70) {
                LogUtil.voip(TAG, "join response error: RESPONSE_LOW_VERSION");
                currentCall.setDisconnectReason(70);
                if (currentCall.isUpgradeAvailable()) {
                    sdkCaller.sdkRejectCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                }
                // The first argument is 1 only for two-party conferences and 0 otherwise. The same
                // rule applies to the hangup below.
                callSender.rejectCall(currentCall.getConfType() != ConfType.doubleParty ? 0 : 1, currentCall.getId(),
                        currentCall.getCid(),
                        13, currentCall.getConfKey());
            } else if (relay.getSessionType() == 63) {
                LogUtil.voip(TAG, "join response error: RESPONSE_SERVER_TIMEOUT");
                currentCall.setDisconnectReason(63);
            } else if (relay.getSessionType() == 64) {
                LogUtil.voip(TAG, "join response error: RESPONSE_VOICE_SERVER_ERROR");
                currentCall.setDisconnectReason(64);
            } else if (relay.getSessionType() == 65) {
                LogUtil.voip(TAG, "join response error: RESPONSE_SERVER_ERROR");
                currentCall.setDisconnectReason(65);
            } else if (relay.getSessionType() == 68) {
                LogUtil.voip(TAG, "join response error: RESPONSE_ERROR_UNKNOWN");
                currentCall.setDisconnectReason(68);
            }

            listener.onMicClosed();

            // Session type 70 has already sent a reject with cause 13 above, so no delayed release
            // is scheduled for it here.
            if (relay.getSessionType() != 70) {
                releaseAfterDelay(currentCall);
            }
        } else {
            currentCall.setRelayId(relay.getRelayId());
            currentCall.setCid(relay.getCid());
            currentCall.setConfKey(relay.getSessionId());
            // The last active time is refreshed as soon as the new relay is adopted.
            currentCall.setLastActiveTime(SystemClock.elapsedRealtime());
            if (currentCall.isUpgradeAvailable()) {
                LogUtil.d(TAG, "onJoinResponse:: spilSDKCallState:" + spilSDKCallState);
                int assignResult;
                // A stored call index for this cid means the SDK already reported an incoming
                // call, so it is accepted. With no entry, the conference is joined directly.
                if (callIndexByRoom.get(currentCall.getCid()) == null) {
                    LogUtil.voip(TAG, "onJoinResponse:: sdkJoinConf cid:" + currentCall.getCid() + " msgContext:" + currentCall.getDebugInfo()
                            + " callIndex:" + currentCall.getHangupCause() + " spilSDKRegState:" + spilSDKRegState);
                    assignResult = sdkCaller.sdkJoinConf(currentCall.getCid(), currentCall.getDebugInfo());
                } else {
                    LogUtil.voip(TAG, "onJoinResponse:: sdkAcceptCall callIndex:" + currentCall.getHangupCause()
                            + " msgContext:" + currentCall.getDebugInfo());
                    assignResult = sdkCaller.sdkAcceptCall(callIndexByRoom.get(currentCall.getCid()), currentCall.getDebugInfo(), 1);
                }
                // A negative result from sdkJoinConf or sdkAcceptCall means the SDK failed. The
                // call is marked disconnected with reason 74, hung up on the server with cause 12,
                // and scheduled for release. It returns before the state can become active.
                if (assignResult < 0) {
                    LogUtil.voipError(TAG, "onJoinResponse :: SpeechSpilVoip SDK sdkAcceptCall failed." + assignResult);
                    currentCall.setState(CallState.disconnected);
                    currentCall.setDisconnectReason(74);

                    currentCall.getCallReport().setErrorType(15);
                    currentCall.getCallReport().setErrorCode(-1);
                    currentCall.getCallReport().setErrorMessage("sdk start error");

                    ToastUtil.show(R.string.voip_sdk_init_error);
                    callSender.hangupCall(currentCall.getConfType() != ConfType.doubleParty ? 0 : 1,
                            currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(),
                            12, false);

                    releaseAfterDelay(currentCall);
                    return;
                }
            }
            // A connected call stays connected. Any other state becomes active once the join
            // succeeds.
            if (currentCall.getState() != CallState.connected) {
                currentCall.setState(CallState.active);
            }

            listener.onMicClosed();

            // Multi-party joins start a member query tied to its sequence number. Task 38 calls
            // onQueryMemberTimeout if no result arrives within 3000 ms.
            if (relay.getConnType() == ConfType.multi) {
                // query the members, with a timeout
                final int seq = queryConfMember(currentCall.getConfType(), currentCall.getId(), currentCall.getCid(),
                                                currentCall.getConfKey(),
                                                0,
                                                100, currentCall.getCreateTime());
                final JoinMemberCallback callListener = new JoinMemberCallback(seq);
                memberListeners.add(callListener);
                VoiceDaemon.getInstance().postDelayed(new VoiceThreadManager.MessageTask(38) {
                    @Override
                    public void run() {
                        onQueryMemberTimeout(callListener);
                    }
                }, 3000L);
            }
        }
    }

    public synchronized void onJoinNotify(ConferenceSession session) {
        LogUtil.voip(TAG, "onJoinNotify->confType:"
                      + session.getConnType()
                      + " id:" + session.getId()
                      + " cid:" + session.getCid()
                      + " joinedMember:" + session.getHost().imid);

        // Locked sessions are ignored entirely.
        if (session.isLocked()) {
            return;
        }
        // An ended session means another client took the call, so a matching ringing call is
        // dropped.
        if (session.isEnded()) {
            onAcceptedByOtherClient(session.getCid());
        } else if (currentCall != null) {
            // Join notices are applied only to calls that are active, connected or redirected to
            // PSTN.
            if (currentCall.getState() == CallState.active ||
                    currentCall.getState() == CallState.connected ||
                    currentCall.getState() == CallState.redirectedPstn) {
                if (session.getConnType() == ConfType.doubleParty) {
                    updateMemberVersion(session.getHost().version);
                } else {
                    addMemberToConf(true, session.getConnType(), session.getHost(), session.getScene());
                }
            }
        }
    }

    /**
     * Drops a ringing call that another client of the same user answered.
     */
    public void onAcceptedByOtherClient(long cid) {
        if (currentCall != null && currentCall.getCid() == cid
                && currentCall.getState() == CallState.incomingRinging) {
            currentCall.setState(CallState.disconnected);
            currentCall.setDisconnectReason(302);

            currentCall.getCallReport().setErrorType(17);
            currentCall.getCallReport().setErrorCode(302);
            currentCall.getCallReport().setErrorMessage("other client accept.");

            listener.onMicClosed();

            releaseAfterDelay(currentCall);
        }

        // This runs whether or not the current call matched, so a ringing call and a queued
        // incoming call with the same cid are both dropped.
        if (pendingIncoming != null && pendingIncoming.getCid() == cid) {
            clearPendingIncoming();
        }
    }

    public void updateMemberVersion(String version) {
        VoiceDaemon.getInstance().removeWorkMessages(32);
        VoiceDaemon.getInstance().removeWorkMessages(44);
        VoiceDaemon.getInstance().removeWorkMessages(46);

        // currentCall must be non-null. The state and version change only while the call is still
        // connecting or redirecting.
        if (CallState.isConnectingOrRedirect(currentCall.getState())) {
            currentCall.setLastActiveTime(SystemClock.elapsedRealtime());
            currentCall.setState(CallState.active);

            listener.onMicClosed();

            ConferenceMember member = currentCall.getOutgoingMember();
            if (member != null && !TextUtils.isEmpty(version)) {
                member.version = version;
            }
        }
    }

    public void addMemberToConf(boolean notify, ConfType type, ConferenceMember member, String scene) {
        // This is evaluated before the member is added and the state changes. Only a multi-party
        // conference in the connected state triggers the member query and moves to active.
        boolean requiredQueryMember = (
                (type == ConfType.multi) &&
                (currentCall.getState() == CallState.connected)
        );

        // A joined member is always given status 4 before it is stored.
        member.setStatus(4);
        if (scene != null) {
            if (scene.equals("transfer")) {
                member.role = "transfer_invitee";
            }
        }

        currentCall.addMember(member);

        List<ConferenceMember> members = currentCall.getMembers();
        if (members != null) {
            for (ConferenceMember currentMember: members) {
                // The first member with the same imid receives the new version. An empty version
                // leaves the stored one untouched.
                if (member.imid == currentMember.imid && !TextUtils.isEmpty(member.version)) {
                    currentMember.version = member.version;
                    break;
                }
            }
        }

        if (requiredQueryMember) {
            currentCall.setLastActiveTime(SystemClock.elapsedRealtime());
            currentCall.setState(CallState.active);

            listener.onMicClosed();

            // query the members, with a timeout
            final int seq = queryConfMember(currentCall.getConfType(), currentCall.getId(), currentCall
                    .getCid(), currentCall.getConfKey(),
                    0,
                    100, currentCall.getCreateTime());

            final JoinMemberCallback callListener = new JoinMemberCallback(seq);
            memberListeners.add(callListener);
            VoiceDaemon.getInstance().postDelayed(new VoiceThreadManager.MessageTask(38) {
                @Override
                public void run() {
                    onQueryMemberTimeout(callListener);
                }
            }, 3000L);
        }

        // These work messages are cancelled on every join, whether or not a member query was
        // started.
        VoiceDaemon.getInstance().removeWorkMessages(32);
        VoiceDaemon.getInstance().removeWorkMessages(41);

        if (notify) {
            listener.onMemberJoined(member);
        }
    }

    public synchronized void onRejectResponse(ConferenceFlags response) {
        LogUtil.voip(TAG, "onRejectResponse");

    }

    public synchronized void onRejectNotify(RejectNotify notify) {
        LogUtil.voip(TAG, "onRejectNotify->confType:"
                + notify.getConnType()
                + " id:" + notify.getId()
                + " cid:" + notify.getCid()
                + " rejecter:" + notify.getRejecter().imid
                + " reason:" + notify.getRejectReason());

        if (notify.isSelfReject()) {
            // Reject reason 4 records the cid in the static set, so the entry outlives this
            // instance. Nothing here ever removes it.
            if (notify.getRejectReason() == 4) {
                activeRoomIds.add(notify.getCid());
            }
        } else {
            if (notify.isSelfOtherClientReject()) {
                onRejectedByOtherClient(notify.getCid(), notify.getRejectReason());
            }
            if (currentCall == null) {
                return;
            }

            // Notifications for another cid are ignored, as are notifications that arrive while
            // this call is redirecting to PSTN.
            if ((currentCall.getCid() != notify.getCid()) ||
                    (currentCall.getCid() == notify.getCid() && currentCall.getState() == CallState.redirectingPstn)) {
                return;
            }

            try {
                // This sleep runs while the instance monitor is held, so every other synchronized
                // handler here waits the full second before it can run.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (notify.getConnType() == ConfType.doubleParty &&
                    notify.getRejecter().imid == currentCall.getOutgoingMember().imid) {
                this.onRemoteReject(notify.isNotified(), notify.getSourceId(), notify.getSourceName(), notify.getRejectReason());
            } else if (notify.getConnType() == ConfType.multi) {
                ConferenceMember member = notify.getRejecter();
                member.setRejectReason(notify.getRejectReason());
                member.setSourceId(notify.getSourceId());
                member.setSourceName(notify.getSourceName());
                listener.onMemberSpoke(member);
            }
        }
    }

    /**
     * Drops a ringing call that another client of the same user rejected.
     */
    public void onRejectedByOtherClient(long cid, int reason) {
        if (reason == 4) {
            activeRoomIds.add(cid);
        }
        if (currentCall != null && currentCall.getCid() == cid && currentCall.getState() == CallState.incomingRinging) {
            currentCall.setState(CallState.disconnected);
            currentCall.setDisconnectReason(301);

            currentCall.getCallReport().setErrorType(17);
            currentCall.getCallReport().setErrorCode(301);
            currentCall.getCallReport().setErrorMessage("other client reject.");

            listener.onMicClosed();

            releaseAfterDelay(currentCall);
        } else if (pendingIncoming != null && cid == pendingIncoming.getCid()) {
            clearPendingIncoming();
        }
    }

    public void onRemoteReject(final boolean notify, String sourceId, String sourceName, int code) {
        VoiceDaemon.getInstance().removeWorkMessages(46);

        // The server and SDK are told to hang up only when the call was established. Otherwise
        // only local state changes.
        if (CallState.isEstablished(currentCall.getState())) {
            if (currentCall.isUpgradeAvailable()) {
                sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
            }
            callSender.hangupCall(1, currentCall.getId(), currentCall.getCid(),
                             currentCall.getConfKey(),
                             2, false);
        }

        currentCall.setState(CallState.disconnected);
        if (notify && !TextUtils.isEmpty(sourceId)) {
            currentCall.setDisconnectReason(72);
        } else if (currentCall.getDisconnectReason() != 301) {
            currentCall.setDisconnectReason(4);
        }

        currentCall.getMainMember().setSourceId(sourceId);
        currentCall.getMainMember().setSourceName(sourceName);
        currentCall.getOutgoingMember().setRejectReason(code);

        listener.onMicClosed();

        if (notify) {
            currentCall.getCallReport().setErrorType(6);
            currentCall.getCallReport().setErrorCode(code);
            currentCall.getCallReport().setErrorMessage(sourceId);
        } else {
            currentCall.getCallReport().setErrorType(6);
            currentCall.getCallReport().setErrorCode(4);
            currentCall.getCallReport().setErrorMessage("remote reject");

            // An other-client reject (301) replaces the generic remote-reject entries just written
            // to the report.
            if (currentCall.getDisconnectReason() == 301) {
                currentCall.getCallReport().setErrorType(17);
                currentCall.getCallReport().setErrorCode(301);
                currentCall.getCallReport().setErrorMessage("other client reject.");
            }
        }

        // The task reads currentCall when it runs, not when it is posted, so it releases whichever
        // session is current two seconds later.
        VoiceDaemon.getInstance().postDelayed(new VoiceThreadManager.MessageTask(51) {
            @Override
            public void run() {
                release(currentCall.getSessionIndex());
            }
        }, 2000L);
    }

    public synchronized void onBatchQueryConfStateResponse(ConferenceListResponse response) {
        LogUtil.voip(TAG, "onBatchQueryConfStateResponse");

        for (BatchQueryCallback listener: batchQueryCallbacks.getList()) {
            listener.onEvent(response);
        }
    }

    public synchronized void onQueryUsrConfResponse(ConferenceQuery queryResult) {
        LogUtil.voip(TAG, "onQueryUsrConfResponse:" + pendingResultCallbacks.getList().size());

        for (ResponseHandler listener: pendingResultCallbacks.getList()) {
            // Each handler decides for itself whether this response is its own.
            listener.onResponse(queryResult);
        }
    }

    public void onQueryIdAllocResponse(QueryIdAllocResponse response) {
        LogUtil.voip(TAG, "onQueryIdAllocResponse");

        for (BgResultListener listener: bgTasks.getList()) {
            listener.onAck(response);
        }
    }

    public synchronized void onGetMemberResponse(ConferenceState3 response) {
        LogUtil.voip(TAG, "onGetMemberResponse");

        // Each member listener receives every member response and matches it by sequence number.
        for (ResultListener listener: memberListeners.getList()) {
            listener.onMemberResult(response);
        }
    }

    public synchronized void onTransferResponse(SeqFlagHolder flag) {
        LogUtil.voip(TAG, "onTransferResponse");
    }

    public synchronized void onContactQueryFinished(ContactListResponse response) {
        LogUtil.voip(TAG, "onContactQueryFinished");

        for (ContactQueryCallback listener: callbackQueue.getList()) {
            listener.onContactQuery(response);
        }

        List<Contact2> memberList = response.getContacts();
        if (memberList == null) {
            LogUtil.voip(TAG, "onContactQueryFinished :: memberList is null.");
        } else {
            for (Contact2 m : memberList) {
                // Display names are formatted before saving, so the stored contacts carry the
                // formatted name.
                m.displayName = UtilPinyin.formatName(m.getName());
            }

            ContactDao.getInstance().saveContacts(memberList, response.getLevel());
            // An empty contact list reaches get(0) and throws IndexOutOfBoundsException. Only the
            // first contact's imId is sent with event 12406.
            Contact2 contact = memberList.get(0);
            UIEvent.getInstance().sendObjectEvent(12406, contact.imId);
        }
    }
}
