/*
 * Coordinates one voice or video call on Android as a process-wide singleton. It turns CallHandler
 * and daemon callbacks into UI work: it fans events out to registered listener sets, starts and
 * finishes InCallActivity, and shows confirm dialogs for conflicting calls. Those dialogs are
 * queued in pendingRequest until an activity attaches. Call order matters: init(Context) must run
 * first because it sets mContext and queryHelper. The per-call init then builds the notifier,
 * ringer, controller and sensors. tearDown clears the call so that cleanupIfIdle can dismantle
 * those per-call objects again. It also starts double and multi calls through permission dialogs
 * and shows result-code toasts.
 */
package com.baidu.hi.voice.call;



import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.VersionUtil;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Splash;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.MessageReadManager;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityLauncher2;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ClientInfoUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.RecordingFileNamer;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.voice.callprotocol.ConferenceContext;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.SessionHolder;
import com.baidu.hi.voice.callprotocol.StatusNotify;
import com.baidu.hi.voice.callrequest.ConferenceAction;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.MeetingCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.callrequest.PhoneContact;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.RegisterInfo;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.CallInteractor;
import com.baidu.hi.voice.interactor.SlotState;
import com.baidu.hi.voice.interactor.VoiceService;
import com.baidu.hi.voice.record.VoipRecordActivity;
import com.baidu.hi.voice.record.logic.CallRecordLogger;
import com.baidu.hi.voice.utils.AudioRecordChecker;
import com.baidu.hi.voice.utils.CallProximitySensor;
import com.baidu.hi.voice.utils.CallRinger;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.voice.utils.ContactsQueryUtil;
import com.baidu.hi.voice.utils.MediaSessionCompat;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.ProximitySensorManager;
import com.baidu.hi.voice.utils.VoiceConfig;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.voice.view.AnotherIncomingCall;
import com.baidu.hi.voice.view.InCallActivity;
import com.baidu.hi.voice.view.OfflineOnGoingConf;
import com.baidu.hi.voice.view.StatusBarNotifier;
import com.baidu.hi.voice.view.VoipTopicMemberChooseActivity;
import com.baidu.speech.spil.sdk.comm.CalleeStrategyInfo;
import com.baidu.speech.spil.sdk.comm.UserInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Implements VoiceService so CallHandler and the daemon can report call, member and conference
 * events here. The shared fields (currentCall, callState, callDialog, pendingRequest) are read
 * from both callbacks and UI actions.
 */
public class InCallPresenter implements VoiceService {
    private static final String TAG = "InCallPresenter";

    /**
     * Created lazily by getInstance under the class lock and never replaced, so every caller
     * shares one presenter for the process lifetime.
     */
    private static InCallPresenter instance = null;

    /**
     * Set only by the per-call init and never cleared by cleanupIfIdle. endCall and endCallByUser
     * return early while it is still null, before any call has been set up.
     */
    CallHandler callHandler;

    /**
     * Per-call VoiceController. While it is null, every sdk* wrapper below returns -1 and DTMF or
     * route changes are silently dropped.
     */
    private VoiceController sdkClient;
    /**
     * Per-call VoiceConfig. It is prepared and wired to sdkClient in the per-call init, and
     * detached and nulled in cleanupIfIdle.
     */
    private VoiceConfig sessionManager;
    private long cid;

    /**
     * Set by init(Context). Every activity start, resource lookup and system service call here
     * uses it, so init(Context) must run before any of them.
     */
    Context mContext;
    /**
     * Status bar notifier created per call and registered as a call state listener. It is cleared,
     * unregistered and nulled during cleanup.
     */
    private StatusBarNotifier inCallUi;
    /**
     * Package-visible so TimeoutTask can reach it. It is nulled in cleanupIfIdle, which
     * TimeoutTask guards against.
     */
    CallRinger ringtonePlayer;
    private ProximitySensorManager proximityController;

    CallProximitySensor proximitySensor;
    /**
     * Built once in init(Context) and kept across calls; cleanupIfIdle only empties its cache. The
     * per-call StatusBarNotifier is handed this instance.
     */
    private ContactInfoCache queryHelper;
    MediaSessionCompat mediaSession;

    /**
     * Non-null while a weak-network tip is scheduled. onStatusNotify uses it as a guard so at most
     * one tip is pending at a time.
     */
    private Future timeoutFuture;
    /**
     * One reusable task instance, so scheduling it repeatedly creates no new objects.
     */
    private TimeoutTask timeoutTask = new TimeoutTask(this);

    /**
     * Plays the weak-network tip when the delay from onStatusNotify elapses. It is a static class
     * holding an explicit presenter reference rather than an inner class.
     */
    public static class TimeoutTask implements Runnable {

        InCallPresenter presenter;

        public TimeoutTask(InCallPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void run() {
            // cleanupIfIdle nulls ringtonePlayer, and a scheduled run may fire after that, so the
            // tip is skipped when the ringer is gone.
            if (presenter != null && presenter.ringtonePlayer != null) {
                presenter.ringtonePlayer.playWeakNetTip();
            }
        }
    }

    /**
     * Each event kind keeps its own HashSet. Adding the same listener twice registers it once, and
     * notification order follows hash order, not registration order.
     */
    private final Set<ConferenceListeners.CallStateListener> callStateListeners = new HashSet<>();
    private final Set<ConferenceListeners.IncomingCallListener> incomingCallListeners = new HashSet<>();
    private final Set<ConferenceListeners.MemberChangeListener> memberChangeListeners = new HashSet<>();
    private final Set<ConferenceListeners.CalleeListener> calleeListeners = new HashSet<>();
    private final Set<ConferenceListeners.MemberJoinListener> memberJoinListeners = new HashSet<>();
    private final Set<ConferenceListeners.MemberStateListener> memberStateListeners = new HashSet<>();
    private final Set<ConferenceListeners.MemberLeaveListener> memberLeaveListeners = new HashSet<>();
    private final Set<ConferenceListeners.MembersRefreshListener> membersRefreshListeners = new HashSet<>();
    private final Set<ConferenceListeners.DoubleToMultiListener> doubleToMultiListeners = new HashSet<>();
    private final Set<ConferenceListeners.MultiToDoubleListener> multiToDoubleListeners = new HashSet<>();
    private final Set<ConferenceListeners.MultiCallOverListener> multiCallOverListeners = new HashSet<>();
    private final Set<ConferenceListeners.CallLogListener> callLogListeners = new HashSet<>();
    private final Set<ConferenceListeners.TopicOngoingListener> topicOngoingListeners = new HashSet<>();
    private final Set<ConferenceListeners.MicListener> micListeners = new HashSet<>();
    private final Set<ConferenceListeners.ConferenceQueryListener> offlineConfListeners = new HashSet<>();
    private final Set<ConferenceListeners.AudioRouteListener> audioRouteListeners = new HashSet<>();
    private final Set<ConferenceListeners.ConferenceMemberListener> volumeListeners = new HashSet<>();

    /**
     * Single-slot listeners: setting a new one replaces the old, and null turns the notification
     * off.
     */
    private ConferenceListeners.CallDataListener callDataListener = null;
    private ConferenceListeners.FreeDataListener freeDataListener = null;

    /**
     * Filled asynchronously in onConfListLoaded just before OfflineOnGoingConf is launched, so
     * that screen reads the freshly resolved list.
     */
    List<Conference> conferences;

    /**
     * Non-null from the per-call init until tearDown. Many methods return early or skip work when
     * it is null.
     */
    CallSession currentCall = null;

    /**
     * Set true in the per-call init and false only in tearDown. Together with currentCall being
     * null, it gates cleanupIfIdle.
     */
    private boolean callActive = false;
    /**
     * Last state seen by onCallStateChanged. handleCallStateChange compares each new state against
     * it to ignore repeats, and tearDown resets it to idel.
     */
    private CallSession.CallState callState = CallSession.CallState.idel;
    /**
     * Set by onRequestResult and cleared only when the AnotherIncomingCall activity detaches, so
     * hasAnotherCallInfo stays true while that screen exists.
     */
    private ConferenceInfo anotherCallInfo = null;

    private boolean inCallUiVisible = false;
    /**
     * Tracks whether InCallActivity reported itself showing. prepareCall skips starting the
     * activity again while this is true.
     */
    private boolean inCallUiShowing = false;

    private boolean anotherCallUiShowing = false;

    InCallActivity inCallActivity;
    AnotherIncomingCall anotherIncomingCallActivity;

    /**
     * The single warning or confirm dialog. Every warn method shows nothing new while it is
     * non-null, and its dismiss listener resets it.
     */
    Dialog callDialog;
    /**
     * When an only-me warning could not be shown because no activity was on top, these two fields
     * hold it. addCallStateListener then replays it.
     */
    boolean pendingCallWarning = false;
    CallSession pendingWarningCall = null;
    /**
     * Alert from showOnlyMeWarning. onCallStateChanged dismisses it once the call is in an in-call
     * state again.
     */
    Dialog warningDialog;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Holds the first warning that arrived while no InCallActivity was attached or a dialog was
     * already up. Later warnings are dropped while it is non-null. applyPendingRequest replays it
     * on attach, and the dialog dismiss listeners clear it.
     */
    ConferenceContext pendingRequest;

    private InCallPresenter() {
    }

    /**
     * Synchronized so concurrent first calls from callback and UI threads cannot create two
     * presenters.
     */
    public static synchronized InCallPresenter getInstance() {
        if (instance == null) {
            instance = new InCallPresenter();
        }
        return instance;
    }

    /**
     * Registers this presenter with the CallHandler singleton for multi-call, offline,
     * another-incoming, user-conference and manage callbacks. It must run before the per-call init
     * because StatusBarNotifier is built with queryHelper.
     */
    public void init(Context context) {
        mContext = context;
        CallHandler.getInstance().addMultiCallListener(this);
        CallHandler.getInstance().setOfflineListener(this);
        CallHandler.getInstance().addAnotherIncomingListener(this);
        CallHandler.getInstance().setUsrConfListener(this);
        CallHandler.getInstance().addManageListener(this);

        queryHelper = new ContactInfoCache(mContext);
    }

    /**
     * Undoes exactly the five registrations made by init(Context). Per-call objects are left
     * alone; they are dismantled by tearDown and cleanupIfIdle.
     */
    public void release() {
        CallHandler.getInstance().removeMultiCallListener(this);
        CallHandler.getInstance().setOfflineListener(null);
        CallHandler.getInstance().removeAnotherIncomingListener(this);
        CallHandler.getInstance().setUsrConfListener(null);
        CallHandler.getInstance().removeManageListener(this);
    }

    public CallSession getCall() {
        return currentCall;
    }

    public CallHandler getCallHandler() {
        return callHandler;
    }

    public InCallActivity getInCallActivity() {
        return inCallActivity;
    }

    public boolean hasAnotherCallInfo() {
        return anotherCallInfo != null;
    }

    public ConferenceInfo getAnotherCallInfo() {
        return anotherCallInfo;
    }

    /**
     * Does nothing unless onRequestResult stored call info. NEW_TASK is needed because mContext
     * need not be an Activity, and EXCLUDE_FROM_RECENTS keeps this screen out of the recents list.
     */
    void showAnotherIncomingCall() {
        if (anotherCallInfo != null) {
            Intent intent = new Intent("android.intent.action.MAIN", null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setClass(mContext, AnotherIncomingCall.class);

            mContext.startActivity(intent);
        }
    }

    /**
     * Picks the session request from the current state. Connecting or redirecting cancels with
     * code 14 or 6 when reason is one of those, else code 1: reason 4 cancels with 1. Incoming
     * ringing rejects with 2 for reason 6 and 3 for anything else. Active hangs up and passes
     * reason through unchanged. Other states send nothing.
     */
    public void endCall(int reason, boolean clearData, boolean isByTransfer) {
        LogUtil.voip(TAG, "endCall:: reason:" + reason + " releaseImmediately:" + clearData + " isTransfer:" + isByTransfer);
        if (currentCall == null || callHandler == null) {
            return;
        }
        if (CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
            int code = 1;
            switch (reason) {
                case 14:
                    code = reason;
                    break;
                case 6:
                    code = reason;
                    break;
                default:
                    break;
            }

            callHandler.cancel(currentCall.getSessionIndex(), code, clearData);
        } else if (currentCall.getState() == CallSession.CallState.incomingRinging) {
            callHandler.reject(new CallResult(currentCall.getConfType(), currentCall.getId(),
                    currentCall.getCid(), currentCall.getSessionIndex(),
                    reason == 6 ? 2 : 3, clearData));
        } else if (currentCall.getState() == CallSession.CallState.active) {
            callHandler.hangup(currentCall.getSessionIndex(), reason, clearData, isByTransfer);
        }

        // A probing call has no session request to send, so it is marked disconnected locally.
        // That lets the release step just below run for it.
        if (currentCall.getState() == CallSession.CallState.networkProbing) {
            currentCall.setState(CallSession.CallState.disconnected);
        }

        // The session is released here only when the state is already disconnected at this point.
        // Otherwise nothing is released by this method.
        if (currentCall.getState() == CallSession.CallState.disconnected) {
            releaseCall();
        }
    }

    /**
     * Unlike endCall, it always sends a cancel with code 3, whatever state the call is in. It then
     * releases only if the state is already disconnected.
     */
    public void endCallByUser(boolean clearData) {
        if (currentCall == null || callHandler == null) {
            return;
        }
        callHandler.cancel(currentCall.getSessionIndex(), 3, clearData);

        if (currentCall.getState() == CallSession.CallState.disconnected) {
            releaseCall();
        }
    }

    public List<Conference> getConferences() {
        return conferences;
    }

    /**
     * Per-call setup. A null call returns before anything is acquired. Otherwise it takes the wake
     * and wifi locks, builds the notifier and proximity manager, and registers the VoiceController
     * with the daemon. It then prepares the session config and creates the ringer, sensor and
     * media session. Only after that does it set callActive and register this presenter as the
     * handler's call listener.
     */
    @Override
    public void init(final Context context, CallSession call, VoiceConfig sessionManager, CallHandler callHandler) {
        if (call == null) {
            LogUtil.voipError(TAG, "setUp:: call is null.");
            return;
        }

        this.currentCall = call;
        cid = call.getCid();
        this.callHandler = callHandler;
        // acquireWakeLock reads mContext, not the context parameter, so init(Context) must have
        // run first.
        acquireWakeLock();
        LogUtil.voip(TAG, "acquireWakeLock");
        // The notifier joins the call state listeners, so it hears every onCallStateChanged from
        // here on.
        inCallUi = new StatusBarNotifier(context, queryHelper);
        addCallStateListener(inCallUi);

        proximityController = new ProximitySensorManager(context, sessionManager);
        // The controller is built with mContext rather than the context parameter, and holds the
        // same CallSession as currentCall.
        sdkClient = new VoiceController(mContext, this.currentCall);

        addCallStateListener(sdkClient);
        // The controller is registered under three daemon listener interfaces, and callHandler as
        // a service state listener. cleanupIfIdle removes each of these registrations again.
        VoiceDaemonService.addSdkListener((VoiceDaemonListeners.SdkListener) sdkClient);
        VoiceDaemonService.addVoiceCallListener((VoiceDaemonListeners.VoiceCallListener) sdkClient);
        VoiceDaemonService.addServiceStateListener((VoiceDaemonListeners.ServiceStateListener) sdkClient);
        VoiceDaemonService.addServiceStateListener((VoiceDaemonListeners.ServiceStateListener) this.callHandler);
        // Voice callbacks raised by the controller are routed to callHandler rather than to this
        // presenter.
        sdkClient.setVoiceCallback(this.callHandler);

        // The new sessionManager is stored in the field here. ProximitySensorManager above was
        // built from the same parameter.
        this.sessionManager = sessionManager;
        // prepare runs before the controller is attached, so the config is ready when it starts
        // receiving controller events.
        this.sessionManager.prepare();
        this.sessionManager.setVoiceController(sdkClient);

        ringtonePlayer = new CallRinger(context);
        // The ringer listens for state, incoming-call and audio-route events. cleanupIfIdle
        // removes all three registrations.
        addCallStateListener(ringtonePlayer);
        addIncomingCallListener(ringtonePlayer);
        addAudioRouteListener(ringtonePlayer);

        proximitySensor = new CallProximitySensor();
        // The media session turns headset or media-button actions into answer or hang-up through
        // MediaSessionCallback.
        mediaSession = new MediaSessionCompat(mContext, new MediaSessionCallback(call));

        // From here on cleanupIfIdle is a no-op until tearDown sets this back to false.
        callActive = true;

        // After this, CallHandler delivers call events to this presenter's VoiceService methods.
        // cleanupIfIdle later sets the listener back to null.
        this.callHandler.setCallListener(this);
        VoiceDaemonService.addCallEventCallback((VoiceDaemonListeners.CallEventCallback) callHandler);
        VoiceDaemonService.addRinger(ringtonePlayer);
        LogUtil.voip(TAG, "InCallPresenter.setUp success");
    }

    /**
     * Pause, play and stop all funnel into one handler that toggles the call. It answers while
     * ringing and hangs up while active or connected.
     */
    static class MediaSessionCallback implements MediaSessionCompat.MediaActionCallback {
        /**
         * Weak reference so a media session that outlives the call does not keep the ended
         * CallSession reachable.
         */
        final WeakReference<CallSession> callRef;

        MediaSessionCallback(CallSession session) {
            callRef = new WeakReference<>(session);
        }

        @Override
        public void onPause() {
            handleMediaAction();
        }

        @Override
        public void onPlay() {
            handleMediaAction();
        }

        @Override
        public void onStop() {
            handleMediaAction();
        }

        /**
         * For a ringing double-party call it joins using the main member's imid. For any other
         * ringing conference type it joins by conference key. Active or connected calls end with
         * reason 1, which endCall sends as cancel code 1 or a hangup with reason 1. Every other
         * state, or a collected session, is ignored.
         */
        void handleMediaAction() {
            CallSession session = callRef.get();
            if (session != null) {
                if (session.getState() == CallSession.CallState.incomingRinging) {
                    if (session.getConfType() == CallSession.ConfType.doubleParty) {
                        InCallPresenter.getInstance().getCallHandler().startDoubleJoin(session.getMainMember().imid);
                    } else {
                        InCallPresenter.getInstance().getCallHandler().startMultiJoinBySid(session.getConfKey());
                    }
                } else if (session.getState() == CallSession.CallState.active) {
                    InCallPresenter.getInstance().endCall(1, false, false);
                } else if (session.getState() == CallSession.CallState.connected) {
                    InCallPresenter.getInstance().endCall(1, false, false);
                }
            }
        }
    }

    /**
     * currentCall must be non-null here because it is dereferenced without a check. Only a
     * disconnected call is handed to callHandler.release.
     */
    public void releaseCall() {
        LogUtil.voip(TAG, "releaseCall");
        if (currentCall.getState() == CallSession.CallState.disconnected) {
            callHandler.release(currentCall.getSessionIndex());
        }
    }

    public void sendDTMF(char number) {
        if (sdkClient != null) {
            sdkClient.sendDTMF(number);
        }
    }

    /**
     * Leaves mute off and selects route 2 for ear mode and route 0 otherwise.
     */
    public void switchAudioRoute(boolean isEarMode) {
        if (sdkClient != null) {
            sdkClient.onMuteChanged(false, isEarMode ? 2 : 0);
        }
    }

    /**
     * Collects the registration fields: encoded device id, network type name, online status as
     * text, SDK version, app version and a seat number. It registers them with CallHandler and
     * returns VoiceController.sdkRegiste's result. It dereferences the current user without a null
     * check, so a user must be logged in.
     */
    public int sdkRegiste() {
        String clientId = ClientInfoUtil.Codec.encode(ClientInfoUtil.Device.getId(HiApplication.context), true);
        String networkType = NetworkUtil.getNetworkTypeName(HiApplication.context);
        String status = statusToString(AccountManager.getInstance().getCurrentUser().onlineStatus);
        String version = VoiceController.sdkGetVersion();
        String appversion = VersionUtil.getVersionName(HiApplication.context);
        String seat_no = "";
        EmployeeEntity empEntity = AccountManager.getInstance().getCurrentUser().getEmployee();
        if (empEntity != null) {
            // Each attribute whose name equals the literal and whose first value is non-empty
            // overwrites seat_no, so the last such attribute wins. With none, seat_no stays empty.
            for (EmployeeAttrEntity attr : empEntity.parseAndGetEntities()) {
                seat_no = TextUtils.equals(attr.getName(), "座机") && attr.getValues() != null && !TextUtils.isEmpty(attr.getValues()[0]) ? attr.getValues()[0] : seat_no;
            }
        }
        RegisterInfo info = new RegisterInfo("normal", clientId, networkType, status, version, appversion, 0, seat_no);
        CallHandler.getInstance().register(info);
        return VoiceController.sdkRegiste();
    }

    /**
     * Maps the numeric status to its text: 2 gives busy, 5 gives offline, and 1 or any unlisted
     * value such as 9 gives online.
     */
    private String statusToString(int status) {
        String statusStr = "online";
        switch (status) {
            case 2:
                statusStr = "busy";
                break;
            case 3:
                statusStr = "leave";
                break;
            case 4:
                statusStr = "hide";
                break;
            case 5:
                statusStr = "offline";
                break;
            default:
                break;
        }
        return statusStr;
    }

    public int sdkUnRegiste() {
        return VoiceController.sdkUnRegiste();
    }

    public int sdkUpdateAccount() {
        return VoiceController.sdkUpdateAccount();
    }

    public int sdkCreate() {
        return VoiceController.sdkCreate();
    }

    /**
     * This and the following sdk* overrides forward to the per-call controller. They return -1
     * when no call has been set up or after cleanup has nulled it.
     */
    @Override
    public int getSdkStatus() {
        if (sdkClient != null) {
            return sdkClient.getSdkStatus();
        }
        return -1;
    }

    @Override
    public int sdkCancelCall(int callId, String offerId) {
        if (sdkClient != null) {
            return sdkClient.sdkCancelCall(callId, offerId);
        }
        return -1;
    }

    @Override
    public int sdkAcceptCall(int callId, String offerId, int direction) {
        if (sdkClient != null) {
            return sdkClient.sdkAcceptCall(callId, offerId, direction);
        }
        return -1;
    }

    @Override
    public int sdkRejectCall(int callId, String offerId) {
        if (sdkClient != null) {
            return sdkClient.sdkRejectCall(callId, offerId);
        }
        return -1;
    }

    @Override
    public int sdkHangupCall(int callId, String offerId) {
        if (sdkClient != null) {
            return sdkClient.sdkHangupCall(callId, offerId);
        }
        return -1;
    }

    @Override
    public int sdkAddParty(int confId, String cid, UserInfo[] party, CalleeStrategyInfo[] calleeStrategyInfo, int invite) {
        if (sdkClient != null) {
            return sdkClient.sdkAddParty(confId, cid, party, calleeStrategyInfo, invite);
        }
        return -1;
    }

    @Override
    public int sdkKickParty(int confId, String cid, UserInfo[] party) {
        if (sdkClient != null) {
            return sdkClient.sdkKickParty(confId, cid, party);
        }
        return -1;
    }

    @Override
    public int sdkJoinConf(long confId, String offerId) {
        if (sdkClient != null) {
            return sdkClient.sdkJoinConf(confId, offerId);
        }
        return -1;
    }

    @Override
    public int sdkReleaseConf(int confId, String offerId) {
        if (sdkClient != null) {
            return sdkClient.sdkReleaseConf(confId, offerId);
        }
        return -1;
    }

    /**
     * Non-null attaches the activity. Listeners are re-broadcast only on the first attach, so a
     * fresh UI gets the current state and mic state. With no call the activity is finished at
     * once; otherwise the proximity sensor is hooked up and any queued warning replayed. Null
     * detaches the sensor and marks the UI invisible, then attempts cleanup.
     */
    public void setInCallActivity(InCallActivity activity) {
        boolean updateListeners = true;

        boolean doCleanup = false;
        LogUtil.voip(TAG, "setActivity: " + activity);

        if (activity != null) {
            if (this.inCallActivity == null) {
                LogUtil.voip(TAG, "UI Initialized");
            } else {
                if (this.inCallActivity != activity) {
                    LogUtil.voip(TAG, "Setting a second activity before destroying the first.");
                }
                // A second attach, of the same or another activity, replaces the reference but
                // skips the re-broadcast below.
                updateListeners = false;
            }

            this.inCallActivity = activity;

            // The field is already set, so finishInCallActivity can finish the activity that just
            // attached.
            if (currentCall == null) {
                LogUtil.voip(TAG, "UI Intialized, but no calls left.  shut down.");
                finishInCallActivity();
                return;
            }

            if (this.inCallActivity != null) {
                if (proximityController != null && proximitySensor != null) {
                    proximityController.addListener(proximitySensor);
                }
                // Replay happens after the field is set, so the warn method now sees an activity
                // and shows the dialog instead of queuing again.
                applyPendingRequest();
            }
        } else {
            LogUtil.voip(TAG, "UI Destroyed");
            if (proximityController != null && proximitySensor != null) {
                proximityController.removeListener(proximitySensor);
            }
            inCallUiVisible = false;

            this.inCallActivity = null;
            updateListeners = false;
            doCleanup = true;
        }

        // Pushing the current state through onCallStateChanged drives handleCallStateChange and
        // every listener as if the state had just arrived.
        if (updateListeners && currentCall != null) {
            onCallStateChanged(currentCall);

            onMicStateChanged(currentCall);
        }

        // Effective only when tearDown has already cleared the call and callActive. Otherwise
        // cleanupIfIdle returns without changes.
        if (doCleanup) {
            cleanupIfIdle();
        }

        if (activity != null) {
            // Called with a null callback on every attach, after listener updates and cleanup.
            VoiceUtils.showPermissionDialog(null);
        }
    }

    /**
     * Replays the stored warning by its type tag: 1 double ongoing, 2 transfer, 3 other-client
     * multi, 4 other-client join, 5 in-call ongoing, 6 unsupported, 7 other-client accept, 8 multi
     * ongoing. pendingRequest is not cleared here. It is cleared when the dialog is dismissed, so
     * a replay that cannot show keeps the entry instead of requeuing.
     */
    private void applyPendingRequest() {
        if (pendingRequest != null) {
            switch (pendingRequest.type) {
                case 1:
                    warnDoubleCallOngoing(pendingRequest.callerRequest, pendingRequest.desc);
                    break;
                case 2:
                    warnTransCurrentClient(pendingRequest.oppositeUid, pendingRequest.cid, pendingRequest.sessionId, pendingRequest.desc, pendingRequest.conference);
                    break;
                case 3:
                    warnOtherClientMulti(pendingRequest.inviteRequest, pendingRequest.desc);
                    break;
                case 4:
                    warnOtherClientJoin(pendingRequest.conference, pendingRequest.desc);
                    break;
                case 5:
                    warnInCallOngoing(pendingRequest.conference, pendingRequest.desc);
                    break;
                case 6:
                    showUnsupported(pendingRequest.desc);
                    break;
                case 7:
                    // For type 7 the stored CallSession sits in the conferenceType field.
                    warnOtherClientAccept(pendingRequest.conferenceType, pendingRequest.desc);
                    break;
                case 8:
                    warnMultiCallOngoing(pendingRequest.conference, pendingRequest.inviteRequest, pendingRequest.desc);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null activity also clears anotherCallInfo, so hasAnotherCallInfo turns false once that
     * screen is gone.
     */
    public void setAnotherIncomingCallActivity(AnotherIncomingCall anotherIncomingCallActivity) {
        LogUtil.voip(TAG, "setAnotherIncomingCallActivity: " + anotherIncomingCallActivity);

        if (anotherIncomingCallActivity != null) {
            this.anotherIncomingCallActivity = anotherIncomingCallActivity;
        } else {
            LogUtil.voip(TAG, "AnotherIncomingCallActivity UI Destroyed");
            this.anotherIncomingCallActivity = null;
            anotherCallInfo = null;
        }
    }

    /**
     * Records the state for handleCallStateChange, then notifies listeners with currentCall rather
     * than the argument.
     */
    @Override
    public void onIncomingCall(CallSession call) {
        LogUtil.voip(TAG, "onIncomingCall");

        callState = call.getState();

        for (ConferenceListeners.IncomingCallListener listener : InCallPresenter.this.incomingCallListeners) {
            listener.onIncomingCall(currentCall);
        }
    }

    /**
     * Order matters here. handleCallStateChange runs before callState is overwritten, because it
     * compares the new state with the previous one. It is followed by warning dismissal,
     * read-marking, layout updates, listener fan-out, keyguard handling, the reason-101 warning
     * and the recording prompt.
     */
    @Override
    public void onCallStateChanged(final CallSession call) {
        LogUtil.voip(TAG, "onCallStateChanged:  -> " + call.getState());

        handleCallStateChange(call.getState());
        callState = call.getState();
        // The only-me warning is closed as soon as the call is back in an in-call state.
        if (warningDialog != null) {
            if (CallSession.CallState.isInCall(callState)) {
                dismissDialogSafely(warningDialog);
            }
        }
        // Joining a multi conference marks its messages read asynchronously with type 6.
        if (call.getState() == CallSession.CallState.joining) {
            if (call.getConfType() == CallSession.ConfType.multi) {
                MessageReadManager.getInstance().markAllReadAsync(call.getId(), 6);
            }
        }

        // Active calls refresh the layout only when the activity is not finishing. Connected multi
        // calls refresh whenever an activity is attached.
        if (inCallActivity != null
                && call.getState() == CallSession.CallState.active
                && isInCallActivityAlive()) {
            inCallActivity.updateUiLayout(call);
        }

        if (inCallActivity != null
                && call.getState() == CallSession.CallState.connected
                && call.getConfType() == CallSession.ConfType.multi) {
            inCallActivity.updateUiLayout(call);
        }

        for (ConferenceListeners.CallStateListener listener : InCallPresenter.this.callStateListeners) {
            listener.onStateChange(call);
        }

        // Keyguard dismissal follows whether the new state counts as in-call.
        if (isInCallActivityAlive()) {
            boolean isInCall = CallSession.CallState.isInCall(call.getState());
            inCallActivity.dismissKeyguard(isInCall);
        }

        if (callState == CallSession.CallState.disconnected) {
            switch (call.getDisconnectReason()) {
                case 101:
                    //针对这种情况，要提示用户
                    showOnlyMeWarning(call);
                    break;
                default:
                    break;
            }
        }

        // The prompt appears only when hasPendingRecording is true. The confirm button copies the
        // record directory to a name built from imid, cid and the current millis, for example
        // imid_cid_millis. The other button deletes the directory and finishes the activity
        // normally.
        if (call.getState() == CallSession.CallState.disconnected && hasPendingRecording()) {
            final File file = new File(VoipConfig.recordDir);
            DialogManager.getInstance().showConfirmDialog("", "是否上传录音文件?", "是", "否", new DialogManager.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    finishInCallActivityForce();
                    String sourcePath = AccountManager.getInstance().getCurrentImid() + "_"
                            + call.getCid() + "_" + System.currentTimeMillis();
                    String destinationFilename = RecordingFileNamer.buildFileName(sourcePath,
                            "voip_recording", 0L, null);
                    BitmapUtils.copyFile(file.getAbsolutePath(), destinationFilename);
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    FileUtil.deleteFile(file, true);
                    finishInCallActivity();
                    return true;
                }
            }).setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Marks every entry with the member's imid as status 4 before the join listeners run, so they
     * see the updated grid.
     */
    @Override
    public void onMemberAdded(CallSession call, ConferenceMember mem) {
        LogUtil.voip(TAG, "onMultiConfMemberJoined");

        setMemberState(mem, 4);
        for (ConferenceListeners.MemberJoinListener listener : InCallPresenter.this.memberJoinListeners) {
            listener.onMemberJoined(call, mem);
        }
    }

    /**
     * Marks matching entries status 6, clears their mute flag and shows the leave toast, then
     * notifies leave listeners.
     */
    @Override
    public void onMemberRemoved(CallSession call, ConferenceMember mem) {
        LogUtil.voip(TAG, "onMultiConfMemberLeaved");

        setMemberState(mem, 6);
        resetMemberMute(mem);

        showMemberToast(mem);

        for (ConferenceListeners.MemberLeaveListener listener : InCallPresenter.this.memberLeaveListeners) {
            listener.onMemberLeaved(call, mem);
        }
    }

    /**
     * Start of a conference is delivered to the members-refresh listeners.
     */
    @Override
    public void onConfStart(CallSession call) {
        LogUtil.voip(TAG, "onMultiConfMembersRefreshed");
        for (ConferenceListeners.MembersRefreshListener listener : InCallPresenter.this.membersRefreshListeners) {
            listener.onMembersRefreshed(call);
        }
    }

    /**
     * Conference stop is delivered to the double-to-multi listeners.
     */
    @Override
    public void onConfStop(CallSession call) {
        LogUtil.voip(TAG, "onDoubleToMultiCall");

        for (ConferenceListeners.DoubleToMultiListener listener : InCallPresenter.this.doubleToMultiListeners) {
            listener.onDoubleToMulti(call);
        }
    }

    /**
     * Conference pause is delivered to the multi-to-double listeners.
     */
    @Override
    public void onConfPause(CallSession call) {
        LogUtil.voip(TAG, "onMultiToDoubleCall");

        for (ConferenceListeners.MultiToDoubleListener listener : InCallPresenter.this.multiToDoubleListeners) {
            listener.onMultiToDouble(call);
        }
    }

    @Override
    public void onConfListLoaded(List<Conference> offlineConfs) {
        LogUtil.voip(TAG, "onQueryOfflineOnGoingConfFinished");

        Activity activity = BaseActivity.getTopActivity();
        // When Splash is on top, event 105 is sent before any call UI starts. The same check appears
        // in handleCallStateChange.
        if (activity instanceof Splash) {
            UIEvent.getInstance().sendEvent(105);
        }

        queryHelper.findOfflineConfInfo(offlineConfs, new ContactsAsyncHelper.ConfListCallback() {
            @Override
            public void onConfListLoaded(List<Conference> callLogs, boolean hasSysContacts) {
                conferences = callLogs;
                BaseBridgeActivity curActivity = BaseActivity.getTopActivity();
                if (curActivity != null && !(curActivity instanceof VoipRecordActivity)) {
                    Intent intent = new Intent(mContext, OfflineOnGoingConf.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Forwards the ongoing-conference list to every query listener. With none registered the list
     * is dropped.
     */
    @Override
    public void onConfListUpdated(List<Conference> ongoingConfs) {
        LogUtil.voip(TAG, "onQueryOfflineAliveConfFinished");

        if (offlineConfListeners.size() > 0) {
            for (ConferenceListeners.ConferenceQueryListener listener : InCallPresenter.this.offlineConfListeners) {
                listener.onOfflineAliveConfs(ongoingConfs);
            }
        }
    }

    /**
     * Invited members are added to the call and set to status 1 (being called).
     */
    @Override
    public void onStart() {
        LogUtil.voip(TAG, "onAddMemberFinished");
        // Invited members are added first because setMemberState only changes entries already
        // present in getMembers. Reversing these steps would leave new invitees without status 1.
        currentCall.addMembers(currentCall.getInvitedMembers());

        //重新向被叫列表插入被叫
        setMembersState(currentCall.getInvitedMembers(), 1);
        for (ConferenceListeners.MemberChangeListener listener : InCallPresenter.this.memberChangeListeners) {
            listener.onAddMemberFinished(currentCall);
        }
    }

    /**
     * Marks matching entries status 3, clears mute, copies the member's code, toasts, and notifies
     * change listeners. If the call is still connecting or redirecting and areOthersInStatusThree
     * is true, the call is ended with reason 14. endCall sends that as a cancel with code 14.
     */
    @Override
    public void onMemberStatus(ConferenceMember member) {
        LogUtil.voip(TAG, "onMemberRejected");

        setMemberState(member, 3);
        resetMemberMute(member);
        setMemberCode(member, member.getCode());

        showMemberToast(member);

        for (ConferenceListeners.MemberChangeListener listener : InCallPresenter.this.memberChangeListeners) {
            ((ConferenceListeners.MemberRejectListener) listener).onMemberRejected(currentCall, member);
        }

        if (CallSession.CallState.isConnectingOrRedirect(currentCall.getState())
                && currentCall.areOthersInStatusThree()) {
            endCall(14, false, false);
        }
    }

    /**
     * Shows nothing when the Chinese tip is empty, even if an English tip exists. Chinese or China
     * locales use the Chinese tip and any other locale the English one. Non-phone members get
     * their display name. Phone members are looked up in app contacts on a worker thread, falling
     * back to the contact's first cellphone when the name is blank, or to the raw number when no
     * contact matches.
     */
    private void showMemberToast(final ConferenceMember member) {

        if (TextUtils.isEmpty(member.getChineseTip())) return;

        final Locale locale = HiApplication.getAppLocale();
        final String suffix;

        if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
            suffix = member.getChineseTip();
        } else {
            suffix = member.getEnglishTip();
        }

        if (!member.isPhoneMember()) {
            //如果此用户不是手机用户，就显示昵称和提示
            ToastUtil.showToast(member.getDisplayName() + suffix);
        } else {
            //否则查询这个用户是否存在本地联系人
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    ContactEntity contact = ContactManager.getInstance().findByPhone(member.phoneNumber);
                    if (contact != null) {
                        //如果存在本地联系人就是用联系人名字
                        String name = StringUtils2.isNotBlank(contact.getName()) ? contact.getName() : contact.getCellphone()[0];
                        ToastUtil.showToast(name + suffix);
                    } else {
                        ToastUtil.showToast(member.phoneNumber + suffix);
                    }
                }
            });
        }
    }

    /**
     * Walks an array snapshot of the set from the last index to the first, so removals during
     * notification do not disturb the loop.
     */
    @Override
    public void onMuteAllChanged(boolean isAllMute) {
        for (int i = audioRouteListeners.size() - 1; i >= 0; i--) {
            ConferenceListeners.AudioRouteListener audioRouteListener = (ConferenceListeners.AudioRouteListener) audioRouteListeners.toArray()[i];
            if (audioRouteListener != null) {
                audioRouteListener.onMuteAllChanged(isAllMute);
            }
        }
    }

    @Override
    public void onStop() {
        for (int i = audioRouteListeners.size() - 1; i >= 0; i--) {
            ConferenceListeners.AudioRouteListener audioRouteListener = (ConferenceListeners.AudioRouteListener) audioRouteListeners.toArray()[i];
            if (audioRouteListener != null) {
                audioRouteListener.onStop();
            }
        }
    }

    @Override
    public void onAllReady() {
        for (int i = audioRouteListeners.size() - 1; i >= 0; i--) {
            ConferenceListeners.AudioRouteListener audioRouteListener = (ConferenceListeners.AudioRouteListener) audioRouteListeners.toArray()[i];
            if (audioRouteListener != null) {
                audioRouteListener.onAllReady();
            }
        }
    }

    /**
     * Ignores the notification when there is no call or no status. The net status is appended to
     * the call report and stored as media type and status code. The activity sees it for non-multi
     * calls, or for multi calls only when the flag is set. Statuses 2, 2, 0 within five seconds
     * schedule one tip and then cancel it, so nothing plays. A status that stays non-zero past
     * 5000 ms plays the tip once, and no further tip comes until a zero status resets the future.
     */
    @Override
    public void onStatusNotify(StatusNotify status) {
        if (getCall() == null || status == null) {
            return;
        }
        currentCall.getCallReport().appendStatus(String.valueOf(status.getNetStatus()));
        currentCall.setMediaType(status.getNetStatus());
        currentCall.getCallReport().setStatusCode(status.getNetStatus());
        LogUtil.d(TAG, "onStatusNotify->" + status.toString());

        if ((currentCall.getConfType() != CallSession.ConfType.multi || status.isFlag())
                && inCallActivity != null) {
            inCallActivity.onStatusNotify(status);
        }

        if (status.getNetStatus() != 0) {
            if (timeoutFuture == null) {
                timeoutFuture = TaskExecutor.getInstance().schedule(timeoutTask, 5000L);
            }
        } else {
            if (timeoutFuture != null) {
                timeoutFuture.cancel(true);
                timeoutFuture = null;
            }
        }
    }

    @Override
    public void onMemberListUpdated(List<ConferenceMember> members) {
        if (inCallActivity != null) {
            inCallActivity.showCalleeState(members);
        }
    }

    @Override
    public void onMemberUpdated(CallSession call, ConferenceMember member) {
        for (ConferenceListeners.MemberStateListener listener : InCallPresenter.this.memberStateListeners) {
            listener.onMemberUpdated(call, member);
        }
    }

    /**
     * Ignores the holder's contents. Every active member other than the current user whose state
     * is not 3 is set to state 3 with code 4. Listeners receive the copied list, which holds the
     * same member objects, and only when at least one member changed. For example self, B in 4 and
     * C in 3 changes only B, and still notifies.
     */
    @Override
    public void onMemberEvent(SessionHolder holder) {
        if (currentCall == null) {
            return;
        }
        List<ConferenceMember> callees = new ArrayList<>(currentCall.getActiveMembers());
        boolean isEmit = false;
        for (ConferenceMember callee : callees) {
            if (AccountManager.getInstance().getCurrentImid() != callee.imid) {
                if (callee.getState() != 3) {
                    callee.setState(3);
                    callee.setCode(4);
                    isEmit = true;
                }

            }
        }

        if (isEmit) {
            for (ConferenceListeners.CalleeListener listener : InCallPresenter.this.calleeListeners) {
                listener.onMembersStateChanged(callees);
            }
        }
    }

    /**
     * Delivers loaded members to the volume listeners, walking a snapshot array from the end like
     * the audio route fan-outs.
     */
    @Override
    public void onMembersLoaded(long confId, List<ConferenceMember> members) {
        for (int i = volumeListeners.size() - 1; i >= 0; i--) {
            ConferenceListeners.ConferenceMemberListener audioRouteListener = (ConferenceListeners.ConferenceMemberListener) volumeListeners.toArray()[i];
            if (audioRouteListener != null) {
                audioRouteListener.onMembersLoaded(confId, members);
            }
        }
    }

    /**
     * Stops ringing for the call's direction before notifying multi-call-over listeners with the
     * tid. The other arguments are not forwarded.
     */
    @Override
    public void onConfState(CallSession call, boolean removeTid, long confId, long tid) {
        LogUtil.voip(TAG, "onMultiCallOver tid: " + tid);

        if (ringtonePlayer != null && currentCall != null) {
            ringtonePlayer.stopRingingForType(currentCall.getDirection());
        }

        for (ConferenceListeners.MultiCallOverListener listener : InCallPresenter.this.multiCallOverListeners) {
            listener.onMultiCallOver(tid);
        }
    }

    /**
     * Shows the confirm dialog only when an InCallActivity is attached and no call dialog is up.
     * Confirm starts the double conference and reports the code through handleCreateResult. Cancel
     * turns a probing call into a disconnected one and releases it. Otherwise the request is
     * queued as type 1, but only if nothing is queued yet.
     */
    @Override
    public synchronized void warnDoubleCallOngoing(final PeerCallRequest peerCallRequest, String desc) {
        if (inCallActivity != null && callDialog == null) {
            showCallDialog(mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm), new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int ret = CallHandler.getInstance().startDoubleConf(peerCallRequest);
                            handleCreateResult(ret);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            // A probing call has no session to cancel, so it is forced to
                            // disconnected so that releaseCall actually releases it.
                            if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
                                currentCall.setState(CallSession.CallState.disconnected);
                            }

                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else {
            if (pendingRequest == null) {
                pendingRequest = new ConferenceContext();
                pendingRequest.type = 1;
                pendingRequest.callerRequest = peerCallRequest;
                pendingRequest.desc = desc;
            }
        }
    }

    /**
     * Codes 1, 2 and 7 are failures with their own toasts; any other code counts as success and
     * changes nothing. On failure a probing call is marked disconnected and released. Code 3, for
     * example, shows no toast and keeps the call.
     */
    public void handleCreateResult(int ret) {
        boolean isFailed = true;
        if (ret == 1) {
            ToastUtil.showToast(R.string.error_create_voice_no_network);
        } else if (ret == 2) {
            ToastUtil.showToast(R.string.error_create_voice_no_login);
        } else if (ret == 7) {
            ToastUtil.showToast(R.string.op_failed);
        } else {
            isFailed = false;
        }

        if (isFailed) {
            if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
                currentCall.setState(CallSession.CallState.disconnected);
            }

            if (currentCall != null) {
                releaseCall();
            }
        }
    }

    /**
     * Same dialog pattern as the double-call warning, queued as type 2. Confirm joins the peer's
     * double conference with the given key and the conference's upgrade flag, passing true and
     * false for the two boolean options.
     */
    @Override
    public synchronized void warnTransCurrentClient(final long oppositeUid, final long cid, final String tKey, String desc, final Conference conference) {
        if (inCallActivity != null && callDialog == null) {
            showCallDialog(mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm), new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int ret = CallHandler.getInstance().joinDoubleConf(oppositeUid, cid, tKey, true, false, conference.upgrade);
                            handleCreateResult(ret);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
                                currentCall.setState(CallSession.CallState.disconnected);
                            }

                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else {
            if (pendingRequest == null) {
                pendingRequest = new ConferenceContext();
                pendingRequest.type = 2;
                pendingRequest.desc = desc;
                pendingRequest.oppositeUid = oppositeUid;
                pendingRequest.cid = cid;
                pendingRequest.sessionId = tKey;
                pendingRequest.conference = conference;
            }
        }
    }

    /**
     * Queued as type 3. Confirm starts the multi conference from the stored invite request.
     */
    @Override
    public synchronized void warnOtherClientMulti(final GroupCallRequest inviteRequest, String desc) {
        if (inCallActivity != null && callDialog == null) {
            showCallDialog(mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm), new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int ret = CallHandler.getInstance().startMultiConf(inviteRequest);
                            handleCreateResult(ret);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
                                currentCall.setState(CallSession.CallState.disconnected);
                            }

                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else {
            if (pendingRequest == null) {
                pendingRequest = new ConferenceContext();
                pendingRequest.type = 3;
                pendingRequest.desc = desc;
                pendingRequest.inviteRequest = inviteRequest;
            }
        }
    }

    /**
     * Queued as type 8 with both the conference and invite request. Confirm asks CallHandler to
     * create the multi call and kick this client out of the existing conference.
     */
    @Override
    public void warnMultiCallOngoing(final Conference conference, final GroupCallRequest inviteRequest, String desc) {
        if (inCallActivity != null && callDialog == null) {
            showCallDialog(mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm), new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int ret = CallHandler.getInstance().createMultiAndKickoutSelf(conference, inviteRequest);
                            handleCreateResult(ret);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
                                currentCall.setState(CallSession.CallState.disconnected);
                            }

                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else {
            if (pendingRequest == null) {
                pendingRequest = new ConferenceContext();
                pendingRequest.type = 8;
                pendingRequest.desc = desc;
                pendingRequest.conference = conference;
                pendingRequest.inviteRequest = inviteRequest;
            }
        }
    }

    @Override
    public void warnOtherClientDouble(PeerCallRequest peerRequest, String content) {
        // Reuses the double-call warning, so a queued request from here is stored as type 1.
        warnDoubleCallOngoing(peerRequest, content);
    }

    @Override
    public synchronized void warnOtherClientJoin(final Conference conference, String desc) {
        // Values are captured before the dialog so the confirm callback uses the conference as it
        // was at warning time. isCallee is true when the conference lists exactly one member.
        if (inCallActivity != null && callDialog == null) {
            final long confId = conference.id;
            final long cid = conference.cid;
            final String tKey = conference.confKey;
            final boolean isCallee = conference.members.size() == 1;

            showCallDialog(mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm), new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int ret = CallHandler.getInstance().joinExistedMultiConf(confId, cid, tKey, isCallee, true, false, conference.upgrade);
                            handleCreateResult(ret);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
                                currentCall.setState(CallSession.CallState.disconnected);
                            }

                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else {
            if (pendingRequest == null) {
                pendingRequest = new ConferenceContext();
                pendingRequest.type = 4;
                pendingRequest.conference = conference;
                pendingRequest.desc = desc;
            }
        }
    }

    /**
     * Queued as type 5. Confirm joins the multi conference with the captured id, cid, key and
     * callee flag.
     */
    @Override
    public synchronized void warnInCallOngoing(final Conference conference, String desc) {
        if (inCallActivity != null && callDialog == null) {
            final long confId = conference.id;
            final long cid = conference.cid;
            final String tKey = conference.confKey;
            final boolean isCallee = conference.members.size() == 1;

            showCallDialog(mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm), new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int ret = CallHandler.getInstance().joinMultiConf(confId, cid, tKey, isCallee, false, conference.upgrade);
                            handleCreateResult(ret);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
                                currentCall.setState(CallSession.CallState.disconnected);
                            }

                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else {
            if (pendingRequest == null) {
                pendingRequest = new ConferenceContext();
                pendingRequest.type = 5;
                pendingRequest.desc = desc;
                pendingRequest.conference = conference;
            }
        }
    }

    /**
     * One-button variant queued as type 6. The right callback does nothing, and the left callback
     * releases a probing call as in the other warnings.
     */
    @Override
    public synchronized void showUnsupported(String desc) {
        if (inCallActivity != null && callDialog == null) {
            showSingleButtonCallDialog(mContext.getString(R.string.title_dialog_title),
                    desc, mContext.getString(R.string.button_confirm),
                    new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            if (currentCall != null && currentCall.getState() == CallSession.CallState.networkProbing) {
                                currentCall.setState(CallSession.CallState.disconnected);
                            }

                            if (currentCall != null) {
                                releaseCall();
                            }
                            return true;
                        }
                    });
        } else {
            if (pendingRequest == null) {
                pendingRequest = new ConferenceContext();
                pendingRequest.type = 6;
                pendingRequest.desc = desc;
            }
        }
    }


    /**
     * Queued as type 7 with the session stored in conferenceType. Confirm accepts by session
     * index. Cancel rejects with code 1 without clearing data, rather than releasing locally.
     */
    @Override
    public synchronized void warnOtherClientAccept(final CallSession session, String desc) {
        if (inCallActivity != null && callDialog == null) {
            showCallDialog(mContext.getResources().getString(R.string.title_dialog_title), desc,
                    mContext.getResources().getString(R.string.voice_call_cancel),
                    mContext.getResources().getString(R.string.voice_call_confirm),
                    new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            int ret = CallHandler.getInstance().acceptCall(session.getSessionIndex());
                            handleCreateResult(ret);
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            CallHandler.getInstance().reject(new CallResult(session.getConfType(), session.getId(), session.getCid(),
                                    session.getSessionIndex(), 1, false));
                            return true;
                        }
                    });
        } else {
            if (pendingRequest == null) {
                pendingRequest = new ConferenceContext();
                pendingRequest.type = 7;
                pendingRequest.conferenceType = session;
                pendingRequest.desc = desc;
            }
        }
    }

    /**
     * The dialog is created directly on the main thread, or posted to it from another thread. Its
     * dismiss listener clears both callDialog and pendingRequest, so the next warning can show and
     * an answered warning is not replayed on the next attach.
     */
    private void showSingleButtonCallDialog(final String title, final String msg,
                   final String cfgLeft, final DialogManager.DialogCallback cfgCallback) {
        Runnable runnable = new Runnable() {
            public void run() {
                callDialog = DialogManager.getInstance().showAlertDialog(title, msg, cfgLeft, cfgCallback);
                callDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callDialog = null;
                        pendingRequest = null;
                    }
                });
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            HiApplication.getInstance().runOnUiThread(runnable);
        }
    }

    /**
     * Two-button counterpart of showSingleButtonCallDialog, with the same thread choice and
     * dismiss handling that resets callDialog and pendingRequest.
     */
    private void showCallDialog(final String title, final String msg, final String cfgLeft,
                   final String cfgRight, final DialogManager.DialogCallback cfgCallback) {
        Runnable runnable = new Runnable() {

            public void run() {
                callDialog = DialogManager.getInstance().showConfirmDialog(title, msg, cfgLeft, cfgRight, cfgCallback);
                callDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callDialog = null;
                        pendingRequest = null;
                    }
                });
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            HiApplication.getInstance().runOnUiThread(runnable);
        }
    }

    @Override
    public void onQueryTimeout() {

    }

    @Override
    public void onCallLogChanged(ChatInformation callLog, boolean updateList) {
        LogUtil.voip(TAG, "onCallLogChanged");

        for (ConferenceListeners.CallLogListener listener : InCallPresenter.this.callLogListeners) {
            listener.onCallLogChanged(callLog, updateList);
        }
    }

    @Override
    public void onTopicOngoingChanged(boolean start, long startTime) {
        LogUtil.voip(TAG, "onTopicCallOnGoingChanged");

        for (ConferenceListeners.TopicOngoingListener listener : InCallPresenter.this.topicOngoingListeners) {
            listener.onTopicOngoingChanged(start, startTime);
        }

    }

    /**
     * With no activity on top, the call is remembered and replayed by the next
     * addCallStateListener. Otherwise, after 500 ms on the main thread, it shows an alert titled
     * with the topic title. If the dialog manager returns null the warning is re-armed for a later
     * replay.
     */
    private void showOnlyMeWarning(final CallSession call) {
        if (BaseActivity.getTopActivity() == null) {
            pendingCallWarning = true;
            pendingWarningCall = call;
        } else {
            pendingCallWarning = false;
            pendingWarningCall = null;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    String title = MemberInfoProvider.getInstance().getTopicTitle(call.getId());
                    String msg = mContext.getResources().getString(R.string.warning_multi_only_me_timeout);
                    warningDialog = DialogManager.getInstance().showAlertDialog(null, title, msg);
                    if (warningDialog == null) {
                        pendingCallWarning = true;
                        pendingWarningCall = call;
                    }
                }
            }, 500L);
        }
    }

    /**
     * Stores the other call's info, then brings the in-call UI forward if it is not showing and
     * the call is in progress. After 500 ms on the main thread it closes both dialogs and opens
     * AnotherIncomingCall, but only while an InCallActivity is attached. The ringback starts
     * immediately, as video when media mode is 4.
     */
    @Override
    public void onRequestResult(ConferenceInfo tc) {
        this.anotherCallInfo = tc;

        prepareCall();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (inCallActivity != null) {
                    dismissDialogSafely(callDialog);
                    dismissDialogSafely(warningDialog);
                    showAnotherIncomingCall();
                }


            }
        }, 500L);

        if (ringtonePlayer != null) {
            boolean isVideo = VoiceConfig.getInstance().getMediaMode() == 4;
            ringtonePlayer.playRingbackTone(isVideo);
        }
    }

    /**
     * Skips dialogs that are null or not showing. It unwraps the dialog's ContextWrapper to find
     * its activity and does not dismiss when that activity is finishing. Dialogs not owned by an
     * activity are dismissed directly.
     */
    void dismissDialogSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    dialog.dismiss();
                }
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * Finishes the AnotherIncomingCall screen 500 ms later on the main thread, if it is still
     * attached at that point.
     */
    @Override
    public void onRequestAccepted() {

        LogUtil.voip(TAG, "onAnotherIncomingCallCancelled");

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (anotherIncomingCallActivity != null) {
                    anotherIncomingCallActivity.finish();
                }
            }
        }, 500L);
    }

    /**
     * Status 3 ends the call with reason 6 and clears data. A connecting call is then cancelled
     * with code 6, and a ringing one rejected with code 2. Other statuses are ignored.
     */
    @Override
    public void onSpeakerChanged(int status) {
        LogUtil.voip(TAG, "onTopicCallOnGoingChanged pstnState:" + status);

        switch (status) {
            case 3:
                endCall(6, true, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallDataChanged(CallSession call) {
        if (callDataListener != null) {
            callDataListener.onCallDataChanged(call);
        }
    }

    @Override
    public void onMicStateChanged(CallSession call) {
        LogUtil.voip(TAG, "onMicStateChanged: " + call.getMicState());

        for (ConferenceListeners.MicListener listener : InCallPresenter.this.micListeners) {
            listener.onMicStateChanged(call.getMicState());
        }
    }

    public void addIncomingCallListener(ConferenceListeners.IncomingCallListener listener) {
        incomingCallListeners.add(listener);
    }

    public void removeIncomingCallListener(ConferenceListeners.IncomingCallListener listener) {
        incomingCallListeners.remove(listener);
    }

    /**
     * Adding any call state listener replays a deferred only-me warning. The per-call init adds
     * listeners too, so a warning left from an earlier call can surface during setup.
     */
    public void addCallStateListener(ConferenceListeners.CallStateListener listener) {
        callStateListeners.add(listener);

        if (pendingCallWarning) {
            showOnlyMeWarning(pendingWarningCall);
        }
    }

    public void removeCallStateListener(ConferenceListeners.CallStateListener listener) {
        callStateListeners.remove(listener);
    }

    public void addMemberChangeListener(ConferenceListeners.MemberChangeListener listener) {
        memberChangeListeners.add(listener);
    }

    public void removeMemberChangeListener(ConferenceListeners.MemberChangeListener listener) {
        memberChangeListeners.remove(listener);
    }

    public void addCalleeListener(ConferenceListeners.CalleeListener listener) {
        calleeListeners.add(listener);
    }

    public void removeCalleeListener(ConferenceListeners.CalleeListener listener) {
        calleeListeners.remove(listener);
    }

    public void addMemberJoinListener(ConferenceListeners.MemberJoinListener listener) {
        memberJoinListeners.add(listener);
    }

    public void removeMemberJoinListener(ConferenceListeners.MemberJoinListener listener) {
        memberJoinListeners.remove(listener);
    }

    public void addMemberStateListener(ConferenceListeners.MemberStateListener listener) {
        memberStateListeners.add(listener);
    }

    public void removeMemberStateListener(ConferenceListeners.MemberStateListener listener) {
        memberStateListeners.remove(listener);
    }

    public void addMemberLeaveListener(ConferenceListeners.MemberLeaveListener listener) {
        memberLeaveListeners.add(listener);
    }

    public void removeMemberLeaveListener(ConferenceListeners.MemberLeaveListener listener) {
        memberLeaveListeners.remove(listener);
    }

    public void addMembersRefreshListener(ConferenceListeners.MembersRefreshListener listener) {
        membersRefreshListeners.add(listener);
    }

    public void removeMembersRefreshListener(ConferenceListeners.MembersRefreshListener listener) {
        membersRefreshListeners.remove(listener);
    }

    public void addDoubleToMultiListener(ConferenceListeners.DoubleToMultiListener listener) {
        doubleToMultiListeners.add(listener);
    }

    public void removeDoubleToMultiListener(ConferenceListeners.DoubleToMultiListener listener) {
        doubleToMultiListeners.remove(listener);
    }

    public void addMultiToDoubleListener(ConferenceListeners.MultiToDoubleListener listener) {
        multiToDoubleListeners.add(listener);
    }

    public void removeMultiToDoubleListener(ConferenceListeners.MultiToDoubleListener listener) {
        multiToDoubleListeners.remove(listener);
    }

    public void addOfflineConfListener(ConferenceListeners.ConferenceQueryListener listener) {
        offlineConfListeners.add(listener);
    }

    /**
     * Null is ignored here, unlike the other remove methods, which pass it to the set.
     */
    public void removeOfflineConfListener(ConferenceListeners.ConferenceQueryListener listener) {
        if (listener != null) {
            offlineConfListeners.remove(listener);
        }
    }

    public void addAudioRouteListener(ConferenceListeners.AudioRouteListener listener) {
        audioRouteListeners.add(listener);
    }

    public void removeAudioRouteListener(ConferenceListeners.AudioRouteListener listener) {
        audioRouteListeners.remove(listener);
    }

    public void addVolumeListener(ConferenceListeners.ConferenceMemberListener listener) {
        volumeListeners.add(listener);
    }

    public void removeVolumeListener(ConferenceListeners.ConferenceMemberListener listener) {
        volumeListeners.remove(listener);
    }

    public void addCallLogListener(ConferenceListeners.CallLogListener listener) {
        callLogListeners.add(listener);
    }

    public void removeCallLogListener(ConferenceListeners.CallLogListener listener) {
        callLogListeners.remove(listener);
    }

    public void addTopicOngoingListener(ConferenceListeners.TopicOngoingListener listener) {
        topicOngoingListeners.add(listener);
    }

    public void removeTopicOngoingListener(ConferenceListeners.TopicOngoingListener listener) {
        topicOngoingListeners.remove(listener);
    }

    public void addMicListener(ConferenceListeners.MicListener listener) {
        micListeners.add(listener);
    }

    public void removeMicListener(ConferenceListeners.MicListener listener) {
        micListeners.remove(listener);
    }

    public void setCallDataListener(ConferenceListeners.CallDataListener callDataListener) {
        this.callDataListener = callDataListener;
    }

    public void setFreeDataListener(ConferenceListeners.FreeDataListener freeDataListener) {
        this.freeDataListener = freeDataListener;
    }

    public ContactInfoCache getQueryHelper() {
        return queryHelper;
    }

    /**
     * With no call, the notification is cleared only when no notifier object exists, and the
     * caller is replaced by MainActivity and finished. Otherwise connecting calls are cancelled
     * and active ones hung up through the CallHandler singleton with code 1. Ringing calls are
     * rejected with code 1 through the per-call handler field.
     */
    public void hangUpOngoingCall(Activity context) {
        LogUtil.voip(TAG, "hangUpOngoingCall");

        if (currentCall == null) {
            if (inCallUi == null) {
                StatusBarNotifier.clearInCallNotification(context);
            }

            context.startActivity(new Intent(context, MainActivity.class));
            context.finish();
        } else if (CallSession.CallState.isConnectingOrRedirect(currentCall.getState())) {
            CallHandler.getInstance().cancel(currentCall.getSessionIndex(), 1, false);
        } else if (currentCall.getState() == CallSession.CallState.active) {
            CallHandler.getInstance().hangup(currentCall.getSessionIndex(), 1, false, false);
        } else if (currentCall.getState() == CallSession.CallState.incomingRinging) {
            callHandler.reject(new CallResult(currentCall.getConfType(), currentCall.getId(),
                    currentCall.getCid(), currentCall.getSessionIndex(), 1, false));
        }
    }

    /**
     * True only when the activity is attached, not finishing, and has reported itself showing.
     */
    public boolean isInCallUiShown() {
        return isInCallActivityAlive() && inCallUiShowing;
    }

    private boolean isInCallActivityAlive() {
        return inCallActivity != null && !inCallActivity.isFinishing();
    }

    /**
     * Media mode 4 turns the proximity sensor off on every call, whether showing or hiding. Hiding
     * clears only inCallUiShowing and leaves inCallUiVisible set. The notification is refreshed
     * only while the sensor does not report something near.
     */
    public void onInCallUiShowing(boolean showing) {
        LogUtil.voip(TAG, "onInCallUiShowing: " + showing);

        if (VoiceConfig.getInstance().getMediaMode() == 4) {
            setProximityEnabled(false);
        }

        if (showing) {
            inCallUiShowing = true;
            inCallUiVisible = true;
        } else {
            inCallUiShowing = false;
        }

        if (inCallUi != null && proximitySensor != null && !proximitySensor.isNearby()) {
            LogUtil.voip(TAG, "mInCallActivity.isProximitySensorNearby(): " + proximitySensor.isNearby());
            inCallUi.updateNotification(currentCall);
        }
    }

    public void onAnotherIncomingCallUiShowing(boolean showing) {
        LogUtil.voip(TAG, "onAnotherIncomingCallUiShowing: " + showing);

        if (showing) {
            anotherCallUiShowing = true;
        } else {
            anotherCallUiShowing = false;
        }
    }

    /**
     * Starts InCallActivity only when it is not already showing and the current call is in an
     * in-call state. It does nothing with no call.
     */
    @Override
    public void prepareCall() {
        if (inCallUiShowing || isInCallUiShown()) {
            return;
        }

        if (currentCall == null || !CallSession.CallState.isInCall(currentCall.getState())) {
            return;
        }
        startInCallActivity();
    }

    /**
     * Repeated states are ignored. The UI should show for in-call states, probing, or a disconnect
     * before conference creation succeeded, so a failed setup still reaches the screen. For
     * example, connecting to disconnected with creation failed and no live activity updates the
     * notification and starts InCallActivity. callHandler must be non-null here.
     */
    private void handleCallStateChange(CallSession.CallState newState) {
        LogUtil.voip(TAG, "startorFinish newState: " + newState + " mCallOriginState: " + callState);
        if (newState == callState) {
            return;
        }

        final boolean isShowInCall = CallSession.CallState.isInCall(newState) || newState == CallSession.CallState.networkProbing ||
                (newState == CallSession.CallState.disconnected && !callHandler.isCreateConfSuccess());
        LogUtil.voip(TAG, "isShowInCall: " + isShowInCall + " isActivityStarted(): " + isInCallActivityAlive());
        LogUtil.voip(TAG, "mCallHandler.isCreateConfSuccess(): " + callHandler.isCreateConfSuccess());

        if (isShowInCall && !isInCallActivityAlive()) {
            LogUtil.voip(TAG, "Start in call UI");

            inCallUi.updateNotification(currentCall);

            Activity activity = BaseActivity.getTopActivity();
            if (activity instanceof Splash) {
                UIEvent.getInstance().sendEvent(105);
            }

            startInCallActivity();
        } else if (newState == CallSession.CallState.incomingRinging) {
            LogUtil.voip(TAG, "Start Full Screen in call UI in kitkat InCallUI App");

            if (isInCallActivityAlive()) {
                inCallActivity.dismissPendingDialogs();
            }

            Activity activity = BaseActivity.getTopActivity();
            if (activity instanceof Splash) {
                UIEvent.getInstance().sendEvent(105);
            }

            Intent intent = new Intent(mContext, InCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            inCallUi.updateNotification(currentCall);
            return;
        } else if (currentCall == null) {
            finishInCallActivity();
            cleanupIfIdle();
        }
    }

    //录音上传未启用，始终返回 false
    private boolean hasPendingRecording() {

        new File(VoipConfig.recordDir);
        return false;
    }

    /**
     * Dismisses the activity's pending dialogs before finishing and drops the reference. It holds
     * back while hasPendingRecording is true, unlike the force variant.
     */
    public void finishInCallActivity() {
        LogUtil.voip(TAG, "attempt finish activity");
        if (isInCallActivityAlive()) {
            if (!hasPendingRecording()) {
                LogUtil.voip(TAG, "mInCallActivity.finish()");
                inCallActivity.dismissPendingDialogs();
                inCallActivity.finish();
                inCallActivity = null;
            }
        }
    }

    /**
     * Same as finishInCallActivity without the recording check. The upload confirm button uses it
     * so the activity closes while the copy proceeds.
     */
    public void finishInCallActivityForce() {
        LogUtil.voip(TAG, "attempt finish activity");
        if (isInCallActivityAlive()) {
            LogUtil.voip(TAG, "mInCallActivity.finish()");
            inCallActivity.dismissPendingDialogs();
            inCallActivity.finish();
            inCallActivity = null;
        }
    }

    /**
     * Once the call is gone, closing a dialog is the point where the activity finishes and cleanup
     * is attempted.
     */
    public void onDismissDialog() {
        LogUtil.voip(TAG, "onDismissDialog");

        if (currentCall == null) {

            finishInCallActivity();
            cleanupIfIdle();
        }
    }

    /**
     * Assumes the per-call init ran, since ringtonePlayer, sdkClient and currentCall are
     * dereferenced unchecked. Ringing is stopped before currentCall is nulled, because the stop
     * needs its direction. Clearing callActive and currentCall first is what lets the final
     * cleanupIfIdle pass its gate.
     */
    @Override
    public void tearDown() {
        LogUtil.voip(TAG, "tearDown");
        releaseWakeLock();
        LogUtil.voip(TAG, "releaseWakeLock");
        if (ringtonePlayer.isPlaying()) {
            ringtonePlayer.stopRingingForType(currentCall.getDirection());
        }

        sdkClient.resetVoiceState();

        callState = CallSession.CallState.idel;
        inCallUiVisible = false;
        callActive = false;
        currentCall = null;

        finishInCallActivity();

        cleanupIfIdle();
        LogUtil.voip(TAG, "\n---------------------------------------------------------------------\n");
    }

    /**
     * Clears the notification and, while a call exists, stops ringing and resets the voice state.
     * It leaves call state, listeners and locks untouched.
     */
    public void stopCallFeedback() {
        if (mContext != null) {
            StatusBarNotifier.clearInCallNotification(mContext);
        }

        if (currentCall != null) {
            if (ringtonePlayer != null) {
                ringtonePlayer.stopRingingForType(currentCall.getDirection());
            }

            if (sdkClient != null) {
                sdkClient.resetVoiceState();
            }
        }
    }

    /**
     * No-op until the per-call init has created both the manager and the sensor.
     */
    public void setProximityEnabled(boolean enable) {
        if (proximityController != null && proximitySensor != null) {
            if (enable) {
                proximityController.addListener(proximitySensor);
            } else {
                proximityController.removeListener(proximitySensor);
            }
        }
    }

    /**
     * Runs only when callActive is false and no call remains, and undoes the per-call init.
     * Sensors, session config, ringer, notifier and controller are detached and nulled, the daemon
     * and handler registrations removed, and the scheduled weak-network tip cancelled. Only the
     * incoming, join, leave, refresh and two conversion listener sets are cleared. The other sets
     * and the callHandler field survive.
     */
    private void cleanupIfIdle() {
        boolean isCleanup = !callActive && currentCall == null;
        LogUtil.voip(TAG, "attemptCleanup? " + isCleanup);
        if (isCleanup) {
            inCallUiShowing = false;

            if (queryHelper != null) {
                queryHelper.clearCache();
            }

            if (this.proximityController != null) {
                if (this.proximitySensor != null) {
                    proximityController.removeListener(this.proximitySensor);
                }
                this.proximityController = null;
            }

            if (sessionManager != null) {
                sessionManager.removeVoiceController(this.sdkClient);
                sessionManager = null;
            }

            if (ringtonePlayer != null) {
                removeIncomingCallListener(ringtonePlayer);
                removeAudioRouteListener(ringtonePlayer);
                removeCallStateListener(ringtonePlayer);

                VoiceDaemonService.removeRinger(ringtonePlayer);
                // The weak-network future is cancelled inside the ringer block because the task
                // would only reach the ringer.
                if (timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                    timeoutFuture = null;
                }
                ringtonePlayer = null;
            }

            if (proximitySensor != null) {
                proximitySensor.release();
                proximitySensor = null;
            }

            if (mediaSession != null) {
                mediaSession.release();
            }

            if (inCallUi != null) {
                inCallUi.clear();
                removeCallStateListener(inCallUi);
                inCallUi = null;
            }

            if (this.sdkClient != null) {
                VoiceDaemonService.removeSdkListener((VoiceDaemonListeners.SdkListener) this.sdkClient);
                VoiceDaemonService.removeVoiceCallListener((VoiceDaemonListeners.VoiceCallListener) this.sdkClient);
                VoiceDaemonService.removeServiceStateListener((VoiceDaemonListeners.ServiceStateListener) this.sdkClient);
                this.sdkClient.setVoiceCallback(null);
                removeCallStateListener(this.sdkClient);
                this.sdkClient = null;
            }

            if (this.callHandler != null) {
                VoiceDaemonService.removeServiceStateListener((VoiceDaemonListeners.ServiceStateListener) this.callHandler);
                VoiceDaemonService.removeCallEventCallback((VoiceDaemonListeners.CallEventCallback) this.callHandler);
                this.callHandler.setCallListener(null);
            }

            incomingCallListeners.clear();
            memberJoinListeners.clear();
            memberLeaveListeners.clear();
            membersRefreshListeners.clear();
            doubleToMultiListeners.clear();
            multiToDoubleListeners.clear();

            LogUtil.voip(TAG, "Finished InCallPresenter.CleanUp");
        }
    }

    @Override
    public void bringToFront() {
        startInCallActivity();
    }

    private void startInCallActivity() {
        Intent intent = createInCallIntent();
        mContext.startActivity(intent);
    }

    /**
     * NO_USER_ACTION keeps the Android user-leave hint from firing in the activity being covered.
     * EXCLUDE_FROM_RECENTS keeps the call screen out of recents.
     */
    private Intent createInCallIntent() {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(mContext, InCallActivity.class);
        return intent;
    }

    /************************************************************************************************
     * 会议操作
     */


    public void openCreateChat() {
        if (currentCall == null) {
            return;
        }
        List<ConferenceMember> unSelectableMembers = new ArrayList<>();
        if (currentCall.isDouble()) {
            unSelectableMembers.add(currentCall.getMainMember());
        } else {
            unSelectableMembers.addAll(currentCall.getMembers());
        }
        final long[] memberIds = new long[unSelectableMembers.size()];
        for (int i = 0; i < unSelectableMembers.size(); i++) {
            memberIds[i] = unSelectableMembers.get(i).imid;
        }

        boolean isUnSelectableSelfIn = false;
        for (ConferenceMember member : unSelectableMembers) {
            if (member.imid == MemberInfoProvider.getInstance().getLocalMember().imid) {
                isUnSelectableSelfIn = true;
                break;
            }
        }
        if (currentCall.isDouble()) {
            final IntentUtil.ChatLauncherBuilder builder = new IntentUtil.ChatLauncherBuilder(inCallActivity).setStartFrom("start_from_value_chat_voice_double").setExcludeIds(memberIds);
            if (!currentCall.isDouble()) {
                builder.setChatId(currentCall.getId());
            }
            builder.setUnselectableCount(unSelectableMembers.size() + 1).setMaxCount(CallSession.maxConfMembers).launch();
        } else if (!VoiceUtils.isZeroValue(currentCall.getId())) {
            final boolean isUnSelectableMembersContainedSelf = isUnSelectableSelfIn;
            // The group lookup runs on a worker thread and the chooser is launched back on the UI
            // thread. A group with flagM equal to 1 gets the chat id, a chat type of 6 above five
            // billion or 2 otherwise, and the callee side.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    boolean isTg = false;
                    if (VoiceUtils.isAboveFiveBillion(currentCall.getId())) {
                        Group group = GroupLogic.getInstance().getGroup(currentCall.getId());
                        isTg = (group != null && group.flagM == 1);
                    } else {
                        Group group = GroupLogic.getInstance().getGroup(currentCall.getId());
                        isTg = (group != null && group.flagM == 1);
                    }
                    LogUtil.voip(TAG, "isUnSelectableMembersContainedSelf:" + isUnSelectableMembersContainedSelf + " unSelectableMembers.size():" + unSelectableMembers.size());
                    if (isTg) {
                        HiApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new IntentUtil.ChatLauncherBuilder(inCallActivity).setChatId(currentCall.getId()).setChatType(VoiceUtils.isAboveFiveBillion(currentCall.getId())
                                        ? 6 : 2).setCalleeSide(!currentCall.isCallerSide())
                                        .setStartFrom("start_from_value_chat_voice_multi_tg").setExcludeIds(memberIds)
                                        .setUnselectableCount(isUnSelectableMembersContainedSelf ? unSelectableMembers.size() : unSelectableMembers.size() + 1)
                                        .setMaxCount(CallSession.maxConfMembers).launch();
                            }
                        });
                    } else {
                        HiApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new IntentUtil.ChatLauncherBuilder(inCallActivity).setStartFrom("start_from_value_chat_voice_multi").setExcludeIds(memberIds)
                                        .setUnselectableCount(isUnSelectableMembersContainedSelf ? unSelectableMembers.size() : unSelectableMembers.size() + 1)
                                        .setMaxCount(CallSession.maxConfMembers).launch();
                            }
                        });
                    }
                }
            });
        } else {

            new IntentUtil.ChatLauncherBuilder(inCallActivity).setStartFrom("start_from_value_chat_voice_multi").setExcludeIds(memberIds)
                    .setUnselectableCount(unSelectableMembers.size())
                    .setMaxCount(CallSession.maxConfMembers).launch();
        }

    }

    public void refreshCallUi() {
        prepareCall();
    }

    /**
     * After permission is granted, it opens the member chooser from the top activity. The intent
     * carries the id, chat type 6 above five billion or 2 otherwise, and the entry code. Denial
     * does nothing.
     */
    public void openMemberChooser(final long confId, final int from) {
        LogUtil.voip(TAG, "queryMultiUsrConfBeforeCall");

        VoiceUtils.showPermissionDialog(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] result) {
                Intent intent = new Intent(BaseActivity.getTopActivity(), VoipTopicMemberChooseActivity.class);
                intent.putExtra("key_imid", confId);
                intent.putExtra("key_chat_type",
                        VoiceUtils.isAboveFiveBillion(confId) ? 6 : 2);
                intent.putExtra("call_entry", from);

                BaseBridgeActivity activity = BaseActivity.getTopActivity();
                if (activity != null) {
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions, Object[] grantResults, boolean[] grantedList) {

            }
        });
    }

    /**
     * With null members nothing happens, not even the permission prompt. Otherwise the first entry
     * for the current user is removed from the caller's own list before joining. Codes 1, 2 and 5
     * show toasts and any other result is silent.
     */
    public void joinExistedMultiFromRecord(final long tid, final long cid, final String sid, final List<ConferenceMember> members) {
        LogUtil.voip(TAG, "joinExistedMultiFromRecord:" + tid + "   cid:" + cid + "   sid:" + sid);
        if (members != null) {
            for (ConferenceMember r : members) {
                if (r.imid == AccountManager.getInstance().getCurrentImid()) {
                    // Breaking right after the removal avoids the ConcurrentModificationException
                    // the for-each iterator would throw on its next step.
                    members.remove(r);
                    break;
                }
            }
            VoiceUtils.showPermissionDialog(new PermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode, List<String> permissions, Object[] result) {
                    com.baidu.hi.voice.callrequest.ConferenceInfo meetingInfo = new com.baidu.hi.voice.callrequest.ConferenceInfo(tid, cid, sid, members);
                    int ret = CallHandler.getInstance().joinExistedMultiFromRecord(meetingInfo);
                    if (ret == 1) {
                        ToastUtil.showToast(R.string.error_create_voice_no_network);
                    } else if (ret == 2) {
                        ToastUtil.showToast(R.string.error_create_voice_no_login);
                    } else if (ret == 5) {
                        ToastUtil.showToast(R.string.error_create_voice_pstn_calling);
                    }
                }

                @Override
                public void onPermissionDenied(int requestCode, List<String> permissions, Object[] grantResults, boolean[] grantedList) {

                }
            });

        }
    }

    /************************************************************************************************
     * 会议: 加入会议
     */

    public void startDoubleJoin(final long uid) {
        VoiceUtils.showPermissionDialog(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] result) {
                if (AudioRecordChecker.checkRecordPermission(mContext, false)) {
                    callHandler.startDoubleJoin(uid);
                } else {
                    endCall(1, false, false);
                    BaseBridgeActivity activity = BaseActivity.getSecondActivity();
                    if (activity != null) {
                        showNoRecordDialog(activity);
                    }
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions, Object[] grantResults, boolean[] grantedList) {

            }
        });

    }

    /**
     * Same record-permission flow as startDoubleJoin, but joins a multi conference by its key.
     */
    public void startMultiJoinBySid(final String tid) {
        VoiceUtils.showPermissionDialog(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] result) {
                if (AudioRecordChecker.checkRecordPermission(mContext, false)) {
                    callHandler.startMultiJoinBySid(tid);
                } else {
                    endCall(1, false, false);
                    BaseBridgeActivity activity = BaseActivity.getSecondActivity();
                    if (activity != null) {
                        showNoRecordDialog(activity);
                    }
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions, Object[] grantResults, boolean[] grantedList) {

            }
        });
    }

    /************************************************************************************************
     * 会议: 创建多人会议
     */

    public void createMultiCall(List<Long> persons, List<ContactsWithMeeting> contactsWithMeetings, List<String> phones, int from) {
        LogUtil.voip(TAG, "createMultiCall :: tid = 0");
        createCallWithOptions(0L, persons, contactsWithMeetings, phones, from, true);
    }

    /**
     * With isCallee and exactly one callee overall, it makes a double call. One person goes by
     * imid, or by the first meeting contact when contacts are given. One phone becomes a stranger
     * call. Persons [42] and no phones call imid 42. Persons [1] plus one phone count 2 and go
     * multi, and isCallee false always goes multi.
     */
    public void createCallWithOptions(long tid, List<Long> persons, List<ContactsWithMeeting> contactsWithMeetings, List<String> phones, int from, boolean isCallee) {
        int personCount = persons == null ? 0 : persons.size();
        int phoneCount = phones == null ? 0 : phones.size();

        if (isCallee && personCount + phoneCount == 1) {
            if (personCount == 1) {
                if (contactsWithMeetings == null || contactsWithMeetings.isEmpty()) {
                    LogUtil.voip(TAG, "createMultiCall:: create DoubleCall imids");
                    createDoubleCallByImid(persons.get(0), from);
                } else {
                    LogUtil.voip(TAG, "createMultiCall:: create DoubleCall contactsWithMeetings");
                    createDoubleCallWithContact(contactsWithMeetings.get(0), from);
                }
            } else {
                LogUtil.voip(TAG, "createMultiCall:: create DoubleCall phones");
                // Safe to index phones here because a total of one with no persons means the
                // single entry came from phones.
                createDoubleStrange(phones.get(0), from);
            }
        } else {
            LogUtil.voip(TAG, "createMultiCall");
            GroupCallRequest request = new GroupCallRequest(tid, persons, phones, true, false);
            if (contactsWithMeetings != null && !contactsWithMeetings.isEmpty()) {
                request.setMeetingContacts(contactsWithMeetings);
            }
            createMultiCallFromRequest(request, from);
        }
    }

    /************************************************************************************************
     * 会议: 加人到多人
     */

    public void addMembers(List<Long> persons, List<String> phones, boolean isTopicCall) {
        addMembersToCall(persons, null, phones, isTopicCall);
    }

    /**
     * Builds the request against the current call's id before the permission check. The check may
     * toast and clear the phones list or refuse outright. Sources are reported as additions, and
     * codes 1 and 2 show toasts.
     */
    public void addMembersToCall(List<Long> persons, List<ContactsWithMeeting> deviceInfos, List<String> phones, boolean isTopicCall) {
        LogUtil.voip(TAG, "addMemberToVoiceMultiConf");

        if (currentCall != null) {
            MeetingCallRequest request = new MeetingCallRequest(currentCall.getSessionIndex(),
                    currentCall.getId(), persons, phones, false, isTopicCall);

            if (deviceInfos != null && !deviceInfos.isEmpty()) {
                request.setMeetingContacts(deviceInfos);
            }

            if (!checkCanAddMembers(persons, phones)) {

                return;
            }

            // With asAdding true, reportContactSources leaves the slot untouched but still marks
            // unknown numbers as selected.
            reportContactSources(true, CallInteractor.callConfig, request.getContacts());

            int ret = CallHandler.getInstance().addMembers(request);
            if (ret == 1) {
                ToastUtil.showToast(R.string.network_error_when_calling);
            } else if (ret == 2) {
                ToastUtil.showToast(R.string.error_create_voice_no_login);
            }
        }
    }

    /************************************************************************************************
     * 会议: 双人转多人
     */

    public void convertToMultiCall(List<Long> persons, List<String> phones, boolean isTopicCall) {
        convertDoubleToMultiCall(persons, null, phones, isTopicCall);
    }

    /**
     * Uses tid 0 and the conversion flag. Unlike addMembersToCall it runs no permission check and
     * goes through addMembersIfCalling.
     */
    public void convertDoubleToMultiCall(List<Long> persons, List<ContactsWithMeeting> deviceInfos, List<String> phones, boolean isTopicCall) {
        LogUtil.voip(TAG, "convertVoiceConfDoubleToMulti");

        if (currentCall != null) {
            long tid = 0;
            MeetingCallRequest request = new MeetingCallRequest(currentCall.getSessionIndex(),
                    tid, persons, phones, true, isTopicCall);

            if (deviceInfos != null && !deviceInfos.isEmpty()) {
                request.setMeetingContacts(deviceInfos);
            }

            reportContactSources(true, CallInteractor.callConfig, request.getContacts());

            int ret = CallHandler.getInstance().addMembersIfCalling(request);
            if (ret == 1) {
                ToastUtil.showToast(R.string.network_error_when_calling);
            } else if (ret == 2) {
                ToastUtil.showToast(R.string.error_create_voice_no_login);
            }
        }
    }

    /************************************************************************************************
     * 会议: 多人会话
     */

    void createMultiCallFromRequest(final GroupCallRequest request, final int from) {
        if (request.hasMembers()) {
            for (Long value : request.getMemberIds()) {
                if (value.longValue() == AccountManager.getInstance().getCurrentImid()) {
                    //在需要进行过滤时，需要删除request中对应的。
                    request.getMemberIds().remove(value);
                    break;
                }
            }
        }

        if (!checkCanCreateMulti(request)) {
            return;
        }

        // Written before the creation attempt so recallAfterHangup can later recover the same
        // entry code from it.
        CallInteractor.callConfig = new SlotState(from);

        reportContactSources(false, CallInteractor.callConfig, request.getContacts());

        VoiceUtils.showPermissionDialog(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] result) {
                int ret = CallHandler.getInstance().startMultiConf(request);
                if (ret == 1) {
                    ToastUtil.showToast(R.string.network_error_when_calling);
                } else if (ret == 2) {
                    ToastUtil.showToast(R.string.error_create_voice_no_login);
                } else if (ret == 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override

                        public void run() {
                            recallAfterHangup(currentCall, null, request);
                        }
                    }, 500L);
                } else if (ret == 4) {
                    ToastUtil.showToast(R.string.error_create_voice_provation_over);
                } else if (ret == 5) {
                    ToastUtil.showToast(R.string.error_create_voice_pstn_calling);
                } else if (ret == 6) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showCreateErrorDialog();
                        }
                    });
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions, Object[] grantResults, boolean[] grantedList) {

            }
        });
    }

    /************************************************************************************************
     * 通话纪录
     */

    public void openCallRecord(long options, int from, String tid) {
        BaseBridgeActivity pactivity = BaseActivity.getTopActivity();
        if (pactivity != null && StringUtils2.isNotEmpty(tid)) {

            CallInteractor.callConfig = new SlotState(from);

            CallHandler.getInstance().startSystemCall();

            CallRecordLogger.record(options, tid);

            KickOutUtil.reset();
            ActivityLauncher2.dialPhone(pactivity, tid);
        }
    }

    /************************************************************************************************
     * 话务转接
     */

    public void transferToHiBox(final Context context, final List<Long> persons, final List<String> phones) {
        if (PreferenceUtil.getHiboxGuideShown() == 0) {
            DialogManager.getInstance().showAlertDialog(context.getString(R.string.transfer_to_hibox_guid_title),
                    context.getString(R.string.transfer_to_hibox_guid_msg),
                    context.getString(R.string.button_know2), new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            PreferenceUtil.setHiboxGuideShown(1);
                            DeviceLinkageManager.source = 5;
                            DeviceLinkageManager.getInstance().transferToHibox(context, persons, phones);
                            BusinessReport.reportHiboxTransfer(1);
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    });
        } else {
            DeviceLinkageManager.source = 5;
            DeviceLinkageManager.getInstance().transferToHibox(context, persons, phones);
            BusinessReport.reportHiboxTransfer(1);
        }
    }

    /************************************************************************************************
     * 转电话
     */

    private boolean isSameCorpDoubleCall(CallSession call) {
        return call != null && call.isDouble() &&
                EappManager.getInstance().isSameCorp(call.getMainMember().corpId);
    }

    /**
     * Top managers of an authenticated corp are always refused. Otherwise the call must be double
     * and connected. Its outgoing member must not yet be transferred and must have a non-zero tel
     * flag, and the main member must belong to the same corp. On refusal the conf type and state
     * are logged.
     */
    public boolean canRedirectDoublePstn() {
        LogUtil.voip(TAG, "canRedirectDoublePstn");

        if (EappManager.getInstance().isCorpAuthed() && EappManager.getInstance().isTopManager()) {
            LogUtil.voip(TAG, "TopMgr can not RedirectDoublePstn");
            return false;
        }

        if (currentCall != null
                && currentCall.isDouble()
                && currentCall.getState() == CallSession.CallState.connected
                && !currentCall.getOutgoingMember().isTransferred()
                && currentCall.getOutgoingMember().getTelFlag() != 0
                && isSameCorpDoubleCall(currentCall)) {
            return true;
        }

        LogUtil.voipError(TAG, "canRedirectDoublePstn-->"
                + ((currentCall == null) ? "call is null" :
                (currentCall.getConfType() + "," + currentCall.getState())));
        return false;
    }

    /**
     * Sends the redirect only after canRedirectDoublePstn agrees, returning whether it was sent.
     */
    public boolean redirectDoublePstn(int sessionIndex) {
        LogUtil.voip(TAG, "redirectDoublePstn:" + sessionIndex);

        if (!canRedirectDoublePstn()) {
            return false;
        }

        CallHandler.getInstance().redirectDoublePstn(sessionIndex);
        return true;
    }

    /**
     * Creates the double conference straight away, without the permission check, entry recording
     * or source reporting that createDoubleCall performs.
     */
    public void startCallToPhone(String number, long userPickId) {
        CallHandler.getInstance().createDoubleConf(new PeerCallRequest(number));
    }

    /************************************************************************************************
     * 创建双人会话
     */

    public void createDoubleStrange(String phone, int from) {
        LogUtil.voip(TAG, "createDoubleStrange:" + phone);
        createDoubleCall(new PeerCallRequest(phone), from);
    }

    public void createDoubleCallWithSid(String phone, int from, String sid) {
        LogUtil.voip(TAG, "createDoubleStrange:" + phone);
        createDoubleCall(new PeerCallRequest(phone, sid), from);
    }

    /**
     * The single meeting contact is wrapped in a list because the request only accepts a list of
     * contacts.
     */
    public void createDoubleCallWithContact(ContactsWithMeeting contactsWithMeetings, int from) {
        LogUtil.voip(TAG, "createDoubleCall:" + contactsWithMeetings.getDeviceId());
        PeerCallRequest peerCallRequest = new PeerCallRequest(contactsWithMeetings.getDeviceId());
        List<ContactsWithMeeting> contactsWithMeetingsList = new ArrayList<>();
        contactsWithMeetingsList.add(contactsWithMeetings);
        peerCallRequest.setMeetingContacts(contactsWithMeetingsList);
        createDoubleCall(peerCallRequest, from);
    }

    public void createDoubleCallByImid(long imid, int from) {
        LogUtil.voip(TAG, "createDoubleCall:" + imid);
        createDoubleCall(new PeerCallRequest(imid), from);
    }

    /**
     * Checks whether a phone-only call is allowed, then records the entry and reports the
     * request's one contact, if it has one. Creation waits for the permission callback. Code 3
     * offers to hang up and recall after 500 ms, code 6 shows the error dialog, and codes 1, 2, 4
     * and 5 show toasts.
     */
    void createDoubleCall(final PeerCallRequest peerRequest, final int from) {
        if (!checkCanCreateDouble(peerRequest)) {
            return;
        }

        CallInteractor.callConfig = new SlotState(from);//完成从哪里进入创建会议的赋值

        List<PhoneContact> contacts = null;
        if (peerRequest.hasContact()) {
            contacts = new ArrayList<>();
            contacts.add(peerRequest.getContact());
        }

        reportContactSources(false, CallInteractor.callConfig, contacts);

        VoiceUtils.showPermissionDialog(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] result) {
                int ret = CallHandler.getInstance().createDoubleConf(peerRequest);
                if (ret == 1) {
                    ToastUtil.showToast(R.string.error_create_voice_no_network);
                } else if (ret == 2) {
                    ToastUtil.showToast(R.string.error_create_voice_no_login);
                } else if (ret == 3) {

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recallAfterHangup(currentCall, peerRequest, null);
                        }
                    }, 500L);

                } else if (ret == 4) {
                    ToastUtil.showToast(R.string.error_create_voice_provation_over);
                } else if (ret == 5) {
                    ToastUtil.showToast(R.string.error_create_voice_pstn_calling);
                } else if (ret == 6) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showCreateErrorDialog();
                        }
                    });
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions, Object[] grantResults, boolean[] grantedList) {

            }
        });
    }

    /**
     * 上报呼叫来源 按照规则上报
     *
     * @param asAdding    此次呼叫属于加入的被叫还是创建初始
     * @param contactList 此次呼叫的被叫列表
     */
    private void reportContactSources(boolean asAdding, SlotState slot, List<PhoneContact> contactList) {
        // Each contact with a phone is counted as an app contact when ContactManager knows the
        // number. Otherwise it is a phone-book contact when the system contacts know it, or new,
        // in which case it is marked selected.
        if (contactList == null) {
            return;
        }

        int newContact = 0;
        int mobileContact = 0;
        int inteBookContact = 0;

        for (PhoneContact contact : contactList) {
            if (contact == null || TextUtils.isEmpty(contact.getPhone())) {
                continue;
            }

            if (ContactManager.getInstance().findByPhone(contact.getPhone()) != null) {
                inteBookContact++;
            } else if (ContactsQueryUtil.findContactByPhone(HiApplication.getInstance(), contact.getPhone()) != null) {
                mobileContact++;
            } else {
                newContact++;
                contact.setSelected(true);
            }
        }

        // Counts reach the slot only for an initial creation from entry 11. Three contacts, one in
        // the app and two unknown, give state 2 and flags 1, with mode untouched because zero
        // counts are skipped.
        boolean isDifferentTid = (!asAdding) && (slot.getEntry() == 11);

        if (!isDifferentTid) {
            return;
        }

        if (newContact != 0) {
            slot.setState(newContact);
        }

        if (inteBookContact != 0) {
            slot.setFlags(inteBookContact);
        }

        if (mobileContact != 0) {
            slot.setMode(mobileContact);
        }
    }

    /************************************************************************************************
     * 会议: 权限判断
     */
    private boolean checkCanAddMembers(List<Long> persons, List<String> phones) {
        if (EappManager.getInstance().isCorpAuthed() && !EappManager.getInstance().isTopManager()) {
            EmployeeEntity empEntity = AccountManager.getInstance().getCurrentUser().getEmployee();
            if (empEntity == null) {
                ToastUtil.showToast(R.string.no_tel_dial_number);
                return false;
            }

            for (EmployeeAttrEntity attr : empEntity.parseAndGetEntities()) {
                if (TextUtils.equals(attr.getName(), "座机") && attr.getValues() != null &&
                        !TextUtils.isEmpty(attr.getValues()[0])) {
                    return true;
                }
            }
        }

        if (persons == null || persons.isEmpty()) {
            if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_baiduer_recall_all_number);
            } else if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_auth_dial_number);
            } else {
                ToastUtil.showToast(R.string.no_tel_dial_number);
            }
            return false;
        }

        if (phones != null && !phones.isEmpty()) {
            if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_baiduer_recall_number);
            } else if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_auth_recall_number);
            } else {
                ToastUtil.showToast(R.string.no_tel_recall_number);
            }

            //清空号码列表
            phones.clear();
        }

        return true;
    }

    /**
     * Non-phone members always pass. Phone members fail when the corp is not authenticated.
     * Non-top-managers, or anyone when the dial panel timeout is non-zero, pass only with a
     * landline-named attribute with a non-empty first value. A top manager with that timeout at 0
     * always fails.
     */
    private boolean checkCanCallMember(ConferenceMember member) {
        if (member.isPhoneMember()) {
            if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_baiduer_recall_all_number);
            } else if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_auth_dial_number);
            } else if (!EappManager.getInstance().isTopManager() || VoipTimeouts.topmgrShowDialPanel != 0L) {
                EmployeeEntity empEntity = AccountManager.getInstance().getCurrentUser().getEmployee();
                if (empEntity == null) {
                    ToastUtil.showToast(R.string.no_tel_dial_number);
                    return false;
                }
                for (EmployeeAttrEntity attr : empEntity.parseAndGetEntities()) {
                    if (TextUtils.equals(attr.getName(), "座机") && attr.getValues() != null &&
                            !TextUtils.isEmpty(attr.getValues()[0])) {
                        return true;
                    }
                }
                ToastUtil.showToast(R.string.no_tel_dial_number);
            } else {
                ToastUtil.showToast(R.string.no_tel_dial_number);
                return false;
            }

            return false;
        }

        return true;
    }

    /**
     * Calls to a known user id, or without a phone contact, pass immediately. Phone-only calls go
     * through the same corp, manager and attribute tests as checkCanCallMember.
     */
    private boolean checkCanCreateDouble(PeerCallRequest peerRequest) {
        if (peerRequest.getOppositeUid() != 0L || !peerRequest.hasContact()) {
            return true;
        }

        if (!EappManager.getInstance().isCorpAuthed()) {
            ToastUtil.showToast(R.string.no_baiduer_recall_all_number);
        } else if (!EappManager.getInstance().isCorpAuthed()) {
            ToastUtil.showToast(R.string.no_auth_dial_number);
        } else if (!EappManager.getInstance().isTopManager() || VoipTimeouts.topmgrShowDialPanel != 0L) {
            EmployeeEntity empEntity = AccountManager.getInstance().getCurrentUser().getEmployee();
            if (empEntity == null) {
                ToastUtil.showToast(R.string.no_tel_dial_number);
                return false;
            }

            for (EmployeeAttrEntity attr : empEntity.parseAndGetEntities()) {
                if (TextUtils.equals(attr.getName(), "座机") && attr.getValues() != null &&
                        !TextUtils.isEmpty(attr.getValues()[0])) {
                    return true;
                }
            }

            ToastUtil.showToast(R.string.no_tel_dial_number);
        } else {
            ToastUtil.showToast(R.string.no_tel_dial_number);
            return false;
        }

        return false;
    }

    /**
     * Mirrors checkCanAddMembers for a group request. A qualifying attribute passes early, a
     * request with no members fails, and contacts are cleared with a toast while the request still
     * proceeds.
     */
    private boolean checkCanCreateMulti(GroupCallRequest request) {
        if (EappManager.getInstance().isCorpAuthed() && !EappManager.getInstance().isTopManager()) {

            EmployeeEntity empEntity = AccountManager.getInstance().getCurrentUser().getEmployee();

            if (empEntity == null) {
                ToastUtil.showToast(R.string.no_tel_dial_number);
                return false;
            }

            for (EmployeeAttrEntity attr : empEntity.parseAndGetEntities()) {
                if (TextUtils.equals(attr.getName(), "座机") && attr.getValues() != null &&
                        !TextUtils.isEmpty(attr.getValues()[0])) {
                    return true;
                }
            }
        }

        if (!request.hasMembers()) {
            //没有被叫的情况下，弹提示并退出
            if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_baiduer_recall_all_number);
            } else if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_auth_dial_number);
            } else {
                ToastUtil.showToast(R.string.no_tel_dial_number);
            }
            return false;
        }

        if (request.hasContacts()) {
            //清空号码列表
            request.clearContacts();
            if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_baiduer_recall_number);
            } else if (!EappManager.getInstance().isCorpAuthed()) {
                ToastUtil.showToast(R.string.no_auth_recall_number);
            } else {
                ToastUtil.showToast(R.string.no_tel_recall_number);
            }

        }
        return true;
    }

    /**
     * Performs the transfer after permission is granted and maps codes 1, 2, 4 and 5 to toasts.
     * Code 6 opens the error dialog on the main thread.
     */
    public void transferCall(final long uid, final long cid, final long sid, final String tid) {
        LogUtil.voip(TAG, "transfer");
        VoiceUtils.showPermissionDialog(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] result) {
                int ret = CallHandler.getInstance().transfer(uid, cid, sid, tid);

                if (ret == 1) {
                    ToastUtil.showToast(R.string.error_create_voice_no_network);
                } else if (ret == 2) {
                    ToastUtil.showToast(R.string.error_create_voice_no_login);
                } else if (ret == 4) {
                    ToastUtil.showToast(R.string.error_create_voice_provation_over);
                } else if (ret == 5) {
                    ToastUtil.showToast(R.string.error_create_voice_pstn_calling);
                } else if (ret == 6) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showCreateErrorDialog();
                        }
                    });
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions, Object[] grantResults, boolean[] grantedList) {

            }
        });
    }

    /**
     * 从聊天会话中的会务卡片加入会议
     */
    public void startMultiConfFromCard(long confId) {
        LogUtil.voip(TAG, "startMultiConfFromCard");

        // Card entry opens the member chooser with entry code 0.
        openMemberChooser(confId, 0);
    }

    /**
     * With no call it opens the chooser with one unselectable slot. During a call it asks first.
     * Confirm ends the call with reason 4, clearing data, and opens the chooser 300 ms later. This
     * dialog is created directly, so the method must run on the main thread, and its dismiss
     * listener clears only callDialog.
     */
    public void startNewMultiCall(final Context context) {
        LogUtil.voip(TAG, "startNewMultiCall");

        if (currentCall == null) {
            new IntentUtil.ChatLauncherBuilder(context)
                    .setStartFrom("start_from_value_menu_voice")
                    .setUnselectableCount(1)
                    .setMaxCount(CallSession.maxConfMembers)
                    .launch();

        } else {
            String title = mContext.getResources().getString(R.string.title_dialog_title);
            String msg = mContext.getResources().getString(R.string.voice_call_ongoing_create_hint);
            String left = mContext.getResources().getString(R.string.voice_call_cancel);
            String right = mContext.getResources().getString(R.string.voice_call_confirm);
            DialogManager.DialogCallback callback = new DialogManager.DialogCallback() {
                @Override
                public boolean rightLogic() {
                    InCallPresenter.getInstance().endCall(4, true, false);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new IntentUtil.ChatLauncherBuilder(context)
                                    .setStartFrom("start_from_value_menu_voice")
                                    .setUnselectableCount(1)
                                    .setMaxCount(CallSession.maxConfMembers)
                                    .launch();

                        }
                    }, 300L);

                    return true;
                }

                @Override
                public boolean leftLogic() {
                    return true;
                }
            };
            callDialog = DialogManager.getInstance().showConfirmDialog(title, msg, left, right, callback);
            callDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    callDialog = null;
                }
            });
        }
    }

    void showCreateErrorDialog() {
        BaseBridgeActivity activity = BaseActivity.getTopActivity();
        if (activity != null) {
            showNoRecordDialog(activity);
        }
    }

    /**
     * Text is read from mContext while the dialog is attached to the supplied context.
     */
    void showNoRecordDialog(Context context) {
        String msg = mContext.getResources().getString(R.string.create_error_no_record);
        String ok = mContext.getResources().getString(R.string.ok);
        DialogManager.getInstance().showAlertDialog(context, null, msg, ok, null);
    }

    /**
     * Does nothing without an existing call. Confirm ends it with reason 4, clearing data, and
     * after 800 ms retries the creation. The peer request takes precedence, and the entry comes
     * from the global callConfig or 0 when it is null. The retry runs the full checks again.
     */
    void recallAfterHangup(final CallSession call, final PeerCallRequest request1, final GroupCallRequest request2) {
        if (call == null) {
            return;
        }
        String title = mContext.getResources().getString(R.string.title_dialog_title);
        String msg = mContext.getResources().getString(R.string.voice_call_ongoing_create_hint);
        String left = mContext.getResources().getString(R.string.voice_call_cancel);
        String right = mContext.getResources().getString(R.string.voice_call_confirm);
        DialogManager.DialogCallback callback = new DialogManager.DialogCallback() {
            @Override
            public boolean rightLogic() {
                endCall(4, true, false);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (request1 != null) {
                            createDoubleCall(request1, CallInteractor.callConfig != null ? CallInteractor.callConfig.getEntry() : 0);
                        } else if (request2 != null) {
                            createMultiCallFromRequest(request2, CallInteractor.callConfig != null ? CallInteractor.callConfig.getEntry() : 0);
                        }
                    }
                }, 800L);

                return true;
            }

            @Override
            public boolean leftLogic() {
                return true;
            }
        };
        callDialog = DialogManager.getInstance().showConfirmDialog(title, msg, left, right, callback);
        callDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callDialog = null;
            }
        });
    }

    /**
     * Creates each lock once. The wifi lock is created only if wifi is on at that moment.
     * Acquiring only when not held matters because Android wake locks are reference counted by
     * default, and a second acquire would need a second release. The lint suppression covers
     * acquiring without a timeout; tearDown releases the locks.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceApp:InCallPresenterWakeLock");
            }
        }

        if (wifiLock == null) {
            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.isWifiEnabled()) {
                wifiLock = wm.createWifiLock("InCallPresenterWifiLock");
            }
        }

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * Releases only held locks and keeps the lock objects, so the next call's acquireWakeLock
     * reuses them.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Tells the activity first, then the free-data listener, passing the call's direction; the
     * listener is skipped with no call.
     */
    public void notifyFreeDataChanged(boolean showToast, boolean isFree, boolean ecoModeOn) {
        if (inCallActivity != null) {
            inCallActivity.onFreeDataStatusChanged(showToast, isFree, ecoModeOn);
        }

        if (freeDataListener != null && currentCall != null) {
            freeDataListener.onFreeDataChanged(showToast, currentCall.getDirection());
        }
    }

    /**
     * The member permission check runs first, so its toast can appear even when the call has
     * already ended. Codes 1 and 2 show toasts.
     */
    public void callMember(ConferenceMember member) {
        if (!checkCanCallMember(member) || currentCall == null || callHandler == null) {
            return;
        }

        int ret = callHandler.recallMember(currentCall.getSessionIndex(), currentCall.getId(), member);
        if (ret == 1) {
            ToastUtil.showToast(R.string.error_create_voice_no_network);
        } else if (ret == 2) {
            ToastUtil.showToast(R.string.error_create_voice_no_login);
        }
    }

    /**
     * Wraps the one member in a list and sends a manage action carrying the call's type, id, cid
     * and key plus the given tid.
     */
    public void inviteMember(String tid, ConferenceMember member) {
        if (currentCall == null) {
            return;
        }

        List<ConferenceMember> items = new ArrayList<>();
        items.add(member);

        ConferenceAction action = new ConferenceAction(currentCall.getConfType(),
                currentCall.getId(), currentCall.getCid(), currentCall.getConfKey(), tid, items);
        int ret = CallHandler.getInstance().manageMember(action);
        if (ret == 1) {
            ToastUtil.showToast(R.string.error_create_voice_no_network);
        } else if (ret == 2) {
            ToastUtil.showToast(R.string.error_create_voice_no_login);
        }
    }

    /**
     * Reports the mute state to the server with the call's cid and key. It does not change local
     * audio.
     */
    public void setMuteSelf(boolean isMute) {
        LogUtil.voip(TAG, "muteSelf:" + isMute);
        if (currentCall == null) {
            return;
        }
        com.baidu.hi.voice.callrequest.CallState state = new com.baidu.hi.voice.callrequest.CallState(isMute, currentCall.getCid(), currentCall.getConfKey());
        int ret = CallHandler.getInstance().reportStatus(state);
        if (ret == 1) {
            ToastUtil.showToast(R.string.error_create_voice_no_network);
        } else if (ret == 2) {
            ToastUtil.showToast(R.string.error_create_voice_no_login);
        }

    }

    /**
     * Members are matched by imid, and every entry with that imid is given the status the grid
     * shows (1 being called, 3 rejected, 4 in the talk, 6 left).
     */
    private void setMemberState(ConferenceMember member, int state) {
        if (currentCall != null) {
            for (ConferenceMember item : currentCall.getMembers()) {
                if (item.imid == member.imid) {
                    item.setStatus(state);
                }
            }
        }
    }

    /**
     * Clears the mute flag on every entry with the member's imid, so a rejoin starts unmuted.
     */
    private void resetMemberMute(ConferenceMember member) {
        if (currentCall != null) {
            for (ConferenceMember item : currentCall.getMembers()) {
                if (item.imid == member.imid) {
                    item.setMute(0);
                }
            }
        }
    }

    private void setMembersState(List<ConferenceMember> members, int state) {
        if (members != null) {
            for (ConferenceMember mem : members) {
                setMemberState(mem, state);
            }
        }
    }

    /**
     * Copies the code onto every entry with the member's imid, like setMemberState does for
     * status.
     */
    private void setMemberCode(ConferenceMember member, int code) {
        if (currentCall != null) {
            for (ConferenceMember item : currentCall.getMembers()) {
                if (item.imid == member.imid) {
                    item.setCode(code);
                }
            }
        }
    }

    /**
     * After 500 ms on the UI task queue, shows the kick-out alert. When InCallActivity is on top
     * it uses the activity beneath it, skipping the alert if there is none; otherwise it uses the
     * top activity.
     */
    @Override
    public void onKickOut() {
        VoiceDaemon.getInstance().postUiTaskDelayed(new VoiceThreadManager.MessageTask() {
            @Override
            public void run() {
                String msg = mContext.getResources().getString(R.string.kick_out);
                String ok = mContext.getResources().getString(R.string.transfer_to_hibox_ok);
                BaseBridgeActivity activity = BaseActivity.getTopActivity();
                if (activity instanceof InCallActivity) {
                    BaseBridgeActivity activityAbove = BaseActivity.getSecondActivity();
                    if (activityAbove != null) {
                        DialogManager.getInstance().showAlertDialog(activityAbove, null, msg, ok, null);
                    }
                } else {
                    DialogManager.getInstance().showAlertDialog(activity, null, msg, ok, null);
                }
            }
        }, 500L);
    }
}
