/*
 * Drives client-side voice calls around one current CallSession: outgoing peer and multi calls,
 * incoming invitations, joins, member actions and endings. Requests go to the server through
 * CallProtocolChannel and to the media SDK through SdkBridge or static SpeechSpilVoip calls, and
 * the SDK answers through the CallCallback methods. A request that awaits a reply registers a
 * SeqRequest in a ListenerList; each reply is offered to the whole list, and only the handler with
 * the matching seq acts. Timeouts are numbered VoiceDaemon MessageTasks, removed by id when the
 * awaited event comes. Results reach the UI through the ConferenceListener.
 */
package com.baidu.hi.voice.interactor;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.cache.ContactCache;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.report.VoipNotifyReport;
import com.baidu.hi.voice.call.VoiceController;
import com.baidu.hi.voice.callprotocol.AbilityHolder;
import com.baidu.hi.voice.callprotocol.CallProtocolChannel;
import com.baidu.hi.voice.callprotocol.ConferenceAction;
import com.baidu.hi.voice.callprotocol.ConferenceCallInfo;
import com.baidu.hi.voice.callprotocol.ConferenceDetail;
import com.baidu.hi.voice.callprotocol.ConferenceEvent;
import com.baidu.hi.voice.callprotocol.ConferenceFlags2;
import com.baidu.hi.voice.callprotocol.ConferenceFlags;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceRelay;
import com.baidu.hi.voice.callprotocol.ConferenceSession;
import com.baidu.hi.voice.callprotocol.ConferenceState2;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ConferenceState;
import com.baidu.hi.voice.callprotocol.ConferenceUpdate2;
import com.baidu.hi.voice.callprotocol.ConferenceUpdate;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callprotocol.MemberListHolder;
import com.baidu.hi.voice.callprotocol.QueryIdAllocResponse;
import com.baidu.hi.voice.callprotocol.RejectNotify;
import com.baidu.hi.voice.callprotocol.SeqFlagHolder;
import com.baidu.hi.voice.callprotocol.SessionHolder;
import com.baidu.hi.voice.callprotocol.StatusNotify;
import com.baidu.hi.voice.callrequest.CallInfo;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.MeetingCallRequest;
import com.baidu.hi.voice.callrequest.PageQuery;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.callrequest.PhoneContact;
import com.baidu.hi.voice.entities.CallSession.CallDirection;
import com.baidu.hi.voice.entities.CallSession.CallState;
import com.baidu.hi.voice.entities.CallSession.ConfType;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.IdAllocEntry;
import com.baidu.hi.voice.entities.ManageEntity;
import com.baidu.hi.voice.entities.RegisterInfo;
import com.baidu.hi.voice.record.logic.CallRecordLogger;
import com.baidu.hi.voice.utils.ContactLookup;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.kx.util.UtilPinyin;
import com.baidu.speech.spil.sdk.comm.CallStrategyType;
import com.baidu.speech.spil.sdk.comm.CalleeStrategyInfo;
import com.baidu.speech.spil.sdk.comm.PhoneConstants;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import com.baidu.speech.spil.sdk.comm.SpilVoiceModule;
import com.baidu.speech.spil.sdk.comm.UserInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CallInteractor implements SpeechSpilVoip.CallCallback {
    /**
     * Static set of cids whose reject carried reason 4. onRejectNotify adds one when the local
     * user rejected, and onRejectedByOtherClient adds one as well. Being static, the set is shared
     * by every instance, and nothing in this class removes entries from it.
     */
    public static final HashSet<Long> activeRoomIds = new HashSet<>();

    /**
     * Static slot settings that createSession copies into the call report. createSession creates a
     * SlotState(0) when it is null, createConferenceNotify installs SlotState(30) before it builds
     * the incoming session, and release sets it back to null when it clears the session.
     */
    public static SlotState callConfig;

    /**
     * Source of session indexes. createSession hands out its current value and advances it
     * atomically, wrapping from Integer.MAX_VALUE to 1, so every index it gives is positive.
     */
    private final AtomicInteger requestSeq = new AtomicInteger(1);

    /**
     * Android context, used only to read the payload codec through Conference.getPayloadCodec.
     */
    final Context mContext;

    /**
     * Handlers waiting for a QueryIdAllocResponse, the reply that maps phone numbers to user ids.
     * requestDoubleConf, requestMultiConf and onCallRequest add entries. A matching handler
     * removes itself, and the 3 s task 48 that each request posts clears the whole list through
     * clearPending.
     */
    final ListenerList<BgResultListener> bgTasks;

    /**
     * Protocol channel to the server. The constructor fills it with the CallProtocolChannel
     * singleton and registers this interactor back on it.
     */
    CallProtocolChannel callSender;

    /**
     * The one call this interactor manages, or null when idle. The start, join and incoming paths
     * build it through createSession or reuse one that is already present. Only release sets it to
     * null, and only when the released index matches its own.
     */
    CallSession currentCall;

    /**
     * Receiver of every UI-facing event. The constructor sets it, and setListener can replace it
     * later.
     */
    ConferenceListener listener;

    /**
     * Bridge to the media SDK for per-call join, accept, reject, cancel, kick, add and hang up.
     * The constructor leaves it null, and setPartyController supplies it. Calls through it happen
     * where the session's isUpgradeAvailable() is true, except in release, which tests the field
     * for null instead.
     */
    SdkBridge sdkCaller;

    /**
     * Member lookup from the MemberInfoProvider singleton: cached members by imid, the local
     * user's member, cache updates and topic titles.
     */
    final ContactLookup memberCache;

    /**
     * Readiness flag that isReady exposes. resetReady sets it whenever a new session is created,
     * and a ready create response sets it again. A create error with any code other than 52 clears
     * it.
     */
    private boolean ready = true;

    /**
     * A second invitation that arrived while another call was in progress. Only one is held at a
     * time; while it is set, a further invitation is rejected with retry count 3.
     * acceptAnotherIncomingCall turns it into the current call, and clearPendingIncoming drops it
     * and tells the listener.
     */
    private ConferenceInfo pendingIncoming = null;

    /**
     * SDK call index per room cid, written by onIncomingCall. The incoming and accept paths look
     * up their cid here and wait on calleeLatch when it is missing. release removes the entry of
     * the session it clears.
     */
    private final ConcurrentHashMap<Long, Integer> callIndexByRoom;//来电的callindex

    /**
     * Last call state the SDK reported through onCallState, or -1 when there is none; release
     * resets it. State 4 for the current room starts the disconnect handling, and state 3 makes
     * the cancel paths send an SDK hang up instead of an SDK cancel. It is volatile, so the
     * delayed task in onCallState sees the latest write when it reads it again.
     */
    volatile int callState = -1;

    /**
     * Reason the SDK sent with callState in the same onCallState call.
     */
    volatile int callStateReason = -1;

    /**
     * Set when a cancel_add notify arrives while no call exists. The next onAddMemberNotify that
     * finds no call consumes it and drops that notify. release clears it.
     */
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);

    /**
     * In-call topics: small Conference entries that hold the id and cid of multi calls in
     * progress. Lookups scan the set by id, and addInCallTopic checks the id before adding. Every
     * add, remove or clear is reported through listener.onConfLeft.
     */
    private final HashSet<Conference> conferences;

    /**
     * Handlers for ConferenceListResponse replies to batch state queries. This list and the three
     * after it (member-query, user-conference and contact-query handlers) work the same way: a
     * request adds a SeqRequest, each reply goes to every entry, and only the entry whose seq
     * matches acts and removes itself. The timeout posted with a request clears the whole list.
     */
    final ListenerList<BatchQueryCallback> batchQueryCallbacks;

    //管理查询请求，在收到回复后删除对应
    final ListenerList<AckListener> memberListeners;

    //管理查询请求，在收到回复后删除对应
    final ListenerList<ResponseHandler> pendingResultCallbacks;

    /**
     * Handlers for ContactListResponse replies. Most entries come with a 3 s runnable that clears
     * the whole queue and passes the handler to listener.onSdkError. The ContactPresenceHandler
     * entries are added without one.
     */
    final ListenerList<ContactQueryCallback> callbackQueue;

    /**
     * SDK account registration state from onRegistState. The value 2 is logged as a failure. With
     * that value, createDoubleConf and createMultiConf end the new call with disconnect reason 74
     * instead of sending the create request.
     */
    private volatile int registState;

    /**
     * Latch that an incoming or accept path creates when onIncomingCall has not yet reported its
     * call index; onIncomingCall counts it down. Only one waiter is tracked at a time, and the
     * waiter sets the field back to null after its wait.
     */
    private CountDownLatch calleeLatch;

    /**
     * Builds the collections first, then wires this interactor into its collaborators.
     * setVoipService must run before callSender.setCallInteractor, because that call uses the
     * field it fills. The SDK callback is registered last, after every field it can touch has been
     * assigned.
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

    /**
     * Keeps the latest registration state, which the create paths check before they send a create
     * request.
     */
    @Override
    public void onRegistState(int reg) {
        registState = reg;
        if (reg == 2) {
            LogUtil.voipError("CallInteractor", "regState failed.");
        }
    }

    /**
     * Records the SDK call index of an incoming room and wakes any thread waiting in
     * createConferenceNotify, addMemberNotify or acceptAnotherIncomingCall. This method is not
     * synchronized, so it can run while one of those synchronized waiters holds the interactor's
     * lock.
     */
    @Override
    public void onIncomingCall(int index, long roomId, String callerNum) {
        LogUtil.voip("CallInteractor", "onIncomingCall:" + index + "   " + roomId + " " + callerNum);
        // The index is stored before the countdown, so a waiter that wakes and looks up its cid
        // finds it.
        callIndexByRoom.put(roomId, index);
        if (calleeLatch != null) {
            calleeLatch.countDown();
        }
    }

    /**
     * Handles SDK call state changes. Every call records the state and the reason. Only state 4
     * for the current room, while the session is not already disconnected, ends the call, along a
     * path chosen by the session state.
     */
    @Override
    public void onCallState(int callIndex, long roomId, int callState, int callStateReason) {
        LogUtil.voip("CallInteractor", "onCallState" + callIndex + " roomId: " + roomId
                + " callState:" + callState + " callStateReason: " + callStateReason);
        this.callState = callState;
        this.callStateReason = callStateReason;
        // The SDK index is stored on the session through setHangupCause, and later SDK calls pass
        // getHangupCause() back as that index.
        if (currentCall != null && currentCall.getCid() == roomId) {
            currentCall.setHangupCause(callIndex);
        }

        if (currentCall != null && currentCall.getCid() == roomId
                && callState == 4 && currentCall.getState() != CallSession.CallState.disconnected) {
            LogUtil.voipError("CallInteractor", "onCallState" + callIndex + " roomId: " + roomId
                    + " callState:" + callState + " callStateReason: " + callStateReason
                    + " mCall.getState():" + currentCall.getState());
            // While the call is still connecting or redirecting, reasons 5 and 6 cancel it with
            // reason 8 (disconnect reason 12, report "media stop"). Reasons 8, 10, 11 and 100
            // cancel it with reason 1 (disconnect reason 5, "local canceled"). Both release after
            // the usual delay, and any other reason leaves the call as it is.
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
                VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(53) {
                    @Override
                    public void run() {
                        // The task checks the session, the volatile callState and the active state
                        // again, because a new SDK state may arrive within the 2 s. Task 53 is one
                        // of the ids cancelTimers removes, so a release in the meantime drops the
                        // task too.
                        if (currentCall != null && currentCall.getCid() == roomId
                                && CallInteractor.this.callState == 4
                                && currentCall.getState() == CallSession.CallState.active) {
                            LogUtil.voipError("CallInteractor", "onCallState disconnected::hangup.");
                            // Hang-up reason 12 maps to disconnect reason 12 and releases the
                            // session at once.
                            hangup(currentCall.getSessionIndex(), 12, true, false);
                        }
                    }
                }, 2000L);

            } else if (currentCall.getState() == CallSession.CallState.incomingRinging) {

                // A ringing incoming call is closed through rejectCall only for
                // the reasons listed. Other reasons leave it ringing.
                switch (callStateReason) {
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 100:
                        LogUtil.voipError("CallInteractor", "onCallState disconnected::reject.");
                        // The CallResult carries the session index, so rejectCall's index check
                        // passes, and true, so the session is released at once rather than after
                        // the delay.
                        rejectCall(new CallResult(
                                currentCall.getConfType(), currentCall.getId(),
                                currentCall.getCid(), currentCall.getSessionIndex(), 1, true));
                        break;
                }

            }
        }

    }

    /**
     * Only records the SDK call index for the current room; the party state itself is logged and
     * not acted on.
     */
    @Override
    public void onPartyState(int callIndex, long roomId, String remoteUserName, int callStatusTo) {
        LogUtil.voip("CallInteractor", "onPartyState:: callIndex: " + callIndex + "roomId: " + roomId
                + "userName:" + remoteUserName + "callState:" + callStatusTo);
        if (currentCall != null && currentCall.getCid() == roomId) {
            currentCall.setHangupCause(callIndex);
        }

    }

    /**
     * Routes SDK log lines by level: 6 goes to the error logger, 5 to warning, 4 to info and any
     * other level to the plain SDK logger. Each tag is prefixed with "VOIP_SDK ".
     */
    @Override
    public void onPrintLog(int level, String tag, String msg) {

        switch (level) {
            case 6:
                LogUtil.voipSdkError("VOIP_SDK " + tag, msg);
                break;
            case 5:
                LogUtil.voipSdkWarning("VOIP_SDK " + tag, msg);
                break;
            case 4:
                LogUtil.voipSdkInfo("VOIP_SDK " + tag, msg);
                break;
            default:
                LogUtil.voipSdk("VOIP_SDK " + tag, msg);
                break;
        }

    }

    /**
     * @return Conferences
     */
    public HashSet<Conference> getConferences() {
        // Returns the set itself, not a copy, so a caller's changes are seen by isTopicInCall and
        // the topic helpers.
        return conferences;
    }

    public void setListener(final ConferenceListener listener) {
        this.listener = listener;
    }

    /**
     * Supplies the SDK bridge. Paths that reach the SDK while upgrade is available need it set
     * first.
     */
    public void setPartyController(final SdkBridge partyController) {
        this.sdkCaller = partyController;
    }

    /**
     * Replaces the protocol channel; the constructor uses it to install the singleton.
     */
    public void setVoipService(final CallProtocolChannel voipService) {
        this.callSender = voipService;
    }

    /**
     * Starts the offline conference list query. When more pages are wanted, a call status query
     * with a MemberListHolder goes out first. A user-conference query always follows, and its
     * reply reaches listener.onCallFlag through BooleanResultCallback. The method returns 0 in
     * every case.
     */
    public int queryOfflineConfList(final PageQuery pageQuery) {
        LogUtil.voip("CallInteractor", "queryOfflineConfList");
        if (pageQuery.isMore()) {
            final MemberListHolder membership = new MemberListHolder(pageQuery.isMore());
            callSender.sendCallStatusQuery(pageQuery.getUid(), pageQuery.getTime(),
                    pageQuery.getIndex(), pageQuery.getLimit(), membership);
        }
        final int seq = queryUserConf();
        // A seq of -1 from queryUserConf registers no handler, so no reply for it is forwarded.
        if (seq != -1) {
            final ResponseHandler userConfAction
                    = new BooleanResultCallback(seq, pageQuery.isMore());
            pendingResultCallbacks.add(userConfAction);
        }
        return 0;
    }

    /**
     * Forwards the gathered membership to listener.onConfStatus.
     */
    public void onOfflineConfListFinished(final MemberListHolder membership) {
        LogUtil.voip("CallInteractor", "onQueryOfflineIncomingCallFinished");
        listener.onConfStatus(membership);
    }

    /**
     * Handles the server's answer to a member action such as mute or remove. It first drops task
     * 37, the timer that manageMember and reportStatus start. An answer with no current call, or
     * one for trans_pstn, stops there. Errors reach listener.onErrorReport with code 1, 2 or 4,
     * and multi calls end with a member refresh.
     */
    public synchronized void onManageResponse(
            final ConferenceAction mgrResult) {
        LogUtil.voip("CallInteractor", "onManageResponse:" + mgrResult.getAction());
        VoiceDaemon.getInstance().removeWorkMessages(37);
        if (currentCall == null || "trans_pstn".equals(mgrResult.getAction())) {
            return;
        }
        // A started action that is not finished reports error code 1. A finished one returns
        // without a refresh.
        if (mgrResult.isStarted()) {
            if (mgrResult.isFinished()) {
                return;
            }
            if (listener != null) {
                listener.onErrorReport(mgrResult.getAction(), 1);
            }
        } else {
            // Session type 56 whose first entity has code 2 ends the call at once; any other
            // type-56 answer reports code 2. Type 70 reports code 4. Other session types report
            // nothing and go on to the refresh.
            final int callSeq = mgrResult.getSessionType();
            if (callSeq == 56) {
                final ManageEntity cResult = mgrResult.getManageEntities().get(0);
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
        // Peer calls skip the refresh. refreshInCallMember queries the member list with a 3 s
        // timeout.
        if (!currentCall.isDouble()) {
            refreshInCallMember();
        }
    }

    /**
     * Applies a member action pushed by the server. Notifies with no entities are dropped, and so
     * is every notify during a peer call. The action string picks a case, and entities whose code
     * is not accepted are skipped one by one. A multi call still present afterwards gets
     * listener.onSpeakerOn, even after an unknown action.
     */
    public synchronized void onManageNotify(
            final ConferenceUpdate2 mgrResult) {
        LogUtil.voip("CallInteractor", "onManageNotify:" + mgrResult.getAction());
        if (mgrResult.getManageEntities() == null || mgrResult.getManageEntities().isEmpty()) {
            return;
        }
        if (currentCall != null && currentCall.isDouble()) {
            return;
        }
        final String action = mgrResult.getAction();
        // Unknown actions keep type -1, which matches no case below.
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
        // Time since the session was last active, passed to the call record when the local user is
        // removed. It stays 0 when there is no session.
        long lastActiveTime = 0;
        switch (type) {
            // remove_member: each removed member is first taken out of joinedUids.
            case 0:
                for (final ManageEntity manageEntity : mgrResult.getManageEntities()) {
                    //失败则继续
                    if (manageEntity.getCode() != 0) {
                        continue;
                    }
                    if (currentCall != null) {
                        currentCall.joinedUids.remove(manageEntity.getImid());
                    }

                    // Removal of the local user ends the call through endCallLocally. The break
                    // then leaves the entity loop, because the session has been released.
                    if (manageEntity.getImid() == memberCache.getLocalMember().imid) {
                        if (currentCall != null) {
                            // Example: an elapsedRealtime of 50,000 ms and a last active time of
                            // 20,000 ms give 30,000 ms.
                            lastActiveTime = SystemClock.elapsedRealtime() - currentCall.getLastActiveTime();
                        }
                        CallRecordLogger.processRemovedCallEvent(mgrResult, lastActiveTime);
                        LogUtil.voip("CallInteractor", "我被T了");
                        endCallLocally();
                        break;
                    } else {
                        if (currentCall != null) {
                            for (final ConferenceMember member : currentCall.getMembers()) {
                                if (member.imid == manageEntity.getImid()) {
                                    LogUtil.voip("CallInteractor", "别人被T了，我要改它的状态");
                                    // The break straight after remove keeps the for-each iterator
                                    // from stepping on over the changed list.
                                    currentCall.getMembers().remove(member);
                                    LogUtil.d("CallInteractor", "onManageNotify::  mCall.getMultiMembersCount():" + currentCall.countOtherMembers());
                                    // When one other member is left, the call is marked
                                    // outgoing-pending and listener.onCallConnected is called,
                                    // provided a listener is set.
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
            // cancel_add: an invitation was withdrawn. With no session, refreshPending is set, so
            // the next member notify that finds no session is ignored.
            case 1:
                if (currentCall != null) {

                    for (final ManageEntity manageEntity : mgrResult.getManageEntities()) {
                        if (manageEntity.getCode() != 0) {
                            continue;
                        }
                        currentCall.joinedUids.remove(manageEntity.getImid());

                        if (manageEntity.getImid() == memberCache.getLocalMember().imid) {
                            // If the withdrawn invitee is the local user and the call is still
                            // ringing, the call ends with disconnect reason 6 and is released
                            // after the delay. In any other state nothing changes.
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
                                        // Entities that reach this point have code 0, so the
                                        // matched member gets status 1000.
                                        member.setStatus(1000);
                                    } else if (manageEntity.getCode() == 4) {
                                        member.setStatus(4);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    refreshPending.set(true);
                }
                break;
            // mute: the accepted codes are 0 and 6. The local user's change goes to
            // listener.onMuteChanged and another member's change to that member's mute field, both
            // as 1 for mute and 100 otherwise. In this case the action is always mute, so the
            // value is 1.
            case 2:
                if (currentCall != null) {
                    for (final ManageEntity manageEntity : mgrResult.getManageEntities()) {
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
            // unmute: same handling as mute. Because the action here is unmute, the ternary gives
            // 100.
            case 3:
                if (currentCall != null) {
                    for (final ManageEntity manageEntity : mgrResult.getManageEntities()) {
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
            // trans_pstn: each successful entity copies its phone type and number onto the
            // matching session member, and those members are gathered for the re-dial below.
            case 4:
                if (currentCall != null && mgrResult.getManageEntities() != null) {
                    final List<ConferenceMember> callMembers = new ArrayList<>();
                    for (final ManageEntity manageEntity : mgrResult.getManageEntities()) {
                        if (manageEntity.getCode() != 0) {
                            continue;
                        }
                        for (final ConferenceMember member : currentCall.getMembers()) {
                            if (member.imid == manageEntity.getImid()) {
                                member.phoneType = manageEntity.getPhoneType();
                                member.phoneNumber = manageEntity.getPhone();
                                callMembers.add(member);
                            }
                        }
                    }
                    // Only when the notify is the local user's own switch and the SDK path is
                    // available, each switched member is kicked from the SDK party and added back
                    // with its phone number.
                    if (mgrResult.isSelf() && currentCall.isUpgradeAvailable()) {
                        final CallStrategyType[] strategyTypes = new CallStrategyType[1];
                        // One strategy of type 3 with 0 is shared by every member added in this
                        // loop. The count is 1 because each add carries one user.
                        strategyTypes[0] = new CallStrategyType(3, 0);
                        final CalleeStrategyInfo[] calleeStrategyInfo = new CalleeStrategyInfo[1]; // 1 user
                        calleeStrategyInfo[0] = new CalleeStrategyInfo(strategyTypes, strategyTypes.length);
                        // kick each switched member and add it again with its phone
                        for (final ConferenceMember member : callMembers) {
                            final UserInfo[] userInfos = new UserInfo[1];
                            userInfos[0] = new UserInfo(String.valueOf(member.imid), member.phoneNumber);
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
        // Reached after every case except the one where the session was released.
        if (currentCall != null && listener != null && currentCall.getConfType() == CallSession.ConfType.multi) {
            listener.onSpeakerOn();
        }
    }

    /**
     * Ends the current call on this device without sending a protocol hangup. The listener gets
     * onVideoOn, the session is marked disconnected and it is released at once.
     * listener.onUnmuteAll follows even when there was no session.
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

    /**
     * Queries the state of the listed conferences in one batch request. The first list is sent,
     * and the reply later updates its entries in place. The second list and the flag are only
     * handed on to listener.onConfListChanged. Task 36 calls clearAll after 15 s unless the
     * matching reply removes it.
     */
    public void queryOfflineConfState(final boolean more,
                                      final List<Conference> time,
                                      final List<Conference> limit) {
        LogUtil.voip("CallInteractor", "queryOfflineConfState");
        final int seq = batchQueryConfState(time);
        batchQueryCallbacks.add(new BatchConfStateHandler(seq, more, time, limit));
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(36) {
            @Override
            public void run() {
                clearAll();
            }
        }, 15000L);

    }

    /**
     * Returns the seq that the channel assigned to the batch query.
     */
    private int batchQueryConfState(final List<Conference> ids) {
        LogUtil.voip("CallInteractor", "batchQueryConfState");
        return callSender.queryConferences(ids);
    }

    /**
     * Prepares an outgoing peer call and sends the user-conference query that comes before placing
     * it. With no current session, one is built for the callee: a cached member found by uid, or a
     * bare member carrying only the phone number when the request has no uid. An uncached uid
     * starts a contact query instead and returns -1; ImidUserHandler then builds the session
     * itself.
     */
    private int startCallFromRequest(final PeerCallRequest pr,
                                     final int mute) {
        if (currentCall == null) {
            ConferenceMember peer;
            if (pr.getOppositeUid() != 0) {
                peer = memberCache.findMember(pr.getOppositeUid());
                if (peer == null) {
                    final int contactSeq = contactQueryByImid(pr.getOppositeUid());
                    final ContactQueryCallback queryCallback = new ImidUserHandler(contactSeq, pr.getOppositeUid());
                    callbackQueue.add(queryCallback);
                    // After 3 s the whole contact queue is cleared, not only this handler, and the
                    // handler is passed to listener.onSdkError.
                    VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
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
            // The new session is handed to listener.onCallCancelled before the query is sent.
            resetReady();
            currentCall = createSession();
            currentCall.setConfType(CallSession.ConfType.doubleParty);
            currentCall.setOutgoingMember(peer);
            currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
            currentCall.setConfName(pr.getNote());
            listener.onCallCancelled(currentCall);
        }
        // A mute value of 1, which startDoubleJoin passes, leaves the session state unchanged. Any
        // other value moves the session to networkProbing.
        if (mute != 1) {
            currentCall.setState(CallSession.CallState.networkProbing);
            listener.onMicClosed();
        }
        LogUtil.voip("CallInteractor", "queryUsrConf and networkProbe");
        return queryUserConf();
    }

    /**
     * Same preparation for a multi call. A new session has no members yet, and the same query
     * follows.
     */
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

    /**
     * Returns the seq of the user-conference query, which callers use to key their
     * ResponseHandler.
     */
    int queryUserConf() {
        LogUtil.voip("CallInteractor", "queryUsrConf");
        return callSender.queryUserConference();
    }

    /**
     * Asks the server for the member list of a conference. Callers pass the session id, cid and
     * conf key in the adder, last_time and confType1 positions, then 0 and 100, and the session's
     * create time last.
     */
    public int queryConfMember(final CallSession.ConfType confType,
                               final long adder,
                               final long last_time,
                               final String confType1,
                               final int confState,
                               final int count,
                               final long laster) {
        LogUtil.voip("CallInteractor", "queryConfMember");
        // Peer calls are sent as type 1 and every other conf type as 0.
        final int ct = confType == CallSession.ConfType.doubleParty ? 1 : 0;
        return callSender.updateConference(ct, adder, last_time, confType1, confState, count, laster);
    }

    /**
     * Forwards a transfer request. It returns 3 without sending anything while a call exists, and
     * 0 otherwise.
     */
    public int transfer(final long peerId,
                        long confId,
                        final long sid,
                        final String sname) {
        LogUtil.voip("CallInteractor", "transfer");
        if (currentCall != null) {
            return 3;
        }
        callSender.transferCall(peerId, confId, sid, sname);
        return 0;
    }

    /**
     * Arms task 40. After 3 s, resetQueries clears every pending ResponseHandler and ends a
     * probing session or a connecting multi session. A matching reply removes task 40 by id, which
     * also drops the timer of any other request still waiting under that id.
     */
    void resetQueryDelayed(final ResponseHandler response) {
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(40) {
            @Override
            public void run() {
                resetQueries(response);
            }
        }, 3000L);
    }

    /**
     * Base of every reply handler. It holds the seq the request returned, and matchesSeq tells
     * whether a reply belongs to it.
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

    /**
     * Receives ConferenceState3 member-list replies from onGetMemberResponse.
     */
    private interface AckListener {
        void onMemberResult(ConferenceState3 mgrResult);
    }

    /**
     * Receives contact query replies from onContactQueryFinished.
     */
    private interface ContactQueryCallback {
        void onContactQuery(ContactListResponse response);
    }

    /**
     * Receives batch conference state replies from onBatchQueryConfStateResponse.
     */
    private interface BatchQueryCallback {
        void onEvent(ConferenceListResponse response);
    }

    /**
     * Handler for the member query of queryCallMembers. A matching reply removes the handler and
     * task 38. The reply reaches listener.onMemberUpdate with the cid only when its isMuted() is
     * true.
     */
    public class CallEndListener extends SeqRequest implements AckListener {
        private final long cid;

        CallEndListener(final int seq, final long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(final ConferenceState3 mgrResult) {
            if (!matchesSeq(mgrResult.seq)) {
                LogUtil.voipError("CallInteractor", mgrResult.seq + "---" + seq);
                return;
            }
            memberListeners.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(38);
            if (mgrResult.isMuted()) {
                listener.onMemberUpdate(cid, mgrResult);
            }

        }
    }

    /**
     * Handler for the user-conference query of an outgoing peer call. The matching reply and the
     * original request go to listener.onOutgoingCall.
     */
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
            // Task 40 is the 3 s reset that resetQueryDelayed armed.
            VoiceDaemon.getInstance().removeWorkMessages(40);
            listener.onOutgoingCall(actionResult, request);
            pendingResultCallbacks.remove(this);
        }
    }

    /**
     * Receives id allocation replies from onQueryIdAllocResponse.
     */
    private interface BgResultListener {
        void onAck(QueryIdAllocResponse result);
    }

    /**
     * Base of the handlers in pendingResultCallbacks, which onQueryUsrConfResponse answers.
     */
    private abstract class ResponseHandler extends SeqRequest {
        ResponseHandler(final int seq) {
            super(seq);
        }

        protected abstract void onResponse(ConferenceQuery actionResult);
    }

    /**
     * Handler for the offline list's user-conference query. It forwards the reply with the stored
     * more-pages flag to listener.onCallFlag.
     */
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
            VoiceDaemon.getInstance().removeWorkMessages(40);
            listener.onCallFlag(actionResult, flagValue);
            pendingResultCallbacks.remove(this);
        }
    }

    /**
     * Tells the listener that a created conference is ready: cid, relay id, state and timers are
     * set, so the call state is reported again with all of them.
     */
    private void onConferenceReady() {
        if (listener != null && currentCall != null) {
            listener.onMicClosed();
        }
    }

    /**
     * Starts an outgoing peer call from a request and registers CallRequestHandler for the query
     * reply. A seq of -1 means the callee is still being looked up, and ImidUserHandler registers
     * its own handler later. Returns 0 in every case.
     */
    public synchronized int startDoubleConf(PeerCallRequest request) {
        LogUtil.voip("CallInteractor", "startDoubleConf");
        int seq = startCallFromRequest(request, 0);
        if (seq != -1) {
            CallRequestHandler handler = new CallRequestHandler(seq, request);
            pendingResultCallbacks.add(handler);
            resetQueryDelayed(handler);
        }
        return 0;
    }

    /**
     * Starts a multi call from a ConferenceInfo request. The query reply goes to
     * listener.onHangupCall together with that request. Returns 0.
     */
    public synchronized int startSingleConf(com.baidu.hi.voice.callrequest.ConferenceInfo request) {
        int seq = prepareConfCall(0);
        GroupResultCallback callback = new GroupResultCallback(seq, request);
        pendingResultCallbacks.add(callback);
        resetQueryDelayed(callback);
        return 0;
    }

    /**
     * Starts a multi call from a group request. A request with neither members nor contacts goes
     * straight to listener.onCallRejected, with no server request. Otherwise the query reply
     * reaches listener.onIncomingCall through EndpointProbeHandler. Returns 0.
     */
    public synchronized int startMultiConf(GroupCallRequest request) {
        LogUtil.voip("CallInteractor", "startMultiConf");
        final boolean allMembersHit = !request.hasMembers() && !request.hasContacts();
        if (allMembersHit) {
            listener.onCallRejected(request);
        } else {
            int seq = prepareConfCall(0);
            EndpointProbeHandler epp = new EndpointProbeHandler(seq, request);
            pendingResultCallbacks.add(epp);
            resetQueryDelayed(epp);
        }
        return 0;
    }

    /**
     * Prepares a peer session for joining the other party's call without moving it to
     * networkProbing. The query reply goes to listener.onMemberTimeout together with the uid.
     */
    public synchronized void startDoubleJoin(long oppositeUid) {
        LogUtil.voip("CallInteractor", "startDoubleJoin oppositeUid: " + oppositeUid);
        int seq = startCallFromRequest(new PeerCallRequest(oppositeUid), 1);

        OppositeJoinRequest jr = new OppositeJoinRequest(seq, oppositeUid);
        pendingResultCallbacks.add(jr);
        resetQueryDelayed(jr);
    }

    /**
     * Prepares a multi session for joining by sid without moving it to networkProbing. The reply
     * goes to listener.onCallRequest with the sid and the two flags.
     */
    public void startMultiJoin(String sid, boolean isRing, boolean isOrderConf) {
        LogUtil.voip("CallInteractor", "startMultiJoin sid: " + sid + " isRing:" + isRing + " isOrderConf:" + isOrderConf);
        int seq = prepareConfCall(1);
        MultiJoinRequest jr = new MultiJoinRequest(seq, sid, isRing, isOrderConf);
        pendingResultCallbacks.add(jr);
        resetQueryDelayed(jr);
    }

    /**
     * Joins an existing peer conference given by tid, cid and conf key. The session is filled in
     * and the listener told; after a 1 s pause an accept is sent as a peer join. Task 33 ends the
     * call after 15 s unless onJoinResponse removes it. Returns 7 if the first pause is
     * interrupted, otherwise 0.
     */
    public synchronized int joinExistedDoubleConf(long tid, long cid, String confKey, boolean enforceHeader, boolean isIncommingCall, String programId, int upgrade, ConferenceMember member) {
        LogUtil.voip("CallInteractor", "joinExistedDoubleConf keepalive: " + enforceHeader);
        // A session left disconnected by an earlier call is released first, followed by a 1 s
        // pause.
        if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
            release(currentCall.getSessionIndex());
            try {
                // The method is synchronized, so this sleep holds the interactor's lock and other
                // synchronized handlers wait for it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.e("CallInteractor", e.toString());
                return 7;
            }
        }

        // A transferred session is ended and released instead. No join is sent and 0 is returned.
        if (currentCall != null && currentCall.isTransferred()) {
            currentCall.setState(CallSession.CallState.disconnected);
            releaseAfterDelay(currentCall);
            return 0;
        }

        // The callee comes from the member cache. When it is missing, the caller's member is used;
        // if that is null too, the outgoing member stays null.
        ConferenceMember localMember = memberCache.findMember(tid);
        if (localMember == null) {
            LogUtil.e("CallInteractor", "double call: the callee is null, information can not find in local");
            if (member != null) {
                localMember = member;
            }
        } else {
            // The version is written onto the cached member object itself.
            localMember.version = programId;
        }

        if (currentCall == null) {
            resetReady();
            currentCall = createSession();
        }
        currentCall.setConfType(CallSession.ConfType.doubleParty);
        currentCall.setId(tid);
        currentCall.setCid(cid);
        currentCall.setConfKey(confKey);
        currentCall.setDirection(CallSession.CallDirection.outgoing);
        currentCall.setLastActiveTime(0);
        currentCall.setCreateTime(0);
        currentCall.setUpgrade(upgrade);
        // A join for an incoming call starts connected and not recording. Any other join starts in
        // joining with recording on.
        if (isIncommingCall) {
            currentCall.setRecording(false);
            currentCall.setState(CallSession.CallState.connected);
        } else {
            currentCall.setRecording(true);
            currentCall.setState(CallSession.CallState.joining);
        }
        currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
        currentCall.setOutgoingMember(localMember);
        currentCall.getCallReport().setJoinTime(System.currentTimeMillis());
        currentCall.getCallReport().setJoinType(3);
        currentCall.setUpgrade(upgrade);
        listener.onCallCancelled(currentCall);
        listener.onMicClosed();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int cF = Conference.getPayloadCodec(mContext);
        LogUtil.voip("CallInteractor", "join payloadCodec: " + cF);
        // The fourth argument 1 marks a peer join; joinExistedMultiConf passes 0 there.
        callSender.acceptCall(0, 2, cF, 1, currentCall, enforceHeader);
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(33) {
            @Override
            public void run() {
                onJoinTimeout();
            }
        }, 15000L);
        return 0;
    }

    /**
     * Joins an existing multi conference the same way as joinExistedDoubleConf, but as a multi
     * session. Its self, remote and member fields are reset, and the member query sent after the
     * join response fills them. byTransfer becomes the outgoing-pending flag.
     */
    public synchronized int joinExistedMultiConf(long tid, long cid, String confKey, boolean byTransfer, boolean enforceHeader, boolean isIncommingCall, int upgrade) {
        LogUtil.voip("CallInteractor", "joinExistedMultiConf->tid:" + tid
                + " cid:" + cid + " isMultiWithTwoMembers:" + byTransfer + " keepalive:" + enforceHeader);
        if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
            release(currentCall.getSessionIndex());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.e("CallInteractor", "sleep", e);
                return 7;
            }
        }

        if (currentCall != null && currentCall.isTransferred()) {
            currentCall.setState(CallSession.CallState.disconnected);
            releaseAfterDelay(currentCall);
            return 0;
        }

        if (currentCall == null) {
            resetReady();
            currentCall = createSession();
        }
        currentCall.setConfType(CallSession.ConfType.multi);
        currentCall.setId(tid);
        currentCall.setCid(cid);
        currentCall.setConfKey(confKey);
        currentCall.setOutgoingPending(byTransfer);
        currentCall.setDirection(CallSession.CallDirection.outgoing);
        currentCall.setLastActiveTime(0);
        currentCall.setCreateTime(0);
        currentCall.setUpgrade(upgrade);
        if (isIncommingCall) {
            currentCall.setRecording(false);
            currentCall.setState(CallSession.CallState.connected);
        } else {
            currentCall.setRecording(true);
            currentCall.setState(CallSession.CallState.joining);
        }
        currentCall.setSelfMember(null);
        currentCall.setRemoteMember(null);
        currentCall.getMembers().clear();
        currentCall.setUpgrade(upgrade);
        listener.onCallCancelled(currentCall);
        listener.onMicClosed();
        currentCall.getCallReport().setJoinTime(System.currentTimeMillis());
        currentCall.getCallReport().setJoinType(3);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LogUtil.e("CallInteractor", "sleep", e);
        }
        int cF = Conference.getPayloadCodec(mContext);
        LogUtil.voip("CallInteractor", "join payloadCodec: " + cF);
        callSender.acceptCall(0, 2, cF, 0, currentCall, enforceHeader);
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(33) {
            @Override
            public void run() {
                onJoinTimeout();
            }
        }, 15000L);
        return 0;
    }

    public void reportNetworkStatus(RegisterInfo networkStatus) {
        callSender.reportNetworkStatus(networkStatus);
    }

    /**
     * Starts an outgoing peer call request. A phone contact is first resolved to a user id through
     * the server, and SingleQueryCallback creates the call. A uid is looked up in the member
     * cache, and the call is created at once or after a contact query. A request with neither does
     * nothing. Returns 0.
     */
    public synchronized int requestDoubleConf(PeerCallRequest request) {
        if (request.hasContact()) {
            List<PhoneContact> contacts = new ArrayList<>();
            contacts.add(request.getContact());
            // The id allocation request carries the peer conf type and cid 0, because no
            // conference exists yet.
            int seq = callSender.sendCallRequest(CallSession.ConfType.doubleParty.value(), 0L, contacts);
            BgResultListener statusListener = new SingleQueryCallback(seq, request.getContact());
            bgTasks.add(statusListener);
            // Task 48 clears every pending allocation handler after 3 s and passes this one to
            // listener.onSdkError. A matching reply removes task 48.
            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(48) {
                @Override
                public void run() {
                    clearPending(statusListener);
                }
            }, 3000L);
        } else if (request.getOppositeUid() != 0L) {
            ConferenceMember member = memberCache.findMember(request.getOppositeUid());
            if (member == null) {
                LogUtil.d("CallInteractor", "double call: the callee: " + request.getOppositeUid() + " is null, need contactQuery");
                // OppositeUserHandler applies the meeting contacts and creates the call once the
                // single matching contact arrives.
                int seq = contactQueryByImid(request.getOppositeUid());
                ContactQueryCallback callback = new OppositeUserHandler(seq, request.getOppositeUid(), request.getMeetingContacts());
                callbackQueue.add(callback);
                VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbackQueue.clear();
                        listener.onSdkError(callback);
                    }
                }, 3000L);
            } else {
                // Meeting info is applied to the cached member object before the create.
                addMember(request.getMeetingContacts(), member);
                createDoubleConf(member);
            }
        }
        return 0;
    }

    /**
     * Creates an outgoing peer conference with the given callee. Leftover sessions are handled as
     * in the join paths. The session then moves to connecting with call role 1 and the listener is
     * told. Unless SDK registration failed, the create request is sent and timers 32 and 31 are
     * armed.
     */
    synchronized void createDoubleConf(ConferenceMember member) {
        LogUtil.voip("CallInteractor", "createDoubleConf oppositeUid: " + member.imid);
        if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
            release(currentCall.getSessionIndex());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.e("CallInteractor", "sleep", e);
            }
        }

        if (currentCall != null && currentCall.isTransferred()) {
            currentCall.setState(CallSession.CallState.disconnected);
            releaseAfterDelay(currentCall);
            return;
        }

        if (currentCall == null) {
            resetReady();
            currentCall = createSession();
        }
        currentCall.setConfType(CallSession.ConfType.doubleParty);
        currentCall.setId(member.imid);
        currentCall.setDirection(CallSession.CallDirection.outgoing);
        currentCall.setLastActiveTime(0);
        currentCall.setCreateTime(0);
        currentCall.setCallRole(1);
        currentCall.setState(CallSession.CallState.connecting);
        currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
        currentCall.setOutgoingMember(member);
        // For a callee in the same corp, as isSameCorpDoubleCall decides, the member is cached and
        // its phone number chosen: mobile first, then the desk phone, otherwise empty. Example: an
        // empty mobile and a set tel give the tel number.
        if (isSameCorpDoubleCall(currentCall)) {
            memberCache.updateMember(member);
            // prefer the mobile number, fall back to the desk phone
            String mobile;
            if (StringUtils2.isNotEmpty(member.mobile)) {
                mobile = member.mobile;
            } else if (StringUtils2.isNotEmpty(member.tel)) {
                mobile = member.tel;
            } else {
                mobile = "";
            }
            member.phoneNumber = mobile;
            LogUtil.voip("CallInteractor", " phoneNumber: " + mobile);
        }
        listener.onCallCancelled(currentCall);
        listener.onMicClosed();
        currentCall.getCallReport().setCallState(String.valueOf(CallSession.CallState.connecting.value()));
        currentCall.getCallReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());
        // A failed registration ends the session with disconnect reason 74 and a toast. No create
        // request or timer is posted on this path.
        if (registState == 2) {
            LogUtil.voipError("CallInteractor", "createDoubleConf::SPIL_SDK_ACCOUNT_REGISTER_FAILED");
            currentCall.setDisconnectReason(74);
            currentCall.setState(CallSession.CallState.disconnected);
            listener.onMicClosed();
            ToastUtil.showToast(R.string.voip_sdk_init_error);
        } else {
            int cF = Conference.getPayloadCodec(mContext);
            LogUtil.voip("CallInteractor", "create payloadCodec: " + cF);
            // The SDK is registered again before the create request goes out.
            VoiceController.sdkRegiste();
            callSender.createDoubleConference(0, 2, cF, 1, member.imid, member.getAccount(), member, 1);
            // The callee joins joinedUids, the set that the remove and cancel notifies later trim.
            currentCall.joinedUids.add(member.imid);
            // Task 32 runs onRemoteNoJoinTimeout after the peer outgoing timeout unless the callee
            // joins first. Task 31 runs onCreateTimeout after 15 s unless a create or join
            // response removes it.
            long callTimeout = VoipTimeouts.dualOutcomingTimeout;
            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(32) {
                @Override
                public void run() {
                    onRemoteNoJoinTimeout();
                }
            }, callTimeout);
            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(31) {
                @Override
                public void run() {
                    onCreateTimeout();
                }
            }, 15000L);
            currentCall.getCallReport().setJoinType(1);
        }
    }

    /**
     * Starts the multi call of request after taking the user out of conference, the one the
     * user's other client is still in: a remove_member of the user is sent for it first.
     */
    public synchronized void createMultiAndKickoutSelf(Conference conference, GroupCallRequest request) {
        final List<ConferenceMember> self = new ArrayList<>();
        self.add(memberCache.getLocalMember());
        callSender.sendMemberAction(conference.confType.value(), conference.id, conference.cid, conference.confKey,
                "remove_member", self);
        requestMultiConf(request);
    }

    /**
     * Starts a multi call request. Phone contacts take priority: they are resolved to ids first,
     * and EntityQueryCallback continues from there, also picking up the member ids. With only
     * member ids, cached contacts become members and the rest are fetched before createMultiConf.
     * An empty request is only logged. Returns 0.
     */
    public synchronized int requestMultiConf(GroupCallRequest request) {
        if (request.hasContacts()) {
            int seq = callSender.sendCallRequest(CallSession.ConfType.multi.value(), 0L, request.getContacts());
            BgResultListener statusListener = new EntityQueryCallback(seq, request);
            bgTasks.add(statusListener);
            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(48) {
                @Override
                public void run() {
                    clearPending(statusListener);
                }
            }, 3000L);
        } else if (request.hasMembers()) {
            List<ConferenceMember> members = new ArrayList<>();
            List<Long> unknownIds = new ArrayList<>();
            for (Long imid : request.getMemberIds()) {
                Contact2 contact = ContactCache.getInstance().getContact(imid);
                // A cached contact gives a member with only imid and baiduId set.
                if (contact != null) {
                    ConferenceMember member = new ConferenceMember();
                    member.imid = contact.imId;
                    member.baiduId = contact.baiduId;
                    members.add(member);
                    continue;
                }
                unknownIds.add(imid);
            }
            // Unknown ids are fetched. EndpointMemberQueryHandler appends them to the list already
            // built and creates the call.
            if (!unknownIds.isEmpty()) {
                int seq = queryContacts(unknownIds);
                ContactQueryCallback callback = new EndpointMemberQueryHandler(seq, request, members);
                callbackQueue.add(callback);
                VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbackQueue.clear();
                        listener.onSdkError(callback);
                    }
                }, 3000L);
            } else {
                createMultiConf(request, members);
            }
        } else {
            LogUtil.voipError("CallInteractor", "createMulti is Empty");
        }
        return 0;
    }

    /**
     * Handler for the startDoubleJoin query. The reply and the uid go to listener.onMemberTimeout.
     */
    protected class OppositeJoinRequest extends ResponseHandler {
        private final long oppositeUid;

        OppositeJoinRequest(int seq, long oppositeUid) {
            super(seq);
            this.oppositeUid = oppositeUid;
        }

        @Override
        public void onResponse(ConferenceQuery data) {
            if (!matchesSeq(data.seq)) {
                LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
                return;
            }

            VoiceDaemon.getInstance().removeWorkMessages(40);
            CallInteractor.this.listener.onMemberTimeout(data, this.oppositeUid);
            CallInteractor.this.pendingResultCallbacks.remove(this);
        }
    }

    /**
     * Handler for the startMultiJoin query. The reply, the sid and both flags go to
     * listener.onCallRequest.
     */
    protected class MultiJoinRequest extends ResponseHandler {
        private final boolean isRing;
        private final String sid;
        private final boolean isOrderConf;

        MultiJoinRequest(int seq, String sid, boolean isRing, boolean isOrderConf) {
            super(seq);
            this.isRing = isRing;
            this.sid = sid;
            this.isOrderConf = isOrderConf;
        }

        @Override
        public void onResponse(ConferenceQuery data) {
            if (!matchesSeq(data.seq)) {
                LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
                return;
            }

            VoiceDaemon.getInstance().removeWorkMessages(40);
            CallInteractor.this.listener.onCallRequest(data, sid, isRing, isOrderConf);
            CallInteractor.this.pendingResultCallbacks.remove(this);
        }
    }

    /**
     * Handler for the startMultiConf query. The reply and the group request go to
     * listener.onIncomingCall.
     */
    public class EndpointProbeHandler extends ResponseHandler {
        private final GroupCallRequest endpoint;

        EndpointProbeHandler(int seq, GroupCallRequest endpoint) {
            super(seq);
            this.endpoint = endpoint;
        }

        @Override
        public void onResponse(ConferenceQuery data) {
            if (!matchesSeq(data.seq)) {
                LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
                return;
            }

            VoiceDaemon.getInstance().removeWorkMessages(40);
            CallInteractor.this.listener.onIncomingCall(data, endpoint);
            CallInteractor.this.pendingResultCallbacks.remove(this);
        }
    }

    /**
     * Handler for the startSingleConf query. The reply and the request go to
     * listener.onHangupCall.
     */
    protected class GroupResultCallback extends ResponseHandler {
        private final com.baidu.hi.voice.callrequest.ConferenceInfo request;

        GroupResultCallback(int seq, com.baidu.hi.voice.callrequest.ConferenceInfo request) {
            super(seq);
            this.request = request;
        }

        @Override
        protected void onResponse(ConferenceQuery data) {
            if (!matchesSeq(data.seq)) {
                LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
                return;
            }

            VoiceDaemon.getInstance().removeWorkMessages(40);
            CallInteractor.this.listener.onHangupCall(data, request);
            CallInteractor.this.pendingResultCallbacks.remove(this);
        }
    }

    /**
     * Places the current peer call again as a PSTN call, to the outgoing member's phone type and
     * number. onCancelResponse calls it when a flagged cancel response arrives for the call that
     * cancelCall moved to redirectingPstn.
     */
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

    /**
     * Creates an outgoing multi conference for topic tid with the given members. voiceOnly comes
     * from isAutoJoin and sets call mode 1; forceCall is stored and sent. Leftover sessions are
     * handled as in createDoubleConf. The session is then filled and the listener told; unless
     * registration failed, the create request is sent with timers 32 and 31.
     */
    synchronized void createMultiConf(GroupCallRequest request, List<ConferenceMember> members) {
        long tid = request.getTid();
        boolean voiceOnly = request.isAutoJoin();
        boolean forceCall = request.isForceCall();
        LogUtil.voip("CallInteractor", "createMulti tid: " + tid);
        // Meeting info is applied to the given members before the session checks.
        applyMeetingInfo(request.getMeetingContacts(), members);
        // a call that already ended is released first
        if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
            release(currentCall.getSessionIndex());
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LogUtil.e("CallInteractor", "sleep", e);
            }
        }
        if (currentCall != null && currentCall.isTransferred()) {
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
        currentCall.setLastActiveTime(0L);
        currentCall.setCreateTime(0L);
        currentCall.setForceCall(forceCall);
        currentCall.setCallMode(voiceOnly ? 1 : 0);
        currentCall.setState(CallSession.CallState.connecting);
        // Primary, self and remote member all start as the local user. Later member queries set
        // the remote member from the reply's inviter.
        currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
        currentCall.setSelfMember(MemberInfoProvider.getInstance().getLocalMember());
        currentCall.setRemoteMember(MemberInfoProvider.getInstance().getLocalMember());
        // A null or empty list leaves the session's current members untouched. Exactly one member
        // marks a single invite.
        if (members != null && members.size() > 0) {
            currentCall.setMembers(members);
            if (currentCall.getMembers().size() == 1) {
                currentCall.setSingleInvite(true);
            }
            for (ConferenceMember member : members) {
                currentCall.joinedUids.add(member.imid);
            }
        }
        listener.onCallCancelled(currentCall);
        listener.onMicClosed();
        currentCall.getCallReport().setCallState(String.valueOf(CallSession.CallState.connecting.value()));
        currentCall.getCallReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());

        if (registState == 2) {
            LogUtil.voipError("CallInteractor", "createMultiConf::SPIL_SDK_ACCOUNT_REGISTER_FAILED");
            currentCall.setDisconnectReason(74);
            currentCall.setState(CallSession.CallState.disconnected);
            listener.onMicClosed();
            ToastUtil.showToast(R.string.voip_sdk_init_error);
            return;
        }

        // The topic title from the member cache goes into the create request.
        String topicName = memberCache.getTopicTitle(tid);
        VoiceController.sdkRegiste();
        callSender.createMultiConference(0, 2, Conference.getPayloadCodec(mContext), 0, tid, topicName, members,
                voiceOnly ? 1 : 0, forceCall ? 1 : 0);
        // Task 32 uses the multi outgoing timeout; task 31 is the 15 s create timeout.
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(32) {
            @Override
            public void run() {
                onRemoteNoJoinTimeout();
            }
        }, VoipTimeouts.multiOutcomingTimeout);
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(31) {
            @Override
            public void run() {
                onCreateTimeout();
            }
        }, 15000L);
        currentCall.getCallReport().setCreateResult(1);
    }

    /**
     * Switches the current peer call to a PSTN redirect, so it needs a current call. The value
     * passed as seq is sent as the cancel reason and picks the report's cancel source: 4 gives 2
     * and 5 gives 1. The state becomes redirectingPstn, which onCancelResponse checks before it
     * calls redirectDoublePstn.
     */
    public synchronized void cancelCall(int seq) {
        // Task 32 is restarted with the PSTN outgoing timeout, so the redirect gets its own wait.
        VoiceDaemon.getInstance().removeWorkMessages(32);
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(32) {
            @Override
            public void run() {
                onRemoteNoJoinTimeout();
            }
        }, VoipTimeouts.pstnOutcomingTimeout);

        currentCall.setState(CallSession.CallState.redirectingPstn);
        // With the SDK path available, the SDK call is canceled. Otherwise only the relay's audio
        // engine is stopped.
        if (currentCall.isUpgradeAvailable()) {
            sdkCaller.sdkCancelCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
        } else {
            SpilVoiceModule.sdkStopAudioEngineByRelayid();
        }

        callSender.cancelCall(1, currentCall.getId(), currentCall.getCid(),
                currentCall.getConfKey(), seq);
        if (seq == 4) {
            currentCall.getCallReport().setCancelSource(2);
        } else if (seq == 5) {
            currentCall.getCallReport().setCancelSource(1);
        }
    }

    /**
     * Removes the timers tied to a live session: create (31), remote no-join (32), local no-join
     * (34), no network (35), add member (39), 41, view refresh (44), syncIfJoined (46), delayed
     * release (51) and the onCallState recheck (53). Join timeout 33 and tasks 36, 37, 38, 40 and
     * 48 are not in this list.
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
     * Ends the current session and resets per-call state. Any current session is marked
     * disconnected, hung up in the SDK when it has an index, and reported when it has a conf type,
     * and the timers are dropped. Only when id matches its index is it cleared, along with its
     * room index, members and callConfig, followed by onMicOpened. callState, refreshPending and
     * the SDK listener are reset in every case.
     */
    public synchronized void release(int id) {
        LogUtil.voip("CallInteractor", "release");
        if (currentCall != null) {
            currentCall.setState(CallSession.CallState.disconnected);
            // Disconnect reasons 74 and 75, which the SDK error paths and onMediaStopped set, also
            // pass the session to callMsgSender.onCallStateChanged.
            if (currentCall.getDisconnectReason() == 75 ||
                    currentCall.getDisconnectReason() == 74) {
                CallHandler.getInstance().callMsgSender.onCallStateChanged(currentCall);
            }
            // Only an index of 0 or more is passed to the SDK.
            if (sdkCaller != null && currentCall.getHangupCause() >= 0) {
                sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
            }
        }
        if (currentCall != null && currentCall.getConfType() != null) {
            currentCall.getCallReport().setRoleType(currentCall.isSelfMain() ? 1 : 2);
            currentCall.getCallReport().setEndTime(System.currentTimeMillis());
            currentCall.getCallReport().report();
        }

        cancelTimers();

        // The index check keeps a late release, such as a delayed task for an earlier session,
        // from clearing a newer session.
        if (currentCall != null && currentCall.getSessionIndex() == id) {
            callIndexByRoom.remove(currentCall.getCid());
            currentCall.getMembers().clear();
            currentCall.setInvitedMembers(null);
            currentCall = null;
            callConfig = null;
            listener.onMicOpened();

        }
        callState = -1;
        refreshPending.set(false);
        // SpeechSpilVoip's static listener is cleared on every release.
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
            // Outside the connecting and redirect states, a peer call is never canceled, and a
            // multi call is canceled only when its remote member is the local user.
            ConferenceMember member = currentCall.getRemoteMember();
            if (member.imid != MemberInfoProvider.getInstance().getLocalMember().imid) {
                LogUtil.voipWarning("CallInteractor", "cancel:: multi call is not Outgoing");
                return;
            }
        }

        // On the SDK path, reason 3 releases the whole SDK conference. Other reasons hang up when
        // the SDK last reported state 3, and cancel otherwise.
        if (currentCall.isUpgradeAvailable()) {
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

        // The protocol cancel carries 1 for peer calls and 0 for multi calls, plus the reason
        // itself.
        callSender.cancelCall(currentCall.isDouble() ? 1 : 0,
                currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(), reason);
        // A multi call listed as an in-call topic is removed from the list, and
        // listener.onConfTimer(true, …) is called.
        if (currentCall.getConfType() == CallSession.ConfType.multi) {
            if (isTopicInCall(currentCall.getId())) {
                removeInCallTopic(currentCall.getId());
                listener.onConfTimer(true, currentCall.getRemoteMember().imid, currentCall.getId());
            }
        }
        currentCall.setState(CallSession.CallState.disconnected);
        // Reason to disconnect reason: 14 gives 19, 9 gives 16, 8 gives 12 and anything else gives
        // 5. Example: the reason 8 that onCallState passes gives 12.
        if (reason == 14) {
            currentCall.setDisconnectReason(19);
        } else if (reason == 9) {
            currentCall.setDisconnectReason(16);
        } else if (reason == 8) {
            currentCall.setDisconnectReason(12);
        } else {
            currentCall.setDisconnectReason(5);
        }

        // The cancel reason is stored on the local member of a peer call and on the remote member
        // of a multi call.
        if (currentCall.isDouble()) {
            currentCall.getLocalMember().setCancelReason(reason);
        } else {
            currentCall.getRemoteMember().setCancelReason(reason);
        }

        listener.onMicClosed();
        // Report fields by reason: 6 writes end type 13, side 2, code 5 and "pstn seize". 9 writes
        // type 13, side 1 and code 9. 8 writes type 11 and code 8. Any other reason writes type 7
        // and code 5.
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
        // now releases at once; otherwise releaseAfterDelay decides by the connection state.
        if (now) {
            release(currentCall.getSessionIndex());
        } else {
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * Rejects an invitation. The protocol reject always goes out, with an empty conf key when
     * there is no session. The current session is ended only when its index equals session.status
     * and it is in a call state. Callers that pass -1 there reject only on the server.
     */
    public synchronized void rejectCall(CallResult session) {
        LogUtil.voip("CallInteractor", "reject with msg: " + session.response);
        boolean isDouble = (session.callType == CallSession.ConfType.doubleParty);
        callSender.rejectCall(isDouble ? 1 : 0, session.id, session.cid, session.retryCount,
                currentCall == null ? "" : currentCall.getConfKey());
        // Rejecting the held second invitation clears it, and the listener is told.
        if (pendingIncoming != null && session.cid == pendingIncoming.getCid()) {
            clearPendingIncoming();
        }

        if (currentCall == null || currentCall.getSessionIndex() != session.status
                || !CallSession.CallState.isInCall(currentCall.getState())) {
            return;
        }
        // Retry count 3 also sends an intercept log. It names the remote member of a multi call or
        // the local member of a peer call.
        if (session.retryCount == 3) {
            CallHandler.getInstance().callMsgSender.sendCallInterceptLog(currentCall.getId(), currentCall.getConfType(),
                    currentCall.getConfType() == CallSession.ConfType.multi ?
                            currentCall.getRemoteMember().imid : currentCall.getLocalMember().imid, currentCall.getId());
        }

        if (currentCall.isUpgradeAvailable()) {
            // An index of -1 is sent to the SDK as 0.
            sdkCaller.sdkRejectCall(currentCall.getHangupCause() == -1 ? 0 : currentCall.getHangupCause(),
                    currentCall.getDebugInfo());
        }
        currentCall.setState(CallSession.CallState.disconnected);
        // Retry count 2 records a PSTN reject with disconnect reason 15. Every other count records
        // a local reject with reason 3.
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
        // A successful result releases at once; otherwise releaseAfterDelay decides.
        if (session.success) {
            release(currentCall.getSessionIndex());
        } else {
            releaseAfterDelay(currentCall);
        }
    }

    /**
     * Adds people to the call in progress. It needs a current session, because the allocation
     * request uses that session's cid. Phone contacts are resolved through BatchQueryCallback2.
     * Member uids found in the cache are invited at once, and the rest after a contact query. A
     * request with neither does nothing.
     */
    public void onCallRequest(final MeetingCallRequest request) {
        if (request.hasContacts()) {
            // Voice-only requests are sent with the doubleToMulti conf type; others are sent as
            // multi.
            int seq = callSender.sendCallRequest(request.isVoiceOnly() ?
                    CallSession.ConfType.doubleToMulti.value() : CallSession.ConfType.multi.value(),
                    currentCall.getCid(), request.getContacts());
            final BatchQueryCallback2 batchCallback = new BatchQueryCallback2(seq, request);
            bgTasks.add(batchCallback);
            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(48) {
                @Override
                public void run() {
                    clearPending(batchCallback);
                }
            }, 3000L);
        }else if (request.hasMembers()) {
            List<ConferenceMember> members = new ArrayList<>();
            List<Long> members2 = new ArrayList<>();
            for (final long uid : request.getMembers()) {
                ConferenceMember member = memberCache.findMember(uid);
                if (member != null) {
                    members.add(member);
                } else {
                    members2.add(uid);
                }
            }

            // Meeting info reaches only the cached members here. Fetched members get it in
            // ContactMembersHandler.
            applyMeetingInfo(request.getMeetingContacts(), members);
            if (!members2.isEmpty()) {
                int seq = queryContacts(members2);
                final ContactQueryCallback contactCallback = new ContactMembersHandler(seq, request, members, request.getMeetingContacts());
                callbackQueue.add(contactCallback);
                VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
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

    /**
     * Invites members into an established call. It returns without sending anything when there is
     * no call, the call is not established or the list is empty. The invitees become the session's
     * invited members and join joinedUids. Task 39 calls onAddMemberTimeout after 15 s unless
     * onAddMemberResponse removes it.
     */
    synchronized void addMembers(long tid, List<ConferenceMember> members, boolean twoIsFirst, boolean isForbidden) {
        LogUtil.voip("CallInteractor", "addMembers");
        if (currentCall == null || !CallSession.CallState.isEstablished(currentCall.getState()) || members.size() < 1) {
            return;
        }

        currentCall.setSelfMember(MemberInfoProvider.getInstance().getLocalMember());

        int seq;
        // Type sent with the invite: 2 when twoIsFirst is true or the call is a peer call, 0
        // otherwise. Example: a voice-only request on a multi call gives 2, and a plain one gives
        // 0.
        if (twoIsFirst) {
            seq = 2;
        } else {
            seq = currentCall.isDouble() ? 2 : 0;
        }

        currentCall.setInvitedMembers(members);
        for (ConferenceMember member : members) {
            currentCall.joinedUids.add(member.imid);
        }
        callSender.addMembers(seq, tid, currentCall.getCid(), currentCall.getConfKey(), members, isForbidden);
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(39) {
            @Override
            public void run() {
                onAddMemberTimeout();
            }
        }, 15000L);
    }

    /**
     * Resets the member's accepted flag and state, then invites it again through addMembers as a
     * plain, non-forced invite. Returns 0.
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

    /**
     * Hangs up without an error code; see hangupWithError.
     */
    public synchronized void hangup(int seqId, int reason, boolean now, boolean isTransfer) {
        LogUtil.voip("CallInteractor", "hangup::callId" + seqId + " reason:" + reason
                + " releaseImmediately:" + now
                + " isTransfer:" + isTransfer);
        hangupWithError(seqId, reason, now, -1, null, isTransfer);
    }

    /**
     * Hangs up the current call. The SDK is told on the SDK path and the protocol hangup is sent.
     * The session is then marked disconnected with a mapped reason, the report is filled, and the
     * session is released at once or after the delay.
     */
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

        int disconnectReason = 1;

        // Hang-up reason to disconnect reason: 13 gives 16, 12 gives 12, 7 gives 101, 6 gives 20
        // and anything else gives 1.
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
        // Report fields: reason 12 stores the given error and message. Reasons 13 and 6 write end
        // type 13 with side 1 or 2; when error is -1 they store the reason and "pstn hangup".
        // Other reasons write type 12 with the disconnect reason. Example: reason 13 with error -1
        // gives end code 13.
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
     * Accepts the ringing call whose index is seq; any other seq does nothing. Task 34, the local
     * no-join timeout, is removed, and task 33, the join timeout, is armed for 15 s. Returns 0
     * either way.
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
            VoiceDaemon.getInstance().removeWorkMessages(34);
            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(33) {
                @Override
                public void run() {
                    onJoinTimeout();
                }
            }, 15000L);
        }

        return 0;
    }

    /**
     * accept pending incoming call
     */
    public synchronized void acceptAnotherIncomingCall(int upgrade) {
        LogUtil.voip("CallInteractor", "acceptAnotherIncomingCall");
        if (pendingIncoming == null) {
            return;
        }

        // An existing session object is reused and overwritten with the held invitation rather
        // than released. A new one is created only when none exists.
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
        // Capability 3 is added unconditionally here, while the notify paths pick 2 or 3 by the
        // inviter's platform.
        currentCall.addCapability(3);
        currentCall.setState(CallSession.CallState.joining);

        currentCall.setUpgrade(upgrade);

        if (currentCall.isUpgradeAvailable()) {
            if(callIndexByRoom.get(pendingIncoming.getCid()) == null) {
                LogUtil.voipError("CallInteractor", "acceptAnotherIncomingCall :: didn't get the callback of onIncomingCall.");
                //倒计时，等待sdk的onIncomingCall de 回调
                calleeLatch = new CountDownLatch(1);
                try {
                    // The wait lasts up to 5 s and holds the interactor's lock. onIncomingCall is
                    // not synchronized, so it can still store the index and count the latch down.
                    calleeLatch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LogUtil.e("CallInteractor", "acceptAnotherIncomingCall :: incomingCallCountDownLatch.await" + e.toString());
                    e.printStackTrace();
                }
            }
            calleeLatch = null;

            // If there is still no index after the wait, no accept is sent and the session is
            // released after the delay.
            if(callIndexByRoom.get(pendingIncoming.getCid()) == null) {
                LogUtil.voipError("CallInteractor", "acceptAnotherIncomingCall :: The callback of onIncomingCall is timeout.");
                releaseAfterDelay(currentCall);
                return;
            }

            LogUtil.voip("CallInteractor", "acceptAnotherIncomingCall  callIndexFromSdk::" +String.valueOf(callIndexByRoom.get(pendingIncoming.getCid())));
            // The SDK index from the map becomes the session's index for later SDK calls.
            currentCall.setHangupCause(callIndexByRoom.get(pendingIncoming.getCid()));
        }

        // set members
        if (currentCall.isDouble()) {
            // A peer call sets the inviter as primary member and the local user as outgoing
            // member. A multi call makes the inviter both remote and self member.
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

        callSender.acceptCall(0, 2, payloadCodec, currentCall.isDouble() ? 1 : 0, currentCall, false);
        currentCall.getCallReport().setJoinTime(System.currentTimeMillis());

        listener.onMicClosed();
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(33) {
            @Override
            public void run() {
                onJoinTimeout();
            }
        }, 15000L);

        // The held invitation is cleared last, which also calls listener.onRingStart.
        clearPendingIncoming();
    }

    /**
     * repair member info
     */
    public synchronized void refreshInCallMember() {
        LogUtil.voip("CallInteractor", "refreshInCallMember");

        // Reads the member list of the current call again, so a current call must exist.
        // RefreshMemberCallback applies the reply. Task 38 clears every member handler after 3 s
        // and calls listener.onSdkSuccess.
        int seq = queryConfMember(currentCall.getConfType(), currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(), 0, 100,currentCall.getCreateTime());
        final CallInteractor.RefreshMemberCallback refresh = new RefreshMemberCallback(seq);
        memberListeners.add(refresh);
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(38) {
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
        // Only an active call tells the server it resumed, with status 3 and purpose -1.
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

        // Returns the seq of the single-contact query, which the handlers match against.
        return callSender.queryContacts(imids).seq;
    }

    /**
     * query contact info
     */
    public int queryContacts(List<Long> imids) {
        LogUtil.voip("CallInteractor", "contactQuery imid: "+imids);
        return callSender.queryContacts(imids).seq;
    }

    /** query conference members */
    public int queryCallMembers(CallInfo callinfo){
        // Queries the members of the call that callinfo describes, with create time 0.
        // CallEndListener forwards the reply. Its task 38 waits 15 s here rather than 3 s, and it
        // shares that id with the other member queries, so removing one removes all of them.
        int seq = queryConfMember(callinfo.getCallType(), callinfo.getId(), callinfo.getCid(), callinfo.getRoomKey(), 0, 100,0);
        final CallInteractor.CallEndListener queryCallback = new CallInteractor.CallEndListener(seq, callinfo.getCid());
        memberListeners.add(queryCallback);
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(38) {
            @Override
            public void run() {
                onQueryMemberTimeout(queryCallback);
            }
        }, 15000L);

        return 0;
    }

    /**
     * send member operation
     */
    public int manageMember(com.baidu.hi.voice.callrequest.ConferenceAction action) {
        // Sends a member action for the current call, which must exist. mute and remove_member
        // actions are counted in the call report.
        if ("mute".equals(action.getAction())) {
            int muteCount = currentCall.getCallReport().getMuteCount();
            currentCall.getCallReport().setMuteCount(muteCount + 1);
        } else if ("remove_member".equals(action.getAction())) {
            int removeCount = currentCall.getCallReport().getRemoveMemberCount();
            currentCall.getCallReport().setRemoveMemberCount(removeCount + 1);
        }
        VoiceDaemon.getInstance().removeWorkMessages(37);
        // Task 37 calls listener.onVideoOff after 3 s unless onManageResponse or onStatusResponse
        // removes it first.
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(37) {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoOff();
                }
            }
        }, 3 * 1000L);
        // On the SDK path, remove and cancel_add actions also kick the first listed member from
        // the SDK party. Its phone is sent only when it is a valid number.
        if (currentCall.isUpgradeAvailable() && ("remove_member".equals(action.getAction()) || "cancel_add".equals(action.getAction()))) {
            List<ConferenceMember> members = action.getMembers();
            if (members != null && members.size() > 0) {
                ConferenceMember member = action.getMembers().get(0);
                LogUtil.voip("CallInteractor", "manageMember:: sdkKickParty::" + member.imid + " callIndex:" + currentCall.getHangupCause() + " msgContext:" + currentCall.getDebugInfo());
                sdkCaller.sdkKickParty(currentCall.getHangupCause(), currentCall.getDebugInfo(), new UserInfo[]{new UserInfo(String.valueOf(member.imid), StringUtils2.isValidPhone(member.phoneNumber) ? member.phoneNumber : "")});
            }
        }
        // The protocol action carries the whole member list.
        callSender.sendMemberAction(action.getCallType().value(), action.getId(), action.getCid(), action.getRoomKey(), action.getAction(), action.getMembers());
        return 0;
    }

    /**
     * send status update
     *
     * @param status call state
     */
    public int reportStatus(com.baidu.hi.voice.callrequest.CallState status) {
        LogUtil.voip("CallInteractor", "status:" + status.isConnected());
        VoiceDaemon.getInstance().removeWorkMessages(37);
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(37) {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoOff();
                }
            }
        }, 15 * 1000L);
        // Task 37 waits 15 s here. The status update carries status -1 and purpose 4 when
        // connected, 8 otherwise.
        sendStatus(status.getCid(), status.getRoomKey(), -1, status.isConnected() ? 4 : 8);
        return 0;
    }

    /**
     * Hangs up the given conference and starts a multi call from request 500 ms later. The SDK
     * hang up targets the current session, while the protocol hangup with reason 1 targets the
     * given conference. Returns 0.
     */
    public int hangupAndRecreate(Conference call, final GroupCallRequest request) {
        if (currentCall != null && currentCall.isUpgradeAvailable()) {
            sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
        }
        callSender.hangupCall(call.confType.value(), call.id, call.cid, call.confKey, 1, false);
        VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
            @Override
            public void run() {
                requestMultiConf(request);
            }
        }, 500L);
        return 0;
    }

    /**
     * create a new call session with the next request id
     */
    CallSession createSession() {
        // Takes the next index with a compare-and-set loop, so concurrent callers get distinct
        // values. Example: at Integer.MAX_VALUE this call gets MAX_VALUE and the next call gets 1.
        int seq;
        do {
            seq = requestSeq.get();
            int next = seq == Integer.MAX_VALUE ? 1 : seq + 1;
            if (requestSeq.compareAndSet(seq, next)) {
                break;
            }
        } while (true);

        CallSession call = new CallSession(seq);
        call.getCallReport().setSlotSource(1);
        // The slot settings default to entry 0 when none are installed. Only entry 11 also copies
        // state, flags and mode into the report.
        if (callConfig == null) {
            callConfig = new SlotState(0);
        }
        call.getCallReport().setSlotEntry(callConfig.getEntry());
        if (callConfig.getEntry() == 11) {
            call.getCallReport().setSlotState(callConfig.getState());
            call.getCallReport().setSlotFlags(callConfig.getFlags());
            call.getCallReport().setSlotMode(callConfig.getMode());
        }
        call.getCallReport().setStartTime(System.currentTimeMillis());
        return call;
    }

    /**
     * Marks the interactor ready; every path that creates a session calls this first.
     */
    void resetReady() {
        ready = true;
    }

    /**
     * create time out
     */
    public void onCreateTimeout() {
        LogUtil.voip("CallInteractor", "createTimeout");
        // Task 31 fired because neither a create nor a join response removed it within 15 s. A
        // connecting or redirecting call ends with reason 7. Any current session then gets the
        // report fields and releaseAfterDelay, which releases it whatever its state when a
        // connection exists.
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
        // Task 39 fired. An active call sets join count 3 and calls listener.onCallEnded; other
        // states are left alone.
        if (currentCall != null && currentCall.getState() == CallSession.CallState.active) {
            currentCall.setJoinCount(3);

            listener.onCallEnded();
        }
    }

    /**
     * remote peer not accept join call
     */
    public void onRemoteNoJoinTimeout() {
        LogUtil.voip("CallInteractor", "remoteNoJoinTimeout");
        // Task 32 fired: nobody joined in time. Only connecting or redirect states are ended, with
        // disconnect reason 8. The report reason is 9 for a PSTN redirect and 8 otherwise.
        if (currentCall != null && CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
            // Established states also get an SDK hang up or cancel, chosen by callState 3, and a
            // protocol cancel with reason 2.
            if (CallSession.CallState.isEstablished(currentCall.getState())) {
                boolean double_ = currentCall.isDouble();
                if (currentCall.isUpgradeAvailable()) {
                    if(callState == 3){
                        sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                    }else {
                        sdkCaller.sdkCancelCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                    }

                }
                callSender.cancelCall(double_ ? 1 : 0, currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(), 2);
            }
            if (!currentCall.isDouble()) { //topic
                if (isTopicInCall(currentCall.getId())) { //topic in call
                    removeInCallTopic(currentCall.getId());
                }
            }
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
        // Task 34 fired: the local user did not answer. A ringing call is rejected in the SDK and
        // with protocol code 4. A multi call also loses its topic, and the call ends with reason
        // 9.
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
        // Task 35 fired, 20 s after a network status of -100. An established call clears every
        // topic and ends with reason 11.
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
        // Task 33 fired: no join response came in 15 s. Any current session ends with reason 10,
        // whatever its state.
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
        // Runs when task 36 fires or when called directly. Every batch handler and topic is
        // dropped, and listener.onRingStop is called.
        batchQueryCallbacks.clear();
        clearInCallTopics();
        listener.onRingStop();
    }

    /**
     * clear queries for result
     */
    public synchronized void resetQueries(Object context) {
        // Task 40 fired. Every user-conference handler is dropped and context goes to
        // listener.onSdkError. A probing session or a connecting multi session then ends with
        // reason 11. The first match sets disconnected, so the second check cannot also fire.
        pendingResultCallbacks.clear();
        listener.onSdkError(context);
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
        // Task 48 fired. Every allocation handler is dropped and context goes to
        // listener.onSdkError.
        bgTasks.clear();
        listener.onSdkError(context);
    }

    /**
     * query member timeout
     */
    public synchronized void onQueryMemberTimeout(Object context) {
        LogUtil.voip("CallInteractor", "queryConfMemberTimeout");
        // Task 38 fired. Every member handler is dropped and context goes to
        // listener.onSdkSuccess.
        memberListeners.clear();
        listener.onSdkSuccess(context);
    }

    /**
     * Returns the session's own member list, or null when there is no session or the list is
     * empty.
     */
    public List<ConferenceMember> getInCallMembers() {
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
        // Each -100 posts another 20 s task 35, and any other status removes all of them.
        if (networkStatus == -100) {
            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(35) {
                @Override
                public void run() {
                    onNoNetworkTimeout();
                }
            }, 20000L);
        } else {
            VoiceDaemon.getInstance().removeWorkMessages(35);
        }
    }

    /**
     * Handles a media stop reported with an error type and code, so it needs a current call.
     * Topics are cleared first. A connecting call is then canceled with reason 8, and any other
     * call is hung up with reason 12 and the SDK's message for the code.
     */
    public void onMediaStopped(int errorType, int errorCode) {
        LogUtil.voip("CallInteractor", "onMediaStopped: "+errorType +":"+errorCode);

        String errMsg;
        clearInCallTopics();
        // The session is kept in a local variable because the cancel or hangup may release it at
        // once and set currentCall to null.
        CallSession call = currentCall;
        if (currentCall.getState() == CallSession.CallState.connecting) {
            cancelWithReason(currentCall.getSessionIndex(), 8, false);
        } else {
            errMsg = PhoneConstants.getMediaStopErrorMsg(errorCode);
            hangupWithError(currentCall.getSessionIndex(), 12, false, errorType, errMsg, false);
        }
        // Reason 75 is written on the kept session last. A release that releaseAfterDelay deferred
        // then sees 75 and sends the call state message; an immediate release has already run with
        // the earlier reason.
        call.setDisconnectReason(75);
    }

    /**
     * whether the topic is currently in call
     */
    public boolean isTopicInCall(long topicId) {
        LogUtil.voip("CallInteractor", "isTopicInCall");
        // Linear scan of the topic entries by id.
        boolean result = false;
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
        // Only a held invitation triggers listener.onRingStart.
        if (pendingIncoming != null) {
            listener.onRingStart();
            pendingIncoming = null;
        }
    }

    /**
     * refresh call info
     */
    void refreshUi(boolean duration) {
        // Refreshes the call view; see notifyMembers.
        notifyMembers(duration, null);
    }

    /**
     * refresh member list info
     */
    void refreshMembers(List<ConferenceMember> list) {
        notifyMembers(false, list);
    }

    /**
     * Sends onMembersChanged for any multi call. A connecting peer call gets it only while its
     * outgoing member's mic is not disabled and its mic state is 1. Other peer calls get nothing.
     */
    public void notifyMembers(boolean duration, List<ConferenceMember> list) {
        if (currentCall != null && currentCall.getState() == CallSession.CallState.connecting && currentCall.getConfType() == CallSession.ConfType.doubleParty && !currentCall.getOutgoingMember().isMicDisabled() && currentCall.getOutgoingMember().getMicState() == 1) {
            listener.onMembersChanged(duration, list);
        } else if (currentCall != null && !currentCall.isDouble()) {
            listener.onMembersChanged(duration, list);
        }
    }

    /**
     * Target of task 46, 10 s after a peer create succeeds. In a peer call where the local user is
     * main, listener.onMuteAll is called.
     */
    public void syncIfJoined() {
        if (currentCall != null && currentCall.isDouble() && currentCall.isSelfMain()) {
            listener.onMuteAll();
        }
    }

    /**
     * clear topic
     */
    public void clearInCallTopics() {
        LogUtil.voip("CallInteractor", "clearInCallTopic");
        // Clears every topic and calls onConfLeft with true and 0.
        conferences.clear();
        listener.onConfLeft(true, 0);
    }

    /**
     * add topic
     */
    private void addInCallTopic(long topicId, long cid) {
        LogUtil.voip("CallInteractor", "addInCallTopic");
        // Adds a topic unless one with that id already exists. onConfLeft(false, id) is called
        // either way.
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
        // Removes the first topic with that id, if there is one. onConfLeft(false, id) is called
        // even when none was found.
        for (Conference c : conferences) {
            if (c.id == topicId) {
                call = c;
                break;
            }
        }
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
        // Nothing is sent without a current call, even though the cid and key are passed in.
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

    /**
     * When the app exits, ends whatever call exists and releases it at once. A connecting call is
     * canceled and an active call hung up, both with reason 1, and a ringing call is rejected.
     * Other states are left as they are.
     */
    public void onExitApp() {
        LogUtil.voip("CallInteractor", "exitApp");
        clearInCallTopics();
        if (currentCall != null) {
            if (CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
                cancelWithReason(currentCall.getSessionIndex() , 1, true);

            } else if (currentCall.getState() == CallSession.CallState.active) {
                hangup(currentCall.getSessionIndex(), 1, true, false);
            } else if (currentCall.getState() == CallSession.CallState.incomingRinging) {
                CallResult result1 = new CallResult(currentCall.getConfType(), currentCall.getId(), currentCall.getCid(), currentCall.getSessionIndex(), 1 , true);
                rejectCall(result1);
            }
        }
    }

    /**
     * Handles the create response for the current call. A ready response fills relay id, cid, key
     * and state and starts the follow-up timers. An error response waits 1 s, retries on code 52,
     * and otherwise ends the call with the code as disconnect reason and the report status listed
     * for that code. Codes not listed leave the disconnect reason unchanged.
     */
    public synchronized void onCreateConferenceResponse(ConferenceUpdate event) {
        LogUtil.voip("CallInteractor", "onCreateConferenceResponse->confType:" + event.getConfType() + " cid:" + event.getCid() + " relayId:" + event.getRelayId());
        CallRecordLogger.processFailedCall(event);
        if (currentCall != null) {
            currentCall.getCallReport().setResponseCode(event.getCode());
            currentCall.setUpgrade(event.getUpgrade());
            // Task 31, the create timeout, is removed for any response that finds a session.
            VoiceDaemon.getInstance().removeWorkMessages(31);
            // While a peer call is ringing, a peer response whose self member is this call's main
            // member is ignored.
            if (currentCall.getState() == CallState.incomingRinging
                    && currentCall.isDouble()
                    && event.getConfType() == ConfType.doubleParty
                    && currentCall.getMainMember().imid == event.getSelfMember().imid) {
                return;
            }

            if (event.getConfType() == ConfType.doubleParty) {
                // Peer ready response: readiness is set again and the session becomes connected
                // with the server's relay id, cid, key and net quality.
                if (event.isReady()) {
                    ready = true;
                    currentCall.setRelayId(event.getRelayId());
                    currentCall.setCid(event.getCid());
                    currentCall.setConfKey(event.getSessionId());
                    currentCall.setNetQuality(event.getStateCode());// 网络质量
                    currentCall.setState(CallState.connected);
                    ConferenceMember responder = event.getRejecter();
                    ConferenceMember self = event.getSelfMember();
                    // The responder's state and version are copied onto the response's self
                    // member.
                    self.setState(responder.getState());
                    self.version = responder.version;
                    listener.onMicClosed();
                    // A responder with a phone type gives the outgoing member that number. The
                    // state then becomes redirectedPstn, and task 32 restarts with the PSTN
                    // timeout.
                    if (responder.phoneType != -1) {
                        currentCall.getOutgoingMember().phoneType = responder.phoneType;
                        currentCall.getOutgoingMember().phoneNumber = responder.phoneNumber;
                        if (currentCall.getState() == CallState.connected) {
                            currentCall.getCallReport().setReportStage(3);
                        }
                        currentCall.setState(CallState.redirectedPstn);
                        currentCall.getCallReport().setTransferMode(2);
                        currentCall.getCallReport().setRedirected(true);
                        // Video mode by responder state: 1 gives 2, 2 gives 3 and anything else
                        // gives 4.
                        if (responder.getState() == 1) {
                            currentCall.setVideoMode(2);
                        } else if (responder.getState() == 2) {
                            currentCall.setVideoMode(3);
                        } else {
                            currentCall.setVideoMode(4);
                        }
                        listener.onMicClosed();
                        // Task 32 is replaced rather than added, so only the PSTN wait remains.
                        VoiceDaemon.getInstance().removeWorkMessages(32);
                        VoiceDaemon.getInstance().postWorkTaskDelayed(
                                new VoiceThreadManager.MessageTask(32) {
                                    @Override
                                    public void run() {
                                        onRemoteNoJoinTimeout();
                                    }
                                },
                                VoipTimeouts.pstnOutcomingTimeout);
                    } else if (currentCall.getOutgoingMember().getPresenceType() == 1) {
                        // For an outgoing member with presence type 1, task 44 refreshes the view
                        // after the calling-receipt timeout unless a ring receipt removes it. A
                        // contact query also checks the member's desktop presence through
                        // ContactPresenceHandler.
                        VoiceDaemon.getInstance().postWorkTaskDelayed(
                                new VoiceThreadManager.MessageTask(44) {
                                    @Override
                                    public void run() {
                                        refreshUi(false);
                                    }
                                }, VoipTimeouts.waitCallingReceiptTimeout);
                        int seq = contactQueryByImid(event.getSelfMember().imid);
                        ContactPresenceHandler h = new ContactPresenceHandler(seq);
                        callbackQueue.add(h);
                    }
                    // Task 46 runs syncIfJoined after 10 s; updateMemberVersion and onRemoteReject
                    // remove it.
                    VoiceDaemon.getInstance().postWorkTaskDelayed(
                            new VoiceThreadManager.MessageTask(46) {

                                @Override
                                public void run() {
                                    syncIfJoined();
                                }

                            },
                            10000L);
                    onConferenceReady();
                } else {
                    // Error path: the 1 s sleep holds the interactor's lock.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int code = event.getMode();
                    // Code 52 marks the session invalid and starts a new peer call to the same id.
                    // startCallFromRequest reuses the current session object.
                    if (code == 52) {
                        currentCall.setState(CallState.invalid);
                        LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ERROR_MEETING_ON");
                        startDoubleConf(new PeerCallRequest(currentCall.getId()));
                    } else {// 对于其他错误码，统一处理
                        // Every other code clears readiness and disconnects. The listed codes copy
                        // themselves into the disconnect reason and the report's error code.
                        ready = false;
                        currentCall.setState(CallState.disconnected);
                        // 协议解析异常RESPONSE_PROTOCOL_ERROR
                        if (code == 51) {
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_PROTOCOL_ERROR");
                            currentCall.setDisconnectReason(51);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(51);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_PROTOCOL_ERROR");
                        } else if (code == 55) {// 逻辑处理失败RESPONSE_ERROR_LOGIC_PRO_FAIL
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                            currentCall.setDisconnectReason(55);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(55);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                        } else if (code == 56) {// 呼叫所有人员失败RESPONSE_ERROR_ALL_FAIL
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ERROR_ALL_FAIL");
                            ConferenceMember responder = event.getRejecter();
                            ConferenceMember self = event.getSelfMember();
                            self.setState(responder.getState());
                            currentCall.setDisconnectReason(56);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(56);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_ERROR_ALL_FAIL");
                            // The self state taken from the responder refines the report status: 1
                            // gives 3, 2 gives 2 and 4 gives 14.
                            if (self.getState() == 1) {// 所有人都离线
                                currentCall.getCallReport().setStatusCode(3);
                                currentCall.getCallReport().setErrorMessage("all members is offline");
                            } else if (self.getState() == 2) {
                                currentCall.getCallReport().setStatusCode(2);
                                currentCall.getCallReport().setErrorMessage("all members is no ability");
                            } else if (self.getState() == 4) {// 所有人都在通话中
                                currentCall.getCallReport().setStatusCode(14);
                                currentCall.getCallReport().setErrorMessage("all members is pstn busy");
                            }
                        } else if (code == 57) {// 主动通话时，没有电话号码RESPONSE_NO_PHONE_NUMBER
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_NO_PHONE_NUMBER");
                            currentCall.setDisconnectReason(57);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(57);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_NO_PHONE_NUMBER");
                        } else if (code == 58) {// 电话号码有误RESPONSE_NUMBER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_NUMBER_ERROR");
                            currentCall.setDisconnectReason(58);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(58);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_NUMBER_ERROR");
                        } else if (code == 59) {// 电话号码被禁止直拨RESPONSE_NUMBER_FORBIDDEN_DAIL
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_NUMBER_FORBIDDEN_DAIL");
                            currentCall.setDisconnectReason(59);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(59);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_NUMBER_FORBIDDEN_DAIL");
                        } else if (code == 60) {// 电话号码被禁止国际拨号RESPONSE_NUMBER_FORBIDDEN_INTERNATIONAL
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_NUMBER_FORBIDDEN_INTERNATIONAL");
                            currentCall.setDisconnectReason(60);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(60);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_NUMBER_FORBIDDEN_INTERNATIONAL");
                        } else if (code == 61) {// 禁止创建会议RESPONSE_FORBIDDEN_CREATE
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                            currentCall.setDisconnectReason(61);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(61);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                        } else if (code == 63) {// 处理超时RESPONSE_SERVER_TIMEOUT
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_SERVER_TIMEOUT");
                            currentCall.setDisconnectReason(63);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(63);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_SERVER_TIMEOUT");
                        } else if (code == 64) {// 呼叫服务不可用RESPONSE_VOICE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_VOICE_SERVER_ERROR");
                            currentCall.setDisconnectReason(64);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(64);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_VOICE_SERVER_ERROR");
                        } else if (code == 65) {// 服务异常RESPONSE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_SERVER_ERROR");
                            currentCall.setDisconnectReason(65);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(65);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_SERVER_ERROR");
                        } else if (code == 66) {// 服务无法连接语音服务器RESPONSE_CONNECT_VOICE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                            currentCall.setDisconnectReason(66);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(66);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                        } else if (code == 67) {// redis服务异常RESPONSE_ACCESS_REDIS_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                            currentCall.setDisconnectReason(67);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(67);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                        } else if (code == 70) {// 低版本
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_LOW_VERSION");
                            currentCall.setDisconnectReason(70);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(70);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_LOW_VERSION");
                        } else if (code == 68) {// 未知错误
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ERROR_UNKNOWN");
                            currentCall.setDisconnectReason(68);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(68);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_ERROR_UNKNOWN");
                        }
                        listener.onMicClosed();
                        releaseAfterDelay(currentCall);
                    }
                }
            } else if (event.getConfType() == ConfType.multi) {
                // Multi ready response: the session is filled and moved to connected. Each invitee
                // result is then merged into the member list, and the changes reach the listener.
                if (event.isReady()) {
                    ready = true;
                    currentCall.setRelayId(event.getRelayId());
                    currentCall.setCid(event.getCid());
                    currentCall.setConfKey(event.getSessionId());
                    currentCall.setState(CallState.connected);
                    List<ConferenceMember> rejecters = event.getInvitees();
                    List<ConferenceMember> originals = event.getMemberList();
                    List<Long> ids = new ArrayList<>();
                    List<ConferenceMember> openLightAppMsg = new ArrayList<>();
                    List<ConferenceMember> updates = new ArrayList<>();
                    // Invitees in state 0 add to the report's member count. Invitees in states 1,
                    // 2, 4 and 5 are removed from joinedUids.
                    for (ConferenceMember rejecter : rejecters) {
                        if (rejecter.getState() == 0) {
                            int count = currentCall.getCallReport().getMemberCount();
                            currentCall.getCallReport().setMemberCount(count + 1);
                        } else if (rejecter.getState() == 1 || rejecter.getState() == 2
                                || rejecter.getState() == 4 || rejecter.getState() == 5) {
                            currentCall.joinedUids.remove(rejecter.imid);
                        }
                        // 倒序遍历，删除成员后不会漏判下一个
                        for (int i = originals.size() - 1; i >= 0; i--) {
                            ConferenceMember original = originals.get(i);
                            if (original.imid == rejecter.imid) {
                                original.setState(rejecter.getState());
                                original.nickname = rejecter.nickname;
                                original.setStatus(rejecter.getStatus());
                                original.version = rejecter.version;
                                original.phoneType = rejecter.phoneType;
                                original.phoneNumber = rejecter.phoneNumber;
                                if (rejecter.getState() != 0) {// 将响应的成员返回给UI去处理
                                    updates.add(original);
                                    if (original.getState() == 8) {
                                        originals.remove(original);
                                    }
                                }
                                // Invitees in state 0 or 3 whose presence is unknown are queued
                                // for a contact query and get an invite time.
                                if (rejecter.getState() == 0 || rejecter.getState() == 3) {
                                    if (!rejecter.isPresenceKnown()) {
                                        ids.add(rejecter.imid);
                                        original.setInviteTime(System.currentTimeMillis());
                                        openLightAppMsg.add(original);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // A forced call is made visible without a member update. Otherwise the call is
                    // set not visible and the changed members go to onMemberListChanged.
                    if (event.isForced()) {
                        currentCall.setVisible(true);
                    } else {
                        currentCall.setVisible(false);
                        listener.onMemberListChanged(updates);
                    }
                    listener.onMicClosed();
                    addInCallTopic(currentCall.getId(), currentCall.getCid());
                    // The presence query and the task 44 refresh are sent only when at least one
                    // queued member has a linked member.
                    if (!ids.isEmpty()) {
                        final List<ConferenceMember> outList = new ArrayList<>();
                        for (ConferenceMember member : openLightAppMsg) {
                            ConferenceMember m = member.getLinkedMember();
                            if (m != null) {
                                outList.add(m);
                            }
                        }
                        if (!outList.isEmpty()) {
                            VoiceDaemon.getInstance().postWorkTaskDelayed(
                                    new VoiceThreadManager.MessageTask(44) {
                                        @Override
                                        public void run() {
                                            refreshMembers(outList);
                                        }
                                    }, VoipTimeouts.forwardPstnWaitTimeoutDuo);
                            // 向服务器查询这些成员的在线状态
                            int seq = queryContacts(ids);
                            ContactPresenceHandler h = new ContactPresenceHandler(seq, openLightAppMsg);
                            callbackQueue.add(h);
                        }
                    }
                    onConferenceReady();
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int code = event.getMode();
                    // Code 52 starts a new multi call to the same topic with every active member
                    // except the local account. The two flags come from a nonzero net quality and
                    // from isEnded().
                    if (code == 52) {
                        currentCall.setState(CallState.invalid);
                        LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_MEETING_ON");
                        List<ConferenceMember> members = currentCall
                                .getActiveMembers();
                        List<Long> ids = new ArrayList<Long>();
                        for (ConferenceMember m : members) {
                            if (AccountManager.getInstance().getCurrentImid() != m.imid) {
                                ids.add(m.imid);
                            }
                        }
                        startMultiConf(new GroupCallRequest(currentCall.getId(),
                                ids, null, currentCall.getNetQuality() != 0,
                                currentCall.isEnded()));
                    } else {// 对于其他错误码，统一处理
                        ready = false;
                        currentCall.setState(CallState.disconnected);
                        // 协议解析异常RESPONSE_PROTOCOL_ERROR
                        if (code == 51) {
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_PROTOCOL_ERROR");
                            currentCall.setDisconnectReason(51);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(51);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_PROTOCOL_ERROR");
                        } else if (code == 55) {// 逻辑处理失败RESPONSE_ERROR_LOGIC_PRO_FAIL
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                            currentCall.setDisconnectReason(55);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(55);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                        } else if (code == 56) {// 呼叫所有人员失败RESPONSE_ERROR_ALL_FAIL
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_ALL_FAIL");
                            // Code 56 copies each invitee's state onto the member list, passes the
                            // full list to the listener and removes the topic.
                            List<ConferenceMember> updates = event.getInvitees();
                            List<ConferenceMember> alls = event.getMemberList();
                            for (ConferenceMember update : updates) {
                                for (ConferenceMember all : alls) {
                                    if (all.imid == update.imid) {
                                        all.setState(update.getState());
                                        break;
                                    }
                                }
                            }
                            listener.onMemberListChanged(alls);
                            currentCall.setDisconnectReason(56);
                            removeInCallTopic(currentCall.getId());
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(56);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_ERROR_ALL_FAIL");
                        } else if (code == 53) {// 超过会议成员上限RESPONSE_ERROR_EXCEED_MEMBER
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_EXCEED_MEMBER");
                            currentCall.setDisconnectReason(53);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(53);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_ERROR_EXCEED_MEMBER");
                        } else if (code == 61) {// 禁止创建会议RESPONSE_FORBIDDEN_CREATE
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                            currentCall.setDisconnectReason(61);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(61);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                        } else if (code == 63) {// 处理超时RESPONSE_SERVER_TIMEOUT
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_SERVER_TIMEOUT");
                            currentCall.setDisconnectReason(63);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(63);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_SERVER_TIMEOUT");
                        } else if (code == 64) {// 呼叫服务不可用RESPONSE_VOICE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_VOICE_SERVER_ERROR");
                            currentCall.setDisconnectReason(64);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(64);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_VOICE_SERVER_ERROR");
                        } else if (code == 65) {// 服务异常RESPONSE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_SERVER_ERROR");
                            currentCall.setDisconnectReason(65);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(65);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_SERVER_ERROR");
                        } else if (code == 66) {// 服务无法连接语音服务器RESPONSE_CONNECT_VOICE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                            currentCall.setDisconnectReason(66);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(66);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                        } else if (code == 67) {// redis服务异常RESPONSE_ACCESS_REDIS_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                            currentCall.setDisconnectReason(67);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(67);
                            currentCall.getCallReport().setErrorMessage("create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                        } else if (code == 70) {// 低版本
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_LOW_VERSION");
                            currentCall.setDisconnectReason(70);
                            currentCall.getCallReport().setStatusCode(4);
                            currentCall.getCallReport().setErrorCode(70);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_LOW_VERSION");
                        } else if (code == 68) {// 未知错误
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_UNKNOWN");
                            currentCall.setDisconnectReason(68);
                            currentCall.getCallReport().setStatusCode(5);
                            currentCall.getCallReport().setErrorCode(68);
                            currentCall.getCallReport().setErrorMessage("create multi conf response error: RESPONSE_ERROR_UNKNOWN");
                        }
                        listener.onMicClosed();
                        releaseAfterDelay(currentCall);
                    }
                }
            }
        }
    }

    /**
     * With the SDK path on, a negative SDK status ends the call through onSdkStartError and
     * returns false; a status of -4 also registers the SDK again. Without the SDK path it returns
     * true.
     */
    private boolean checkSdkReady() {
        if (currentCall.isUpgradeAvailable()) {
            LogUtil.voip("CallInteractor", "sdkMakeCall" + " registState"+ registState +"  callState:"+ callState);
            int sdkStatus = sdkCaller.getSdkStatus();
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
     * Ends the current call after an SDK start failure: disconnect reason 74, report fields, a
     * toast, a protocol cancel with reason 8 and a delayed release.
     */
    private void onSdkStartError() {
        currentCall.setState(CallSession.CallState.disconnected);

        currentCall.setDisconnectReason(74);
        currentCall.getCallReport().setEndType(15);
        currentCall.getCallReport().setDisconnectReason(-1);
        currentCall.getCallReport().setEndMessage("sdk start error");
        //提示
        ToastUtil.showToast(R.string.voip_sdk_init_error);

        int type = currentCall.isDouble() ? 1 : 0;
        callSender.cancelCall(type, currentCall.getId(), currentCall.getCid(),
                currentCall.getConfKey(), 8);
        releaseAfterDelay(currentCall);
    }

    /**
     * Handles a create-conference notify. Members in state 8 are dropped first. A notify with
     * hasSelf() is passed on to the listener. An invitation (isMuted()) is checked against the
     * call in progress, and then it rings, is held as a second call, or is rejected.
     */
    public synchronized void queryOfflineConfList(final ConferenceDetail detail) {
        LogUtil.voip("CallInteractor", "onCreateConferenceNotify->caller:" + detail.getOwnerMember().imid + " confType:" + detail.getConnType());
        // drop members in state 8 from the member list
        if (detail.getMemberList() != null) {
            // The loop runs backward, so removing an entry does not shift the entries still to be
            // checked.
            for (int i = detail.getMemberList().size() - 1; i >= 0; i--) {
                if (detail.getMemberList().get(i).getState() == 8) {
                    detail.getMemberList().remove(i);
                }
            }
        }

        if (detail.hasSelf()) {
            LogUtil.voip("CallInteractor", "---要开始发消息了----");
            // The listener gets onInviteCancelled, except for a peer notify with a phone type
            // while the session is redirecting to PSTN.
            if (detail.getConnType() != CallSession.ConfType.doubleParty || detail.getSelfMember().phoneType == -1
                    || currentCall == null || currentCall.getState () != CallSession.CallState.redirectingPstn) {
                listener.onInviteCancelled(detail);
            }
            // For a peer call with the same cid whose local member is the inviter, the thread
            // pauses 800 ms while holding the lock.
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
            // Peer invitations are keyed by the owner's imid and multi invitations by the
            // conference id, for the rejects below.
            final long accountId = detail.getConnType() == CallSession.ConfType.doubleParty ? detail.getOwnerMember().imid : detail.getId();
            // A second notify for the current cid is only logged. Otherwise the next branch goes
            // on when there is no call, or when the invite is none of the following: a peer call
            // whose local member is the notify's owner; a multi session matching the cid; a peer
            // call whose local member is the notify's self and whose outgoing member is its owner.
            if (currentCall != null && currentCall.getCid() == detail.getCid()) {
                LogUtil.voip("CallInteractor", "duplicate incoming call, auto reject");
            } else if (currentCall == null
                    || (!currentCall.isDouble() || detail.getConnType() != CallSession.ConfType.doubleParty
                            || currentCall.getLocalMember().imid != detail.getOwnerMember().imid)
                    && (currentCall.isDouble() || !currentCall.matchesCid(detail.getCid()))
                    && (!currentCall.isDouble() || detail.getConnType() != CallSession.ConfType.doubleParty
                            || currentCall.getLocalMember().imid != detail.getSelfMember().imid
                            || currentCall.getOutgoingMember().imid != detail.getOwnerMember().imid)) {
                // A peer call in progress whose main member is the notify's owner and whose local
                // member is its self member is dropped. Timers 31 and 51 are removed, an SDK and
                // protocol cancel is sent if it is connected, and the session is released. After a
                // 1.2 s pause the invitation is handled with no call in progress.
                if (currentCall != null && CallSession.CallState.isInCall(currentCall.getState())
                        && currentCall.isDouble() && (detail.getConnType() == CallSession.ConfType.doubleParty)
                        && currentCall.getMainMember().imid == detail.getOwnerMember().imid
                        && currentCall.getLocalMember().imid == detail.getSelfMember().imid){
                    VoiceDaemon.getInstance().removeWorkMessages(31);
                    VoiceDaemon.getInstance().removeWorkMessages(51);
                    if (currentCall.getState() == CallSession.CallState.connected) {
                        if (currentCall.isUpgradeAvailable()) {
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

                if (detail.getConnType() == CallSession.ConfType.multi) {
                    addInCallTopic(detail.getId(), detail.getCid());
                }
                // A nonzero daemon call state rejects the invitation with retry count 2 and index
                // -1. An intercept log follows 1 s later.
                if (VoiceDaemonService.getCallState() != 0) {
                    listener.onInviteCancelled(detail);
                    rejectCall(new CallResult(detail.getConnType(), accountId, detail.getCid(), -1, 2, false));
                    final ConferenceDetail conferenceDetail = detail;
                    VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The accept id is the conference id for multi calls and the inviter's
                            // imid for peer calls.
                            long acceptId = conferenceDetail.getConnType() == CallSession.ConfType.multi ? conferenceDetail.getId() : conferenceDetail.getInviter().imid;
                            CallHandler.getInstance().callMsgSender.sendCallInterceptLog(conferenceDetail.getId(), conferenceDetail.getConnType(), conferenceDetail.getInviter().imid, acceptId);
                        }
                    }, 1000);
                } else if (currentCall != null && CallSession.CallState.isInCall(currentCall.getState())
                        && currentCall.getCid() != detail.getCid()) {
                    // While another call is in progress, a new invitation is held as pending if
                    // none is held yet; the ring status is sent and listener.onQuery told. A third
                    // invitation is rejected with retry count 3.
                    if (!(currentCall.isDouble() && (detail.getConnType() == CallSession.ConfType.doubleParty) && currentCall.getMainMember().imid == detail.getOwnerMember().imid)
                            && !(currentCall.getConfType() == CallSession.ConfType.multi && detail.getConnType() == CallSession.ConfType.multi && currentCall.matchesCid(detail.getCid()))) {
                        if (pendingIncoming == null) {
                            startIncomingAlert(detail.getCid(), detail.getSessionId());
                            memberCache.updateMember(detail.getInviter());
                            pendingIncoming = detail;
                            listener.onQuery((ConferenceInfo) detail);
                        } else {
                            LogUtil.voip("CallInteractor", "incoming third call, auto reject");
                            rejectCall(new CallResult(detail.getConnType(), accountId, detail.getCid(), -1, 3, false));
                        }
                    }
                } else {
                    // A leftover disconnected session is released, and the thread sleeps 2 s
                    // before listener.onInvite. An interrupted sleep skips the invite.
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

        // The notify end is reported before anything else.
        reportNotifyEnd(detail);
        // SlotState(30) is installed before the session is created, so createSession copies entry
        // 30 into the report.
        callConfig = new SlotState(30);
        if (null == currentCall) {
            resetReady();
            currentCall = createSession();
        }

        currentCall.setConfType(detail.getConnType());
        currentCall.setId(detail.getId());
        currentCall.setCid(detail.getCid());
        currentCall.setConfKey(detail.getSessionId());
        currentCall.setOffline(detail.isFromOffline());

        currentCall.setDirection(CallSession.CallDirection.incoming);
        currentCall.setLastActiveTime(0);
        currentCall.setCreateTime(0);
        // Capability 2 for an owner whose plat is "vhbox", 3 for any other.
        currentCall.addCapability(!"vhbox".equals(detail.getOwnerMember().plat) ? 3 : 2);
        currentCall.setState(CallSession.CallState.incomingRinging);
        currentCall.setUpgrade(detail.getUpgradeLevel());

        currentCall.setPrimaryMember(detail.getOwnerMember());
        // Peer call: the owner is cached and the local user becomes the outgoing member. Multi
        // call: the owner is both remote and self member, the member list is taken over, and a
        // single other member marks outgoing-pending.
        if (currentCall.isDouble()) {
            memberCache.updateMember(detail.getOwnerMember());
            currentCall.setOutgoingMember(MemberInfoProvider.getInstance().getLocalMember());
        } else {
            currentCall.setRemoteMember(detail.getOwnerMember());
            currentCall.setSelfMember(detail.getOwnerMember());
            currentCall.setMembers(detail.getMemberList());
            if (currentCall.countOtherMembers() == 1) {
                currentCall.setOutgoingPending(true);
            }
        }

        // wait up to 10 seconds for the SDK's onIncomingCall callback to report the call index
        if (!detail.isRelayed() && currentCall.isUpgradeAvailable()) {
            // The SDK is registered again, and the thread waits on calleeLatch while holding the
            // lock. onIncomingCall is not synchronized, so it can still count the latch down.
            if (callIndexByRoom.get(detail.getCid()) == null){
                VoiceController.sdkRegiste();
                LogUtil.voip("CallInteractor", "createConferenceNotify :: didn't get the callback of onIncomingCall. registState:" + registState);

                calleeLatch = new CountDownLatch(1);
                try {
                    calleeLatch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LogUtil.e("CallInteractor", "createConferenceNotify :: incomingCallCountDownLatch.await" + e.toString());
                    e.printStackTrace();
                }
            }

            calleeLatch = null;
            // Without an index, the invite is rejected on the server with code 8 and the session
            // is released after the delay, without ringing.
            if (callIndexByRoom.get(detail.getCid()) == null) {
                LogUtil.voip("CallInteractor", "createConferenceNotify :: The callback of onIncomingCall is timeout.");
                int type = currentCall.getConfType() == CallSession.ConfType.doubleParty
                        ? 1 : 0;
                callSender.rejectCall(type, currentCall.getId(), currentCall.getCid(), 8, currentCall.getConfKey());
                releaseAfterDelay(currentCall);
                return;
            }

            LogUtil.voip("CallInteractor", "createConferenceNotify  callIndexFromSdk::" + callIndexByRoom.get(detail.getCid()));
            currentCall.setHangupCause(callIndexByRoom.get(detail.getCid()));
        }

        // The session reaches the listener through onCallCancelled, onMicClosed and
        // onCallAnswered, in that order.
        listener.onCallCancelled(currentCall);
        listener.onMicClosed();
        listener.onCallAnswered(currentCall);
        currentCall.getCallReport().setDirection(2);
        currentCall.getCallReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());

        startIncomingAlert(detail.getCid(), detail.getSessionId());

        // Task 34 ends the ringing call through onLocalNoJoinTimeout after the peer or multi
        // incoming timeout.
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(34) {
            @Override
            public void run() {
                onLocalNoJoinTimeout();
            }
        }, currentCall.isDouble() ? VoipTimeouts.dualIncomingTimeout : VoipTimeouts.multiIncomingTimeout);
        listener.onInviteCancelled(detail);
    }

    private void startIncomingAlert(final long cid, final String sessionId) {
        // Ring status 5 when the ringer mode is normal, 6 when it is silent or vibrate. Nothing is
        // sent while a do-not-disturb window is active.
        int incomeStatus = 5;
        AudioManager am = (AudioManager) HiApplication.context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            incomeStatus = 6;
        }

        boolean inDontDisturbModel = SettingLogic.getInstance().isDontDisturb() && SettingLogic.getInstance().isInDontDisturbWindow();
        if (!inDontDisturbModel) {
            sendStatus(cid, sessionId, incomeStatus, -1);
        }
    }

    public synchronized void onCancelResponse(SessionHolder sessionHolder) {
        LogUtil.voip("CallInteractor", "onCancelResponse");

        // A cancel response with its flag set, for the current cid while that call is
        // redirectingPstn, places the PSTN call. Other cancel responses reach onMemberEvent unless
        // their session reason is 3.
        if (currentCall != null) {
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

        // A multi hang-up-all (reason 3), with no call or for the current cid, drops the topic and
        // calls onConfTimer(false, …).
        if (event.getConfType() == CallSession.ConfType.multi && event.getReason() == 3
                && (currentCall == null || currentCall.getCid() == event.getCid())) {
            if (this.isTopicInCall(event.getId())) {
                this.removeInCallTopic(event.getId());
            }
            listener.onConfTimer(false, event.getUpdateTime(), event.getId());
        }

        // Notified cancels stop here. Otherwise a multi topic is dropped for reasons other than 3,
        // then the first match applies: the held invitation is cleared; a ringing or active
        // current call of that cid gets a remote cancel; any other current call of that cid is
        // released at once.
        if (!event.isNotified()) {
            if (event.getConfType() == CallSession.ConfType.multi
                    && event.getReason() != 3
                    && isTopicInCall(event.getId())) {
                removeInCallTopic(event.getId());
                listener.onConfTimer(true, event.getUpdateTime(), event.getId());
            }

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

    public void onRemoteCancel(CallSession.ConfType confType, int reason, long id, long updateTime) {
        // Ends the current call, which must exist, after a remote cancel. Reason 2 maps to
        // disconnect 13, 3 to 14 and anything else to 6. A peer call's main member keeps the
        // reason.
        if (confType == CallSession.ConfType.multi
                && reason != 3
                && isTopicInCall(id)) {
            removeInCallTopic(id);
            listener.onConfTimer(true, updateTime, id);
        }

        currentCall.setState(CallSession.CallState.disconnected);
        if (reason == 2) {
            currentCall.setDisconnectReason(13);
            currentCall.getCallReport().setEndType(7);
            currentCall.getCallReport().setDisconnectReason(13);
            currentCall.getCallReport().setEndMessage("timeout cancel");
        } else if (reason == 3) {
            currentCall.setDisconnectReason(14);
            currentCall.getCallReport().setEndType(12);
            currentCall.getCallReport().setDisconnectReason(14);
            currentCall.getCallReport().setEndMessage("huangUp all");
        } else {
            currentCall.setDisconnectReason(6);
            currentCall.getCallReport().setEndType(7);
            currentCall.getCallReport().setDisconnectReason(6);
            currentCall.getCallReport().setEndMessage("remote cancel");
        }

        if (currentCall.isDouble()) {
            currentCall.getMainMember().setCancelReason(reason);
        }

        listener.onMicClosed();
        releaseAfterDelay(currentCall);
    }

    public synchronized void onAddMemberResponse(ConferenceState2 response) {
        LogUtil.voip("CallInteractor", "onAddMemberResponse");
        // Handles the add-member response. The upgrade level is stored and tasks 32 and 39 are
        // removed. A started add places the SDK parties and merges the invitee results; a failed
        // one records the error. A multi call with one other member then toggles the speaker, and
        // listener.onCallEnded closes the flow.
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
                CalleeStrategyInfo[] selectArray = new CalleeStrategyInfo[listSize];
                for (int i = 0; i < listSize; i++) {
                    ConferenceMember member = memberList.get(i);
                    String uid = String.valueOf(member.imid);
                    String phone = StringUtils2.isNotEmpty(member.phoneNumber) ? member.phoneNumber : "";
                    infoArray[i] = new UserInfo(uid, phone);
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
                    if (mMember.getState() == 0) {
                        int memberCount = currentCall.getCallReport().getMemberCount();
                        currentCall.getCallReport().setMemberCount(memberCount + 1);
                    } else if (mMember.getState() == 1
                            || mMember.getState() == 2
                            || mMember.getState() == 4
                            || mMember.getState() == 5) {
                        currentCall.joinedUids.remove(mMember.imid);
                    }
                    for (int i = mResponeMember.size() - 1; i >= 0; i--) {
                        ConferenceMember mResMember = mResponeMember.get(i);
                        if (mResMember.imid == mMember.imid) {
                            mResMember.setState(mMember.getState());
                            if (mMember.getState() != 0) {
                                mNotifyMember.add(mResMember);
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
            currentCall.setJoinCount(2);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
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
                    for (ConferenceMember invi : invitees) {
                        for (ConferenceMember member : members) {
                            if (member.imid == invi.imid) {
                                member.setState(invi.getState());
                                break;
                            }
                        }
                    }
                    listener.onMemberListChanged(members);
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
        if (currentCall.getConfType() == ConfType.multi && currentCall.countOtherMembers() == 1) {
            currentCall.setOutgoingPending(false);
            listener.onSpeakerOff();
            if (currentCall.getState() == CallState.active) {
                listener.onSpeakerOn();
            }
        }
        listener.onCallEnded();
    }

    public synchronized void onAddMemberNotify(ConferenceState state) {
        LogUtil.voip("CallInteractor", "onAddMemberNotify");
        if (currentCall == null && refreshPending.get()) {
            refreshPending.set(false);
            return;
        }
        if (currentCall != null) {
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
                        if (!resolves.isEmpty()) {
                            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(44) {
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
            // Any nonzero daemon call state makes the invite be answered with result -1, 2 instead
            // of ringing.
            if (VoiceDaemonService.getCallState() != 0) {
                rejectCall(new CallResult(state.getConnType(), state.getId(), state.getCid(),
                        -1, 2, false));
            } else if (currentCall != null && CallState.isInCall(currentCall.getState())
                    && currentCall.getCid() != state.getCid()) {
                if (pendingIncoming == null) {
                    startIncomingAlert(state.getCid(), state.getSessionId());
                    memberCache.updateMember(state.getInviter());
                    pendingIncoming = state;
                    listener.onQuery(state);
                } else {
                    LogUtil.voip("CallInteractor", "incoming third call, auto reject");
                    rejectCall(new CallResult(state.getConnType(), state.getId(), state.getCid(),
                            -1, 3, false));
                }
            } else {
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
        // The notify is reported first, so it is reported even when it turns out to be a duplicate.
        reportVoipNotify(state);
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
        currentCall.addCapability("vhbox".equals(state.getInviter2().plat) ? 2 : 3);
        currentCall.setState(CallState.incomingRinging);
        currentCall.setUpgrade(state.getUpgradeLevel());
        currentCall.setSelfMember(state.getInviter2());
        currentCall.setMembers(state.getOtherMembers());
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
            calleeLatch = null;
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
        startIncomingAlert(state.getCid(), state.getSessionId());
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(34) {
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

        LogUtil.voip("CallInteractor",
                "onLeaveNotify->confType: " + info.getConnType() + " leaveUid:" + info.getDuration() + " id:"
                        + info.getId() + " cid:" + info.getCid());
        if (info.getConnType() == ConfType.multi && info.getPriority() == 0) {
            onRemoteHangup(info.getId(), info.getCid(), info.getDuration(), info.getRetryCount());
            return;
        }
        if (info.getConnType() == ConfType.multi && currentCall != null && currentCall.getCid() == info.getCid()
                && info.getRetryCount() == 15) {
            return;
        }
        if (currentCall == null || !CallState.isInCall(currentCall.getState())) {
            if (info.getConnType() == ConfType.doubleParty && !info.isEnabled() && !info.isPaused() && !info.isKeepAlive()) {
                if (currentCall != null && currentCall.isUpgradeAvailable()) {
                    sdkCaller.sdkHangupCall(currentCall.getHangupCause(), currentCall.getDebugInfo());
                }
                callSender.hangupCall(1, info.getDuration(), info.getCid(), info.getSessionId(), 3, false);
            }
            return;
        }
        if (pendingIncoming != null && pendingIncoming.getCid() == info.getCid()) {
            clearPendingIncoming();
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

    private static final String TAG = "CallInteractor";

    // ends the current call when its cid has been hung up
    public void onCidHangup(long hangupCid) {

        if (currentCall != null &&
                currentCall.getCid() == hangupCid) {
            currentCall.setState(CallState.disconnected);
            currentCall.setDisconnectReason(303);

            listener.onMicClosed();

            releaseAfterDelay(currentCall);
        }
    }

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

        if (code != 15) {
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
        if (!isDoubleHangup) {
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

    public synchronized void onJoinResponse(ConferenceRelay relay) {
        LogUtil.voip(TAG, "onJoinResponse->failedReason: "
                + relay.getSessionType()
                + " relayId:" + relay.getRelayId()
                + " confType:" + relay.getConnType()
                + " cid:" + relay.getCid());

        if (currentCall == null) {
            return;
        }

        currentCall.getCallReport().setResponseCode(relay.getCode());
        VoiceDaemon.getInstance().removeWorkMessages(31);
        VoiceDaemon.getInstance().removeWorkMessages(33);

        if (currentCall.isDouble() && currentCall.getState() == CallState.active
                && currentCall.getRelayId() == relay.getRelayId()) {
            return;
        }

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

            // Session type 70 has already sent a reject with cause 13 above; the session is still
            // released here like the others.
            releaseAfterDelay(currentCall);
        } else {
            currentCall.setRelayId(relay.getRelayId());
            currentCall.setCid(relay.getCid());
            currentCall.setConfKey(relay.getSessionId());
            currentCall.setLastActiveTime(SystemClock.elapsedRealtime());
            if (currentCall.isUpgradeAvailable()) {
                LogUtil.d(TAG, "onJoinResponse:: callState:" + callState);
                int assignResult;
                if (callIndexByRoom.get(currentCall.getCid()) == null) {
                    LogUtil.voip(TAG, "onJoinResponse:: sdkJoinConf cid:" + currentCall.getCid() + " msgContext:" + currentCall.getDebugInfo()
                            + " callIndex:" + currentCall.getHangupCause() + " registState:" + registState);
                    assignResult = sdkCaller.sdkJoinConf(currentCall.getCid(), currentCall.getDebugInfo());
                } else {
                    LogUtil.voip(TAG, "onJoinResponse:: sdkAcceptCall callIndex:" + currentCall.getHangupCause()
                            + " msgContext:" + currentCall.getDebugInfo());
                    assignResult = sdkCaller.sdkAcceptCall(callIndexByRoom.get(currentCall.getCid()), currentCall.getDebugInfo(), 1);
                }
                if (assignResult < 0) {
                    LogUtil.voipError(TAG, "onJoinResponse :: SpeechSpilVoip SDK sdkAcceptCall failed." + assignResult);
                    currentCall.setState(CallState.disconnected);
                    currentCall.setDisconnectReason(74);

                    currentCall.getCallReport().setErrorType(15);
                    currentCall.getCallReport().setErrorCode(-1);
                    currentCall.getCallReport().setErrorMessage("sdk start error");

                    ToastUtil.showToast(R.string.voip_sdk_init_error);
                    callSender.hangupCall(currentCall.getConfType() != ConfType.doubleParty ? 0 : 1,
                            currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(),
                            12, false);

                    releaseAfterDelay(currentCall);
                    return;
                }
            }
            if (currentCall.getState() != CallState.connected) {
                currentCall.setState(CallState.active);
            }

            listener.onMicClosed();

            if (relay.getConnType() == ConfType.multi) {
                // query the members, with a timeout
                final int seq = queryConfMember(currentCall.getConfType(), currentCall.getId(), currentCall.getCid(),
                                                currentCall.getConfKey(),
                                                0,
                                                100, currentCall.getCreateTime());
                final JoinMemberCallback callListener = new JoinMemberCallback(seq);
                memberListeners.add(callListener);
                VoiceDaemon.getInstance().postWorkDelayed(new VoiceThreadManager.MessageTask(38) {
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

        if (session.isLocked()) {
            return;
        }
        if (session.isEnded()) {
            onAcceptedByOtherClient(session.getCid());
        } else if (currentCall != null) {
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

        if (pendingIncoming != null && pendingIncoming.getCid() == cid) {
            clearPendingIncoming();
        }
    }

    public void updateMemberVersion(String version) {
        VoiceDaemon.getInstance().removeWorkMessages(32);
        VoiceDaemon.getInstance().removeWorkMessages(44);
        VoiceDaemon.getInstance().removeWorkMessages(46);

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
        boolean requiredQueryMember = (
                (type == ConfType.multi) &&
                (currentCall.getState() == CallState.connected)
        );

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
                // The stored member with the same imid (a merge keeps only its state and role) is
                // given the joined status and the new version. An empty version leaves the stored
                // one untouched.
                if (member.imid == currentMember.imid) {
                    currentMember.setStatus(4);
                    if (!TextUtils.isEmpty(member.version)) {
                        currentMember.version = member.version;
                    }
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
            VoiceDaemon.getInstance().postWorkDelayed(new VoiceThreadManager.MessageTask(38) {
                @Override
                public void run() {
                    onQueryMemberTimeout(callListener);
                }
            }, 3000L);
        }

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
                + notify.getConfType()
                + " id:" + notify.getId()
                + " cid:" + notify.getCid()
                + " rejecter:" + notify.getRejecter().imid
                + " reason:" + notify.getRejectReason());

        if (notify.isSelfReject()) {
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

            if ((currentCall.getCid() != notify.getCid()) ||
                    (currentCall.getCid() == notify.getCid() && currentCall.getState() == CallState.redirectingPstn)) {
                return;
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (notify.getConfType() == ConfType.doubleParty &&
                    notify.getRejecter().imid == currentCall.getOutgoingMember().imid) {
                this.onRemoteReject(notify.isNotified(), notify.getSourceId(), notify.getSourceName(), notify.getRejectReason());
            } else if (notify.getConfType() == ConfType.multi) {
                ConferenceMember member = notify.getRejecter();
                member.setRejectReason(notify.getRejectReason());
                member.setSourceId(notify.getSourceId());
                member.setSourceName(notify.getSourceName());
                listener.onMemberSpoke(member);
            }
        }
    }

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

            if (currentCall.getDisconnectReason() == 301) {
                currentCall.getCallReport().setErrorType(17);
                currentCall.getCallReport().setErrorCode(301);
                currentCall.getCallReport().setErrorMessage("other client reject.");
            }
        }

        // The task releases the session that was current when it was posted, and only if that
        // session is still current two seconds later.
        final CallSession rejected = currentCall;
        VoiceDaemon.getInstance().postWorkDelayed(new VoiceThreadManager.MessageTask(51) {
            @Override
            public void run() {
                if (currentCall == rejected) {
                    release(rejected.getSessionIndex());
                }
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

        for (AckListener listener: memberListeners.getList()) {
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
                m.displayName = UtilPinyin.toPinyin(m.getName());
            }

            ContactDao.getInstance().saveContacts(memberList, response.getLevel());
            // Only the first contact's imId is sent with event 12406, and only when the list is
            // not empty.
            if (!memberList.isEmpty()) {
                Contact2 contact = memberList.get(0);
                UIEvent.getInstance().sendObjectEvent(12406, contact.imId);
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
        CallSession current = currentCall;

        LogUtil.voip("CallInteractor", "onStatusNotify:" + notify.getStatus());

        if (notify.isStatusFinished()) {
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
            if (notify.getNetStatus() != -1) {
                listener.onStatusNotify(notify);
            } else if (notify.getAbility() == -1) {
                listener.onUnmuteAll();
            } else if (notify.getAbility() == 4 || notify.getAbility() == 8) {
                if (current == null || current.isDouble() || listener == null) {
                    return;
                }
                if (!notify.isFlag()) {
                    List<ConferenceMember> members = current.getMembers();
                    for (ConferenceMember member : members) {
                        if (member.imid == notify.getFrom()) {
                            LogUtil.voip("CallInteractor", "对其他人的mute处理");
                            member.setMute(4 == notify.getAbility() ? 2 : 0);
                            break;
                        }
                    }
                    listener.onSpeakerOn();
                } else {
                    //自己mute变化
                    LogUtil.voip("CallInteractor", "自己mute处理");
                    listener.onMuteChanged(true, notify.getAbility() == 4 ? 2 : 0);
                }
            }
        }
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
            if (ack.isActive()) {
                List<Conference> remoteList = ack.getConferences();
                for (Conference remote : remoteList) {
                    for (Conference local : localConfs) {
                        if (local.cid == remote.cid) {
                            local.confState = remote.confState;
                            break;
                        }
                    }
                }
                listener.onConfListChanged(notifyFlag, localConfs, remoteConfs);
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
        if (!VoipTimeouts.getConnected()) {
            VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(51) {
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

            createMultiConf(endpoint, members);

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
            if (StringUtils2.isNull(member.showName)) {
                member.showName = contact.getName();
            }
            member.corpId = contact.getCorpId();
            member.email = contact.getEmail();
            member.mobile = contact.getPhone();
            member.tel = contact.getTel();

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

            resetReady();
            currentCall = createSession();
            currentCall.setConfType(CallSession.ConfType.doubleParty);
            currentCall.setOutgoingMember(member);
            currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
            listener.onCallCancelled(currentCall);
            // 单呼直接开始探测
            currentCall.setState(CallSession.CallState.networkProbing);
            listener.onMicClosed();
            LogUtil.voip("CallInteractor", "onContactQueryFinished queryUsrConf and networkProbe");
            int currentSeq = queryUserConf();
            CallRequestHandler callRequestHandler = new CallRequestHandler(currentSeq, new PeerCallRequest(imid));
            pendingResultCallbacks.add(callRequestHandler);
            resetQueryDelayed(callRequestHandler);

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
            addMembers(callRequest.getTid(), members, callRequest.isVoiceOnly(), callRequest.isForceCall());
        }
    }

    /**
     * 根据联系人在线状态处理响铃回执
     */
    class ContactPresenceHandler extends SeqRequest implements ContactQueryCallback {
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
                    VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(44) {
                        @Override
                        public void run() {
                            refreshUi(true);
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
        return detail != null && detail.isDouble() && EappManager.getInstance().isSameCorp(detail.getMainMember().corpId);
    }

    private void reportVoipNotify(ConferenceState notify) {
        if (notify.getConnType() == CallSession.ConfType.multi) {
            new VoipNotifyReport(notify.getCid(), 2, 0, notify.getScene(), notify.getBaseMsgId()).report();
        } else if (notify.getConnType() == CallSession.ConfType.doubleParty) {
            new VoipNotifyReport(notify.getCid(), 2, 1, notify.getScene(), notify.getBaseMsgId()).report();
        } else if (notify.getConnType() == CallSession.ConfType.doubleToMulti) {
            new VoipNotifyReport(notify.getCid(), 2, 2, notify.getScene(), notify.getBaseMsgId()).report();
        }
    }

    private void reportNotifyEnd(ConferenceDetail notify) {
        if (notify.getConnType() == CallSession.ConfType.multi) {
            new VoipNotifyReport(notify.getCid(), 1, 0, notify.getBaseMsgId()).report();
        } else if (notify.getConnType() == CallSession.ConfType.doubleParty) {
            new VoipNotifyReport(notify.getCid(), 1, 1, notify.getBaseMsgId()).report();
        }
    }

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
                if ("vhbox".equalsIgnoreCase(meeting.getPlat()) && member.imid == meeting.getDeviceId()) {
                    member.plat = "vhbox";
                    member.setRoomIdXp(meeting.getRoomIdXp());
                    member.setDisplayName(meeting.getDisplayName());
                }
            }
        }
    }

    private static final int WORK_CID_REFRESH_INCALL_MEMBER = 38;

    private static final int WORK_CID_APPEND_GROUPJOIN = 40;

    private static final int WORK_QUERYIDALLOC_META = 48;

    private static final int WORK_FORCE_RELEASE = 51;

    /**
     * Releases the session current now 2000 ms later (task WORK_FORCE_RELEASE), and only if it is
     * still current then.
     */
    private void forceReleaseLater() {
        final CallSession failed = currentCall;
        VoiceDaemon.getInstance().postWorkTaskDelayed(new VoiceThreadManager.MessageTask(WORK_FORCE_RELEASE) {
            @Override
            public void run() {
                if (currentCall == failed) {
                    release(failed.getSessionIndex());
                }
            }
        }, 2000L);
    }

    public class EntityQueryCallback extends SeqRequest implements BgResultListener {

        private final GroupCallRequest endpoint;

        EntityQueryCallback(int seq, GroupCallRequest endpoint) {
            super(seq);
            this.endpoint = endpoint;
        }

        @Override
        public void onAck(QueryIdAllocResponse resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            bgTasks.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(WORK_QUERYIDALLOC_META);
            List<ConferenceMember> contacts = new ArrayList<>();
            for (PhoneContact p : endpoint.getContacts()) {
                ConferenceMember c = new ConferenceMember();
                IdAllocEntry entry = resp.getAllocation(p.getPhone());
                c.phoneNumber = p.getPhone();
                if (entry != null) {
                    c.imid = entry.getUid();
                    if (c.imid != 0) {
                        if (entry.getUserType() == 0) {
                            // 设置真实电话号码
                            if (p.isSelected() && !TextUtils.isEmpty(entry.getBoundPhone())) {
                                c.originalPhone = p.getPhone();
                                c.phoneNumber = entry.getBoundPhone();
                            }
                            contacts.add(c);
                        }
                        else {
                            endpoint.getMemberIds().add(c.imid);
                        }
                        continue;
                    }
                }
                return;
            }

            List<Long> remains = new ArrayList<>();
            for (Long u : endpoint.getMemberIds()) {
                Contact2 con = ContactCache.getInstance().getContact(u);
                if (con != null) {
                    ConferenceMember c = new ConferenceMember();
                    c.imid = con.imId;
                    c.baiduId = con.baiduId;
                    contacts.add(c);
                } else {
                    remains.add(u);
                }
            }

            if (!remains.isEmpty()) {
                final int seq = queryContacts(remains);
                ContactQueryCallback cb = new EndpointMemberQueryHandler(seq, endpoint, contacts);
                callbackQueue.add(cb);
                VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbackQueue.clear();
                        listener.onSdkError(cb);
                    }
                }, 3000L);
                return;
            }
            createMultiConf(endpoint, contacts);
        }
    }

    public class RefreshMemberCallback extends SeqRequest implements AckListener {

        RefreshMemberCallback(int seq) {
            super(seq);
        }

        @Override
        public synchronized void onMemberResult(ConferenceState3 resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            else {
                memberListeners.remove(this);
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_REFRESH_INCALL_MEMBER);

                if (resp.isMuted()) {
                    currentCall.setCreateTime(resp.getTimestamp());
                    List<ConferenceMember> members = resp.getMembers();
                    LogUtil.voip("CallInteractor", "RefreshInCallMemberGetMemberCallback member size: " + (members != null ? members.size() : 0));
                    if (members != null && members.size() > 0) {

                        List<ConferenceMember> members1 = new ArrayList<>();
                        for (ConferenceMember member : resp.getMembers()) {
                            if (member.getStatus() == 100) {
                                member.setStatus(10001);
                            }
                            members1.add(member);
                        }
                        final ConferenceMember local = memberCache.getLocalMember();
                        final ConferenceMember remote = currentCall.takeMatchingMember(local, members1);
                        currentCall.setRemoteMember(resp.getInviter());
                        if (currentCall.getConfType() == CallSession.ConfType.multi){
                            if (currentCall.getState() == CallSession.CallState.active) {
                                listener.onSpeakerOn();
                                listener.onMuteChanged(false, remote.getMute());
                            }
                        }
                    }
                }
                else {
                    currentCall.setState(CallSession.CallState.disconnected);
                    if(resp.getSessionType() == 54) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_CONF_RELEASE");
                        currentCall.setDisconnectReason(54);
                        clearInCallTopics();
                    } else if(resp.getSessionType() == 63) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_SERVER_TIMEOUT");
                        currentCall.setDisconnectReason(63);
                    } else if(resp.getSessionType() == 64) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_VOICE_SERVER_ERROR");
                        currentCall.setDisconnectReason(64);
                    } else if(resp.getSessionType() == 65) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_SERVER_ERROR");
                        currentCall.setDisconnectReason(65);
                    } else if(resp.getSessionType() == 68) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_ERROR_UNKNOWN");
                        currentCall.setDisconnectReason(68);
                    }
                    listener.onMicClosed();
                    forceReleaseLater();
                }
            }
        }
    }

    /**
     * 加入会话后获取成员列表的回调。
     */
    public class JoinMemberCallback extends SeqRequest implements AckListener {

        JoinMemberCallback(int seq) {
            super(seq);
        }

        @Override
        public synchronized void onMemberResult(ConferenceState3 resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            else {

                memberListeners.remove(this);
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_REFRESH_INCALL_MEMBER);
                if (resp.isMuted()) {
                    currentCall.setCreateTime(resp.getTimestamp());
                    List<ConferenceMember> members = resp.getMembers();
                    LogUtil.voip("CallInteractor", "JoinResponseGetMemberCallback member size: " + (members != null ? members.size() : 0));
                    if (members != null && members.size() > 0) {

                        final ConferenceMember local = memberCache.getLocalMember();
                        final ConferenceMember remote = currentCall.takeMatchingMember(local, members);
                        currentCall.setRemoteMember(resp.getInviter());

                        if (currentCall.getConfType() == CallSession.ConfType.multi) {
                            if (currentCall.countOtherMembers() == 1) {
                                currentCall.setOutgoingPending(true);
                                if (currentCall.getState() == CallSession.CallState.active) {
                                    listener.onMicClosed();
                                }
                            }
                        }
                        if (currentCall.getConfType() == CallSession.ConfType.multi) {

                            if (currentCall.getState() == CallSession.CallState.active) {
                                listener.onSpeakerOn();
                                listener.onMuteChanged(false, remote.getMute());
                            }
                        }
                    }
                }
                else {
                    currentCall.setState(CallSession.CallState.disconnected);
                    if(resp.getSessionType() == 54) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_CONF_RELEASE");
                        currentCall.setDisconnectReason(54);
                        clearInCallTopics();
                    } else if(resp.getSessionType() == 63) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_SERVER_TIMEOUT");
                        currentCall.setDisconnectReason(63);
                    } else if(resp.getSessionType() == 64) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_VOICE_SERVER_ERROR");
                        currentCall.setDisconnectReason(64);
                    } else if(resp.getSessionType() == 65) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_SERVER_ERROR");
                        currentCall.setDisconnectReason(65);
                    } else if(resp.getSessionType() == 68) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_ERROR_UNKNOWN");
                        currentCall.setDisconnectReason(68);
                    }
                    listener.onMicClosed();
                    forceReleaseLater();
                }
            }
        }
    }

    public class BatchQueryCallback2 extends SeqRequest implements BgResultListener {

        private final MeetingCallRequest callRequest;

        BatchQueryCallback2(int seq, MeetingCallRequest req) {
            super(seq);
            callRequest = req;
        }

        @Override
        public void onAck(QueryIdAllocResponse resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            bgTasks.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(WORK_QUERYIDALLOC_META);
            List<ConferenceMember> contacts = new ArrayList<>();
            for (PhoneContact p : callRequest.getContacts()) {
                ConferenceMember c = new ConferenceMember();
                c.phoneNumber = p.getPhone();
                IdAllocEntry entry = resp.getAllocation(p.getPhone());
                if (entry != null) {
                    c.imid = entry.getUid();
                    if (c.imid != 0) {
                        if (entry.getUserType() == 0) {
                            // 设置真实电话号码
                            if (p.isSelected() && !TextUtils.isEmpty(entry.getBoundPhone())) {
                                c.originalPhone = p.getPhone();
                                c.phoneNumber = entry.getBoundPhone();
                            }
                            contacts.add(c);
                        }
                        else {
                            callRequest.getMembers().add(c.imid);
                        }
                        continue;
                    }
                }
                return;
            }

            List<Long> remains = new ArrayList<>();
            for (Long u : callRequest.getMembers()) {
                ConferenceMember con = memberCache.findMember(u);
                if (con != null) {
                    contacts.add(con);
                } else {
                    remains.add(u);
                }
            }

            if (!remains.isEmpty()) {
                // 向服务器查询缓存中没有的用户数据
                final int seq = queryContacts(remains);
                ContactQueryCallback cb = new ContactMembersHandler(seq, callRequest, contacts);
                callbackQueue.add(cb);
                VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbackQueue.clear();
                        listener.onSdkError(cb);
                    }
                }, 3000L);
                return;
            }
            addMembers(callRequest.getTid(), contacts, callRequest.isVoiceOnly(), callRequest.isForceCall());
        }
    }

    public class SingleQueryCallback extends SeqRequest implements BgResultListener {

        private final PhoneContact contact;

        SingleQueryCallback(int seq, PhoneContact contact) {
            super(seq);
            this.contact = contact;
        }

        @Override
        public void onAck(QueryIdAllocResponse resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            bgTasks.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(WORK_QUERYIDALLOC_META);
            IdAllocEntry entry = resp.getAllocation(contact.getPhone());
            if (entry == null) {
                LogUtil.voipError("CallInteractor", "QueryIdAllocCreateStrange:uid is empty. number-->" + contact);
                return;
            }
            LogUtil.voip("CallInteractor", "onQueryAllocIdFinished: " + entry.toString());
            ConferenceMember member = new ConferenceMember();
            member.imid = entry.getUid();
            if (entry.getUserType() == 0) {
                // 设置真实号码
                if (contact.isSelected() && !TextUtils.isEmpty(entry.getBoundPhone())) {
                    member.originalPhone = contact.getPhone();
                    member.phoneNumber = entry.getBoundPhone();
                } else {
                    member.phoneNumber = contact.getPhone();
                }
            }
            member.nickname = entry.getName();

            createDoubleConf(member);
        }
    }
}
