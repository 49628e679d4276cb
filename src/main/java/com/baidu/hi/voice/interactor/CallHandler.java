/*
 * Singleton that sits between the app's UI and the voice-call engine. Public request methods check
 * voice and engine availability and the current call, return small integer codes, and then post
 * the real work to the VoiceDaemon worker thread, where CallInteractor carries it out. Engine and
 * protocol callbacks come back through the implemented listener interfaces, update the shared
 * currentCall session, and reach the UI listeners after a hop through runUiThread. init must run
 * before any request, and doInit and doStop bracket each call's controller, audio config and
 * daemon service. Group-call invites and add-member notices for groups not yet cached are parked
 * in pendingCallbacks until group info arrives or a 6 second fallback fires.
 */
package com.baidu.hi.voice.interactor;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.voice.call.VoiceController;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.call.VoiceCallLogger;
import com.baidu.hi.voice.call.VoiceDaemonListeners;
import com.baidu.hi.voice.callprotocol.ConferenceState;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ConferenceDetail;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.MemberListHolder;
import com.baidu.hi.voice.callprotocol.SessionHolder;
import com.baidu.hi.voice.callprotocol.StatusNotify;
import com.baidu.hi.voice.callrequest.CallInfo;
import com.baidu.hi.voice.callrequest.ConferenceAction;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.MeetingCallRequest;
import com.baidu.hi.voice.callrequest.PageQuery;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallReport;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.CallSession.CallDirection;
import com.baidu.hi.voice.entities.CallSession.CallState;
import com.baidu.hi.voice.entities.CallSession.ConfType;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.RegisterInfo;
import com.baidu.hi.voice.utils.AudioModeUtils;
import com.baidu.hi.voice.utils.AudioRecordChecker;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceConfig;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceDaemonService;
import com.baidu.hi.voice.utils.VoiceThreadManager.MessageTask;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance serves every callback interface it implements, so all engine, protocol and query
 * callbacks read and write the same currentCall and listener fields.
 */
public class CallHandler implements VoiceDaemonListeners.CallEventCallback, VoiceDaemonListeners.ServiceStateListener, VoiceController.VoiceCallback, ConferenceListener {

    private static final String TAG = "CallHandler";

    /**
     * 单实例
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile CallHandler instance;

    /**
     * 分为通用Handler和群组专有Handler。
     */
    private Handler uiHandler;
    /**
     * Created once in init. It is registered with UIEvent before requests or notices that may need
     * group info, so replies reach handleGroupMessage, and it is unregistered again in doStop.
     */
    private Handler groupHandler;

    /**
     * 初始化锁
     */
    private final Object initLock = new Object();

    /**
     * 是否初始化了
     */
    private boolean initialized = false;

    /**
     * 语音引擎对象
     */
    private VoiceService callController;
    /**
     * Set in doInit and set to null in doStop. onAudioMode and setMute use it whenever currentCall
     * is non-null, so they depend on doInit having run for that call.
     */
    private VoiceConfig audioManager;

    /**
     * Assigned by init. doInit, doStop, GroupInfoHandler's constructor and the warning strings
     * built in the query callbacks all read it, so init has to come first.
     */
    Context mContext;

    /**
     * 当前通话
     */
    CallSession currentCall;

    /**
     * UI监听器对象
     */
    VoiceCallbacks.ConfMemberCallback callListener = null;
    /**
     * The listener collections are HashSets, so adding the same listener twice keeps a single
     * entry. The notify methods walk them, mostly from tasks posted with runUiThread.
     */
    private final Set<VoiceCallbacks.CallRequestCallback> anotherIncomingListeners = new HashSet<>();
    private final Set<VoiceCallbacks.ConfExtCallback> multiCallListeners = new HashSet<>();
    private final Set<VoiceCallbacks.ConfCallback> receiptListeners = new HashSet<>();
    final Set<VoiceCallbacks.StatusCallback> manageListeners = new HashSet<>();
    /**
     * These two are single listeners that their setters replace. The conference-query callbacks
     * call usrConfListener directly, so it has to be set before such a query is started.
     */
    VoiceCallbacks.ConfListCallback offlineListener;
    VoiceCallbacks.CallActionCallback usrConfListener;

    /**
     * 异步任务调度
     */
    final VoiceDaemon threadHelper = VoiceDaemon.getInstance();

    /**
     * 聊天日志
     */
    VoiceCallLogger callMsgSender;

    /**
     * 通话配置数据
     */
    private SlotState callConfig;

    /**
     * Created in init with this handler passed in. Almost every request method ends by posting a
     * call into it on the worker thread.
     */
    CallInteractor callInteractor;

    /**
     * Both callbacks are empty. The binding made in doInit on Android O and later only keeps
     * VoiceDaemonService running, and doStop must pass this same object to unbindService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Nothing
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing
        }
    };

    /**
     * Guards processTopicJoinNotify so that only one delayed group-info request is outstanding. It
     * is set inside the synchronized method and cleared by the background task after its request.
     */
    boolean topicJoinPending = false;

    private CallHandler() {}

    /**
     * Double-checked locking on the class object. The volatile field ensures other threads see a
     * fully built instance. The constructor does no setup, so init and registerHandler still have
     * to be called.
     */
    public static CallHandler getInstance() {
        if (instance == null) {
            synchronized (CallHandler.class) {
                if (instance == null) {
                    instance = new CallHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 注册UIHandler
     */
    public void registerHandler(Context context) {
        // The event handler is created once and bound to the main looper of the first context
        // passed in. Later calls reuse it even if they pass another context.
        if (uiHandler == null) {
            uiHandler = new CallEventHandler(context, this);
        }
        // Unregistering first means repeated calls never leave the handler registered twice.
        UIEvent.getInstance().unregisterHandler(uiHandler);
        UIEvent.getInstance().registerHandler(uiHandler);
    }

    /**
     * 反注册UIHandler
     */
    public void unregisterHandler() {
        if (uiHandler != null) {
            UIEvent.getInstance().unregisterHandler(uiHandler);
        }
    }

    /**
     * Returns 1 when voice is disabled, 2 when the engine cannot be ensured, and otherwise 0 right
     * after posting. A 0 only means the request was queued, not that it succeeded.
     */
    public int createMultiAndKickoutSelf(final Conference enabled, final GroupCallRequest request) {
        LogUtil.voip(TAG, "createMultiAndKickoutSelfClient");
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        // The group handler is registered so that group-info replies produced while this request
        // runs reach handleGroupMessage.
        registerGroupHandler(groupHandler);
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.createMultiAndKickoutSelf(enabled, request);
            }
        });
        return 0;
    }

    /**
     * Runs on the main looper through CallEventHandler. It acts on the few UIEvent codes handled
     * below and ignores all others.
     */
    void handleCallMessage(Message msg) {
        switch (msg.what) {
            case 12406:
                LogUtil.voip(TAG, "VOICE_CONTACT_QUERY_FINISHED");
                // msg.obj must hold a Long for this code. Any other type makes the cast throw
                // ClassCastException.
                Long imid = (Long) msg.obj;
                ContactsAsyncHelper.refreshContactPhoto(imid);
                break;
            case 0:
                LogUtil.voip(TAG, "LOGIN_SUCCESS");
                // In the branch logged as LOGIN_SUCCESS, a live call is asked to resume.
                // notifyResumeConf itself does nothing unless that call is active.
                if (currentCall != null) {
                    notifyResumeConf();
                }
                break;
            case 8:
                LogUtil.voip(TAG, "LOGIN_KICKOUT");
                // In the branch logged as LOGIN_KICKOUT, the call is ended locally before the
                // interactor's exit cleanup runs.
                callInteractor.endCallLocally();
                callInteractor.onExitApp();
                break;
            case 12386:
                LogUtil.voip(TAG, "TOPIC_QUIT_NOTIFY");
                // peekData returns null when the message carries no bundle, and the branch then
                // does nothing.
                Bundle topicData = msg.peekData();
                if (topicData != null) {
                    long topicId = topicData.getLong("group_id");
                    long quitId = topicData.getLong("friend_id");

                    long imId = MemberInfoProvider.getInstance().getLocalMember().imid;
                    // Only the current group call is hung up, and only when the member who quit is
                    // the local user. A double call, or another member leaving, is left alone.
                    if (currentCall != null && currentCall.getId() == topicId) {
                        if (!currentCall.isDouble() && quitId == imId)
                            hangup(currentCall.getSessionIndex(), 1, true, false);
                    }
                }
                break;
            case 12309:
                // The topic id arrives in msg.obj, and a message without it is skipped.
                if (msg.obj != null) {
                    Long topicId = (Long) msg.obj;
                    processTopicJoinNotify(topicId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates callInteractor, starts the worker thread and logger, and creates the group handler.
     * mContext is assigned first because GroupInfoHandler's constructor reads its main looper.
     */
    public void init(Context context) {
        mContext = context;
        callInteractor = new CallInteractor(mContext, this);
        threadHelper.start();
        callMsgSender = new VoiceCallLogger(mContext);

        // Create handler.
        synchronized (initLock) {
            // The lock and null check stop a second init from replacing a group handler that may
            // already be registered with UIEvent.
            if (groupHandler == null) {
                groupHandler = new GroupInfoHandler(this);
            }
        }
    }

    /**
     * Only a current call that is already disconnected gets released; in every other case the
     * request is dropped without notice. callId is passed on as given and is not compared with the
     * session index.
     */
    public void release(final int callId) {
        LogUtil.voip(TAG, "release");
        if (currentCall == null || currentCall.getState() != CallState.disconnected) return;

        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.release(callId);
            }
        });
    }

    /**
     * Full teardown when leaving the app. The interactor's exit cleanup runs first, then the
     * daemon thread is quit and the SDK's static call callback is cleared.
     */
    public void release() {
        callInteractor.onExitApp();
        VoiceDaemon.getInstance().quit();
        SpeechSpilVoip.callCallback = null;
    }

    public CallSession getCurrentCall() {
        return currentCall;
    }

    public CallInteractor getCallInteractor() {
        return callInteractor;
    }

    /**
     * Unregister then register keeps the registration single, as in registerHandler.
     */
    private void registerGroupHandler(Handler topicHandler) {
        UIEvent.getInstance().unregisterHandler(topicHandler);
        UIEvent.getInstance().registerHandler(topicHandler);
    }

    private void unregisterGroupHandler(Handler topicHandler) {
        UIEvent.getInstance().unregisterHandler(topicHandler);
    }

    /**
     * Passes group-info results to every parked TopicCallback. The success codes call onTopicJoin
     * and the failure codes call onTopicFail, and each callback compares the id with its own
     * conference before acting.
     */
    void handleGroupMessage(Handler handler, Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 12364:
                LogUtil.voip(TAG, "TOPIC_GET_SUCCESS");
                threadHelper.removeUiMessages(3);
                for (TopicCallback l : pendingCallbacks.getList()) {
                    // For this code the group id is msg.obj. For the refresh code below it is the
                    // bundle's friend_id entry.
                    l.onTopicJoin((Long) msg.obj);
                }
                break;
            case 4113:
                LogUtil.voip(TAG, "GROUP_INFO_REFRESH");
                for (TopicCallback l : pendingCallbacks.getList()) {
                    l.onTopicJoin(data.getLong("friend_id"));
                }
                break;
            case 4165:
                LogUtil.voip(TAG, "GROUP_INFO_REFRESH_FAILE");
                // The queued fallback tasks tagged 3 are removed, because the callbacks below
                // deliver the parked notices now.
                threadHelper.removeWorkMessages(3);
                for (TopicCallback l : pendingCallbacks.getList()) {
                    l.onTopicFail((Long) msg.obj);
                }
                break;
            case 12365:
                LogUtil.voip(TAG, "TOPIC_GET_FAILED");
                threadHelper.removeWorkMessages(3);
                for (TopicCallback l : pendingCallbacks.getList()) {
                    l.onTopicFail((Long) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns 1 or 2 when voice or the engine is unavailable. When there is no call, or it is
     * neither connected nor active, it shows the multi_conf_over toast and still returns 0.
     */
    int sendAddMembers(MeetingCallRequest request) {
        LogUtil.voip(TAG, "sendAddMembers");
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        if (currentCall == null ||
                !(currentCall.getState() == CallState.connected || currentCall.getState() == CallState.active)) {
            ToastUtil.showToast(R.string.multi_conf_over);
            return 0;
        }
        // The result of addMembers is not used, so the invited toast follows whatever code it
        // returns.
        addMembers(request);
        ToastUtil.showToast(R.string.voice_member_invited);
        return 0;
    }

    private boolean isCallBusy() {
        return false;
    }

    /**
     * Stores the session as the current call and then initialises the controller for it on the UI
     * thread.
     */
    @Override
    public void onCallCancelled(final CallSession session) {
        LogUtil.voip(TAG, "initCall");
        // Setting the field before posting lets code on other threads see the new session before
        // the UI task runs.
        currentCall = session;
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                // A doStop queued before this task has cleared the field, so session is set again.
                currentCall = session;
                doInit(session);
            }
        });
    }

    /**
     * Tears down the call on the UI thread through doStop, which also clears currentCall, the
     * controller and the audio config.
     */
    @Override
    public void onMicOpened() {
        LogUtil.voip(TAG, "releaseCall");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                doStop();
            }
        });
    }

    /**
     * Appends the current state's value to the report's state trace, then shows the session on the
     * UI thread. It reads currentCall, so a current session must exist when this fires.
     */
    @Override
    public void onCallAnswered(final CallSession session) {
        LogUtil.voip(TAG, "onIncomingCall");
        String pre = currentCall.getCallReport().getStateTrace();
        currentCall.getCallReport().setStateTrace(pre + currentCall.getState().value());
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyIncoming(session);
            }
        });
    }

    /**
     * Central state-change path, also called by several other callbacks. It records the state in
     * the trace, lets the logger react, writes the refusal logs that isRefuse marks, drops a
     * pending incoming call for some disconnect reasons, and finally notifies the UI.
     */
    @Override
    public void onMicClosed() {
        if (currentCall != null) {
            String pre = currentCall.getCallReport().getStateTrace();
            currentCall.getCallReport().setStateTrace(pre + currentCall.getState().value());
            LogUtil.voip(TAG, "onCallStateChanged" + ": " + currentCall.getState());
            callMsgSender.onCallStateChanged(currentCall);
            boolean isRefuse = false;
            // For a double call, a disconnect with reason 56 writes a call-state log with message
            // id 0. For a group call, the same case writes a create log whose last argument is
            // false.
            if (currentCall.isDouble()) {
                isRefuse = (currentCall.getState() == CallState.disconnected && currentCall.getDisconnectReason() == 56);
                if (isRefuse) {
                    callMsgSender.sendCallStateLog(0L, MemberInfoProvider.getInstance().getLocalMember().imid,
                            currentCall.getMainMember().imid, currentCall.getState());
                }
            } else if (currentCall.getConfType() == ConfType.multi && currentCall.getState() == CallState.disconnected
                    && currentCall.getDisconnectReason() == 56) {
                callMsgSender.sendMultiConfCreateLog(0L, MemberInfoProvider.getInstance().getLocalMember()
                        .imid, currentCall.getId(), false);
            }
            if (currentCall.getState() == CallState.disconnected) {
                LogUtil.voip(TAG, "DISCONNECTED CAUSE: " + currentCall.getDisconnectReason());
                // Disconnect reasons 11, 12 and 16 also clear the pending incoming call that the
                // interactor holds.
                if (currentCall.getDisconnectReason() == 11 ||
                        currentCall.getDisconnectReason() == 12 ||
                        currentCall.getDisconnectReason() == 16) {
                    callInteractor.clearPendingIncoming();
                }
            }
            // notifyCallStateChanged reads currentCall again on the UI thread, so it reports the
            // session as it is then; it does nothing if doStop has cleared the field in the
            // meantime.
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyCallStateChanged();
                }
            });
        }
    }

    /**
     * Posted to the UI thread. notifyMemberJoined drops the event when there is no call or no
     * listener.
     */
    @Override
    public void onMemberJoined(final ConferenceMember member) {
        LogUtil.voip(TAG, "onCallMemberJoined");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMemberJoined(member);
            }
        });
    }

    /**
     * Posted to the UI thread. notifyMemberLeft drops the event when there is no call or no
     * listener.
     */
    @Override
    public void onMemberLeft(final ConferenceMember member) {
        LogUtil.voip(TAG, "onCallMemberLeaved");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMemberLeft(member);
            }
        });
    }

    /**
     * Posts notifyMembersRefreshed, which calls the listener's onConfStart for the current call.
     */
    @Override
    public void onSpeakerOn() {
        LogUtil.voip(TAG, "onCallMembersRefreshed");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMembersRefreshed();
            }
        });
    }

    /**
     * Posts the double-to-multi notice and then runs onMicClosed on the calling thread, so the
     * state change is also traced, logged and reported.
     */
    @Override
    public void onSpeakerOff() {
        LogUtil.voip(TAG, "onDoubleChangeToMultiCall");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDoubleToMulti();
            }
        });
        onMicClosed();
    }

    /**
     * Posts the multi-to-double notice, then runs onMicClosed so the new state is traced and
     * reported like any other change.
     */
    @Override
    public void onCallConnected() {
        LogUtil.voip(TAG, "onMultiChangeToDoubleCall");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMultiToDouble();
            }
        });
        onMicClosed();
    }

    /**
     * Handles an add-member notice. Double calls go straight to the interactor. For group calls
     * with a nonzero id and no cached group, the notice is parked as a PendingAddMember, a 6
     * second fallback is queued and group info is requested. It is delivered when the info arrives
     * or fails, or when the fallback fires.
     */
    @Override//添加群成员通知
    public void onCallEvent(final ConferenceState addMember) {
        LogUtil.voip(TAG, "onAddMemberNotify");
        // Registered here so the group-info reply for the request made below reaches
        // handleGroupMessage.
        registerGroupHandler(groupHandler);
        if (addMember.getConnType() == ConfType.doubleParty) {
            callInteractor.addMemberNotify(addMember);
        } else {
            long topicId = addMember.getId();
            if (VoiceUtils.isAboveFiveBillion(topicId)) {
                if (GroupLogic.getInstance().getGroup(topicId) == null) {
                    PendingAddMember pending = new PendingAddMember(addMember, pendingCallbacks);
                    pendingCallbacks.add(pending);
                    // Fallback task: after 6000 ms the parked callbacks are cleared and the notice
                    // is delivered anyway. A group-info reply removes this task through
                    // removeWorkMessages(3).
                    threadHelper.postWorkTaskDelayed(new MessageTask(3) {
                        @Override
                        public void run() {
                            pendingCallbacks.clear();
                            callInteractor.addMemberNotify(addMember);
                        }
                    }, 6000L);
                    GroupLogic.getInstance().requestGroupInfo("CallHandler::onAddMemberNotify1", topicId);
                    return;
                }
            } else if (!VoiceUtils.isZeroValue(topicId) && GroupLogic.getInstance().getGroup(topicId) == null) {
                PendingAddMember pending = new PendingAddMember(addMember, pendingCallbacks);
                pendingCallbacks.add(pending);
                threadHelper.postWorkTaskDelayed(new MessageTask(3) {
                    @Override
                    public void run() {
                        pendingCallbacks.clear();
                        callInteractor.addMemberNotify(addMember);
                    }
                }, 6000L);
                GroupLogic.getInstance().requestGroupInfo("CallHandler::onAddMemberNotify2", topicId);
                return;
            }
            // Reached when the group is cached or the id is zero. The notice goes out at once and
            // the add-member log is written here; parked notices write the log in
            // PendingAddMember.onTopicJoin instead.
            callInteractor.addMemberNotify(addMember);
            callMsgSender.sendMultiConfAddMemberLog(addMember.getBaseMsgId(), addMember.getInviter().imid, addMember.getId(), addMember.getMembers());
        }
    }

    /**
     * Turns the request into a new group conference through createMulti, and that method's return
     * code is dropped.
     */
    @Override
    public void onCallRejected(GroupCallRequest request) {
        createMulti(request);
    }

    /**
     * Parks a group invite until group info for its id comes back. Success and failure both
     * deliver the invite, so the lookup only affects when it is delivered.
     */
    private class PendingConference implements TopicCallback {

        final ConferenceDetail conference;

        PendingConference(ConferenceDetail conference) {
            this.conference = conference;
        }

        @Override
        public void onTopicJoin(long topicId) {
            // Removes the queued fallback tasks tagged 3 before delivering, so the timer cannot
            // deliver the invite a second time. This happens before the id check, so it also runs
            // for a reply about another group.
            VoiceDaemon.getInstance().removeWorkMessages(3);
            if (conference.getId() == topicId) {
                threadHelper.postWork(new Runnable() {
                    @Override
                    public void run() {
                        callInteractor.createConferenceNotify(conference);
                    }
                });
            }
            // The callback unregisters itself after handling the first reply it receives.
            pendingCallbacks.remove(this); // 删除callback
        }

        @Override
        public void onTopicFail(long topicId) {
            // A failed lookup still delivers the invite when the id matches, but unlike
            // onTopicJoin it leaves the fallback task queued.
            if (conference.getId() == topicId) {
                threadHelper.postWork(new Runnable() {
                    @Override
                    public void run() {
                        callInteractor.createConferenceNotify(conference);
                    }
                });
            }
            pendingCallbacks.remove(this); // 删除callback
        }
    }

    /**
     * Handles an incoming conference invite. Double calls, and group calls whose group is cached
     * or whose id is zero, go to the interactor directly. Otherwise it parks a PendingConference,
     * queues a 6 second fallback and requests group info, as onCallEvent does.
     */
    @Override//会议邀请通知
    public void onInvite(final ConferenceDetail invite) {
        LogUtil.voip(TAG, "onCreateConferenceNotify");
        registerGroupHandler(groupHandler);
        if (invite.getConnType() == ConfType.doubleParty) {
            callInteractor.createConferenceNotify(invite);
        } else {
            long topicId = invite.getId();
            // && binds tighter than ||, so this reads as (isAboveFiveBillion false and the id is
            // zero) or the group is cached.
            if (!VoiceUtils.isAboveFiveBillion(topicId) && VoiceUtils.isZeroValue(topicId)
                    || GroupLogic.getInstance().getGroup(topicId) != null) {
                callInteractor.createConferenceNotify(invite);
            } else {
                PendingConference pending = new PendingConference(invite);
                pendingCallbacks.add(pending);
                threadHelper.postWorkTaskDelayed(new MessageTask(3) {
                    @Override
                    public void run() {
                        pendingCallbacks.clear();
                        callInteractor.createConferenceNotify(invite);
                    }
                }, 6000L);
                GroupLogic.getInstance().requestGroupInfo("CallHandler::onCreateConferenceNotify", topicId);

            }
        }
    }

    /**
     * Result of the user-conference query made before an outgoing double call. A failed query
     * disconnects and releases the call. With no conference matching the request, it warns
     * according to a conference we host, or creates a new one if we host none. A matching
     * conference is joined, taken over or warned about, depending on our own hosted conference and
     * our platform.
     */
    @Override
    public void onOutgoingCall(ConferenceQuery confQuery, PeerCallRequest conferenceRequest) {
        LogUtil.voip(TAG, "onStartDoubleConfQueryUsrConfFinished");
        if (confQuery.isActive()) {
            Conference currentConference = confQuery.findByCallerRequest(conferenceRequest);
            if (currentConference == null) {
                Conference hostConference = confQuery.findSelfHostConference();
                if (hostConference != null) {
                    if (currentCall != null) {
                        // The upgrade level of the conference we host is copied to the current
                        // call before any warning is raised.
                        currentCall.setUpgrade(hostConference.upgrade);
                    }
                    if (hostConference.confType == ConfType.doubleParty) {
                        switch (confQuery.getSelfPlatform(hostConference)) {
                            case "android":
                                String warningCallOngoing1 = mContext.getResources().getString(R.string.warning_call_ongoing);
                                usrConfListener.warnDoubleCallOngoing(conferenceRequest, warningCallOngoing1);
                                break;
                            case "pstn":
                                String error1 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                usrConfListener.showUnsupported(error1);
                                break;
                            default:
                                String warning1 = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                usrConfListener.warnOtherClientDouble(conferenceRequest, warning1);
                                break;
                        }
                    } else {
                        switch (confQuery.getSelfPlatform(hostConference)) {
                            case "android":
                                String warningCallOngoing2 = mContext.getResources().getString(R.string.warning_call_ongoing);
                                usrConfListener.warnDoubleCallOngoing(conferenceRequest, warningCallOngoing2);
                                break;
                            case "pstn":
                                String error2 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                usrConfListener.showUnsupported(error2);
                                break;
                            case "unknown":
                            default:
                                String warning2 = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                usrConfListener.warnOtherClientDouble(conferenceRequest, warning2);
                                break;
                        }
                    }
                } else {
                    createDoubleConf(conferenceRequest);
                }
            } else {
                Conference confSelf = confQuery.findSelfHostConference();
                if (confSelf == null) {
                    // With no hosted conference of our own, the matching conference is joined
                    // directly. joinDouble and joinDoubleConf pass the arguments on by position to
                    // joinExistedDoubleConf, adding false, null and null for the parameters they
                    // do not take.
                    joinDouble(conferenceRequest.getOppositeUid(),
                            currentConference.cid,
                            currentConference.confKey,
                            false,
                            currentConference.upgrade);
                } else {
                    switch (confQuery.getSelfPlatform(currentConference)) {
                        case "android":
                        case "iphone":
                            // The flag true is passed only when the matching conference is in
                            // confState 1, our role in it is 4, and it is the same conference we
                            // host. In every other case our own hosted cid and key are used with
                            // false.
                            if (currentConference.confState == 1
                                    && confQuery.getSelfRole(currentConference) == 4
                                    && currentConference.id == confSelf.id) {
                                joinExistedDoubleConf(conferenceRequest.getOppositeUid(),
                                        currentConference.cid,
                                        currentConference.confKey,
                                        false,
                                        true,
                                        currentConference.members.get(0).version,
                                        currentConference.upgrade,
                                        currentConference.members.get(0));
                            } else {
                                joinExistedDoubleConf(conferenceRequest.getOppositeUid(),
                                        confSelf.cid,
                                        confSelf.confKey,
                                        false,
                                        false,
                                        currentConference.members.get(0).version,
                                        currentConference.upgrade,
                                        currentConference.members.get(0));
                            }
                            break;
                        // pstn and unknown platforms cannot take part in this transfer and get the
                        // unsupported message instead.
                        case "pstn":
                        case "unknown":
                            String error = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            usrConfListener.showUnsupported(error);
                            break;
                        default:
                            String warning = mContext.getResources().getString(R.string.warning_trans_current_client);
                            usrConfListener.warnTransCurrentClient(conferenceRequest.getOppositeUid(),
                                    currentConference.cid,
                                    currentConference.confKey,
                                    warning,
                                    currentConference);
                            break;
                    }
                }
            }
        } else {
            // The current call is set to disconnected before release, because release acts only on
            // a call already in that state.
            ToastUtil.showToast(R.string.error_create_voice_conf_fail);
            if (currentCall != null) {
                currentCall.setState(CallState.disconnected);
                release(currentCall.getSessionIndex());
            }
        }
    }

    /**
     * Result of the query made before accepting an incoming double call. The upgrade level is
     * first synced from the listed conference with the same cid as the current call. The call is
     * then accepted at once or a warning is raised, depending on the platform in a conference we
     * host.
     */
    @Override
    public void onMemberTimeout(ConferenceQuery confQuery, final long topicId) {
        LogUtil.voip(TAG, "onStartDoubleJoinQueryUsrConfFinished");
        if (confQuery.isActive()) {
            for (Conference conference : confQuery.getConferences()) {
                if (getCurrentCall() != null) {
                    if (conference.cid == getCurrentCall().getCid()) {
                        getCurrentCall().setUpgrade(conference.upgrade);
                    }
                }
            }
            final Conference hostConference = confQuery.findSelfHostConference();
            if (hostConference != null) {
                if (hostConference.confType == ConfType.doubleParty) {
                    switch (confQuery.getSelfPlatform(hostConference)) {
                        case "android":
                            // acceptCall posts the accept to the worker only if the index still
                            // matches the current session and voice and engine are available.
                            acceptCall(getCurrentCall().getSessionIndex());
                            break;
                        case "pstn":
                            String error1 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            usrConfListener.showUnsupported(error1);
                            break;
                        default:
                            String warning2 = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            usrConfListener.warnOtherClientAccept(getCurrentCall(), warning2);
                            break;
                    }
                } else {
                    switch (confQuery.getSelfPlatform(hostConference)) {
                        case "android":
                            acceptCall(getCurrentCall().getSessionIndex());
                            break;
                        case "unknown":
                            String warning1 = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            usrConfListener.warnOtherClientAccept(getCurrentCall(), warning1);
                            break;
                        case "pstn":
                            String error2 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            usrConfListener.showUnsupported(error2);
                            break;
                        default:
                            String warning3 = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            usrConfListener.warnOtherClientAccept(getCurrentCall(), warning3);
                            break;
                    }
                }
            } else if (getCurrentCall() != null) {
                // No self-hosted conference blocks the call, so it is accepted directly, unless the
                // call has been cleared meanwhile.
                acceptCall(getCurrentCall().getSessionIndex());
            }
        } else {
            // A failed query behaves as in onOutgoingCall: the call is forced to disconnected so
            // that release will act on it.
            ToastUtil.showToast(R.string.error_join_conf_fail);
            if (currentCall != null) {
                currentCall.setState(CallState.disconnected);
                release(currentCall.getSessionIndex());
            }
        }
    }

    /**
     * Result of the query made before starting a group call, and laid out like onOutgoingCall. A
     * failure releases the call. With no matching conference, createMulti runs unless we host one
     * elsewhere. A matching conference produces a warning chosen by our hosted conference, its
     * type and our platform.
     */
    @Override
    public void onIncomingCall(ConferenceQuery confQuery, GroupCallRequest multiRequest) {
        LogUtil.voip(TAG, "onStartMultiConfQueryUsrConfFinished");
        if (confQuery.isActive()) {
            Conference currentConference = confQuery.findByInviteRequest(multiRequest);
            if (currentConference == null) {
                Conference hostConference = confQuery.findSelfHostConference();
                if (hostConference != null) {
                    if (currentCall != null) {
                        currentCall.setUpgrade(hostConference.upgrade);
                    }
                    if (hostConference.confType == ConfType.doubleParty) {
                        switch (confQuery.getSelfPlatform(hostConference)) {
                            case "android":
                                String warningCallOngoing1 = mContext.getResources().getString(R.string.warning_call_ongoing);
                                usrConfListener.warnMultiCallOngoing(hostConference, multiRequest, warningCallOngoing1);
                                break;
                            case "pstn":
                                String error2 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                usrConfListener.showUnsupported(error2);
                                break;
                            default:
                                String warning1 = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                usrConfListener.warnOtherClientMulti(multiRequest, warning1);
                                break;
                        }
                    } else {
                        switch (confQuery.getSelfPlatform(hostConference)) {
                            case "android":
                                String warningCallOngoing2 = mContext.getResources().getString(R.string.warning_call_ongoing);
                                usrConfListener.warnMultiCallOngoing(hostConference, multiRequest, warningCallOngoing2);
                                break;
                            case "unknown":
                                String warning2 = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                usrConfListener.warnOtherClientMulti(multiRequest, warning2);
                                break;
                            case "pstn":
                                String error3 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                usrConfListener.showUnsupported(error3);
                                break;
                            default:
                                String warning3 = mContext.getResources().getString(R.string.warning_other_client_incall_create);
                                usrConfListener.warnOtherClientMulti(multiRequest, warning3);
                                break;
                        }
                    }
                } else {
                    createMulti(multiRequest);
                }
            } else {
                Conference hostConference = confQuery.findSelfHostConference();
                if (hostConference == null) {
                    // With a matching conference and none hosted, the in-call warning appears only
                    // when the current call is neither ringing incoming nor active. Otherwise
                    // nothing is done.
                    if (currentCall != null && currentCall.getState() != CallState.incomingRinging
                            && currentCall.getState() != CallState.active) {
                        String error1 = mContext.getResources().getString(R.string.warning_incall_on_going);
                        usrConfListener.warnInCallOngoing(currentConference, error1);
                    }
                } else {
                    if (currentCall != null) {
                        currentCall.setUpgrade(hostConference.upgrade);
                    }
                    // The same cid means we are already in this conference, so the warning depends
                    // on the platform recorded for us in it.
                    if (hostConference.cid == currentConference.cid) {
                        switch (confQuery.getSelfPlatform(currentConference)) {
                            case "android":
                                String error1 = mContext.getResources().getString(R.string.warning_incall_on_going);
                                usrConfListener.warnInCallOngoing(currentConference, error1);
                                break;
                            case "pstn":
                                String error3 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                usrConfListener.showUnsupported(error3);
                                break;
                            case "unknown":
                                String warning2 = mContext.getResources().getString(R.string.warning_other_client_incall_join);
                                usrConfListener.warnOtherClientJoin(currentConference, warning2);
                                break;
                            default:
                                String warning1 = mContext.getResources().getString(R.string.warning_trans_current_client);
                                usrConfListener.warnOtherClientJoin(currentConference, warning1);
                                break;
                        }
                    } else if (hostConference.confType == ConfType.doubleParty) {
                        switch (confQuery.getSelfPlatform(hostConference)) {
                            case "android":
                                String warning2 = mContext.getResources().getString(R.string.warning_incall_on_going);
                                usrConfListener.warnInCallOngoing(currentConference, warning2);
                                break;
                            case "pstn":
                                String error2 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                usrConfListener.showUnsupported(error2);
                                break;
                            default:
                                String warning1 = mContext.getResources().getString(R.string.warning_other_client_incall_join);
                                usrConfListener.warnOtherClientJoin(hostConference, warning1);
                                break;
                        }
                    } else {
                        // For a hosted group conference on android, two warnings are raised: this
                        // in-call warning and the join warning from the switch below.
                        if (confQuery.getSelfPlatform(hostConference).equals("android")) {
                            String error1 = mContext.getResources().getString(R.string.warning_incall_on_going);
                            usrConfListener.warnInCallOngoing(hostConference, error1);
                        }
                        switch (confQuery.getSelfPlatform(hostConference)) {
                            case "android":
                                String warning2 = mContext.getResources().getString(R.string.warning_other_client_incall_join);
                                usrConfListener.warnOtherClientJoin(hostConference, warning2);
                                break;
                            case "pstn":
                                String error3 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                                usrConfListener.showUnsupported(error3);
                                break;
                            case "unknown":
                            default:
                                String warning3 = mContext.getResources().getString(R.string.warning_other_client_incall_join);
                                usrConfListener.warnOtherClientJoin(hostConference, warning3);
                                break;
                        }
                    }
                }
            }
        } else {
            ToastUtil.showToast(R.string.error_create_voice_conf_fail);
            if (currentCall != null) {
                currentCall.setState(CallState.disconnected);
                release(currentCall.getSessionIndex());
            }
        }
    }

    /**
     * Result of the query made before joining a group call by sid, laid out like onMemberTimeout.
     * With a hosted conference, its upgrade level is applied before accepting or warning.
     * Otherwise the level of the listed conference with the current call's cid is applied and the
     * call is accepted.
     */
    @Override
    public void onCallRequest(ConferenceQuery confQuery, String sid, boolean isRinged, boolean isFirstCall) {
        LogUtil.voip(TAG, "onStartMultiJoinQueryUsrConfFinished" + "->" + "sid: " + sid);
        if (confQuery.isActive()) {
            final Conference hostConference = confQuery.findSelfHostConference();
            if (hostConference != null) {
                // This branch reads getCurrentCall without a null check, so a current call must
                // exist whenever a hosted conference is reported.
                getCurrentCall().setUpgrade(hostConference.upgrade);
                if (hostConference.confType == ConfType.doubleParty) {
                    switch (confQuery.getSelfPlatform(hostConference)) {
                        case "android":
                            acceptCall(getCurrentCall().getSessionIndex());
                            break;
                        case "pstn":
                            String error1 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            usrConfListener.showUnsupported(error1);
                            break;
                        default:
                            String warning2 = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            usrConfListener.warnOtherClientAccept(getCurrentCall(), warning2);
                            break;
                    }
                } else {
                    switch (confQuery.getSelfPlatform(hostConference)) {
                        case "android":
                            acceptCall(getCurrentCall().getSessionIndex());
                            break;
                        case "pstn":
                            String error2 = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                            usrConfListener.showUnsupported(error2);
                            break;
                        case "unknown":
                            String warning1 = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            usrConfListener.warnOtherClientAccept(getCurrentCall(), warning1);
                            break;
                        default:
                            String warning3 = mContext.getResources().getString(R.string.warning_other_client_incall_accept);
                            usrConfListener.warnOtherClientAccept(getCurrentCall(), warning3);
                            break;
                    }
                }
            } else if (getCurrentCall() != null) {
                // With no self-hosted conference, only the upgrade flag is synced before
                // accepting, unless the call has been cleared meanwhile.
                List<Conference> conferences = confQuery.getConferences();
                for (Conference conference : conferences) {
                    if (conference.cid == getCurrentCall().getCid()) {
                        getCurrentCall().setUpgrade(conference.upgrade);
                    }
                }
                acceptCall(getCurrentCall().getSessionIndex());
            }
        } else {
            ToastUtil.showToast(R.string.error_create_voice_conf_fail);
            if (currentCall != null) {
                currentCall.setState(CallState.disconnected);
                release(currentCall.getSessionIndex());
            }
        }
    }

    /**
     * Result of the query made before rejoining a group call from a record. No conference under
     * the room key starts a new group call from the record's tid, members and phones. A conference
     * where our role is 4 is taken over on android and warned about elsewhere, and any other is
     * joined.
     */
    @Override
    public void onHangupCall(ConferenceQuery confQuery, com.baidu.hi.voice.callrequest.ConferenceInfo conference) {
        if (confQuery.isActive()) {
            Conference currentConference = confQuery.findBySessionId(conference.getRoomKey());
            if (currentConference == null) {
                createMulti(new GroupCallRequest(conference.getTid(),
                        conference.getMemberIds(),
                        conference.getPhones(),
                        true,
                        false));
            } else if (confQuery.getSelfRole(currentConference) == 4) {
                switch (confQuery.getSelfPlatform(currentConference)) {
                    case "android":
                        joinExistedMultiConf(conference.getTid(),
                                conference.getCid(),
                                conference.getRoomKey(),
                                conference.getMembers().size() == 1,
                                true,
                                false,
                                currentConference.upgrade);
                        break;
                    case "pstn":
                        String error = mContext.getResources().getString(R.string.error_trans_call_unsupport);
                        usrConfListener.showUnsupported(error);
                        break;
                    default:
                        String warning = mContext.getResources().getString(R.string.warning_trans_current_client);
                        usrConfListener.warnOtherClientJoin(currentConference, warning);
                        break;
                }
            } else {
                joinExistedMultiConf(conference.getTid(),
                        conference.getCid(),
                        conference.getRoomKey(),
                        conference.getMembers().size() == 1,
                        true,
                        false,
                        currentConference.upgrade);
            }
        } else {
            // On failure, only a toast is shown; unlike the other query callbacks, the current
            // call is left untouched.
            ToastUtil.showToast(R.string.error_join_conf_fail);
        }
    }

    /**
     * Reconciles the server's list of ongoing conferences with local state. Without withoutConfirm
     * the list only goes to offlineListener. Otherwise the current call and the pending incoming
     * call are looked up by cid, and any the server no longer lists are sent off for a state
     * query. With nothing local, offline meetings are offered; otherwise the matched conference
     * drives handleOngoingConf or handleOfflineConf.
     */
    @Override
    public void onCallFlag(final ConferenceQuery confQuery, boolean withoutConfirm) {
        Conference currentConference = null;
        final List<Conference> onGoingConference = confQuery.getConferences();
        if (!withoutConfirm) {
            notifyQueryOfflineAliveConfFinished(onGoingConference);
        } else {
            List<Conference> filtered = new ArrayList<>();
            Conference callConference = null;
            if (currentCall != null) {
                boolean found = false;
                for (Conference conference : onGoingConference) {
                    if (currentCall.matchesCid(conference.cid)) {
                        found = true;
                        callConference = conference;
                        // The upgrade level of the listed conference is applied as soon as it is
                        // found.
                        currentCall.setUpgrade(conference.upgrade);
                        break;
                    }
                }
                // The call was not listed, so a stub holding only its key and cid is queued,
                // letting queryOfflineConfState ask the server about it.
                if (!found) {
                    Conference conference = new Conference();
                    conference.confKey = currentCall.getConfKey();
                    conference.cid = currentCall.getCid();
                    filtered.add(conference);
                }
            }
            if (callInteractor.hasPendingIncoming()) {
                boolean found = false;
                for (Conference conference : onGoingConference) {
                    ConferenceInfo holder = callInteractor.getPendingIncoming();
                    if (holder != null && holder.getCid() == conference.cid) {
                        found = true;
                        currentConference = conference;
                        break;
                    }
                }
                ConferenceInfo holder = callInteractor.getPendingIncoming();
                // The pending incoming call was not listed either, so it gets its own stub with
                // its session id as the key.
                if (holder != null && !found) {
                    Conference conference = new Conference();
                    conference.confKey = holder.getSessionId();
                    conference.cid = holder.getCid();
                    filtered.add(conference);
                }
            }
            if (!filtered.isEmpty()) {
                queryOfflineConfState(true, filtered, onGoingConference);
            } else if (currentCall == null && !callInteractor.hasPendingIncoming()) {
                offlineCreateMeeting(onGoingConference);
            } else {
                // A pending incoming call is dropped when its listed conference is in any
                // confState other than 1.
                if (currentConference != null && currentConference.confState != 1) {
                    callInteractor.clearPendingIncoming();
                }
                if (currentCall != null) {
                    if (currentCall.isDouble()) {
                        // callConference is null when the call was not listed, and both handlers
                        // then return without acting.
                        handleOngoingConf(callConference);
                    } else {
                        handleOfflineConf(callConference);
                    }
                }
            }
            // In every withoutConfirm path the listener receives the full list after the local
            // reconciliation.
            notifyQueryOfflineAliveConfFinished(onGoingConference);
        }
    }

    /**
     * Null or empty lists are ignored. Otherwise handling waits for the permission dialog, and a
     * denial drops the list.
     */
    void offlineCreateMeeting(final List<Conference> onGoingMeeting) {
        LogUtil.voip(TAG, "offlineCreateMeeting");
        if (onGoingMeeting == null) {
            LogUtil.voipError(TAG, "offlineCreateMeeting::onGoingMeeting is null.");
            return;
        }
        if (onGoingMeeting.size() == 0) {
            return;
        }
        VoiceUtils.showPermissionDialog(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] grantResults) {
                handleOfflineMeetings(onGoingMeeting);
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions, Object[] grantResults, boolean[] deniedResult) {
                //Nothing
            }
        });
    }

    /**
     * Narrows the ongoing conferences to those worth offering: every double conference, plus group
     * conferences whose entry for us has state 0, 1 or 2, or state 4 on android. A single
     * candidate is resumed or presented again as an invite at once. Two or more go to the offline
     * listener on the UI thread, and none does nothing.
     */
    void handleOfflineMeetings(final List<Conference> onGoingMeeting) {
        final List<Conference> filterMeeting = new ArrayList<>();
        long myIMID = AccountManager.getInstance().getCurrentImid();
        for (Conference conference : onGoingMeeting) {
            if (conference.confType == ConfType.doubleParty) {
                filterMeeting.add(conference);
            } else if (conference.members != null) {
                for (ConferenceMember oneMember : conference.members) {
                    if (oneMember.imid == myIMID) {
                        if (oneMember.getState() == 1
                                || oneMember.getState() == 2
                                || oneMember.getState() == 0
                                || (oneMember.getState() == 4
                                && "android".equals(oneMember.plat))) {
                            filterMeeting.add(conference);
                        }
                        // Our entry is found by imid, and the search stops there whether or not
                        // that entry qualifies.
                        break;
                    }
                }
            }
        }
        if (filterMeeting.size() == 1) {
            Conference conference = filterMeeting.get(0);
            // A double conference with no members is skipped. Peer and platform are resolved so
            // that platform is ours: owner 100, members[0] 200, us 200 gives peer 100 and
            // members[0]'s platform; when we own it, the peer is members[0] and the platform is
            // the owner's.
            if (conference.confType == ConfType.doubleParty && conference.members.size() > 0) {
                long peerImid = conference.ownMember.imid;
                String platform = conference.members.get(0).plat;
                if (conference.ownMember.imid == myIMID) {
                    peerImid = conference.members.get(0).imid;
                    platform = conference.ownMember.plat;
                }
                // confState 2 on android is rejoined with false, and confState 1 owned by us is
                // rejoined with true. confState 1 owned by the peer is replayed below as an
                // offline invite.
                if (conference.confState == 2 && "android".equals(platform)) {
                    joinDoubleWithMember(
                            peerImid,
                            conference.cid,
                            conference.confKey,
                            false,
                            false,
                            conference.upgrade,
                            conference.members.get(0));
                } else if (conference.confState == 1
                        && conference.ownMember.imid == myIMID) {
                    joinDoubleWithMember(
                            peerImid,
                            conference.cid,
                            conference.confKey,
                            false,
                            true,
                            conference.upgrade,
                            conference.members.get(0));
                } else if (conference.confState == 1) {
                    // A synthetic invite marked fromOffline, not ringing and keepAlive.
                    // setNeedSendMsg(false) makes onInviteCancelled, which checks that flag, skip
                    // its chat log.
                    ConferenceDetail conferenceDetail = new ConferenceDetail();
                    conferenceDetail.setNeedSendMsg(false);
                    conferenceDetail.setConnType(ConfType.doubleParty);
                    conferenceDetail.setSelfMember(conference.members.get(0));
                    conferenceDetail.setId(conference.id);
                    conferenceDetail.setCid(conference.cid);
                    conferenceDetail.setSessionId(conference.confKey);
                    conferenceDetail.setOwnerMember(conference.ownMember);
                    conferenceDetail.setInviter(conference.ownMember);
                    conferenceDetail.setRinging(false);
                    conferenceDetail.setKeepAlive(true);
                    conferenceDetail.setUpgradeLevel(conference.upgrade);
                    conferenceDetail.setFromOffline(true);
                    onInvite(conferenceDetail);
                }
            } else if (conference.confType == ConfType.multi) {
                // When our imid is not listed, selfRole stays 0 and selfPlatform null, so only the
                // branches that test confState 1 can match.
                int selfRole = 0;
                String selfPlatform = null;
                if (conference.ownMember.imid != myIMID) {
                    for (ConferenceMember member : conference.members) {
                        if (member.imid == myIMID) {
                            selfRole = member.getRole();
                            selfPlatform = member.plat;
                            break;
                        }
                    }
                } else {
                    selfRole = conference.ownMember.getRole();
                    selfPlatform = conference.ownMember.plat;
                }
                // confState 2 with role 4 on android is rejoined with false, and confState 1 owned
                // by us with true. confState 1 otherwise, or confState 2 with role 1, is replayed
                // as an offline invite.
                if (conference.confState == 2
                        && selfRole == 4
                        && "android".equals(selfPlatform)) {
                    joinMultiConf(conference.id,
                            conference.cid,
                            conference.confKey,
                            conference.members.size() == 1,
                            false,
                            conference.upgrade);
                } else if (conference.confState == 1
                        && conference.ownMember.imid == myIMID) {
                    joinMultiConf(
                            conference.id,
                            conference.cid,
                            conference.confKey,
                            conference.members.size() == 1,
                            true,
                            conference.upgrade);
                } else if (conference.confState == 1
                        || (conference.confState == 2
                        && selfRole == 1)) {
                    ConferenceDetail conferenceDetail = new ConferenceDetail();
                    conferenceDetail.setNeedSendMsg(false);
                    conferenceDetail.setConnType(ConfType.multi);
                    conferenceDetail.setMemberList(conference.members);
                    conferenceDetail.setId(conference.id);
                    conferenceDetail.setCid(conference.cid);
                    conferenceDetail.setSessionId(conference.confKey);
                    conferenceDetail.setOwnerMember(conference.ownMember);
                    conferenceDetail.setInviter(conference.ownMember);
                    conferenceDetail.setRinging(false);
                    conferenceDetail.setKeepAlive(true);
                    conferenceDetail.setUpgradeLevel(conference.upgrade);
                    conferenceDetail.setFromOffline(true);
                    onInvite(conferenceDetail);
                }
            }
        } else if (filterMeeting.size() > 0) {
            // With several candidates the user has to pick, so the list goes to the offline
            // listener on the UI thread.
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyQueryOfflineOngoingConfFinished(filterMeeting);
                }
            });
        }
    }

    /**
     * Posts notifyMemberRejected, which passes the member to the listener's onMemberStatus when a
     * call and listener exist.
     */
    @Override
    public void onMemberSpoke(final ConferenceMember memberStatus) {
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMemberRejected(memberStatus);
            }
        });
    }

    /**
     * The conference state is logged on the calling thread first. The same three values then reach
     * each ConfExtCallback listener on the UI thread.
     */
    @Override
    public void onConfTimer(final boolean isAddMember, final long aLong, final long aaLong) {
        LogUtil.voip(TAG, "onMultiCallOver");
        callMsgSender.onConfState(currentCall, isAddMember, aLong, aaLong);
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMultiCallOver(isAddMember, aLong, aaLong);
            }
        });
    }

    /**
     * The add-member log is written only while a call is current and a notice is supplied.
     */
    @Override
    public void onCallCancelled(ConferenceState addMember) {
        if (currentCall != null && addMember != null) {
            LogUtil.voip(TAG, "onAddMemberSendMsg");
            callMsgSender.sendMultiConfAddMemberLog(addMember.getBaseMsgId(),
                    addMember.getInviter().imid,
                    addMember.getId(),
                    addMember.getMembers());
        }
    }

    /**
     * Writes the chat log for an invite that asks for one. Group conferences get a create log.
     * Double conferences get a connected-state log only when their version parses to 3.0 or more,
     * and otherwise only a log line.
     */
    @Override
    public void onInviteCancelled(ConferenceDetail invite) {
        if (invite != null && invite.isNeedSendMsg()) {
            LogUtil.voip(TAG, "onCreateSendMsg");
            if (invite.getConnType() != ConfType.doubleParty) {
                callMsgSender.sendMultiConfCreateLog(invite.baseMsgId,
                        invite.getOwnerMember().imid,
                        invite.getId(),
                        true);
            } else if (Double.parseDouble(invite.getVersion()) >= 3.0) {
                LogUtil.voip(TAG, "onCreateSendMsg" + ":" + "双人>3.0");
                // The log's peer is the other party: the self member when we are the owner, and
                // the owner otherwise.
                long tempImid = AccountManager.getInstance().getCurrentImid() == invite.getOwnerMember().imid
                        ? invite.getSelfMember().imid :
                        invite.getOwnerMember().imid;
                callMsgSender.sendCallStateLog(invite.baseMsgId,
                        invite.getOwnerMember().imid,
                        tempImid,
                        CallState.connected);
            } else {
                LogUtil.voip(TAG, "onCreateSendMsg" + ":" + "双人<3.0");
            }
        }
    }

    /**
     * Passes the group id and single-conference flag to the ConfExtCallback listeners on the UI
     * thread.
     */
    @Override
    public void onConfLeft(final boolean isSingleConf, final long topicId) {
        LogUtil.voip(TAG, "onTopicCallOnGoingChanged");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyQueryConfStateFinished(isSingleConf, topicId);
            }
        });
    }

    /**
     * Fills in chat logs missing for conferences from the offline list. A group conference with a
     * nonzero id gets a create log when its base message is not stored, checking the topic store
     * or the group store by isAboveFiveBillion. A double conference at version 3.0 or above gets a
     * connected log when the message for its peer is missing.
     */
    @Override
    public void onConfStatus(MemberListHolder conferenceEntitys) {
        LogUtil.voip(TAG, "onQueryOfflineConfListFinished");
        List<com.baidu.hi.voice.entities.ConferenceInfo> infos = conferenceEntitys.getEntries();
        if (infos.size() > 0) {
            for (com.baidu.hi.voice.entities.ConferenceInfo oneInfo : infos) {
                if (oneInfo.getConfType() == ConfType.multi) {
                    if (!VoiceUtils.isZeroValue(oneInfo.getId())
                            && ((VoiceUtils.isAboveFiveBillion(oneInfo.getId()) && TopicMessageDBUtil.getInstance().findByKeyAndGroup(
                            oneInfo.getBaseMsgId(), oneInfo.getId()) == null) ||
                            (!VoiceUtils.isAboveFiveBillion(oneInfo.getId()) && GroupMessageDBUtil.getInstance().findByKeyAndOwner(
                                    oneInfo.getBaseMsgId(), oneInfo.getId()) == null))) {
                        callMsgSender.sendMultiConfCreateLog(oneInfo.getBaseMsgId(),
                                oneInfo.getOwnMember().imid,
                                oneInfo.getId(),
                                true);
                    }
                } else {
                    ConferenceMember user = null;
                    if (oneInfo.getMembers() != null && oneInfo.getMembers().size() != 0) {
                        user = oneInfo.getMembers().get(0);
                    } else {
                        // A double entry without members ends the whole method through return, so
                        // entries after it in the list are not processed.
                        return;
                    }
                    if (Double.parseDouble(oneInfo.getVersion()) >= 3.0
                            && (user == null || user.phoneType == -1)) {
                        // The peer is members[0] when we own the conference and the owner
                        // otherwise, as in onInviteCancelled.
                        long peerImid = (AccountManager.getInstance().getCurrentImid() == oneInfo.getOwnMember().imid
                                && user != null) ? user.imid :
                                oneInfo.getOwnMember().imid;
                        if (MessageDBUtil.forCurrentUser().getByKeyAndUser(oneInfo.getBaseMsgId(), peerImid) == null) {
                            callMsgSender.sendCallStateLog(oneInfo.getBaseMsgId(),
                                    oneInfo.getOwnMember().imid,
                                    peerImid,
                                    CallState.connected);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the state-query results. The first conference matching the current call drives
     * handleOngoingConf or handleOfflineConf, while one matching the pending incoming call clears
     * it unless in confState 1; the loop stops at the first such match. Three seconds later, the
     * alive pending conferences are offered if there is still no call and no pending incoming
     * call.
     */
    @Override
    public void onConfListChanged(boolean isSingleConf, List<Conference> onGoingConference, final List<Conference> alivePendingConference) {
        LogUtil.voip(TAG, "onQueryOfflineConfStateFinished");
        for (Conference singleConference : onGoingConference) {
            if (!callInteractor.hasPendingIncoming() || callInteractor.getPendingIncoming().getCid() != singleConference.cid) {
                if (currentCall != null && currentCall.matchesCid(singleConference.cid)) {
                    if (currentCall.isDouble()) {
                        handleOngoingConf(singleConference);
                    } else {
                        handleOfflineConf(singleConference);
                    }
                    break;
                }
            } else {
                if (singleConference.confState != 1) {
                    callInteractor.clearPendingIncoming();
                }
                break;
            }
        }
        // The check runs when the task fires, so a call or pending incoming call that appears
        // during the 3000 ms suppresses the offer.
        VoiceDaemon.getInstance().postWorkTaskDelayed(new MessageTask() {
            @Override
            public void run() {
                if (currentCall != null || callInteractor.hasPendingIncoming()) {
                    return;
                }
                offlineCreateMeeting(alivePendingConference);
            }
        }, 3000L);
    }

    /**
     * Brings a double call in line with the server's view of its conference. The action depends on
     * the local state (connected or redirected to PSTN, ringing incoming, or active) and on
     * confState, and unlisted combinations do nothing.
     */
    private void handleOngoingConf(Conference onGoingConference) {
        if (onGoingConference != null && currentCall != null) {
            if (currentCall.getState() == CallState.connected
                    || currentCall.getState() == CallState.redirectedPstn) {
                if (onGoingConference.confState == 5) {
                    callInteractor.onRemoteReject(false, null, null, 1);
                } else if (onGoingConference.confState == 2) {
                    callInteractor.updateMemberVersion(null);
                } else if (onGoingConference.confState == 6) {
                    callInteractor.onCallEndedLocally(false, null, null, 1, false);
                }
            } else if (currentCall.getState() == CallState.incomingRinging) {
                if (onGoingConference.confState == 4) {
                    callInteractor.onRemoteCancel(ConfType.doubleParty, 1,
                            currentCall.getId(), AccountManager.getInstance().getCurrentImid());
                } else if (onGoingConference.confState == 5) {
                    callInteractor.onRejectedByOtherClient(onGoingConference.cid, 1);
                } else if (onGoingConference.confState == 2) {
                    callInteractor.onAcceptedByOtherClient(onGoingConference.cid);
                } else if (onGoingConference.confState == 6) {
                    callInteractor.onCallEndedLocally(false, null, null, 1, true);
                }
            } else if (currentCall.getState() == CallState.active) {
                if (onGoingConference.confState == 6) {
                    callInteractor.onCallEndedLocally(false, null, null, 1, true);
                } else if (onGoingConference.confState == 2) {
                    // In an active call with confState 2, the call is hung up by cid when our side
                    // of the conference is on a non-android platform. That side is the owner entry
                    // when we own the conference and members[0] otherwise.
                    if (onGoingConference.ownMember.imid == AccountManager.getInstance().getCurrentImid()) {
                        if (!"android".equals(onGoingConference.ownMember.plat)) {
                            callInteractor.onCidHangup(onGoingConference.cid);
                        }
                    } else {
                        if (!onGoingConference.members.isEmpty()
                                && !"android".equals(onGoingConference.members.get(0).plat)) {
                            callInteractor.onCidHangup(onGoingConference.cid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Group-call counterpart of handleOngoingConf. The action depends on the local state and
     * confState, and for confState 2 on our own member state as well. It ends by refreshing the
     * member list.
     */
    private void handleOfflineConf(Conference onGoingConference) {
        if (onGoingConference != null && currentCall != null) {
            long selfImid = AccountManager.getInstance().getCurrentImid();
            if (currentCall.getState() == CallState.connected
                    || currentCall.getState() == CallState.redirectedPstn) {
                if (onGoingConference.confState == 5) {
                    callInteractor.cancelWithReason(currentCall.getSessionIndex(), 14, false);
                } else if (onGoingConference.confState == 2) {
                    // Only the first member in state 4 is added back to the conference.
                    for (ConferenceMember oneMember : onGoingConference.members) {
                        if (oneMember.getState() == 4) {
                            callInteractor.addMemberToConf(false,
                                    ConfType.multi,
                                    oneMember,
                                    oneMember.scene);
                            break;
                        }
                    }
                } else if (onGoingConference.confState == 6) {
                    callInteractor.onRemoteHangup(currentCall.getId(),
                            onGoingConference.cid,
                            AccountManager.getInstance().getCurrentImid(),
                            1);
                }
            } else if (currentCall.getState() == CallState.incomingRinging) {
                if (onGoingConference.confState == 4) {
                    // The remote member's imid is used when it is known, and our own otherwise.
                    long imid = currentCall.getRemoteMember() == null ?
                            selfImid : currentCall.getRemoteMember().imid;
                    callInteractor.onRemoteCancel(ConfType.multi,
                            1,
                            currentCall.getId(),
                            imid);
                } else if (onGoingConference.confState == 5) {
                    callInteractor.cancelWithReason(currentCall.getSessionIndex(), 14, false);
                } else if (onGoingConference.confState == 2) {
                    // Our own member entry decides the result: state 4 means another client
                    // accepted, state 6 hangs up by cid, and state 3 means another client
                    // rejected.
                    for (ConferenceMember oneMember : onGoingConference.members) {
                        if (oneMember.imid == selfImid) {
                            if (oneMember.getState() == 4) {
                                callInteractor.onAcceptedByOtherClient(onGoingConference.cid);
                            } else if (oneMember.getState() == 6) {
                                callInteractor.onCidHangup(onGoingConference.cid);
                            } else if (oneMember.getState() == 3) {
                                callInteractor.onRejectedByOtherClient(onGoingConference.cid, 1);
                            }
                            break;
                        }
                    }
                } else if (onGoingConference.confState == 6) {
                    callInteractor.onRemoteHangup(currentCall.getId(),
                            onGoingConference.cid,
                            AccountManager.getInstance().getCurrentImid(),
                            1);
                } else if (onGoingConference.confState == 0) {
                    callInteractor.onRemoteHangup(currentCall.getId(),
                            onGoingConference.cid,
                            AccountManager.getInstance().getCurrentImid(),
                            1);
                } else if (onGoingConference.confState == 7) {
                    // confState 7 uses reason 15 instead of 1 and then asks the interactor to
                    // refresh the member list.
                    callInteractor.onRemoteHangup(currentCall.getId(),
                            onGoingConference.cid,
                            AccountManager.getInstance().getCurrentImid(),
                            15);
                    callInteractor.refreshInCallMember();
                }
            } else if (currentCall.getState() == CallState.active) {
                if (onGoingConference.confState == 4) {
                    long imid = currentCall.getRemoteMember() == null ?
                            selfImid : currentCall.getRemoteMember().imid;
                    callInteractor.onRemoteCancel(ConfType.multi,
                            3,
                            currentCall.getId(),
                            imid);
                } else if (onGoingConference.confState == 5) {
                    callInteractor.cancelWithReason(currentCall.getSessionIndex(), 14, false);
                } else if (onGoingConference.confState == 6) {
                    callInteractor.onRemoteHangup(currentCall.getId(),
                            onGoingConference.cid,
                            AccountManager.getInstance().getCurrentImid(),
                            1);
                } else if (onGoingConference.confState == 2) {
                    for (ConferenceMember oneMember : onGoingConference.members) {
                        if (oneMember.imid == selfImid) {
                            // In an active call, state 4 ends the call here only when our entry is
                            // on a non-android platform; states 6 and 3 end it in every case.
                            if (oneMember.getState() == 4
                                    && !"android".equals(oneMember.plat)) {
                                callInteractor.onCidHangup(onGoingConference.cid);
                            } else if (oneMember.getState() == 6) {
                                callInteractor.onCidHangup(onGoingConference.cid);
                            } else if (oneMember.getState() == 3) {
                                callInteractor.onCidHangup(onGoingConference.cid);
                            }
                            break;
                        }
                    }
                } else if (onGoingConference.confState == 0) {
                    callInteractor.onRemoteHangup(currentCall.getId(),
                            onGoingConference.cid,
                            AccountManager.getInstance().getCurrentImid(),
                            1);
                } else if (onGoingConference.confState == 7) {
                    callInteractor.onRemoteHangup(currentCall.getId(),
                            onGoingConference.cid,
                            AccountManager.getInstance().getCurrentImid(),
                            15);
                    callInteractor.refreshInCallMember();
                }
            }
            // refreshInCallMember posts work only for an active group call, and its own guard
            // makes it a no-op otherwise.
            refreshInCallMember();
        }
    }

    /**
     * Posted only when a listener is set at the moment of the callback.
     */
    @Override
    public void onMemberEvent(final SessionHolder dropMember) {
        if (callListener != null) {
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    callListener.onMemberEvent(dropMember);
                }
            });
        }
    }

    /**
     * Posts notifyAddMemberFinished, which picks a toast or the listener's onStart based on the
     * call's join count.
     */
    @Override
    public void onCallEnded() {
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyAddMemberFinished();
            }
        });
    }

    /**
     * Posts notifyOthersAddMemberFinished, which adds the notice's members to the current call.
     */
    @Override
    public void onCallAnswered(final ConferenceState result) {
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyOthersAddMemberFinished(result);
            }
        });
    }

    /**
     * Asks for the first 20 conferences of the last 24 hours. Server time is in ms and the query
     * takes seconds: 90,000,000 ms becomes 90,000 s, minus 86,400 gives a start of 3,600.
     */
    public void queryOfflineConfList24h(boolean isAppStart) {
        int result = queryOfflineConfList(new PageQuery(
                MemberInfoProvider.getInstance().getLocalMember().imid,
                ServerTimeLogic.getInstance().getServerTime() / 1000L - 86400L,
                0,
                20, isAppStart));
        LogUtil.voip(TAG, "queryOfflineConfList24h:" + result);
    }

    /**
     * Returns 0 as soon as the query is queued. The results come back later through the query
     * callbacks.
     */
    public int queryOfflineConfList(final PageQuery pageQuery) {
        LogUtil.voip(TAG, "queryOfflineConfList");
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.queryOfflineConfList(pageQuery);
            }
        });
        return 0;
    }

    /**
     * Both lists are handed to the worker unchanged. From onCallFlag, the first holds the stubs
     * for unlisted calls and the second the full ongoing list.
     */
    public void queryOfflineConfState(final boolean withoutConfirm,
                                      final List<Conference> singleTypeConference,
                                      final List<Conference> multiTypeConference) {
        LogUtil.voip(TAG, "queryOfflineConfState");
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.queryOfflineConfState(withoutConfirm, singleTypeConference, multiTypeConference);
            }
        });
    }

    /**
     * Return codes: 6 when there is no call and recording permission is missing, 1 when voice is
     * disabled, 2 when the engine is unavailable, 5 when already in a call, and 0 once queued.
     */
    public int transfer(final long boxId,
                        final long cid,
                        final long tid,
                        String checkCode) {
        LogUtil.voip(TAG, "transfer");
        if (currentCall == null) {
            boolean recordPermission = AudioRecordChecker.checkRecordPermission(mContext, false);
            if (!recordPermission) {
                return 6;
            }
        }
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        if (VoiceUtils.isInCall()) {
            return 5;
        }
        //获取checkcode
        LogUtil.voip(TAG, "boxid: " + "" + boxId + " cid: " + cid + " tid: " + "" + tid + " checkCode: " + checkCode);
        // Only the first 32 characters are passed on. A shorter checkCode makes substring throw
        // StringIndexOutOfBoundsException before anything is posted.
        final String checkCode1 = checkCode.substring(0, 32);
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.transfer(boxId, cid, tid, checkCode1);
            }
        });
        return 0;
    }

    /**
     * Only reports a call of type 3; no call is set up here.
     */
    public void startSystemCall() {
        LogUtil.voip(TAG, "startSystemCall");
        CallReport report = new CallReport();
        report.setCallType(3);
        report.report();
    }

    /**
     * Return codes: 6 when there is no call and recording permission is missing, 4 when busy, 1 or
     * 2 when voice or the engine is unavailable, 5 when already in a call, 3 when another call is
     * live, and 0 otherwise.
     */
    public int startDoubleConf(final PeerCallRequest doubleRequest) {
        int result = 0;
        LogUtil.voip(TAG, "startDoubleConf");
        if (currentCall == null) {
            boolean recordPermission = AudioRecordChecker.checkRecordPermission(mContext, false);
            if (!recordPermission) {
                return 6;
            }
        }
        if (isCallBusy()) {
            return 4;
        }
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        if (VoiceUtils.isInCall()) {
            result = 5;
        } else if (currentCall != null && CallState.isInCall(currentCall.getState())) {
            // If the live call already matches this request, its screen is brought to the front
            // and 0 is returned. A different live call gives 3.
            boolean isOverFlow = doubleRequest.matches(currentCall);
            if (isOverFlow) {
                callController.bringToFront();
            } else {
                result = 3;
            }
        } else {
            threadHelper.postWork(new Runnable() {
                @Override
                public void run() {
                    callInteractor.startDoubleConf(doubleRequest);
                }
            });
        }
        return result;
    }

    /**
     * Same checks and codes as startDoubleConf, applied to a group request.
     */
    public int startMultiConf(final GroupCallRequest multiRequest) {
        int result = 0;
        LogUtil.voip(TAG, "startMultiConf");
        if (currentCall == null) {
            boolean recordPermission = AudioRecordChecker.checkRecordPermission(mContext, false);
            if (!recordPermission) {
                return 6;
            }
        }
        if (isCallBusy()) {
            return 4;
        }
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        if (VoiceUtils.isInCall()) {
            result = 5;
        } else if (currentCall != null && CallState.isInCall(currentCall.getState())) {
            boolean isOverFlow = multiRequest.matches(currentCall);
            if (isOverFlow) {
                callController.bringToFront();
            } else {
                result = 3;
            }
        } else {
            threadHelper.postWork(new Runnable() {
                @Override
                public void run() {
                    callInteractor.startMultiConf(multiRequest);
                }
            });
        }
        return result;
    }

    /**
     * Returns 1, 2 or 5 for disabled voice, no engine or an existing call, and otherwise queues
     * the join from the record and returns 0.
     */
    public int joinExistedMultiFromRecord(final com.baidu.hi.voice.callrequest.ConferenceInfo request) {
        LogUtil.voip(TAG, "joinExistedMultiFromRecord" + " sid:" + request.getRoomKey());
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        if (VoiceUtils.isInCall()) {
            return 5;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.startSingleConf(request);
            }
        });
        return 0;
    }

    /**
     * Only voice availability is checked. When it fails, a toast is shown in place of a return
     * code.
     */
    public void startDoubleJoin(final long oppositeUid) {
        LogUtil.voip(TAG, "startDoubleJoin" + " " + "oppositeUid: " + oppositeUid);
        if (!VoiceUtils.isVoiceEnabled()) {
            ToastUtil.showToast(R.string.error_create_voice_no_network);
            return;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.startDoubleJoin(oppositeUid);
            }
        });
    }

    /**
     * Joins by sid with ringing on and the order-voice flag off.
     */
    public void startMultiJoinBySid(final String sid) {
        startMultiJoin(sid, true, false);
    }

    public void startMultiJoin(final String sid, final boolean isRing, final boolean isFromOrderVoice) {
        LogUtil.voip(TAG, "startMultiJoin " + "sid: " + sid + " isRing:" + isRing + " isOrderConf:" + isFromOrderVoice);
        if (!VoiceUtils.isVoiceEnabled()) {
            ToastUtil.showToast(R.string.error_create_voice_no_network);
            return;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.startMultiJoin(sid, isRing, isFromOrderVoice);
            }
        });
    }


    /**
     * Thin wrapper that passes null for both the sdp and the member entity.
     */
    public int joinDoubleConf(long callId, long contactImid, String version, boolean voiceTone, boolean needFree, int upgrade) {
        return joinExistedDoubleConf(callId, contactImid, version, voiceTone, needFree, null, upgrade, null);
    }

    /**
     * Passes false in the fourth position and the given voiceTone in the fifth.
     */
    private void joinDouble(long callId, long contactImid, String version, boolean voiceTone, int upgrade) {
        joinDoubleConf(callId, contactImid, version, false, voiceTone, upgrade);
    }

    /**
     * Same as joinDoubleConf but keeps the member entity, which handleOfflineMeetings supplies
     * from members[0].
     */
    private int joinDoubleWithMember(long callId, long contactImid, String version, boolean voiceTone, boolean needFree, int upgrade, ConferenceMember memberEntity) {
        return joinExistedDoubleConf(callId, contactImid, version, voiceTone, needFree, null, upgrade, memberEntity);
    }

    /**
     * Returns 1 or 2 when voice or the engine is unavailable, and otherwise queues the join and
     * returns 0. Unlike the start methods, it does not check for an existing call.
     */
    public int joinExistedDoubleConf(
            final long cid,
            final long imid,
            final String confKey,
            final boolean isVersion,
            final boolean voiceTone,
            final String sdp,
            final int upgrade,
            final ConferenceMember memberEntity) {
        LogUtil.voip(TAG, "joinExistedDoubleConf"
                + " keepalive: " + isVersion + "  keepConnected:" + voiceTone);
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.joinExistedDoubleConf(cid, imid, confKey, isVersion, voiceTone, sdp, upgrade, memberEntity);
            }
        });
        return 0;
    }

    /**
     * Wrapper that passes false for isVersion to joinExistedMultiConf.
     */
    public int joinMultiConf(long callId, long contactGid, String version, boolean isRin, boolean voiceTone, int upgrade) {
        return joinExistedMultiConf(callId, contactGid, version, isRin, false, voiceTone, upgrade);
    }

    /**
     * Returns 1 or 2 when voice or the engine is unavailable, 7 when the group is not cached and
     * the tid is nonzero, and 0 once queued.
     */
    public int joinExistedMultiConf(
            final long tid,
            final long cid,
            final String version,
            final boolean isRin,
            final boolean isVersion,
            final boolean voiceTone,
            final int upgrade) {
        LogUtil.voip(TAG, "joinExistedMultiConf" + " keepalive: " + isVersion);
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        // A zero tid with isAboveFiveBillion false passes without a group. Any other tid passes
        // only if GroupLogic already holds its group, so an uncached group returns 7.
        boolean canCall = (!VoiceUtils.isAboveFiveBillion(tid) && VoiceUtils.isZeroValue(tid))
                || GroupLogic.getInstance().getGroup(tid) != null;
        if (!canCall) {
            return 7;
        } else {
            threadHelper.postWork(new Runnable() {
                @Override
                public void run() {
                    callInteractor.joinExistedMultiConf(tid, cid, version, isRin, isVersion, voiceTone, upgrade);
                }
            });
        }
        return 0;
    }

    /**
     * When voice or the engine is unavailable, the report is dropped without notice.
     */
    public void register(final RegisterInfo registerInfo) {
        if (!VoiceUtils.isVoiceEnabled() || !VoiceUtils.ensureVoiceEngine()) return;
        LogUtil.voip(TAG, "register");
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.reportNetworkStatus(registerInfo);
            }
        });
    }

    /**
     * Returns 1 or 2 when voice or the engine is unavailable. Any live call returns 3, after
     * bringing its screen forward when it matches. Otherwise it queues the request and returns 0.
     */
    public int createDoubleConf(final PeerCallRequest doubleRequest) {
        LogUtil.voip(TAG, "createDoubleConf");
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        if (currentCall != null && CallState.isInCall(currentCall.getState())) {
            boolean isOverFlow = doubleRequest.matches(currentCall);
            if (isOverFlow) {
                callController.bringToFront();
            }
            return 3;
        }
        registerGroupHandler(groupHandler);
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                LogUtil.voip(TAG, "createDouble");
                callInteractor.requestDoubleConf(doubleRequest);
            }
        });
        return 0;
    }

    /**
     * Returns 1 or 2 when voice or the engine is unavailable, and otherwise queues the group
     * request and returns 0.
     */
    public int createMulti(final GroupCallRequest multiRequest) {
        LogUtil.voip(TAG, "createMulti");
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        registerGroupHandler(groupHandler);
        if (VoipTimeouts.getConnected()) {
            threadHelper.postWork(new Runnable() {
                @Override
                public void run() {
                    callInteractor.requestMultiConf(multiRequest);
                }
            });
        } else {
            threadHelper.postWork(new Runnable() {
                @Override
                public void run() {
                    callInteractor.requestMultiConf(multiRequest);
                }
            });
        }
        return 0;
    }

    /**
     * Queues cancelCall on the worker with the given reason, with no check on the current call.
     */
    public void redirectDoublePstn(final int reason) {
        LogUtil.voip(TAG, "redirectDoublePstn:" + reason);
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.cancelCall(reason);
            }
        });
    }

    /**
     * A callId that differs from the current session index is logged and ignored.
     */
    public void cancel(final int callId, final int reason, final boolean isAutoReply) {
        LogUtil.voip(TAG, "cancel");
        if (currentCall.getSessionIndex() != callId) {
            LogUtil.voip(TAG, "getCallId: " + currentCall.getSessionIndex() + " callId: " + callId);
            return;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.cancelWithReason(callId, reason, isAutoReply);
            }
        });
    }

    /**
     * result.status is the call id. -1 passes without matching a session, while any other value
     * must equal the current session index. A non-empty response is sent as a call signal before
     * the reject is queued.
     */
    public void reject(final CallResult result) {
        long callId = result.status;
        LogUtil.voip(TAG, "reject: " + callId);
        if (callId == -1L || (currentCall != null && currentCall.getSessionIndex() == callId)) {
            if (!TextUtils.isEmpty(result.response)) {
                callMsgSender.sendCallSignal(currentCall, result.response);
            }
            threadHelper.postWork(new Runnable() {
                @Override
                public void run() {
                    callInteractor.rejectCall(result);
                }
            });
        }
    }

    /**
     * Returns 0 once queued. Unlike sendAddMembers, it checks neither voice nor the engine.
     */
    public int addMembers(final MeetingCallRequest request) {
        LogUtil.voip(TAG, "addMembers");
        // The session index is compared with request.getCallType(); on mismatch nothing is sent
        // and 3 is returned, as in recallMember.
        if (currentCall.getSessionIndex() != request.getCallType()) {
            return 3;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.onCallRequest(request);
            }
        });
        return 0;
    }

    /**
     * Returns 3 for a session mismatch, which is checked first, then 1 or 2 for voice or engine,
     * and 0 once queued.
     */
    public int recallMember(final int callId, final long imId, final ConferenceMember member) {
        LogUtil.voip(TAG, "recallMember");
        if (currentCall.getSessionIndex() != callId) {
            return 3;
        }
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.recallMember(callId, imId, member);
            }
        });
        return 0;
    }

    /**
     * Ignored when there is no call or the id is not the current session index.
     */
    public void hangup(final int callId, final int reason, final boolean isSeliceHangup, final boolean isAutoReply) {
        LogUtil.voip(TAG, "hangup");
        if (currentCall == null || currentCall.getSessionIndex() != callId) return;
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.hangup(callId, reason, isSeliceHangup, isAutoReply);
            }
        });
    }

    /**
     * Returns 0 both when the call is queued and when it is ignored because there is no matching
     * current call, so a caller cannot tell the two apart.
     */
    public int acceptCall(final int callId) {
        LogUtil.voip(TAG, "accept");
        if (currentCall == null || currentCall.getSessionIndex() != callId) {
            return 0;
        }
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        threadHelper.postWork(new Runnable() {

            @Override
            public void run() {
                callInteractor.acceptCall(callId);
            }
        });
        return 0;
    }

    /**
     * Queued on the worker with the upgrade level, without checking the current call.
     */
    public void acceptAnotherIncomingCall(final int upgrade) {
        LogUtil.voip(TAG, "acceptAnotherIncomingCall" + " upgrade:" + upgrade);
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.acceptAnotherIncomingCall(upgrade);
            }
        });
    }

    /**
     * Posts work only for an active group call.
     */
    public void refreshInCallMember() {
        LogUtil.voip(TAG, "refreshInCallMember");
        if (currentCall == null ||
                (currentCall.getConfType() != ConfType.multi || currentCall.getState() != CallState.active)) {
            return;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.refreshInCallMember();
            }
        });
    }

    /**
     * Posts work only while the current call is active.
     */
    public void notifyResumeConf() {
        LogUtil.voip(TAG, "notifyResumeConf");
        if (currentCall == null ||
                (currentCall.getState() != CallState.active)) {
            return;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.notifyResumeConf();
            }
        });
    }

    /**
     * Returns 0 in all cases. Imids for which isInPstnRange is true, and queries with no current
     * call, are skipped.
     */
    public int contactQuery(final long imid) {
        LogUtil.voip(TAG, "contactQuery imid: " + imid);
        if (VoiceUtils.isInPstnRange(imid) || currentCall == null) {
            return 0;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.contactQueryByImid(imid);
            }
        });
        return 0;
    }

    /**
     * Returns 1 or 2 when voice or the engine is unavailable, and otherwise queues the member
     * query and returns 0.
     */
    public int getMemberByCid(final CallInfo callInfo) {
        LogUtil.voip(TAG, "getMemberByCid:" + callInfo.getCid());
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.queryCallMembers(callInfo);
            }
        });
        return 0;
    }


    /**
     * Same checks as getMemberByCid. notifyReceiptTimeout also uses it to move members to PSTN.
     */
    public int manageMember(final ConferenceAction action) {
        LogUtil.voip(TAG, "manageMember");
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.manageMember(action);
            }
        });
        return 0;
    }

    /**
     * Same checks as getMemberByCid before the status is queued.
     */
    public int reportStatus(final com.baidu.hi.voice.callrequest.CallState status) {
        LogUtil.voip(TAG, "status:" + status.isConnected());
        if (!VoiceUtils.isVoiceEnabled()) {
            return 1;
        }
        if (!VoiceUtils.ensureVoiceEngine()) {
            return 2;
        }
        threadHelper.postWork(new Runnable() {
            @Override
            public void run() {
                callInteractor.reportStatus(status);
            }
        });
        return 0;
    }

    //topic事件处理
    private synchronized void processTopicJoinNotify(final long tid) {
        // Waits 5 seconds on a TaskExecutor thread, then requests group info for tid. While one
        // wait is pending, further notices are ignored, even for a different tid.
        LogUtil.voip(TAG, "processTopicJoinNotify" + " tid: " + tid);
        if (!topicJoinPending) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000L);
                        GroupLogic.getInstance().requestGroupInfo("CallHandler::processGroupJoinNotify", tid);
                        topicJoinPending = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Set after execute, but still inside the synchronized method, so a second caller sees
            // true.
            topicJoinPending = true;
        }
    }

    /**
     * Sets up the controller for a new call. Once set up, it does nothing until doStop resets the
     * initialized flag.
     */
    void doInit(CallSession session) {
        LogUtil.voip(TAG, "doInit");
        if (initialized) {
            LogUtil.voip(TAG, "call has initailized");
            return;
        }
        // The controller comes from InCallPresenter only when getCalling is false. Otherwise the
        // previously held controller is used.
        if (!VoipTimeouts.getCalling()) {
            callController = InCallPresenter.getInstance();
        }
        audioManager = VoiceConfig.getInstance();
        callController.init(mContext, session, audioManager, this);
        // The interactor must receive the controller after init, because it drives the same
        // instance.
        callInteractor.setPartyController(callController);
        try {
            // From Android O on the service is bound rather than started, since that level
            // restricts starting services from the background. Failures are only printed and setup
            // continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.bindService(new Intent(mContext, VoiceDaemonService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                mContext.startService(new Intent(mContext, VoiceDaemonService.class));
            }
        } catch (SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }
        initialized = true;
    }

    /**
     * 释放服务
     */
    void doStop() {
        LogUtil.voip(TAG, "doStop");
        // Without a prior doInit there is nothing to undo.
        if (!initialized) return;
        unregisterGroupHandler(groupHandler);
        callController.tearDown();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.unbindService(serviceConnection);
        } else {
            mContext.stopService(new Intent(mContext, VoiceDaemonService.class));
        }
        // The call time is reported before currentCall is set to null below, since reportCallTime
        // reads it.
        reportCallTime();
        initialized = false;
        currentCall = null;
        callController = null;
        audioManager = null;
    }

    /**
     * Reports the start timestamp and cid of the current call, if there is one.
     */
    private void reportCallTime() {
        if (currentCall != null) {
            EappManager.getInstance().reportCallTime(currentCall.getStartTimeStamp(), currentCall.getCid());
        }
    }

    /**
     * 设置会话参数
     */
    public void setCallConfig(SlotState config) {
        callConfig = config;
    }

    /**
     * 音频设备是否可用
     */
    /** whether the server has given the current call its conference id; false while it is still being set up */
    public boolean isCreateConfSuccess() {
        return currentCall != null && currentCall.getCid() != 0;
    }

    /**
     * Delegates to the interactor, so init must have run.
     */
    public boolean isAudioReady() {
        return callInteractor.isReady();
    }

    /**
     * A newly set listener is shown the current call's state right away, so it does not wait for
     * the next change.
     */
    public void setCallListener(VoiceCallbacks.ConfMemberCallback callListener) {
        this.callListener = callListener;
        if (currentCall != null && callListener != null) {
            callListener.onCallStateChanged(currentCall);
        }
    }

    /**
     * The size is logged to trace registrations; a duplicate leaves the size unchanged.
     */
    public void addAnotherIncomingListener(VoiceCallbacks.CallRequestCallback listener) {
        anotherIncomingListeners.add(listener);
        LogUtil.voip(TAG, "mAnotherIncomingCallListeners.size(): " + anotherIncomingListeners.size());
    }

    public void removeAnotherIncomingListener(VoiceCallbacks.CallRequestCallback listener) {
        anotherIncomingListeners.remove(listener);
    }

    public void addMultiCallListener(VoiceCallbacks.ConfExtCallback listener) {
        multiCallListeners.add(listener);
        LogUtil.voip(TAG, "mMultiCallHandlerListeners.size(): " + multiCallListeners.size());
    }

    public void removeMultiCallListener(VoiceCallbacks.ConfExtCallback listener) {
        multiCallListeners.remove(listener);
    }

    public void addReceiptListener(VoiceCallbacks.ConfCallback listener) {
        receiptListeners.add(listener);
    }

    /**
     * Null is ignored here and in removeManageListener.
     */
    public void removeReceiptListener(VoiceCallbacks.ConfCallback listener) {
        if (listener != null) {
            receiptListeners.remove(listener);
        }
    }

    public void addManageListener(VoiceCallbacks.StatusCallback listener) {
        manageListeners.add(listener);
    }

    public void removeManageListener(VoiceCallbacks.StatusCallback listener) {
        if (listener != null) {
            manageListeners.remove(listener);
        }
    }

    public void setOfflineListener(VoiceCallbacks.ConfListCallback listener) {
        this.offlineListener = listener;
    }

    /**
     * The query callbacks use this listener to raise their warnings.
     */
    public void setUsrConfListener(VoiceCallbacks.CallActionCallback listener) {
        LogUtil.voip(TAG, "setQueryUsrConfListener");
        this.usrConfListener = listener;
    }

    /**
     * An automatic change raises the call report's mute count by one. The audio config is updated
     * only while a call is current.
     */
    public void onAudioMode(int inCallAudioMode, boolean isAuto) {
        LogUtil.voip(TAG, "ON_AUDIO_MODE: " + AudioModeUtils.toString(inCallAudioMode) + ", muted (" + isAuto + ")");
        if (currentCall != null) {
            if (isAuto) {
                int count = currentCall.getCallReport().getMuteCount();
                currentCall.getCallReport().setMuteCount(count + 1);
            }
            audioManager.setAudioMode(inCallAudioMode, isAuto);
        }
    }

    public void setMute(boolean isShow, @ConferenceMember.MuteType int mute) {
        LogUtil.voip(TAG, "setMute：  isShow:" + isShow + "  mute:" + mute);
        if (currentCall != null) {
            // Only mute codes accepted by isMuted raise the mute count; the mode itself is
            // always applied.
            if (ConferenceMember.isMuted(mute)) {
                int count = currentCall.getCallReport().getMuteCount();
                currentCall.getCallReport().setMuteCount(count + 1);
            }
            audioManager.setMute(isShow, mute);
        }
    }

    /**
     * Returns 0 without doing anything when there is no call. Otherwise it registers the group
     * handler and returns the code from sendAddMembers.
     */
    public int addMembersIfCalling(MeetingCallRequest request) {
        if (currentCall == null) {
            return 0;
        }
        registerGroupHandler(groupHandler);
        return sendAddMembers(request);
    }

    /**
     * Shows the invited toast before calling sendAddMembers, which may show its own toast as well.
     */
    public int addMembersWithToast(MeetingCallRequest request) {
        if (currentCall == null) {
            return 0;
        }
        registerGroupHandler(groupHandler);
        ToastUtil.showToast(R.string.voice_member_invited);
        return sendAddMembers(request);
    }

    /**
     * Passes the log entry to the ConfExtCallback listeners on the UI thread.
     */
    public void onCallLogChanged(final ChatInformation log, final boolean isRequest) {
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyCallLogChanged(log, isRequest);
            }
        });
    }

    /**
     * The invite log for the second call is written on the calling thread, and the listeners are
     * told on the UI thread.
     */
    @Override
    public void onQuery(final ConferenceInfo anotherCall) {
        LogUtil.voip(TAG, "incomingAnotherCall");
        callMsgSender.sendConfInviteLog(currentCall, anotherCall);
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyAnotherIncomingCall(anotherCall);
            }
        });
    }

    /**
     * Posts onAnotherIncomingCallCancelled, which calls onRequestAccepted on each
     * CallRequestCallback.
     */
    @Override
    public void onRingStart() {
        LogUtil.voip(TAG, "incomingAnotherCallCancelled");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                onAnotherIncomingCallCancelled();
            }
        });
    }

    @Override
    public void onRingStop() {
    }

    /**
     * usrConfListener always hears about the timeout when it is set. The failure toast shows only
     * for the listed CallInteractor handler types.
     */
    @Override
    public void onSdkError(Object handler) {
        LogUtil.voip(TAG, "onQueryUsrConfTimeout");
        if (usrConfListener != null) {
            usrConfListener.onQueryTimeout();
        }
        if (handler instanceof CallInteractor.CallRequestHandler
                || handler instanceof CallInteractor.EndpointProbeHandler
                || handler instanceof CallInteractor.OppositeUserHandler
                || handler instanceof CallInteractor.ImidUserHandler
                || handler instanceof CallInteractor.SingleQueryCallback
                || handler instanceof CallInteractor.EntityQueryCallback
                || handler instanceof CallInteractor.BatchQueryCallback2) {
            ToastUtil.showToast(R.string.error_create_voice_conf_fail);
        }
    }

    /**
     * Shows the no-network toast for the two member-callback types and ignores all others.
     */
    @Override
    public void onSdkSuccess(Object handler) {
        if (handler instanceof CallInteractor.JoinMemberCallback) {
            ToastUtil.showToast(R.string.error_create_voice_no_network);
        } else if (handler instanceof CallInteractor.RefreshMemberCallback) {
            ToastUtil.showToast(R.string.error_create_voice_no_network);
        }
    }

    /**
     * Posted only when a listener is set. notifyReceiptTimeout then decides what the results mean
     * for a double or group call.
     */
    @Override
    public void onMembersChanged(final boolean completed, final List<ConferenceMember> members) {
        if (callListener != null) {
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyReceiptTimeout(completed, members);
                }
            });
        }
    }

    /**
     * Posted only when a listener is set, and ends in the listener's onStop.
     */
    @Override
    public void onMuteAll() {
        if (callListener != null) {
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyReceiptWaitTimeout();
                }
            });
        }
    }

    /**
     * Does nothing when there is no current call, and logs the state even if no listener is set.
     */
    void notifyCallStateChanged() {
        if (currentCall != null) {
            LogUtil.voip(TAG, "ON_CALL_STATE_CHANGED: " + currentCall.getState());
            if (callListener != null) {
                callListener.onCallStateChanged(currentCall);
            }
        }
    }

    /**
     * Like the other notify methods below, it returns when there is no current call or no
     * listener.
     */
    void notifyMemberJoined(final ConferenceMember member) {
        if (currentCall == null || callListener == null) {
            return;
        }
        callListener.onMemberAdded(currentCall, member);
    }

    void notifyMemberUpdated(final ConferenceMember member) {
        if (currentCall == null || callListener == null) {
            return;
        }
        callListener.onMemberUpdated(currentCall, member);
    }

    void notifyMemberLeft(ConferenceMember member) {
        if (currentCall == null || callListener == null) {
            return;
        }
        callListener.onMemberRemoved(currentCall, member);
    }

    void notifyMembersRefreshed() {
        if (currentCall == null || callListener == null) {
            return;
        }
        callListener.onConfStart(currentCall);
    }

    void notifyDoubleToMulti() {
        if (currentCall == null || callListener == null) {
            return;
        }
        callListener.onConfStop(currentCall);
    }

    void notifyMultiToDouble() {
        if (currentCall == null || callListener == null) {
            return;
        }
        callListener.onConfPause(currentCall);
    }

    /**
     * The passed session is reported, but only while some current call exists.
     */
    void notifyIncoming(CallSession session) {
        if (currentCall != null) {
            LogUtil.voip(TAG, "notifyIncoming");
            if (callListener != null) {
                callListener.onIncomingCall(session);
            }
        }
    }

    /**
     * Each ConfExtCallback listener receives the current call, which may be null, and the three
     * values.
     */
    void notifyMultiCallOver(boolean addMember, long taskId, long callId) {
        LogUtil.voip(TAG, "notifyMultiCallOver tid: " + callId);
        for (VoiceCallbacks.ConfExtCallback l : multiCallListeners) {
            l.onConfState(currentCall, addMember, taskId, callId);
        }
    }

    void notifyCallLogChanged(ChatInformation log, boolean isRequest) {
        LogUtil.voip(TAG, "notifyCallLogChanged");
        for (VoiceCallbacks.ConfExtCallback l : multiCallListeners) {
            l.onCallLogChanged(log, isRequest);
        }
    }

    void notifyQueryConfStateFinished(boolean singleTypeConference, long tid) {
        LogUtil.voip(TAG, "notifyQueryConfStateFinished" + " tid: " + tid);
        for (VoiceCallbacks.ConfExtCallback l : multiCallListeners) {
            l.onTopicOngoingChanged(singleTypeConference, tid);
        }
    }

    void notifyAddMemberFinished() {
        LogUtil.voip(TAG, "notifyAddMemberFinished");
        if (currentCall == null) {
            return;
        }
        // Join count 2 or 3 shows the member invite error, and 4 shows the low version error. Any
        // other count calls the listener's onStart.
        if (currentCall.getJoinCount() == 3) {
            ToastUtil.showToast(R.string.error_voice_member_invite);
        } else if (currentCall.getJoinCount() == 2) {
            ToastUtil.showToast(R.string.error_voice_member_invite);
        } else if (currentCall.getJoinCount() == 4) {
            ToastUtil.showToast(R.string.error_low_version);
        } else if (callListener != null) {
            callListener.onStart();
        }
    }

    void notifyOthersAddMemberFinished(ConferenceState result) {
        LogUtil.voip(TAG, "notifyOthersAddMemberFinished");
        if (currentCall == null) {
            return;
        }
        // The notice's members are added to the current call before the listener's onStart.
        currentCall.addMembers(result.getMembers());
        if (callListener != null) {
            callListener.onStart();
        }
    }

    void notifyMemberRejected(ConferenceMember member) {
        LogUtil.voip(TAG, "notifyMemberRejected");
        if (currentCall == null || member == null || callListener == null) return;
        callListener.onMemberStatus(member);
    }

    /**
     * Double call: a failure sets the outgoing member's status code to 101 before the listener is
     * told. Group call: members from the result whose entries still qualify are collected and
     * moved to PSTN in one trans_pstn action.
     */
    void notifyReceiptTimeout(boolean success, List<ConferenceMember> members) {
        LogUtil.voip(TAG, "notifyReceiptTimeout:" + (members == null ? "" : members.size()));
        if (currentCall == null || callListener == null) {
            return;
        }
        if (currentCall.isDouble()) {
            if (!success) {
                currentCall.getOutgoingMember().setStatusCode(101);
            }
            callListener.onMuteAllChanged(success);
        } else {
            final List<ConferenceMember> transTelMembers = new ArrayList<>();
            List<ConferenceMember> memberList = currentCall.getMembers();
            if (members != null && memberList != null) {
                for (ConferenceMember nodeMember : members) {
                    for (ConferenceMember conferenceMember : memberList) {
                        // Members are matched by imid. An entry whose task id differs from the
                        // result's is only logged, and the search stops at the first imid match
                        // either way.
                        if (conferenceMember.imid == nodeMember.imid) { //判断任务状态没有废弃
                            if (conferenceMember.getTaskId() == nodeMember.getTaskId()) {
                                // An entry qualifies only if it has not quit, timed out or been
                                // kicked, has role 1, state 0 or 3, subtype 1, and a valid phone
                                // number.
                                if (!conferenceMember.isQuit() && !conferenceMember.isTimeout()
                                        && !conferenceMember.isKicked() //判断不是已经退出的成员
                                        && conferenceMember.getRole() == 1
                                        && (conferenceMember.getState() == 0 ||
                                        conferenceMember.getState() == 3)
                                        && conferenceMember.getSubType() == 1
                                        && StringUtils2.isValidPhone(conferenceMember.phoneNumber)) {
                                    transTelMembers.add(nodeMember);
                                }
                            } else {
                                LogUtil.voipError(TAG, "这个任务已经废弃");
                            }
                            break;
                        }
                    }
                }
            }
            if (!transTelMembers.isEmpty()) {
                LogUtil.voip(TAG, "多人转呼个数:" + transTelMembers.size());
                manageMember(new ConferenceAction(currentCall.getConfType(),
                        currentCall.getId(),
                        currentCall.getCid(),
                        currentCall.getConfKey(),
                        "trans_pstn",
                        transTelMembers));
            }
        }
    }

    void notifyReceiptWaitTimeout() {
        LogUtil.voip(TAG, "notifyReceiptWaitTimeout");
        if (currentCall == null || callListener == null) {
            return;
        }
        callListener.onStop();
    }

    void notifyStatusReceiptShow() {
        LogUtil.voip(TAG, "notifyStatusReceiptShow");
        if (currentCall == null || callListener == null) {
            return;
        }
        callListener.onAllReady();
    }

    /**
     * Shows several offline conferences to the user, who picks one. Nothing happens without a
     * listener.
     */
    void notifyQueryOfflineOngoingConfFinished(List<Conference> offlineConfs) {
        LogUtil.voip(TAG, "notifyQueryOfflineOngoingConfFinished");
        if (offlineListener != null) {
            offlineListener.onConfListLoaded(offlineConfs);
        }
    }

    /**
     * Unlike the method above, this one passes the full list to onConfListUpdated.
     */
    private void notifyQueryOfflineAliveConfFinished(List<Conference> list) {
        LogUtil.voip(TAG, "notifyQueryOfflineAliveConfFinished");
        if (offlineListener != null) {
            offlineListener.onConfListUpdated(list);
        }
    }

    /**
     * Each CallRequestCallback gets the second call through onRequestResult.
     */
    void notifyAnotherIncomingCall(ConferenceInfo anotherCall) {
        LogUtil.voip(TAG, "notifyAnotherIncomingCall");
        for (VoiceCallbacks.CallRequestCallback l : anotherIncomingListeners) {
            l.onRequestResult(anotherCall);
        }
    }

    void onAnotherIncomingCallCancelled() {
        LogUtil.voip(TAG, "onAnotherIncomingCallCancelled");
        for (VoiceCallbacks.CallRequestCallback l : anotherIncomingListeners) {
            l.onRequestAccepted();
        }
    }

    /**
     * Ignored unless a call is in progress. The report stores the type read fresh from
     * NetworkUtil, while the interactor gets the value passed to the callback.
     */
    @Override
    public void onNetworkTypeChanged(final int networkType) {
        LogUtil.voipWarning(TAG, "onNetworkTypeChanged: " + networkType);
        if (currentCall == null) {
            return;
        }
        if (!CallState.isInCall(currentCall.getState())) {
            return;
        }
        int networkType2 = LocalLog.getNetworkType(NetworkUtil.getNetworkInfo(HiApplication.context));
        currentCall.getCallReport().setNetworkType(networkType2);
        callInteractor.onNetworkStatusChanged(networkType);
    }

    /**
     * Passed to the listener only while a call is current.
     */
    @Override
    public void onSpeakerChanged(final int pstnState) {
        LogUtil.voipWarning(TAG, "onPstnStateChanged pstnState: " + pstnState);
        if (currentCall == null) return;
        if (callListener != null) {
            callListener.onSpeakerChanged(pstnState);
        }
    }

    /**
     * Only state 5 with status 10 reaches the interactor. States 0/1 and 1/3 are only logged, and
     * other pairs are ignored.
     */
    @Override
    public void onAudioMediaState(int state, int status) {
        if (currentCall == null) {
            return;
        }
        if (!CallState.isInCall(currentCall.getState())) {
            return;
        }
        if (state == 0 && status == 1) {
            LogUtil.voipWarning(TAG, "onAudioMediaState media engine start failed.");
        } else if (state == 1 && status == 3) {
            LogUtil.voipWarning(TAG, "onAudioMediaState media engine stop failed.");
        } else if (state == 5 && status == 10) {
            LogUtil.voipWarning(TAG, "onAudioMediaState media stop.");
            callInteractor.onMediaStopped(state, status);
        }
    }

    /**
     * Builds a local status notice with flag true and sender 0L, and the listener receives it on
     * the UI thread.
     */
    @Override
    public void onNetworkStatusChanged(int status) {
        LogUtil.voipWarning(TAG, "onNetworkStatusChanged: " + status);
        final StatusNotify statusNotify = new StatusNotify();
        statusNotify.setFlag(true);
        statusNotify.setFrom(0L);
        statusNotify.setNetStatus(status);
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                if (callListener != null) {
                    callListener.onStatusNotify(statusNotify);
                }
            }
        });
    }

    /**
     * Marks the listed imids as speaking. Speakers ["5","7"] with members 5 and 9 leave 5 speaking
     * and 9 not; our own entry is added first if missing.
     */
    @Override
    public void onActiveSpeakerChanged(final String[] speakerStrs) {
        if (currentCall == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        long[] speaker = new long[speakerStrs.length];
        for (int i = 0;i < speakerStrs.length;i++) {
            // Long.parseLong throws NumberFormatException if any entry is not a number, and then
            // the call's data stays unchanged.
            speaker[i] = Long.parseLong(speakerStrs[i]);
            builder.append(speakerStrs[i]).append(",");
        }
        LogUtil.voip("onActiveSpeakerChanged1", builder.toString());
        // The speaking flags below are set on the member list, separately from these ids stored on
        // the call.
        currentCall.setMemberIds(speaker);
        //把自己加到第一位
        boolean isAddMe = false;
        for (ConferenceMember member : currentCall.getMembers()) {
            if (member.imid == AccountManager.getInstance().getCurrentImid()) {
                isAddMe = true;
                break;
            }
        }
        if (!isAddMe) {
            LogUtil.voip("onActiveSpeakerChanged1", "has not me");
            ConferenceMember myselfMember = new ConferenceMember();
            myselfMember.imid = AccountManager.getInstance().getCurrentImid();
            // Index 0 puts our entry first, and getMembers must return a mutable list for this
            // insert to work.
            currentCall.getMembers().add(0, myselfMember);
        }
        //此处将成员之前的speaking状态清掉
        for (ConferenceMember item : currentCall.getMembers()) {
            // Every member is reset first, so anyone not in the current speaker list stops showing
            // as speaking.
            boolean isActive = false;
            for (long memberId : speaker) {
                if (item.imid == memberId) {
                    isActive = true;
                    item.speaking = isActive;
                    break;
                }
            }
            if (!isActive) {
                item.speaking = isActive;
            }
        }
        //更新数据
        if (threadHelper != null) {
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callListener != null) {
                        callListener.onCallDataChanged(currentCall);
                    }
                }
            });
        }
    }

    /**
     * Runs the state-change path first, then passes the notice to the listener on the UI thread.
     */
    @Override
    public void onStatusNotify(final StatusNotify notify) {
        onMicClosed();
        if (callListener != null) {
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    callListener.onStatusNotify(notify);
                }
            });
        }
    }

    /**
     * Each ConfCallback listener gets onRetry, on the calling thread.
     */
    @Override
    public void onUnmuteAll() {
        if (receiptListeners.size() > 0) {
            for (VoiceCallbacks.ConfCallback callback : receiptListeners) {
                callback.onRetry();
            }
        }
    }

    /**
     * The receipt view is shown only for an outgoing call that is connected and has receipts
     * enabled.
     */
    @Override
    public void onHandsFree() {
        if (currentCall != null &&
                currentCall.isReceiptEnabled() && currentCall.getState() == CallState.connected &&
                currentCall.getDirection() == CallDirection.outgoing) {
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyStatusReceiptShow();
                }
            });
        }
    }

    /**
     * The members from the entity reach offlineListener under the given token, on the UI thread.
     */
    @Override
    public void onMemberUpdate(final long tokenId, final ConferenceState3 entity) {
        if (offlineListener != null) {
            threadHelper.runUiThread(new Runnable() {
                @Override
                public void run() {
                    offlineListener.onMembersLoaded(tokenId, entity.getMembers());
                }
            });
        }
    }

    @Override
    public void onMemberListChanged(final List<ConferenceMember> resultNode) {
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                if (callListener != null) {
                    callListener.onMemberListUpdated(resultNode);
                }
            }
        });

    }

    /**
     * Each StatusCallback listener gets onKickOut, on the UI thread.
     */
    @Override
    public void onVideoOn() {
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                if (manageListeners.size() > 0) {
                    for (VoiceCallbacks.StatusCallback l : manageListeners) {
                        l.onKickOut();
                    }
                }
            }
        });
    }

    /**
     * Shows the all-failed toast on the UI thread.
     */
    @Override
    public void onVideoOff() {
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(R.string.voip_manage_all_failed);
            }
        });
    }

    /**
     * Checks run in order, and the first match wins. Reason 4 shows the low version toast even for
     * "mute"; "mute" with reason 1 shows the mute failure; any other callback with reason 1 or 2
     * shows the partial or total failure.
     */
    @Override
    public void onErrorReport(final String callback, final int reason) {
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                if (reason == 4) {
                    ToastUtil.showToast(R.string.error_low_version);
                } else if ("mute".equals(callback)) {
                    ToastUtil.showToast(R.string.voip_mute_failed);
                } else if ("unmute".equals(callback)) {
                    ToastUtil.showToast(R.string.voip_unmute_failed);
                } else if (reason == 1) {
                    ToastUtil.showToast(R.string.voip_manage_part_failed);
                } else if (reason == 2) {
                    ToastUtil.showToast(R.string.voip_manage_all_failed);
                }
            }
        });
    }

    /**
     * Applies the change through setMute on the UI thread, which raises the mute count only for
     * codes isMuted accepts.
     */
    @Override
    public void onMuteChanged(final boolean success, @ConferenceMember.MuteType final int muteCode) {
        LogUtil.voip(TAG, "onMuteChange: isShow:" + success + "  mute:" + muteCode);
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                setMute(success, muteCode);
            }
        });
    }

    /**
     * Posts notifyMemberUpdated, which calls the listener's onMemberUpdated for the current call.
     */
    @Override
    public void onMemberMuted(final ConferenceMember node) {
        LogUtil.voip(TAG, "onMemberReOnline");
        threadHelper.runUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMemberUpdated(node);
            }
        });
    }

    /**
     * The call report records mic state 1 when the mic is enabled and 2 when it is not, and the
     * listener then sees the updated call.
     */
    @Override
    public void onVoiceStarted(boolean isEnabled) {
        LogUtil.voipWarning(TAG, "notifyMicEnabled: " + isEnabled);
        if (currentCall == null) return;
        if (isEnabled) {
            currentCall.getCallReport().setMicState(1);
        } else {
            currentCall.getCallReport().setMicState(2);
        }
        currentCall.setMicEnabled(isEnabled);
        if (callListener != null) {
            callListener.onMicStateChanged(currentCall);
        }
    }

    /**
     * Result of a group-info lookup for a parked notice. Implementations compare the id with their
     * own conference and unregister themselves after the first reply.
     */
    private interface TopicCallback {
        void onTopicJoin(long topicId);

        void onTopicFail(long topicId);
    }

    /**
     * Parks an add-member notice until group info arrives. Success writes the add-member log and
     * delivers the notice, while failure only delivers it.
     */
    private class PendingAddMember implements TopicCallback {

        final ConferenceState addMember;
        final ListenerList<TopicCallback> callbackList;

        PendingAddMember(ConferenceState addMember, ListenerList<TopicCallback> callbackList) {
            this.addMember = addMember;
            this.callbackList = callbackList;
        }

        @Override
        public void onTopicJoin(long topicId) {
            // Drops the queued fallback tasks tagged 3 so the timer cannot deliver the notice
            // again.
            VoiceDaemon.getInstance().removeWorkMessages(3);
            if (addMember != null && topicId == addMember.getId()) {
                callMsgSender.sendMultiConfAddMemberLog(addMember.getBaseMsgId(),
                        addMember.getInviter().imid,
                        addMember.getId(),
                        addMember.getMembers());
                callInteractor.addMemberNotify(addMember);
            }
            callbackList.remove(this); // 删除callback
        }

        @Override
        public void onTopicFail(long topicId) {
            if (addMember != null && topicId == addMember.getId()) {
                callInteractor.addMemberNotify(addMember);
            }
            callbackList.remove(this); // 删除callback
        }
    }

    /**
     * Shared by both parked types. The fallback tasks clear it and deliver directly, while
     * handleGroupMessage walks it on each group-info reply.
     */
    final ListenerList<TopicCallback> pendingCallbacks = new ListenerList<>();

    /**
     * Static, holding only a weak reference, so a message still queued does not keep the
     * CallHandler alive. Replies are handled on the main looper.
     */
    private static class GroupInfoHandler extends Handler {

        private final WeakReference<CallHandler> callHandlerRef;

        GroupInfoHandler(CallHandler callHandler) {
            // Reads mContext, so it can only be built after init has set the context.
            super(callHandler.mContext.getMainLooper());
            callHandlerRef = new WeakReference<>(callHandler);
        }

        @Override
        public void handleMessage(Message msg) {
            CallHandler handler = callHandlerRef.get();
            if (handler != null) {
                handler.handleGroupMessage(this, msg);
            }
        }
    }

    /**
     * Like GroupInfoHandler: static, holding a weak reference, and tied to the main looper of the
     * context passed in.
     */
    private static class CallEventHandler extends Handler {

        private final WeakReference<CallHandler> callHandlerRef;

        CallEventHandler(Context context, CallHandler callHandler) {
            super(context.getMainLooper());
            callHandlerRef = new WeakReference<>(callHandler);
        }

        @Override
        public void handleMessage(Message msg) {
            CallHandler handler = callHandlerRef.get();
            if (handler != null) {
                // Messages arriving after the handler is collected are dropped.
                handler.handleCallMessage(msg);
            }
        }
    }
}
