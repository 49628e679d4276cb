package com.baidu.hi.voice.interactor;

import android.content.Context;
import android.support.annotation.Nullable;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.callprotocol.CallProtocolChannel;
import com.baidu.hi.voice.callprotocol.CallResponse;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callrequest.CallInfo;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.callrequest.CallStatus;
import com.baidu.hi.voice.callrequest.ConferenceAction;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.speech.spil.sdk.comm.PhoneConstants;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import com.baidu.speech.spil.sdk.comm.UserInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bridges the call protocol channel, the voice SDK callbacks and the UI listener. It tracks one
 * current session, at most one pending incoming call and the set of multi-party topics in call.
 * Delayed tasks are tagged with message ids, so removeWorkMessages with the same id cancels them.
 */
public class CallInteractor implements SpeechSpilVoip.CallCallback {
    /**
     * request id
     */
    private final AtomicInteger requestSeq = new AtomicInteger(1);

    /**
     * is free to accept call
     */
    private boolean ready = true;

    /**
     * call index from sdk
     */
    private final ConcurrentHashMap<Long, Integer> callIndexByRoom = new ConcurrentHashMap<>();

    /**
     * call state
     */
    volatile int callState = -1;

    /**
     * used in queryMembers
     */
    final ListenerList<AckListener> memberListeners = new ListenerList<>();

    final Context mContext;

    /**
     * call sender
     */
    CallProtocolChannel callSender;

    ConferenceListener listener;
    private CountDownLatch calleeLatch;
    SdkBridge sdkCaller;

    public static SlotState callConfig;

    final ListenerList<BgResultListener> bgTasks = new ListenerList<>();

    private interface BatchQueryCallback {
        void onEvent(ConferenceListResponse response);
    }

    /**
     * batch query callback
     */
    final ListenerList<BatchQueryCallback> batchQueryCallbacks = new ListenerList<>();

    private interface AckListener {
        void onMemberResult(ConferenceState3 result);
    }

    private interface CallResponseListener {
        void onCallResponse(CallResponse response);
    }

    public class CallEndListener extends SeqRequest implements AckListener {
        private final long cid;
        CallEndListener(int seq, long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(ConferenceState3 result) {
            // A result for another sequence number is ignored, and this listener stays registered
            // until its own result or the timeout arrives.
            if (!matchesSeq(result.seq)) {
                // should not happen
                LogUtil.voipError("CallInteractor", result.seq + "---" + seq);
                return;
            }
            // Unregisters before notifying and cancels the pending id 38 timeout, so
            // onQueryMemberTimeout does not also fire for this query.
            memberListeners.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(38);
            // Only a muted result is forwarded as a member update. Any other matching result is
            // consumed silently.
            if(result.isMuted()){
                listener.onMemberUpdate(cid, result);
            }
        }
    }

    /**
     * call request handler
     */
    public class CallRequestHandler extends ResponseHandler {
        private final PeerCallRequest request;

        CallRequestHandler(int seq, PeerCallRequest request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onResponse(ConferenceQuery query) {
            // Mismatched sequence numbers are dropped, leaving the handler in
            // pendingResultCallbacks for the real response.
            if(!matchesSeq(query.seq)){
                // should not happen
                LogUtil.voipError("CallInteractor", query.seq + "---" + seq);
                return;
            }
            // The id 40 timeout is cancelled before the outgoing call is reported, so the response
            // and the timeout are not both delivered.
            VoiceDaemon.getInstance().removeWorkMessages(40);
            listener.onOutgoingCall(query, request);
            pendingResultCallbacks.remove(this);
        }
    }

    /**
     * request with seq
     */
    private class SeqRequest {
        /**
         * Sequence number taken from the request that created this object; responses are matched
         * against it by equality only.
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
     * handlers waiting for call request responses
     */
    final ListenerList<ResponseHandler> pendingResultCallbacks = new ListenerList<>();

    /**
     * accept pending incoming call
     */
    public synchronized void acceptAnotherIncomingCall(int upgrade) {
        LogUtil.voip("CallInteractor", "acceptAnotherIncomingCall");
        if (pendingIncoming == null) {
            return;
        }

        // With no session in progress, a fresh one is created with a new sequence number and the
        // ready flag reset.
        if (currentCall == null) {
            resetReady();
            currentCall = createSession();
        }

        // reset call parameters
        currentCall.setConfType(pendingIncoming.getConnType() == CallSession.ConfType.doubleParty ? CallSession.ConfType.doubleParty : CallSession.ConfType.multi);
        currentCall.setId(pendingIncoming.getId());
        currentCall.setCid(pendingIncoming.getCid());
        currentCall.setConfKey(pendingIncoming.getSessionId());
        currentCall.setDirection(CallSession.CallDirection.incoming);
        currentCall.setLastActiveTime(0);
        currentCall.setCreateTime(0);
        currentCall.addCapability(3);
        currentCall.setState(CallSession.CallState.joining);

        currentCall.setUpgrade(upgrade);

        // Upgrade-capable calls need the SDK call index for this cid, which is recorded per room
        // in callIndexByRoom.
        if (currentCall.isUpgradeAvailable()) {
            if(callIndexByRoom.get(pendingIncoming.getCid()) == null) {
                LogUtil.voipError("CallInteractor", "acceptAnotherIncomingCall :: didn't get the callback of onIncomingCall.");
                //倒计时，等待sdk的onIncomingCall de 回调
                calleeLatch = new CountDownLatch(1);
                try {
                    // Blocks the caller for up to 5 seconds while holding this object's monitor.
                    // On interrupt it only logs and falls through to the recheck below.
                    calleeLatch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LogUtil.e("CallInteractor", "acceptAnotherIncomingCall :: incomingCallCountDownLatch.await" + e.toString());
                    e.printStackTrace();
                }
            }
            calleeLatch = null;

            // Still no index: the session is released and the method returns before
            // clearPendingIncoming, so the pending call stays set.
            if(callIndexByRoom.get(pendingIncoming.getCid()) == null) {
                LogUtil.voipError("CallInteractor", "acceptAnotherIncomingCall :: The callback of onIncomingCall is timeout.");
                releaseAfterDelay(currentCall);
                return;
            }

            LogUtil.voip("CallInteractor", "acceptAnotherIncomingCall  callIndexFromSdk::" +String.valueOf(callIndexByRoom.get(pendingIncoming.getCid())));
            // The SDK call index is stored via setHangupCause. Later sdkKickParty, sdkHangupCall,
            // sdkCancelCall and sdkRejectCall read it back with getHangupCause.
            currentCall.setHangupCause(callIndexByRoom.get(pendingIncoming.getCid()));
        }

        // set members
        if (currentCall.isDouble()) {
            currentCall.setPrimaryMember(pendingIncoming.getInviter());
            currentCall.setOutgoingMember(MemberInfoProvider.getInstance().getLocalMember());
        } else {
            currentCall.setRemoteMember(pendingIncoming.getInviter());
            currentCall.setSelfMember(pendingIncoming.getInviter());
        }
        listener.onCallCancelled(currentCall);

        listener.onMicClosed();

        int payloadCodec = Conference.getPayloadCodec(mContext);
        LogUtil.voip("CallInteractor", "join payloadCodec: "+payloadCodec);

        // The fourth argument is 1 for a two-party call and 0 otherwise.
        callSender.acceptCall(0, 2, payloadCodec, currentCall.isDouble() ? 1 : 0, currentCall, false);
        currentCall.getCallReport().setJoinTime(System.currentTimeMillis());

        listener.onMicClosed();
        // If the join does not complete, onJoinTimeout disconnects whatever session is current
        // after 15 seconds.
        VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(33) {
            @Override
            public void run() {
                onJoinTimeout();
            }
        }, 15000L);

        // Cleared last, because every step above reads pendingIncoming.
        clearPendingIncoming();
    }

    /**
     * repair member info
     */
    public synchronized void refreshInCallMember() {
        LogUtil.voip("CallInteractor", "refreshInCallMember");

        // Requests members for the current session, passing 0, 100 and the session's create time
        // through to queryConfMember.
        int seq = queryConfMember(currentCall.getConfType(), currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(), 0, 100,currentCall.getCreateTime());
        final CallInteractor.RefreshMemberCallback refresh = new RefreshMemberCallback(seq);
        // Registered after the query is sent; the 3 second timeout clears every member listener,
        // not only this one.
        memberListeners.add(refresh);
        VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(38) {
            @Override
            public void run() {
                onQueryMemberTimeout(refresh);
            }
        }, 3000L);
    }

    /**
     * notify server call resumed
     */
    public void notifyResumeConf() {
        LogUtil.voip("CallInteractor", "notifyResumeConf");
        if (currentCall != null && currentCall.getState() == CallSession.CallState.active) {
            sendStatus(currentCall.getCid(), currentCall.getConfKey(), 3, -1);
        }
    }

    /**
     * query contact info
     */
    public int contactQueryByImid(long imid) {
        LogUtil.voip("CallInteractor", "contactQuery imid: "+imid);
        ArrayList<Long> imids = new ArrayList<>();
        imids.add(imid);

        ContactListResponse response = callSender.queryContacts(imids);
        return response.seq;
    }

    /**
     * query contact info
     */
    public int queryContacts(List<Long> imids) {
        LogUtil.voip("CallInteractor", "contactQuery imid: "+imids);
        ContactListResponse response = callSender.queryContacts(imids);
        return response.seq;
    }

    /** query conference members */
    public int queryCallMembers(CallInfo callinfo){
        // Same query as refreshInCallMember, but with a create time of 0 and a 15 second timeout.
        int seq = queryConfMember(callinfo.getCallType(), callinfo.getId(), callinfo.getCid(), callinfo.getRoomKey(), 0, 100,0);
        final CallInteractor.CallEndListener queryCallback = new CallInteractor.CallEndListener(seq, callinfo.getCid());
        memberListeners.add(queryCallback);
        VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(38) {
            @Override
            public void run() {
                onQueryMemberTimeout(queryCallback);
            }
        }, 15000L);

        // Always returns 0. The result arrives through memberListeners.
        return 0;
    }


    /**
     * send member operation
     */
    public int manageMember(ConferenceAction action) {
        // Only "mute" and "remove_member" are counted in the call report; other actions leave it
        // unchanged.
        if ("mute".equals(action.getAction())) {
            int muteCount = currentCall.getCallReport().getMuteCount();
            currentCall.getCallReport().setMuteCount(muteCount + 1);
        } else if ("remove_member".equals(action.getAction())) {
            int removeCount = currentCall.getCallReport().getRemoveMemberCount();
            currentCall.getCallReport().setRemoveMemberCount(removeCount + 1);
        }
        // Removing id 37 first keeps a single pending onVideoOff. Each call pushes it back by 3
        // seconds; reportStatus uses 15 seconds.
        VoiceDaemon.getInstance().removeWorkMessages(37);
        VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(37) {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoOff();
                }
            }
        }, 3 * 1000L);
        // The SDK kick is sent only for upgrade-capable calls and only for removal or
        // "cancel_add". It targets just the first listed member, while the server action below is
        // always sent with the full list.
        if (currentCall.isUpgradeAvailable() && ("remove_member".equals(action.getAction()) || "cancel_add".equals(action.getAction()))) {
            List<ConferenceMember> members = action.getMembers();
            if (members != null && members.size() > 0) {
                ConferenceMember member = action.getMembers().get(0);
                LogUtil.voip("CallInteractor", "manageMember:: sdkKickParty::" + member.imid + " callIndex:" + currentCall.getHangupCause() + " msgContext:" + currentCall.getDebugInfo());
                // The phone number is passed only when StringUtils2 accepts it; otherwise an empty
                // string is sent.
                sdkCaller.sdkKickParty(currentCall.getHangupCause(), currentCall.getDebugInfo(), new UserInfo[]{new UserInfo(String.valueOf(member.imid), StringUtils2.isValidPhone(member.phoneNumber) ? member.phoneNumber : "")});
            }
        }
        callSender.sendMemberAction(action.getCallType().value(), action.getId(), action.getCid(), action.getRoomKey(), action.getAction(), action.getMembers());
        return 0;
    }

    /**
     * send status update
     *
     * @param status call state
     */
    public int reportStatus(CallStatus status) {
        LogUtil.voip("CallInteractor", "status:" + status.isConnected());
        VoiceDaemon.getInstance().removeWorkMessages(37);
        VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(37) {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoOff();
                }
            }
        }, 15 * 1000L);
        // Purpose is 4 when connected and 8 otherwise, with status -1.
        sendStatus(status.getCid(), status.getRoomKey(), -1, status.isConnected() ? 4 : 8);
        return 0;
    }

    public int hangupAndRecreate(Conference call, final GroupCallRequest request) {
        // The SDK hangup applies to currentCall, while the server hangup below uses the call
        // passed in.
        if (currentCall != null && currentCall.isUpgradeAvailable()) {
            sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
        }
        callSender.hangupCall(call.connType.value(), call.id, call.cid, call.sessionId, 1, false);
        // The new multi call is created 500 ms later on the daemon's work queue, not inline. The
        // method returns 0 before that runs.
        VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
            @Override
            public void run() {
                createMultiCall(request);
            }
        }, 500L);
        return 0;
    }

    /**
     * create a new call session with the next request id
     */
    CallSession createSession() {
        int seq;
        // The compare-and-set loop gives concurrent callers distinct values and wraps after
        // Integer.MAX_VALUE to 1, never to 0 or a negative. For example, at MAX_VALUE the session
        // gets MAX_VALUE and the next one gets 1.
        do {
            seq = requestSeq.get();
            int next = seq == Integer.MAX_VALUE ? 1 : seq + 1;
            if (requestSeq.compareAndSet(seq, next)) {
                break;
            }
        } while (true);

        CallSession call = new CallSession(seq);
        call.getCallReport().setSlotSource(1);
        // callConfig is static and shared. A default SlotState(0) is created on first use if none
        // was set.
        if (callConfig == null) {
            callConfig = new SlotState(0);
        }
        call.getCallReport().setSlotEntry(callConfig.getEntry());
        // State, flags and mode are copied only when the entry is 11; otherwise only the entry is
        // recorded.
        if (callConfig.getEntry() == 11) {
            call.getCallReport().setSlotState(callConfig.getState());
            call.getCallReport().setSlotFlags(callConfig.getFlags());
            call.getCallReport().setSlotMode(callConfig.getMode());
        }
        call.getCallReport().setStartTime(System.currentTimeMillis());
        return call;
    }

    void resetReady() {
        ready = true;
    }

    /**
     * create time out
     */
    public void onCreateTimeout() {
        LogUtil.voip("CallInteractor", "createTimeout");
        // Only a connecting or redirected session is marked disconnected, but the report fields
        // are set and the session is released whenever one exists.
        if (currentCall != null && CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
            currentCall.setDisconnectReason(7);
            currentCall.setState(CallSession.CallState.disconnected);

            listener.onMicClosed();
        }
        if (currentCall != null) {
            currentCall.getCallReport().setReasonCode(1);
            currentCall.getCallReport().setStatusCode(7);
            currentCall.getCallReport().setErrorMessage("create timeout");
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * add member timeout
     */
    public void onAddMemberTimeout() {
        LogUtil.voip("CallInteractor", "addMemberTimeout");
        if (currentCall != null && currentCall.getState() == CallSession.CallState.active) {
            currentCall.addJoinCount(3);

            listener.onCallEnded();
        }
    }

    /**
     * remote peer not accept join call
     */
    public void onRemoteNoJoinTimeout() {
        LogUtil.voip("CallInteractor", "remoteNoJoinTimeout");
        if (currentCall != null && CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
            // The SDK and server cancel are sent only when the session also counts as established.
            if (CallSession.CallState.isEstablished(currentCall.getState())) {
                boolean double_ = currentCall.isDouble();
                if (currentCall.isUpgradeAvailable()) {
                    // callState 3 selects a hangup; any other value selects a cancel.
                    if(callState == 3){
                        sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                    }else {
                        sdkCaller.sdkCancelCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                    }

                }
                callSender.cancelCall(double_ ? 1 : 0, currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(), 2);
            }
            // Topics are tracked only for multi-party calls, so two-party calls skip this.
            if (!currentCall.isDouble()) { //topic
                if (isTopicInCall(currentCall.getId())) { //topic in call
                    removeInCallTopic(currentCall.getId());
                }
            }
            // The reason code and message read the state before it is overwritten with
            // disconnected below, so this order must be kept.
            if (currentCall.getState() == CallSession.CallState.redirectedPstn) {
                currentCall.getCallReport().setReasonCode(9);
            } else {
                currentCall.getCallReport().setReasonCode(8);
            }
            currentCall.getCallReport().setStatusCode(8);
            currentCall.getCallReport().setErrorMessage(currentCall.getState() == CallSession.CallState.redirectedPstn ? "pstn no join" : "voip no join");
            currentCall.setDisconnectReason(8);
            currentCall.setState(CallSession.CallState.disconnected);
            listener.onMicClosed();
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * local not response to join
     */
    public void onLocalNoJoinTimeout() {
        LogUtil.voip("CallInteractor", "localNoJoinTimeout");
        // Acts only while still ringing incoming, so a call answered in the meantime is untouched.
        if (currentCall != null && currentCall.getState() == CallSession.CallState.incomingRinging) {
            if (currentCall.isUpgradeAvailable()) {
                sdkCaller.sdkRejectCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
            }
            boolean double_ = currentCall.isDouble();
            callSender.rejectCall(double_ ? 1 : 0, currentCall.getId(), currentCall.getCid(), 4, currentCall.getConfKey());
            if (!currentCall.isDouble()) { //topic
                if (isTopicInCall(currentCall.getId())) { //topic in call
                    removeInCallTopic(currentCall.getId());
                }
            }
            currentCall.setDisconnectReason(9);
            currentCall.setState(CallSession.CallState.disconnected);

            listener.onMicClosed();
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * no network timeout
     */
    public void onNoNetworkTimeout() {
        LogUtil.voip("CallInteractor", "noNetworkTimeout");
        if (currentCall != null && CallSession.CallState.isEstablished(currentCall.getState())) {
            clearInCallTopics();
            currentCall.setState(CallSession.CallState.disconnected);
            currentCall.setDisconnectReason(11);
            listener.onMicClosed();
            if (currentCall.isUpgradeAvailable()) {
                sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
            }
            currentCall.getCallReport().setReasonCode(10);
            currentCall.getCallReport().setStatusCode(11);
            currentCall.getCallReport().setErrorMessage("no network timeout");
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * join timeout
     */
    public void onJoinTimeout() {
        LogUtil.voip("CallInteractor", "joinTimeout");
        if (currentCall != null) {
            currentCall.setState(CallSession.CallState.disconnected);
            currentCall.setDisconnectReason(10);
            listener.onMicClosed();
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * clear batch queries and in-call topics
     */
    public synchronized void clearAll() {
        batchQueryCallbacks.clear();
        clearInCallTopics();
        listener.onRingStop();
    }

    /**
     * clear queries for result
     */
    public synchronized void resetQueries(Object context) {
        pendingResultCallbacks.clear();
        listener.onSdkError(context);
        // If the first branch matches, it sets the state to disconnected, so the second check
        // cannot match the same session again.
        if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
            currentCall.setState(CallSession.CallState.disconnected);
            currentCall.setDisconnectReason(11);

            listener.onMicClosed();
            releaseAfterDelay(currentCall);
        }

        if (currentCall != null && currentCall.getConfType() == CallSession.ConfType.multi && currentCall.getState() == CallSession.CallState.connecting) {
            currentCall.setState(CallSession.CallState.disconnected);
            currentCall.setDisconnectReason(11);
            listener.onMicClosed();
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * clear pending bg tasks
     */
    public void clearPending(Object context) {
        bgTasks.clear();
        listener.onSdkError(context);
    }

    /**
     * query member timeout
     */
    public synchronized void onQueryMemberTimeout(Object context) {
        LogUtil.voip("CallInteractor", "queryConfMemberTimeout");
        // Clears every pending member query, including ones whose own timeout has not yet fired.
        memberListeners.clear();
        listener.onSdkSuccess(context);
    }

    public List<ConferenceMember> getInCallMembers() {
        // Returns null both with no session and with an empty member list, never an empty list.
        if(currentCall == null ) return null ;
        List<ConferenceMember> members = currentCall.getMembers();
        if(members.size() > 0 ){
           return members ;
        }
        return null ;
    }

    /**
     * network status changed; -100 starts the no network timer
     */
    public void onNetworkStatusChanged(int networkStatus) {
        LogUtil.voip("CallInteractor", "onNetworkChanged: " + networkStatus);
        // -100 starts a 20 second timer. Any other status cancels all pending id 35 timers.
        if (networkStatus == -100) {
            VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(35) {
                @Override
                public void run() {
                    onNoNetworkTimeout();
                }
            }, 20000L);
        } else {
            VoiceDaemon.getInstance().removeWorkMessages(35);
        }
    }

    public void onMediaStopped(int errorType, int errorCode) {
        LogUtil.voip("CallInteractor", "onMediaStopped: "+errorType +":"+errorCode);

        String errMsg;
        clearInCallTopics();
        // An outgoing call still ringing is cancelled; anything else is hung up with a message
        // derived from errorCode.
        if (currentCall.getState() == CallSession.CallState.outgoingRinging) {
            cancelWithReason(currentCall.getSessionIndex(), 8, false);
        } else {
            errMsg = PhoneConstants.getMediaStopErrorMsg(errorCode);
            hangupWithError(currentCall.getSessionIndex(), 12, false, errorType, errMsg, false);
        }
        // Set last, so this is the reason left on the session after the cancel or hangup path
        // returns.
        currentCall.setDisconnectReason(75);
    }

    /**
     * pending incoming call info
     */
    @Nullable
    private ConferenceInfo pendingIncoming = null;

    /**
     * whether the topic is currently in call
     */
    public boolean isTopicInCall(long topicId) {
        LogUtil.voip("CallInteractor", "isTopicInCall");
        boolean result = false;
        // Matched by id with a linear scan rather than by set membership, since the set holds
        // Conference objects.
        for (Conference call : conferences) {
            if (call.id == topicId) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * check if pending incoming call
     */
    public boolean hasPendingIncoming() {
        return pendingIncoming != null;
    }

    /**
     * get pending call info
     */
    @Nullable
    public ConferenceInfo getPendingIncoming() {
        return pendingIncoming;
    }

    /**
     * clear pending
     */
    public void clearPendingIncoming() {
        if (pendingIncoming != null) {
            // onRingStart fires only when something was actually pending.
            listener.onRingStart();
            pendingIncoming = null;
        }
    }

    /**
     * refresh call info
     */
    void refreshUi(boolean duration) {
        notifyMembers(duration, null);
    }

    /**
     * refresh member list info
     */
    void refreshMembers(List<ConferenceMember> list) {
        notifyMembers(false, list);
    }

    public void notifyMembers(boolean duration, List<ConferenceMember> list) {
        // A two-party call refreshes members only while ringing outgoing, with the outgoing
        // member's mic not disabled and in mic state 1. Multi-party calls always refresh.
        if (currentCall != null && currentCall.getState() == CallSession.CallState.outgoingRinging && currentCall.getConfType() == CallSession.ConfType.doubleParty && !currentCall.getOutgoingMember().isMicDisabled() && currentCall.getOutgoingMember().getMicState() == 1) {
            listener.onMembersChanged(duration, list);
        } else if (currentCall != null && !currentCall.isDouble()) {
            listener.onMembersChanged(duration, list);
        }
    }

    public void syncIfJoined() {
        if (currentCall != null && currentCall.isDouble() && currentCall.isSelfMain()) {
            listener.onMuteAll();
        }
    }

    /**
     * list of topics in call
     */
    private final HashSet<Conference> conferences = new HashSet<>();

    /**
     * currently in call
     */
    CallSession currentCall;

    /**
     * clear topic
     */
    public void clearInCallTopics() {
        LogUtil.voip("CallInteractor", "clearInCallTopic");
        conferences.clear();
        listener.onConfLeft(true, 0);
    }

    /**
     * add topic
     */
    private void addInCallTopic(long topicId, long cid) {
        LogUtil.voip("CallInteractor", "addInCallTopic");
        // A duplicate topic id is not added again, but the listener is notified either way.
        for (Conference call : conferences) {
            if (call.id == topicId) {
                listener.onConfLeft(false, topicId);
                return;
            }
        }
        Conference call = new Conference();
        call.id = topicId;
        call.cid = cid;
        conferences.add(call);
        listener.onConfLeft(false, topicId);
    }

    /**
     * remove topic
     * @param topicId topic id
     */
    private void removeInCallTopic(long topicId) {
        LogUtil.voip("CallInteractor", "removeInCallTopic");
        Conference call = null;
        for (Conference c : conferences) {
            if (c.id == topicId) {
                call = c;
                break;
            }
        }
        // An unknown id removes nothing, yet the listener is still notified.
        if (call != null) {
            conferences.remove(call);
        }
        listener.onConfLeft(false, topicId);
    }

    /**
     * send status to server
     *
     * @param cid     group id
     * @param purpose purpose of this status update
     */
    private void sendStatus(long cid, String rawConfId, int status, int purpose) {
        LogUtil.voip("CallInteractor", "status");
        // Status is sent only while a session exists; the cid and conference key given are used as
        // passed.
        if (currentCall != null) {
            callSender.sendAbilityQuery(cid, rawConfId, status, purpose);
        }
    }

    /**
     * check if ready for accept call
     */
    public boolean isReady() {
        return ready;
    }

    public void onExitApp() {
        LogUtil.voip("CallInteractor", "exitApp");
        clearInCallTopics();
        if (currentCall != null) {
            // Connecting calls are cancelled, active calls hung up and ringing incoming calls
            // rejected; other states are left as they are.
            if (CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
                cancelWithReason(currentCall.getSessionIndex() , 1, true);

            } else if (currentCall.getState() == CallSession.CallState.active) {
                hangup(currentCall.getSessionIndex(), 1, true, false);
            } else if (currentCall.getState() == CallSession.CallState.incomingRinging) {
                CallResult result1 = new CallResult(currentCall.getConfType(), currentCall.getId(), currentCall.getCid(), currentCall.getSessionIndex(), 1 , true);
                rejectIncomingCall(result1);
            }
        }
    }

}
