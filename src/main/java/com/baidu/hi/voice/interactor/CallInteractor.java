package com.baidu.hi.voice.interactor;

import android.content.Context;
import android.os.SystemClock;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.callprotocol.CallProtocolChannel;
import com.baidu.hi.voice.callprotocol.ConferenceAction;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ConferenceUpdate2;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callprotocol.MemberListHolder;
import com.baidu.hi.voice.callprotocol.QueryIdAllocResponse;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.callrequest.PageQuery;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.ManageEntity;
import com.baidu.hi.voice.record.logic.CallRecordLogger;
import com.baidu.hi.voice.utils.ContactLookup;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.speech.spil.sdk.comm.CallStrategyType;
import com.baidu.speech.spil.sdk.comm.CalleeStrategyInfo;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import com.baidu.speech.spil.sdk.comm.UserInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CallInteractor implements SpeechSpilVoip.CallCallback {
    public static final HashSet<Long> activeRoomIds = new HashSet<>();
    public static SlotState callConfig;
    private final AtomicInteger requestSeq = new AtomicInteger(1);
    final Context mContext;
    final ListenerList<BgResultListener> bgTasks;
    CallProtocolChannel callSender;
    CallSession currentCall;
    ConferenceListener listener;
    SdkBridge sdkCaller;
    final ContactLookup memberCache;
    private boolean ready = true;
    private ConferenceInfo pendingIncoming = null;
    private final ConcurrentHashMap<Long, Integer> callIndexByRoom;//来电的callindex
    volatile int callState = -1;
    volatile int callStateReason = -1;
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);
    private final HashSet<Conference> conferences;
    final ListenerList<BatchQueryCallback> batchQueryCallbacks;
    //管理查询请求，在收到回复后删除对应
    final ListenerList<AckListener> memberListeners;
    //管理查询请求，在收到回复后删除对应
    final ListenerList<ResponseHandler> pendingResultCallbacks;
    final ListenerList<ContactQueryCallback> callbackQueue;
    private volatile int registState;
    private CountDownLatch calleeLatch;

    /**
     * setVoipService must run before callSender.setCallInteractor. Assigning the static
     * SpeechSpilVoip.callCallback routes SDK callbacks to the most recently constructed instance.
     */
    public CallInteractor(final Context context, final ConferenceListener lnr) {
        memberCache = MemberInfoProvider.getInstance();
        callIndexByRoom = new ConcurrentHashMap<>();
        conferences = new HashSet<>();
        batchQueryCallbacks = new ListenerList<>();
        memberListeners = new ListenerList<>();
        pendingResultCallbacks = new ListenerList<>();
        callbackQueue = new ListenerList<>();
        bgTasks = new ListenerList<>();
        mContext = context;
        setListener(lnr);
        setVoipService(CallProtocolChannel.getInstance());
        callSender.setCallInteractor(this);
        SpeechSpilVoip.callCallback = this;
    }

    @Override
    public void onRegistState(int reg) {
        // Every state is stored. Only state 2 is logged as a failure.
        registState = reg;
        if (reg == 2) {
            LogUtil.voipError("CallInteractor", "regState failed.");
        }
    }

    @Override
    public void onIncomingCall(int index, long roomId, String callerNum) {
        LogUtil.voip("CallInteractor", "onIncomingCall:" + index + "   " + roomId + " " + callerNum);
        // The index is stored before the latch is counted down, so a thread released by the latch
        // already finds it in callIndexByRoom.
        callIndexByRoom.put(roomId, index);
        if (calleeLatch != null) {
            calleeLatch.countDown();
        }
    }

    @Override
    public void onCallState(int callIndex, long roomId, int callState, int callStateReason) {
        LogUtil.voip("CallInteractor", "onCallState" + callIndex + " roomId: " + roomId
                + " callState:" + callState + " callStateReason: " + callStateReason);
        // The parameters shadow the volatile fields of the same names, so the fields are written
        // through this. The delayed task below depends on the field.
        this.callState = callState;
        this.callStateReason = callStateReason;
        // The hangup cause is overwritten with the callIndex of every state report for the current
        // room, not only with disconnect reports.
        if (currentCall != null && currentCall.getCid() == roomId) {
            currentCall.setHangupCause(callIndex);
        }

        if (currentCall != null && currentCall.getCid() == roomId
                && callState == 4 && currentCall.getState() != CallSession.CallState.disconnected) {
            LogUtil.voipError("CallInteractor", "onCallState" + callIndex + " roomId: " + roomId
                    + " callState:" + callState + " callStateReason: " + callStateReason
                    + " mCall.getState():" + currentCall.getState());
            // While connecting or redirecting, reasons 5 and 6 cancel with 8 and reasons 8, 10, 11
            // and 100 cancel with 1. Any other reason leaves the call as it is.
            if (CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
                switch (callStateReason) {
                    case 5:
                    case 6:
                        LogUtil.voipError("CallInteractor", "onCallState disconnected::cancel.");
                        cancelWithReason(currentCall.getSessionIndex(), 8, false);
                        break;
                    case 8:
                    case 10:
                    case 11:
                    case 100:
                        LogUtil.voipError("CallInteractor", "onCallState disconnected::cancel.");
                        cancelWithReason(currentCall.getSessionIndex(), 1, false);
                        break;
                }

            } else if (currentCall.getState() == CallSession.CallState.active) {
                // hang up only if the call is still disconnected after the delay
                VoiceDaemon.getInstance().sendDelayed(new VoiceThreadManager.MessageTask(53) {
                    @Override
                    public void run() {
                        // Inside this task the bare name callState would read the captured
                        // parameter, which is always 4 here, so the field is read through
                        // CallInteractor.this to see the latest state reported after the 2000 ms
                        // delay.
                        if (currentCall != null && currentCall.getCid() == roomId
                                && CallInteractor.this.callState == 4
                                && currentCall.getState() == CallSession.CallState.active) {
                            LogUtil.voipError("CallInteractor", "onCallState disconnected::hangup.");
                            hangup(currentCall.getSessionIndex(), 12, true, false);
                        }
                    }
                }, 2000L);


            } else if (currentCall.getState() == CallSession.CallState.incomingRinging) {

                // A ringing incoming call is closed through onCreateConferenceResponse only for
                // the reasons listed. Other reasons leave it ringing.
                switch (callStateReason) {
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 100:
                        LogUtil.voipError("CallInteractor", "onCallState disconnected::reject.");
                        onCreateConferenceResponse(new CallResult(
                                currentCall.getConfType(), currentCall.getId(),
                                currentCall.getCid(), currentCall.getSessionIndex(), 1, true));
                        break;
                }

            }
        }

    }

    @Override
    public void onPartyState(int callIndex, long roomId, String remoteUserName, int callStatusTo) {
        LogUtil.voip("CallInteractor", "onPartyState:: callIndex: " + callIndex + "roomId: " + roomId
                + "userName:" + remoteUserName + "callState:" + callStatusTo);
        if (currentCall != null && currentCall.getCid() == roomId) {
            currentCall.setHangupCause(callIndex);
        }

    }

    @Override
    public void onPrintLog(int i, String sTag, String str) {

        // Levels 6, 5 and 4 go to the error, warning and info SDK logs. Any other level goes to
        // the plain SDK log.
        switch (i) {
            case 6:
                LogUtil.voipSdkError("VOIP_SDK " + sTag, str);
                break;
            case 5:
                LogUtil.voipSdkWarning("VOIP_SDK " + sTag, str);
                break;
            case 4:
                LogUtil.voipSdkInfo("VOIP_SDK " + sTag, str);
                break;
            default:
                LogUtil.voipSdk("VOIP_SDK " + sTag, str);
                break;
        }

    }

    /**
     * @return Conferences
     */
    public HashSet<Conference> getConferences() {
        return conferences;
    }

    public void setListener(final ConferenceListener listener) {
        this.listener = listener;
    }

    public void setPartyController(final SdkBridge partyController) {
        this.sdkCaller = partyController;
    }

    public void setVoipService(final CallProtocolChannel voipService) {
        this.callSender = voipService;
    }

    /**
     * Always returns 0. The status query goes out only for isMore, and the result handler is
     * registered only when the user conference query returned a seq other than -1.
     */
    public int queryOfflineConfList(final PageQuery pageQuery) {
        LogUtil.voip("CallInteractor", "queryOfflineConfList");
        if (pageQuery.isMore()) {
            final MemberListHolder membership = new MemberListHolder(pageQuery.isMore());
            callSender.sendCallStatusQuery(pageQuery.getUid(), pageQuery.getTime(),
                    pageQuery.getIndex(), pageQuery.getLimit(), membership);
        }
        final int seq = queryUserConf();
        if (seq != -1) {
            final ResponseHandler userConfAction
                    = new BooleanResultCallback(seq, pageQuery.isMore());
            pendingResultCallbacks.add(userConfAction);
        }
        return 0;
    }

    public void onOfflineConfListFinished(final MemberListHolder membership) {
        LogUtil.voip("CallInteractor", "onQueryOfflineIncomingCallFinished");
        listener.onConfStatus(membership);
    }

    public synchronized void onManageResponse(
            final ConferenceAction mgrResult) {
        LogUtil.voip("CallInteractor", "onManageResponse:" + mgrResult.getAction());
        // Task 37 is cancelled before any early return, so even an ignored response stops that
        // pending timeout.
        VoiceDaemon.getInstance().cancelTask(37);
        // Responses for trans_pstn, and any response while no call exists, are ignored after the
        // timeout is cancelled.
        if (currentCall == null || "trans_pstn".equals(mgrResult.getAction())) {
            return;
        }
        // A response that is both started and finished is dropped with no error report and no
        // refresh.
        if (mgrResult.isStarted()) {
            if (mgrResult.isFinished()) {
                return;
            }
            if (listener != null) {
                listener.onErrorReport(mgrResult.getAction(), 1);
            }
        } else {
            // Only session types 56 and 70 report errors. Any other value goes straight to the
            // refresh check.
            final int callSeq = mgrResult.getSessionType();
            if (callSeq == 56) {
                // Only the first entity is read, so a type 56 response is expected to carry at
                // least one entity.
                final ManageEntity cResult = mgrResult.getManageEntities().get(0);
                // Code 2 ends the call and returns before the session refresh below.
                if (cResult.getCode() == 2) {
                    currentCall.setState(CallSession.CallState.disconnected);
                    if (listener != null) {
                        listener.onMicClosed();
                    }
                    release(currentCall.getSessionIndex());
                    return;
                }
                if (listener != null) {
                    listener.onErrorReport(mgrResult.getAction(), 2);
                }
            } else if (callSeq == 70) {
                if (listener != null) {
                    listener.onErrorReport(mgrResult.getAction(), 4);
                }
            }
        }
        // The session is refreshed only when the call is not isDouble, including after the error
        // reports above.
        if (!currentCall.isDouble()) {
            refreshSession();
        }
    }

    public synchronized void onManageNotify(
            final ConferenceUpdate2 mgrResult) {
        LogUtil.voip("CallInteractor", "onManageNotify:" + mgrResult.getAction());
        // A notification with a null or empty entity list is ignored, as is any notification
        // during an isDouble call.
        if (mgrResult.all() == null || mgrResult.all().isEmpty()) {
            return;
        }
        if (currentCall != null && currentCall.isDouble()) {
            return;
        }
        final String action = mgrResult.getAction();
        // An unknown action keeps type -1, matches no case, and still reaches the speaker
        // notification at the end.
        byte type = -1;
        switch (action) {
            case "remove_member":
                type = 0;
                break;
            case "cancel_add":
                type = 1;
                break;
            case "mute":
                type = 2;
                break;
            case "unmute":
                type = 3;
                break;
            case "trans_pstn":
                type = 4;
                break;
            default:
                break;
        }
        // Stays 0 when no call exists, so the removal record then gets an elapsed time of 0.
        long lastActiveTime = 0;
        switch (type) {
            case 0:
                for (final ManageEntity manageEntity : mgrResult.all()) {
                    //失败则继续
                    if (manageEntity.getCode() != 0) {
                        continue;
                    }
                    if (currentCall != null) {
                        currentCall.joinedUids.remove(manageEntity.getImid());
                    }

                    if (manageEntity.getImid() == memberCache.getLocalMember().imid) {
                        if (currentCall != null) {
                            lastActiveTime = SystemClock.elapsedRealtime() - currentCall.getLastActiveTime();
                        }
                        CallRecordLogger.processRemovedCallEvent(mgrResult, lastActiveTime);
                        LogUtil.voip("CallInteractor", "我被T了");
                        endCallLocally();
                        // This break leaves the entity loop, so entities after the local member's
                        // removal are not processed once the call has ended.
                        break;
                    } else {
                        if (currentCall != null) {
                            for (final ConferenceMember member : currentCall.getMembers()) {
                                if (member.imid == manageEntity.getImid()) {
                                    LogUtil.voip("CallInteractor", "别人被T了，我要改它的状态");
                                    // Removing from the list being iterated is only tolerable
                                    // because the break right after it ends the loop before the
                                    // iterator is used again.
                                    currentCall.getMembers().remove(member);
                                    LogUtil.d("CallInteractor", "onManageNotify::  mCall.getMultiMembersCount():" + currentCall.countOtherMembers());
                                    // When exactly one other member remains, the call is flagged
                                    // outgoing-pending and reported as connected. This happens
                                    // only when a listener is set.
                                    if (currentCall.countOtherMembers() == 1) {
                                        if (listener != null) {
                                            currentCall.setOutgoingPending(true);
                                            listener.onCallConnected();
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                if (currentCall != null) {

                    for (final ManageEntity manageEntity : mgrResult.all()) {
                        if (manageEntity.getCode() != 0) {
                            continue;
                        }
                        currentCall.joinedUids.remove(manageEntity.getImid());

                        // Being cancelled locally matters only while the call is still ringing. It
                        // then ends with disconnect reason 6 and is released after a delay rather
                        // than at once.
                        if (manageEntity.getImid() == memberCache.getLocalMember().imid) {
                            if (currentCall.getState() == CallSession.CallState.incomingRinging) {
                                LogUtil.voip("CallInteractor", "我被移除呼叫了，不能响铃了");
                                currentCall.setState(CallSession.CallState.disconnected);
                                currentCall.setDisconnectReason(6);
                                if (listener != null) {
                                    listener.onMicClosed();
                                }
                                releaseAfterDelay(currentCall);
                            }
                        } else {
                            for (final ConferenceMember member : currentCall.getMembers()) {
                                if (member.imid == manageEntity.getImid()) {
                                    LogUtil.voip("CallInteractor", "移除呼叫成功:" + manageEntity.getCode());

                                    if (manageEntity.getCode() == 0) {
                                        member.setMemberStatus(1000);
                                    } else if (manageEntity.getCode() == 4) {
                                        member.setMemberStatus(4);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // With no current call, a cancel_add notification only sets refreshPending.
                    refreshPending.set(true);
                }
                break;
            case 2:
                if (currentCall != null) {
                    for (final ManageEntity manageEntity : mgrResult.all()) {
                        // Codes 0 and 6 both count as applied for mute and unmute. Other codes are
                        // skipped.
                        if (manageEntity.getCode() != 0 && manageEntity.getCode() != 6) {
                            continue;
                        }

                        if (manageEntity.getImid() == memberCache.getLocalMember().imid) {
                            LogUtil.voip("CallInteractor", "我被主叫操作麦克风了:" + mgrResult.getAction());
                            if (listener != null) {
                                // The value depends on the action string, not the case, so mute
                                // gives 1 and unmute gives 100 in both branches.
                                listener.onMuteChanged(true, "mute".equals(mgrResult.getAction()) ? 1 : 100);
                            }
                        } else {
                            for (final ConferenceMember member : currentCall.getMembers()) {
                                if (member.imid == manageEntity.getImid()) {
                                    LogUtil.voip("CallInteractor", "别人麦克风状态变了:" + mgrResult.getAction());
                                    member.setMute("mute".equals(mgrResult.getAction()) ? 1 : 100);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                if (currentCall != null) {
                    for (final ManageEntity manageEntity : mgrResult.all()) {
                        if (manageEntity.getCode() != 0 && manageEntity.getCode() != 6) {
                            continue;
                        }

                        if (manageEntity.getImid() == memberCache.getLocalMember().imid) {
                            LogUtil.voip("CallInteractor", "我被主叫操作麦克风了:" + mgrResult.getAction());
                            if (listener != null) {
                                listener.onMuteChanged(true, "mute".equals(mgrResult.getAction()) ? 1 : 100);
                            }
                        } else {
                            for (final ConferenceMember member : currentCall.getMembers()) {
                                if (member.imid == manageEntity.getImid()) {
                                    LogUtil.voip("CallInteractor", "别人麦克风状态变了:" + mgrResult.getAction());
                                    member.setMute("mute".equals(mgrResult.getAction()) ? 1 : 100);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
                if (currentCall != null && mgrResult.all() != null) {
                    final List<ConferenceMember> callMembers = new ArrayList<>();
                    for (final ManageEntity manageEntity : mgrResult.all()) {
                        if (manageEntity.getCode() != 0) {
                            continue;
                        }
                        // There is no break here, so every member whose imid matches is updated
                        // and added to callMembers, once per matching entity.
                        for (final ConferenceMember member : currentCall.getMembers()) {
                            if (member.imid == manageEntity.getImid()) {
                                member.phoneType = manageEntity.getPhoneType();
                                member.phoneNumber = manageEntity.getPhone();
                                callMembers.add(member);
                            }
                        }
                    }
                    // The kick-and-add runs only for the local user's own transfer and only when
                    // the call allows an upgrade.
                    if (mgrResult.isSelf() && currentCall.isUpgradeAvailable()) {
                        final CallStrategyType[] strategyTypes = new CallStrategyType[1];
                        strategyTypes[0] = new CallStrategyType(3, 0);
                        final CalleeStrategyInfo[] calleeStrategyInfo = new CalleeStrategyInfo[1]; // 1 user
                        calleeStrategyInfo[0] = new CalleeStrategyInfo(strategyTypes, strategyTypes.length);
                        // kick each switched member and add it again with its phone
                        for (final ConferenceMember member : callMembers) {
                            final UserInfo[] userInfos = new UserInfo[1];
                            userInfos[0] = new UserInfo(String.valueOf(member.imid), member.phoneNumber);
                            // Each switched member is kicked before being added again with its
                            // phone number. Both calls use the same single-entry userInfos and the
                            // shared strategy array built above.
                            sdkCaller.sdkKickParty(this.currentCall.getHangupCause(),
                                    this.currentCall.getDebugInfo(), userInfos);
                            LogUtil.voip("CallInteractor", "sdkKickParty:userName" + userInfos[0].getUserName() + userInfos[0].getUserPhoneNum());
                            sdkCaller.sdkAddParty(this.currentCall.getHangupCause(), this.currentCall.getDebugInfo(),
                                    userInfos, calleeStrategyInfo, 1);
                            LogUtil.voip("CallInteractor", "sdkAddParty:userName" + userInfos[0].getUserName() + userInfos[0].getUserPhoneNum());
                        }
                    }

                }

                break;
        }
        // For multi calls, onSpeakerOn fires after every notification that gets past the early
        // returns, whatever its action.
        if (currentCall != null && listener != null && currentCall.getConfType() == CallSession.ConfType.multi) {
            listener.onSpeakerOn();
        }
    }

    /**
     * The state is set to disconnected before onMicClosed and release. onUnmuteAll fires even when
     * no call exists.
     */
    public void endCallLocally() {
        if (currentCall != null && listener != null) {
            listener.onVideoOn();
            currentCall.setState(CallSession.CallState.disconnected);
            listener.onMicClosed();
            release(currentCall.getSessionIndex());
        }
        if (listener != null) {
            listener.onUnmuteAll();
        }
    }

    public void queryOfflineConfState(final boolean more,
                                      final List<Conference> time,
                                      final List<Conference> limit) {
        LogUtil.voip("CallInteractor", "queryOfflineConfState");
        final int seq = batchQueryConfState(time);
        // The handler is registered after the query is sent. After 15000 ms clearAll runs whether
        // or not a response arrived.
        batchQueryCallbacks.add(new BatchConfStateHandler(seq, more, time, limit));
        VoiceDaemon.getInstance().sendDelayed(new VoiceThreadManager.MessageTask(36) {
            @Override
            public void run() {
                clearAll();
            }
        }, 15000L);


    }

    private int batchQueryConfState(final List<Conference> ids) {
        LogUtil.voip("CallInteractor", "batchQueryConfState");
        return callSender.queryConferences(ids);
    }

    private int startCallFromRequest(final PeerCallRequest pr,
                                     final int mute) {
        // An existing session is reused as it is. Only a missing one is created and reported
        // through onCallCancelled.
        if (currentCall == null) {
            ConferenceMember peer;
            // A zero opposite uid means the peer is built from the contact's phone number alone,
            // without a member lookup.
            if (pr.getOppositeUid() != 0) {
                peer = memberCache.findMember(pr.getOppositeUid());
                if (peer == null) {
                    final int contactSeq = queryContactByImid(pr.getOppositeUid());
                    final ContactQueryCallback queryCallback = new ImidUserHandler(contactSeq, pr.getOppositeUid());
                    callbackQueue.add(queryCallback);
                    // After 3000 ms the whole callbackQueue is cleared and onSdkError is reported
                    // whether or not the contact query was answered. No session is created on this
                    // path, and -1 is returned.
                    VoiceDaemon.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callbackQueue.clear();
                            listener.onSdkError(queryCallback);
                        }
                    }, 3000L);
                    return -1;
                }
            } else {
                peer = new ConferenceMember();
                peer.phoneNumber = pr.getContact().getPhone();
            }
            resetReady();
            currentCall = createSession();
            currentCall.setConfType(CallSession.ConfType.doubleParty);
            currentCall.setOutgoingMember(peer);
            currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
            currentCall.setConfName(pr.getNote());
            listener.onCallCancelled(currentCall);
        }
        // Any mute value other than 1 moves the session to networkProbing. Either way, the user
        // conference query is sent and its seq returned.
        if (mute != 1) {
            currentCall.setState(CallSession.CallState.networkProbing);
            listener.onMicClosed();
        }
        LogUtil.voip("CallInteractor", "queryUsrConf and networkProbe");
        return queryUserConf();
    }

    private int prepareConfCall(final int mute) {
        if (currentCall == null) {
            resetReady();
            currentCall = createSession();
            currentCall.setConfType(CallSession.ConfType.multi);
            listener.onCallCancelled(currentCall);
        }
        if (mute != 1) {
            currentCall.setState(CallSession.CallState.networkProbing);
            listener.onMicClosed();
        }
        LogUtil.voip("CallInteractor", "queryUsrConf and networkProbe");
        return queryUserConf();
    }

    int queryUserConf() {
        LogUtil.voip("CallInteractor", "queryUsrConf");
        return callSender.queryUserConference();
    }

    public int queryConfMember(final CallSession.ConfType confType,
                               final long adder,
                               final long last_time,
                               final String confType1,
                               final int confState,
                               final int count,
                               final long laster) {
        LogUtil.voip("CallInteractor", "queryConfMember");
        // doubleParty is sent as 1, and every other type as 0.
        final int ct = confType == CallSession.ConfType.doubleParty ? 1 : 0;
        return callSender.updateConference(ct, adder, last_time, confType1, confState, count, laster);
    }

    public int transfer(final long peerId,
                        long confId,
                        final long sid,
                        final String sname) {
        LogUtil.voip("CallInteractor", "transfer");
        // Returns 3 without sending anything while a call exists, and 0 once the transfer is sent.
        if (currentCall != null) {
            return 3;
        }
        callSender.transferCall(peerId, confId, sid, sname);
        return 0;
    }

    /**
     * Arms a 3000 ms task with id 40. A handler cancels it when a response with its seq arrives;
     * otherwise resetQueries runs with this handler.
     */
    void resetQueryDelayed(final ResponseHandler response) {
        VoiceDaemon.getInstance().sendDelayed(new VoiceThreadManager.MessageTask(40) {
            @Override
            public void run() {
                resetQueries(response);
            }
        }, 3000L);
    }

    /**
     * Pairs a pending request with the seq returned when it was sent. Responses are matched by
     * exact equality.
     */
    private class SeqRequest {
        final int seq;

        SeqRequest(final int seq) {
            this.seq = seq;
        }

        boolean matchesSeq(final int ack) {
            return seq == ack;
        }
    }

    private interface AckListener {
        void onMemberResult(ConferenceState3 mgrResult);
    }

    private interface ContactQueryCallback {
        void onContactResult(ContactListResponse response);
    }

    private interface BatchQueryCallback {
        void onConfStateResult(ConferenceListResponse response);
    }

    public class CallEndListener extends SeqRequest implements AckListener {
        private final long cid;

        CallEndListener(final int seq, final long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(final ConferenceState3 mgrResult) {
            // A response with another seq is only logged. This listener stays in memberListeners
            // and waits for its own seq.
            if (!matchesSeq(mgrResult.seq)) {
                LogUtil.voipError("CallInteractor", mgrResult.seq + "---" + seq);
                return;
            }
            // The listener removes itself and cancels task 38 before notifying, and only reports
            // the update when the result is muted.
            memberListeners.remove(this);
            VoiceDaemon.getInstance().cancelTask(38);
            if (mgrResult.isMuted()) {
                listener.onMemberUpdate(cid, mgrResult);
            }

        }
    }

    public class CallRequestHandler extends ResponseHandler {
        private final PeerCallRequest request;

        CallRequestHandler(final int seq, final PeerCallRequest callRequest) {
            super(seq);
            this.request = callRequest;
        }

        @Override
        public void onResponse(final ConferenceQuery actionResult) {
            if (!matchesSeq(actionResult.seq)) {
                LogUtil.voipError("CallInteractor", actionResult.seq + "---" + seq);
                return;
            }
            // Task 40 is the timeout scheduled by resetQueryDelayed. Cancelling it here keeps
            // resetQueries from running for a request that was answered.
            VoiceDaemon.getInstance().cancelTask(40);
            listener.onOutgoingCall(actionResult, request);
            pendingResultCallbacks.remove(this);
        }
    }

    private interface BgResultListener {
        void onAck(QueryIdAllocResponse result);
    }

    private abstract class ResponseHandler extends SeqRequest {
        ResponseHandler(final int seq) {
            super(seq);
        }

        protected abstract void onResponse(ConferenceQuery actionResult);
    }

    protected class BooleanResultCallback extends ResponseHandler {
        private final boolean flagValue;

        BooleanResultCallback(final int seq,
                              final boolean member) {
            super(seq);
            this.flagValue = member;
        }

        @Override
        protected void onResponse(final ConferenceQuery actionResult) {
            if (!matchesSeq(actionResult.seq)) {
                LogUtil.voipError("CallInteractor", actionResult.seq + "---" + seq);
                return;
            }
            VoiceDaemon.getInstance().cancelTask(40);
            // The flag given at construction is passed through unchanged, and the handler removes
            // itself only after notifying.
            listener.onCallFlag(actionResult, flagValue);
            pendingResultCallbacks.remove(this);
        }
    }

}
