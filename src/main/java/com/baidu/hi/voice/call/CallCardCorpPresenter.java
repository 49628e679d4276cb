/*
 * Drives the call card of a voice call: it turns each CallSession state into calls on a
 * CallCardView, covering status and waiting text, caller name and avatar, network hints, the
 * duration timer and disconnect messages. It only listens while a view is attached. attachView
 * registers with InCallPresenter, VoiceConfig, the event bus and UIEvent, then replays the stored
 * session. detachView unregisters, clears the session and stops digit playback. Shared state is
 * callInfo, lastState, isAwaitingJoin, the one-second timer and the digit task. Contact details
 * load asynchronously through ContactInfoCache, and every callback checks getUi() again before it
 * touches the view.
 */
package com.baidu.hi.voice.call;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.CallSession.CallDirection;
import com.baidu.hi.voice.entities.CallSession.CallState;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.RepeatingHandler;
import com.baidu.hi.voice.utils.VoiceConfig;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.voice.view.CallView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

/**
 * 来电/通话中卡片的 Presenter 类
 *
 */
public class CallCardCorpPresenter extends PresenterFactory
        implements ConferenceListeners.AudioRouteListener,
        ConferenceListeners.DoubleToMultiListener, ConferenceListeners.FreeDataListener,
        ConferenceListeners.CallStateListener, ConferenceListeners.IncomingCallListener,
        ConferenceListeners.MemberJoinListener, ConferenceListeners.MemberLeaveListener,
        ConferenceListeners.MicListener, ConferenceListeners.MultiToDoubleListener,
        com.baidu.hi.voice.utils.VoiceConfig.ConfigListener {

    private static final String TAG = "CallCardCorpPresenter";

    /**
     * Starts true and is set false by showIncomingRinging and showConnected. showCallEnded and the
     * member-refresh callback in loadMemberInfo read it, so caller details are redrawn on an
     * incoming call's end only if neither of those screens was ever shown.
     */
    boolean isAwaitingJoin = true;

    /**
     * Future of the periodic task that shows dial digits one at a time. It is null whenever no
     * task is scheduled, and stopDtmfPlayback is the only place that cancels and clears it.
     */
    private ScheduledFuture dtmfTask;
    /**
     * Created again on every attach and registered with UIEvent. It also runs the delayed status
     * runnables, so it must exist before any show method that posts to it is reached.
     */
    private CallCardHandler handler;
    /**
     * Latest session, written by setCallInfo and onStateChange and cleared on detach.
     * updateCallTime, inviteMember and searchConfMemberInfo read this field rather than the
     * session they are passed.
     */
    private CallSession callInfo;

    /**
     * 通话时长计时器
     */
    final RepeatingHandler mCallTimer = new RepeatingHandler(new Runnable() {
        // Each tick refreshes the duration; updateCallTime cancels this timer itself once the call
        // is no longer active or the view or session is gone.
        @Override
        public void run() {
            // Runs once per interval given to startInterval, which is 1000 ms everywhere in this
            // class.
            updateCallTime();
        }
    });

    /**
     * Assigned only in setCallInfo and used for nearly every resource string, so setCallInfo must
     * run before any state handler or member callback reaches a getString call.
     */
    Context mContext;

    @Override
    public void attachView(CallView v) {
        // The cast requires the attached view to implement CallCardView; any other CallView throws
        // ClassCastException here, and the same holds in detachView.
        onUiReady2((CallCardView) v);
    }

    @Override
    public void detachView(CallView v) {
        onUiUnready((CallCardView) v);
    }

    public void onUiReady2(CallCardView ui) {
        LogUtil.voip(TAG, "onUiReady()");
        // The base attach comes first so getUi() already returns this view when onStateChange
        // replays the stored session at the end.
        super.attachView(ui);
        handler = new CallCardHandler(this);//构造handler

        HiApplication.getEventBus().register(this);//注册总线
        UIEvent.getInstance().registerHandler(handler);

        // Each add here is matched by a remove in onUiUnready; a listener left registered would
        // keep receiving call events after the view is gone.
        InCallPresenter.getInstance().addCallStateListener(this);//内部注册通知
        InCallPresenter.getInstance().addIncomingCallListener(this);
        InCallPresenter.getInstance().addMemberJoinListener(this);
        InCallPresenter.getInstance().addMemberLeaveListener(this);
        InCallPresenter.getInstance().addMicListener(this);
        InCallPresenter.getInstance().addDoubleToMultiListener(this);
        InCallPresenter.getInstance().addMultiToDoubleListener(this);
        // The free-data listener is a single slot rather than a list, so registering replaces
        // whatever was set before, and detach resets it to null.
        InCallPresenter.getInstance().setFreeDataListener(this);
        InCallPresenter.getInstance().addAudioRouteListener(this);
        VoiceConfig.getInstance().addListener(this);
        // the call's state so far: the screen may come up after the last change was told
        if (callInfo != null) {
            // lastState survives detach, so replaying a state that was already handled fully
            // redraws only connected and incomingRinging; an active call is redrawn only when it
            // is multi-party and not double, and other repeated states change nothing.
            onStateChange(callInfo);
        }
    }

    public void onUiUnready(CallCardView ui) {
        LogUtil.voip(TAG, "onUiUnready");
        // The base detach runs first, so getUi() returns null for any callback that arrives while
        // the listeners below are still being removed.
        super.detachView(ui);

        HiApplication.getEventBus().unregister(this);//注销总线
        UIEvent.getInstance().unregisterHandler(handler);//注销HANDLE

        //取消所有的通知监听
        InCallPresenter.getInstance().removeDoubleToMultiListener(this);
        InCallPresenter.getInstance().removeMultiToDoubleListener(this);
        InCallPresenter.getInstance().removeMicListener(this);
        InCallPresenter.getInstance().removeCallStateListener(this);
        InCallPresenter.getInstance().removeIncomingCallListener(this);
        InCallPresenter.getInstance().removeMemberJoinListener(this);
        InCallPresenter.getInstance().removeMemberLeaveListener(this);
        InCallPresenter.getInstance().setFreeDataListener(null);
        InCallPresenter.getInstance().removeAudioRouteListener(this);
        VoiceConfig.getInstance().removeListener(this);

        // With the session cleared, the next timer tick takes the inactive path and cancels the
        // timer, and inviteMember returns at once.
        callInfo = null;
        stopDtmfPlayback();
    }

    /**
     * 当前展示到的号码位置
     */
    int count = 0;

    private CallState lastState = null;

    /**
     * Stores the context even when the session is null, because the show methods need mContext for
     * strings whether or not a session is given.
     */
    public void setCallInfo(Context context, CallSession callInfo) {
        mContext = context;
        if (callInfo == null) {
            return;
        }
        this.callInfo = callInfo;
        CallCardView ui = (CallCardView) getUi();
        if (ui != null) {
            // Connecting and redirect states show the connecting text in the waiting area; every
            // other state hides it. Nothing is drawn when no view is attached yet, and attach
            // replays the state through onStateChange instead.
            if (CallSession.CallState.isConnectingOrRedirect(callInfo.getState())) {
                ui.showWaitingText(true, mContext.getResources().getString(R.string.voice_outgoing_call_connecting));
            } else {
                ui.showWaitingText(false, null);
            }
        }
    }

    /**
     * 退出通话页面
     */
    public void goBack() {
        // Delegates to InCallPresenter, which owns the call screen; the presenter keeps its own
        // listeners until detach.
        InCallPresenter.getInstance().finishInCallActivity();
    }

    /**
     * 双人状态下，转呼叫电话给对方
     */
    public void forwardToPstn(int errorCode) {
        LogUtil.voip(TAG, "转pstn" + errorCode);
        // redirectDoublePstn returns whether the redirect started. On failure with code 4, the
        // forward button is hidden and a toast is shown, but only when a view is attached.
        boolean succ = InCallPresenter.getInstance().redirectDoublePstn(errorCode);
        // Only errorCode 4 reports a failed redirect to the user. Other codes, such as the 5 sent
        // from onMuteAllChanged, fail without any message.
        if (!succ && errorCode == 4) {
            CallCardView ui = (CallCardView) getUi();
            if (ui != null) {
                ui.setForwardPstnVisible(false);
                ToastUtil.showToast(R.string.forward_pstn_failed);
            }
        }
    }

    /**
     * Mute changes are not shown on the card, so this callback does nothing.
     */
    @Override
    public void onMuteChanged(boolean isConfMicMute, @ConferenceMember.MuteType int muteType) {

    }

    @Override
    public void onIncomingCall(CallSession callInfo) {
        //ignore
    }

    /**
     * 状态发生改变时
     *
     * @param callInfo 通话实体类
     */
    @Override
    public void onStateChange(CallSession callInfo) {
        // The session is stored before the view check, so a state that arrives while no view is
        // attached is still replayed when one attaches.
        LogUtil.voip(TAG, "onStateChange() " + callInfo.getState());
        this.callInfo = callInfo;
        CallState state = callInfo.getState();

        CallCardView ui = (CallCardView) getUi();
        if (ui == null) {
            return;
        }
        // A repeated state is skipped unless it is connected or incomingRinging, which always
        // redraw. Repeated active only refreshes the connected layout of a multi-party, non-double
        // call. For example, active followed by active on a double call changes nothing, while
        // active followed by disconnected takes the full branch below.
        if (state == lastState && state != CallState.connected && state != CallState.incomingRinging) {
            if (state == CallState.active) {
                if (!callInfo.isDouble() && callInfo.isMultiParty()) {
                    showConnected(callInfo, ui);
                }
            }
        } else {
            // Recorded before dispatch so the next call can detect a repeat of this state.
            lastState = state;
            if (state == CallState.networkProbing) {
                showConnecting(ui);
            } else if (state == CallState.connecting) {
                showOutgoingWaiting(callInfo, ui);
            } else if (state == CallState.connected) {
                showJoining(callInfo, ui);
            } else if (state == CallState.redirectingPstn) {
                showRedirect(callInfo, ui);
            } else if (state == CallState.redirectedPstn) {
                showDoubleJoin(callInfo, ui);
            } else if (state == CallState.incomingRinging) {
                showIncomingRinging(callInfo, ui);
            } else if (state == CallState.joining) {
                showReconnecting(callInfo, ui);
            } else if (state == CallState.active) {
                // The timer starts before showConnected so the duration begins ticking as soon as
                // the connected layout appears.
                mCallTimer.startInterval(1000L);
                showConnected(callInfo, ui);
                // Digit playback only starts for the double, phone-type-1 case checked in
                // startDtmfPlayback; for other calls this does nothing.
                startDtmfPlayback(callInfo);
            } else if (state == CallState.disconnected) {
                // The timer is cancelled before the end screen is drawn, so no later tick
                // overwrites the disconnect message with a duration.
                mCallTimer.cancel();
                showCallEnded(callInfo, ui);
            }
        }
    }

    /**
     * 当呼叫电话时，定时滚动展示数字
     *
     * @param callInfo 通话实体类
     */
    private void startDtmfPlayback(CallSession callInfo) {
        // Runs only for a double call whose outgoing member has phoneType 1 and whose confName is
        // not empty. The text shown is confName with a "#" appended when none is present, then
        // trimmed.
        String confName = callInfo.getConfName();
        if (!TextUtils.isEmpty(confName) && callInfo.isDouble()
                && callInfo.getOutgoingMember().phoneType == 1) {
            String number = confName;
            if (!confName.contains("#")) {
                number = number + "#";
            }
            final String dtmfText = number.trim();
            // Any previous task is cancelled first, so at most one digit sequence is scheduled at
            // a time.
            stopDtmfPlayback();
            count = 0;
            // After autoDialWaitInterval the task shows one character every autoDialKeyInterval.
            // For "8001#", five ticks show 8, 0, 0, 1 and #, and the sixth tick sees count equal
            // to the length of 5, cancels the task and resets count.
            dtmfTask = TaskExecutor.getInstance().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (count >= dtmfText.length()) {
                        stopDtmfPlayback();
                        count = 0;
                        return;
                    }
                    ((CallCardView) getUi()).showDialDigit(dtmfText.charAt(count));
                    count++;
                }
            }, VoipTimeouts.autoDialWaitInterval, VoipTimeouts.autoDialKeyInterval);
        }
    }

    /**
     * 停止滚动展示数字
     */
    void stopDtmfPlayback() {
        // cancel(true) also interrupts the task if it is running, and clearing the field lets the
        // next start schedule a new one.
        if (dtmfTask != null) {
            dtmfTask.cancel(true);
            dtmfTask = null;
        }
    }

    @Override
    public void onMemberJoined(CallSession callSession, final ConferenceMember memberInfo) {
        if (memberInfo == null) {
            return;
        }
        CallCardView ui = (CallCardView) getUi();
        if (ui == null) {
            return;
        }
        // The shared member cache is updated before the name is read, so getDisplayName below sees
        // the latest details.
        MemberInfoProvider.getInstance().updateMember(memberInfo);
        mCallTimer.cancel();
        ui.showStatus(true, String.format(mContext.getResources()
                .getString(R.string.voice_multi_member_joined), memberInfo.getDisplayName()));
        //2s后重置
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallTimer.startInterval(1000L);
            }
        }, 2000L);
    }

    @Override
    public void onMemberLeaved(CallSession callSession, final ConferenceMember memberInfo) {
        if (memberInfo == null) {
            return;
        }
        CallCardView ui = (CallCardView) getUi();
        if (ui == null) {
            return;
        }

        MemberInfoProvider.getInstance().updateMember(memberInfo);
        mCallTimer.cancel();

        // Leave reason 6 shows the local_leave text without a name; every other reason shows the
        // leaving member's display name.
        if (memberInfo.getLeaveReason() == 6) {
            ui.showStatus(true, mContext.getResources().getString(R.string.local_leave));
        } else {
            ui.showStatus(true, String.format(mContext.getResources()
                    .getString(R.string.voice_multi_member_leaved), memberInfo.getDisplayName()));
        }

        //2s后重置
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallTimer.startInterval(1000L);
            }
        }, 2000L);
    }

    /**
     * Switching to a multi-party call turns the mic indicator off, hides the double-call controls
     * and shows invite; onMultiToDouble reverses all three.
     */
    @Override
    public void onDoubleToMulti(CallSession callSession) {
        CallCardView ui = (CallCardView) getUi();
        if (ui != null) {
            ui.setMicOn(false);
            ui.setDoubleControlsVisible(false);
            ui.setInviteVisible(true);
        }
    }

    @Override
    public void onMultiToDouble(CallSession callSession) {
        CallCardView ui = (CallCardView) getUi();
        if (ui != null) {
            ui.setMicOn(true);
            ui.setDoubleControlsVisible(true);
            ui.setInviteVisible(false);
        }
    }

    /**
     * 邀请成员
     */
    public void inviteMember() {

        // Inviting is allowed only while the stored session is active; a missing session or any
        // other state returns silently.
        CallSession info = callInfo;
        if (info == null) {
            return;
        }
        CallState state = info.getState();
        if (state != CallState.active) {
            return;
        }
        if (info.isDouble()) {
            // A double call's main member with an id outside the PSTN range must be a cached
            // contact who is a friend or in the same corporation. PSTN ids skip this check, and an
            // uncached contact returns without a toast.
            final long imid = info.getMainMember().imid;
            if (!VoiceUtils.isInPstnRange(imid)) {
                Contact2 contact = ContactManager3.getInstance().getContact(imid);
                if (contact == null) {
                    return;
                }
                boolean enterprise = EappManager.getInstance().isSameCorp(contact.getCorpId());   //普通企业成员
                if (!contact.isFriend() && !enterprise) {//陌生人提示
                    ToastUtil.showToast(mContext.getResources().getString(R.string.error_stranger_pull_member));
                    return;
                }
            }
        } else {
            // A multi-party call refuses invites once countParticipants reaches
            // CallSession.maxConfMembers, so one at exactly the limit is already refused.
            if (info.countParticipants() >= CallSession.maxConfMembers) {
                ToastUtil.showToast(mContext.getResources().getString(R.string.multi_conf_over_max_tips));
                return;
            }
        }

        InCallPresenter.getInstance().openCreateChat();
    }

    /**
     * 显示正在连接的界面
     */
    private void showConnecting(final CallCardView ui) {
        // Network probing shows only the connecting status and hides the name, the waiting text
        // and the manager entry.
        ui.showStatus(false, mContext.getResources().getString(R.string.voice_outgoing_call_connecting));
        ui.showName(false, "");
        ui.showWaitingText(false, "");
        ui.setManagerVisible(false);
    }

    /**
     * 对方还没接听
     *
     * @param callSession 通话实体类
     * @param ui          界面
     */
    private void showOutgoingWaiting(CallSession callSession, CallCardView ui) {
        // The invite button is hidden while waiting. Multi-party calls fetch the callee's card
        // through searchConfMemberInfo, while other calls load caller details through
        // loadCallerInfo with no member.
        ui.setInviteVisible(false);
        final CallCardView view = ui;
        final CallSession callsinfo = callSession;

        if (callSession.isMultiParty()) {
            ui.showStatus(true, mContext.getResources().getString(R.string.voice_outgoing_call_connecting));
            ui.showName(false, "");
            ui.showWaitingText(false, null);
            searchConfMemberInfo(callSession, callSession.getOutgoingMember());
        } else {
            ui.showStatus(true, mContext.getString(R.string.voice_outgoing_call_waiting_join_multi));
            ui.showWaitingText(false, null);
            ui.showName(false, "");
            ui.setManagerVisible(false);
            loadCallerInfo(callSession);
        }
        //5秒后改成连接不稳定
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable reads the captured session's state when it fires, five seconds
                // later; if the session has left connecting by then, the exception text is not
                // shown.
                if (callsinfo.getState() != CallState.connecting) {
                    return;
                }
                if (callsinfo.isMultiParty()) {
                    view.showStatus(false, mContext.getResources().getString(R.string.voice_outgoing_call_connecting_exception));
                } else {
                    view.showWaitingText(true, mContext.getResources().getString(R.string.voice_outgoing_call_connecting_exception));
                }
            }
        }, 5000L);
    }

    /**
     * 显示加入动态
     *
     * @param callInfo 通话实体类
     * @param ui       界面
     */
    private void showJoining(CallSession callInfo, CallCardView ui) {
        // Invite stays hidden while joining. For a multi-party call, status code 101 on the
        // outgoing member together with an allowed PSTN redirect offers the forward button.
        ui.setInviteVisible(false);
        if (callInfo.isMultiParty()) {
            if (callInfo.getOutgoingMember().getStatusCode() == 101
                    && InCallPresenter.getInstance().canRedirectDoublePstn()) {
                ui.setForwardPstnVisible(true);
            }
            // When the outgoing member is already double calling, onAllReady draws the sub-status
            // and the method returns early, skipping the slow-network hint below.
            if (callInfo.getOutgoingMember().isDoubleCalling()) {
                onAllReady();
                return;
            } else {
                ui.showStatus(true, mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_double));
                ui.showWaitingText(false, null);
                searchConfMemberInfo(callInfo, callInfo.getOutgoingMember());
            }
        } else {
            ui.showStatus(true, mContext.getString(R.string.voice_outgoing_call_waiting_join_multi));
            ui.showWaitingText(false, null);
            loadMemberInfo(callInfo, callInfo.getSelfMember());
        }

        // The slow-network hint is shown only when the network type name is exactly "3G" or "2G";
        // any other name leaves the hint area as it was.
        if (java.util.Objects.equals(NetworkUtil.getNetworkTypeName(HiApplication.context), "3G")
                || java.util.Objects.equals(NetworkUtil.getNetworkTypeName(HiApplication.context), "2G")) {
            ui.setHintVisible(true);
            ui.showHint(mContext.getResources().getString(R.string.voice_speed_hint_net_1),
                    mContext.getResources().getString(R.string.voice_speed_hint_net_2));
        }
    }

    /**
     * The status shows the redirect text formatted with the outgoing member's phone number when
     * that member is not a Hi client, and the waiting-join text otherwise. The hint area is made
     * visible but given empty texts.
     */
    private void showRedirect(CallSession callinfo, CallCardView ui) {
        ui.setHintVisible(true);
        String callText = "";
        if (!callinfo.getOutgoingMember().isHiClient()) {
            String callNumber = callinfo.getOutgoingMember().phoneNumber;
            callText = String.format(mContext.getResources().getString(R.string.voice_call_redirect), callNumber);
        } else {
            callText = mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_double);
        }

        ui.showHint("", "");
        ui.showStatus(true, callText);
        ui.showSubStatus(false, "");
        searchConfMemberInfo(callinfo, callinfo.getOutgoingMember());
    }

    /**
     * show redirectedPstn
     *
     * @param callinfo 通话实体类
     * @param ui       界面
     */
    private void showDoubleJoin(CallSession callinfo, CallCardView ui) {
        // Multi-party calls first show the waiting-join status. On 3G or 2G the speed hint stays
        // up for five seconds before showCannotConnect runs, and only if the call is still
        // redirectedPstn then; on other networks it runs at once.
        final CallSession callsinfo = callinfo;
        final CallCardView view = ui;

        if (callsinfo.isMultiParty()) {
            ui.showStatus(true, mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_double));
            ui.showWaitingText(false, null);
            searchConfMemberInfo(callsinfo, callsinfo.getOutgoingMember());
        }
        if (java.util.Objects.equals(NetworkUtil.getNetworkTypeName(HiApplication.context), "3G")
                || java.util.Objects.equals(NetworkUtil.getNetworkTypeName(HiApplication.context), "2G")) {
            ui.setHintVisible(true);
            ui.showHint(mContext.getResources().getString(R.string.voice_speed_hint_net_1),
                    mContext.getResources().getString(R.string.voice_speed_hint_net_2));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callsinfo.getState() == CallState.redirectedPstn) {
                        showCannotConnect(callsinfo, view);
                    }
                }
            }, 5000L);
        } else {
            showCannotConnect(callsinfo, view);
        }
    }

    /**
     * 显示连接不到
     *
     * @param callInfo 通话实体类
     * @param ui       界面
     */
    void showCannotConnect(CallSession callInfo, CallCardView ui) {
        // Status codes 2, 3 and any other value all select the voice_call_callee_hi_cannot_connect
        // hint. The status line uses the same phone-number or waiting-join text as showRedirect.
        ui.setHintVisible(true);
        String hintText = "";
        switch (callInfo.getOutgoingMember().getStatusCode()) {
            case 2: {
                hintText = mContext.getResources().getString(R.string.voice_call_callee_hi_cannot_connect);
                break;
            }
            case 3: {
                hintText = mContext.getResources().getString(R.string.voice_call_callee_hi_cannot_connect);
                break;
            }
            default: {
                hintText = mContext.getResources().getString(R.string.voice_call_callee_hi_cannot_connect);
                break;
            }
        }
        String callText = "";
        if (!callInfo.getOutgoingMember().isHiClient()) {
            String callNumber = callInfo.getOutgoingMember().phoneNumber;
            callText = String.format(mContext.getResources().getString(R.string.voice_call_redirect), callNumber);
        } else {
            callText = mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_double);
        }

        ui.showHint(hintText, "");
        ui.showStatus(true, callText);
        ui.showSubStatus(false, "");
    }

    /**
     * 显示等待加入动态
     *
     * @param ui        界面
     * @param callsinfo 通话实体类
     */
    private void showIncomingRinging(CallSession callsinfo, CallCardView ui) {
        // Marks the call as no longer awaiting join. A multi-party ring fetches the local member's
        // card, and any other ring loads the self member through loadMemberInfo, which fetches the
        // photo and name while the state is incomingRinging.
        isAwaitingJoin = false;
        if (callsinfo.isMultiParty()) {
            ui.showStatus(false, "");
            ui.showWaitingText(true, mContext.getString(R.string.voice_incoming_call_waiting_join_double));
            searchConfMemberInfo(callsinfo, callsinfo.getLocalMember());
        } else {
            ui.showStatus(false, "");
            loadMemberInfo(callsinfo, callsinfo.getSelfMember());
        }
        if (java.util.Objects.equals(NetworkUtil.getNetworkTypeName(HiApplication.context), "3G")
                || java.util.Objects.equals(NetworkUtil.getNetworkTypeName(HiApplication.context), "2G")) {
            ui.setHintVisible(true);
            ui.showHint(mContext.getResources().getString(R.string.voice_speed_hint_net_1),
                    mContext.getResources().getString(R.string.voice_speed_hint_net_2));
        }
    }

    /**
     * showReconnecting 显示正在连接的状态或者显示网络不稳定
     *
     * @param callInfo 数据实体类
     * @param ui       界面
     */
    private void showReconnecting(CallSession callInfo, CallCardView ui) {
        // Shows connecting text at once, then after two seconds switches to the
        // unstable-connection text, but only if the captured session is still joining.
        final CallSession callsinfo = callInfo;
        final CallCardView view = ui;
        if (callsinfo.isMultiParty()) {
            ui.showStatus(false, mContext.getResources().getString(R.string.voice_outgoing_call_connecting));
            ui.showWaitingText(false, null);
        } else {
            ui.showWaitingText(true, mContext.getResources().getString(R.string.voice_outgoing_call_connecting));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callsinfo.getState() != CallState.joining) {
                    return;
                }

                if (callsinfo.isMultiParty()) {
                    view.showStatus(false, mContext.getResources().getString(R.string.voice_outgoing_call_connecting_exception));
                } else {
                    view.showWaitingText(true, mContext.getResources().getString(R.string.voice_outgoing_call_connecting_exception));
                }
            }
        }, 2000L);
    }

    /**
     * 已接听状态
     *
     * @param callInfo 通话实体类
     * @param ui       界面
     */
    private void showConnected(CallSession callInfo, CallCardView ui) {
        // Clearing isAwaitingJoin stops showCallEnded from redrawing caller details when a
        // connected call ends.
        isAwaitingJoin = false;

        // Invite is visible for non-double calls. The non-multi-party branch below sets it visible
        // again regardless, so the value from this line only holds for multi-party calls.
        ui.setInviteVisible(!callInfo.isDouble());
        ui.showStatus(true, null);
        ui.showWaitingText(false, null);
        ui.setHintVisible(false);
        ui.setCallTimeVisible(true);

        if (callInfo.isMultiParty()) {
            ui.setDoubleControlsVisible(callInfo.isDouble());
            ui.setMicOn(true);
            ui.showConnectedLayout();

            // The main member can be null on a multi-party call; the name lookup is skipped then
            // and the previous name stays on screen.
            if (callInfo.getMainMember() != null) {
                searchConfMemberInfo(callInfo, callInfo.getMainMember());
            }
        } else {
            // Non-multi-party calls turn the mic indicator off and load member details through the
            // self member.
            ui.setInviteVisible(true);
            ui.showStatus(true, null);
            ui.setMicOn(false);
            loadMemberInfo(callInfo, callInfo.getSelfMember());
        }
    }

    /**
     * 展示通话结束状态
     *
     * @param callInfo 通话实体类
     * @param ui       界面
     */
    private void showCallEnded(CallSession callInfo, CallCardView ui) {
        // An incoming call that ended before ringing or connecting was shown first draws the
        // caller's details, so the end message appears next to a name.
        if (callInfo.getDirection() == CallDirection.incoming && isAwaitingJoin) {
            if (callInfo.isMultiParty()) {
                ui.showWaitingText(true, mContext.getString(R.string.voice_incoming_call_waiting_join_double));
                searchConfMemberInfo(callInfo, callInfo.getLocalMember());
            } else {
                loadMemberInfo(callInfo, callInfo.getSelfMember());
            }
        }
        // Double calls and other calls map disconnect reasons through two separate tables with
        // different texts.
        if (callInfo.isDouble()) {
            showLeaveReason(callInfo, ui);
        } else {
            showLeaveReasonOther(callInfo, ui);
        }
    }

    /**
     * 离开时的弹出
     *
     * @param callInfo 通话实体类
     * @param ui       界面
     */
    private void showLeaveReason(CallSession callInfo, CallCardView ui) {
        // Every branch here writes straight to the view; value only carries the text between
        // steps, unlike showLeaveReasonOther, which shows it at the end.
        String value = null;
        switch (callInfo.getDisconnectReason()) {
            case 1:
            case 16:
                value = mContext.getResources().getString(R.string.local_leave);
                ui.showStatus(true, value);
                break;
            case 2:
                value = mContext.getResources().getString(R.string.remote_leave);
                // For reason 2, the main member's leave reason picks the text. Reasons 10 and 12
                // add a media-stop toast, 2 and 3 show the decline text, and any unlisted reason
                // keeps remote_leave.
                int state = callInfo.getMainMember().getLeaveReason();
                if (state == 10 || state == 12) {
                    value = mContext.getResources().getString(R.string.remote_leave);
                    ToastUtil.showToast(R.string.opposite_media_stop_leave);
                } else if (state == 1 || state == 5 || state == 4) {
                    value = mContext.getResources().getString(R.string.remote_leave);
                } else if (state == 2) {
                    value = mContext.getResources().getString(R.string.description_target_decline);
                } else if (state == 3) {
                    value = mContext.getResources().getString(R.string.description_target_decline);
                } else if (state == 6) {
                    value = mContext.getResources().getString(R.string.remote_leave);
                }

                ui.showStatus(true, value);
                break;
            case 3:
                value = mContext.getResources().getString(R.string.double_rejected_callee);
                ui.showStatus(true, value);
                break;
            case 4:
                value = mContext.getResources().getString(R.string.double_rejected_caller);

                // For reason 4, the outgoing member's reject reason refines the text. Reject
                // reason 13 leaves value as double_rejected_caller and adds a toast. Reject reason
                // 6 falls to default, so value is empty and the PSTN number-error hint replaces
                // the status.
                int outgoingMemberState = callInfo.getOutgoingMember().getRejectReason();
                switch (outgoingMemberState) {
                    case 1:
                        value = mContext.getResources().getString(R.string.double_rejected_caller);
                        break;
                    case 2:
                        value = mContext.getResources().getString(R.string.voice_outgoing_call_callee_busy);
                        break;
                    case 3:
                        value = mContext.getResources().getString(R.string.voice_outgoing_call_callee_busy);
                        break;
                    case 4:
                        value = mContext.getResources().getString(R.string.voice_no_join_timeout);
                        break;
                    case 10:
                        value = mContext.getResources().getString(R.string.double_rejected_caller);
                        ToastUtil.showToast(mContext.getResources().getString(R.string.voice_network_probe_failed));
                        break;
                    case 13:
                        ToastUtil.showToast(HiApplication.context.getString(R.string.voice_call_friend_unsupported, callInfo.getOutgoingMember().getDisplayName()));
                        break;
                    default:
                        value = "";
                        break;
                }

                if (value.isEmpty()) {
                    String hint = mContext.getResources().getString(R.string.voice_pstn_redirect_fail);
                    String detail = mContext.getResources().getString(R.string.voice_pstn_redirect_over);
                    if (outgoingMemberState == 6) {
                        hint = mContext.getResources().getString(R.string.voice_pstn_number_error);
                    }
                    ui.showHint(hint, detail);
                } else {
                    ui.showStatus(true, value);
                }
                break;
            case 5:
                value = mContext.getResources().getString(R.string.local_cancel);
                ui.showStatus(true, value);
                break;
            case 6:
                value = mContext.getResources().getString(R.string.remote_cancel);
                ui.showStatus(true, value);
                break;
            case 7:
                value = mContext.getResources().getString(R.string.voice_outgoing_call_connecting_timeout);
                ui.showStatus(true, value);
                break;
            case 8:
                value = mContext.getResources().getString(R.string.cancel_timeout);
                ui.showStatus(true, value);
                break;
            case 9:
            case 10:
                value = mContext.getResources().getString(R.string.voice_no_join_timeout);
                ui.showStatus(true, value);
                break;
            case 11:
                // updateCallTime writes the formatted duration into the display name on every tick
                // of a double call, so a call that ticked while active normally takes the second
                // branch here. Only an outgoing call with no name shows local_cancel.
                if (StringUtils2.isNull(callInfo.getDisplayName()) && callInfo.getDirection() == CallDirection.outgoing) {
                    value = mContext.getResources().getString(R.string.local_cancel);
                    ui.showStatus(true, value);
                    ToastUtil.showToast(R.string.media_stop_leave);
                } else {
                    value = mContext.getResources().getString(R.string.local_leave);
                    ui.showStatus(true, value);
                    ToastUtil.showToast(R.string.media_stop_leave_active);
                }
                break;
            case 12:
                value = mContext.getResources().getString(R.string.local_leave);
                ui.showStatus(true, value);
                ToastUtil.showToast(R.string.media_stop_leave_active);
                break;
            case 13:
                value = mContext.getResources().getString(R.string.cancel_timeout);
                ui.showStatus(true, value);
                break;
            case 15:
                value = mContext.getResources().getString(R.string.notification_action_end_call);
                ui.showStatus(true, value);
                break;
            case 52:
                value = mContext.getResources().getString(R.string.error_create_voice_conf_fail);
                ui.showStatus(true, value);
                break;
            case 54:
                value = mContext.getResources().getString(R.string.error_join_conf_fail_conf_release);
                ui.showStatus(true, value);
                break;
            case 56: {
                // Outgoing member states 1 to 4 and 8 choose the status. Any other state leaves
                // the status as it was, but the waiting text is still hidden and the name
                // reloaded.
                ConferenceMember member = callInfo.getOutgoingMember();
                if (member.getState() == 1) {
                    ui.showStatus(true, mContext.getResources().getString(R.string.error_create_voice_conf_fail_offline));
                } else if (member.getState() == 2) {
                    ui.showStatus(true, mContext.getResources().getString(R.string.error_create_voice_conf_fail_no_ability));
                } else if (member.getState() == 3) {
                    ui.showStatus(true, mContext.getResources().getString(R.string.voice_outgoing_call_callee_busy));
                } else if (member.getState() == 4) {
                    ui.showStatus(true, mContext.getResources().getString(R.string.voice_outgoing_call_callee_busy));
                } else if (member.getState() == 8) {
                    ui.showStatus(false, "");
                    ToastUtil.showToast(mContext.getResources().getString(R.string.double_in_opposite_black_list));
                }
                ui.showWaitingText(false, null);
                searchConfMemberInfo(callInfo, callInfo.getOutgoingMember());
                break;
            }
            case 57:
                String hint = mContext.getResources().getString(R.string.voice_pstn_redirect_fail);
                String detail = mContext.getResources().getString(R.string.voice_pstn_redirect_over);
                ui.showHint(hint, detail);
                break;
            case 58:
                // hint and detail are declared under case 57, but the whole switch body is one scope, so
                // cases 58 to 60 assign them without declaring them. Wrapping case 57 in braces or
                // removing it stops those cases from compiling.
                hint = mContext.getResources().getString(R.string.voice_pstn_number_error);
                detail = mContext.getResources().getString(R.string.voice_pstn_redirect_over);
                ui.showHint(hint, detail);
                break;
            case 59:
                hint = mContext.getResources().getString(R.string.voice_pstn_number_forbidden_dail);
                ui.showHint(hint, "");
                break;
            case 60:
                hint = mContext.getResources().getString(R.string.voice_pstn_number_forbidden_international);
                ui.showStatus(true, hint);
                break;
            case 61:
                value = mContext.getResources().getString(R.string.error_create_voice_conf_forbidden);
                ui.showStatus(true, value);
                break;
            case 62:
            case 69:
                value = mContext.getResources().getString(R.string.error_join_voice_conf_forbidden);
                ui.showStatus(true, value);
                break;
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                value = mContext.getResources().getString(R.string.error_create_voice_conf_fail);
                ui.showStatus(true, value);
                break;
            case 70:
                ui.showDurationEnded();
                break;
            case 71:
                Locale language = HiApplication.getAppLocale();
                // Locale.CHINESE matches only a bare "zh" locale and Locale.CHINA only zh_CN, so
                // any other Chinese locale gets the English tip. Either tip is toasted, then the
                // status shows remote_leave.
                if (Locale.CHINESE.equals(language) || Locale.CHINA.equals(language)) {
                    value = callInfo.getMainMember().getChineseTip();
                } else {
                    value = callInfo.getMainMember().getEnglishTip();
                }
                ToastUtil.showToast(value);
                value = mContext.getResources().getString(R.string.remote_leave);
                ui.showStatus(true, value);
                break;
            case 72:
                // language was declared under case 71 and is reused here; case 72 toasts the same
                // tip but shows the caller-rejected status.
                language = HiApplication.getAppLocale();
                if (Locale.CHINESE.equals(language) || Locale.CHINA.equals(language)) {
                    value = callInfo.getMainMember().getChineseTip();
                } else {
                    value = callInfo.getMainMember().getEnglishTip();
                }
                ToastUtil.showToast(value);
                value = mContext.getResources().getString(R.string.double_rejected_caller);
                ui.showStatus(true, value);
                break;
            case 303:
                value = mContext.getResources().getString(R.string.voice_incoming_call_reject);
                ui.showStatus(true, value);
                break;
            case 301:
                // Reasons 301 and 302 only toast, so the status line keeps whatever the call last
                // showed.
                ToastUtil.showToast(R.string.local_other_client_reject);
                break;
            case 302: //在其他设备上接听通话
                ToastUtil.showToast(R.string.local_other_client_accept);
                break;
            default:
                break;
        }
    }

    /**
     * showLeaveReasonOther
     *
     * @param callInfo 数据实体类
     * @param ui       界面
     */
    private void showLeaveReasonOther(CallSession callInfo, CallCardView ui) {
        // Cases that set only value are shown by the check after the switch. Cases that call
        // showStatus directly leave value null, except 1, 16 and 13, which set the same text
        // twice.
        String value = null;
        switch (callInfo.getDisconnectReason()) {
            case 1:
            case 16:
                value = mContext.getResources().getString(R.string.local_leave);
                ui.showStatus(true, value);
                break;
            case 3:
            case 15:
                ui.showStatus(false, mContext.getResources().getString(R.string.voice_incoming_call_reject_v2));
                break;
            case 4:
                value = mContext.getResources().getString(R.string.voice_outgoing_call_rejected_manually);
                break;
            case 5:
                // Reason 5 shows the conference-over text when the remote member's call type is 3,
                // and the caller-cancelled text otherwise, including when there is no remote
                // member.
                if (callInfo.getRemoteMember() != null
                        && callInfo.getRemoteMember().getCallType() == 3) {
                    ui.showStatus(true, mContext.getResources().getString(R.string.multi_conf_over));
                } else {
                    ui.showStatus(true, mContext.getResources().getString(R.string.double_cancelled_caller));
                }
                break;
            case 6:
                ui.showStatus(true, buildCancelMessage(callInfo));
                break;
            case 7:
                value = mContext.getResources().getString(R.string.voice_outgoing_call_connecting_timeout);
                break;
            case 8:
                ui.showStatus(false, mContext.getResources().getString(R.string.multi_call_not_response));
                break;
            case 9:
            case 10:
                ui.showStatus(false, mContext.getResources().getString(R.string.voice_no_join_timeout));
                break;
            case 11:
                ui.showStatus(true, mContext.getResources().getString(R.string.media_stop_leave_active));
                break;
            case 12:
                ui.showStatus(true, mContext.getResources().getString(R.string.local_leave));
                ToastUtil.showToast(R.string.media_stop_leave_active);
                break;
            case 13:
                value = mContext.getResources().getString(R.string.cancel_timeout);
                ui.showStatus(true, value);
                break;
            case 14:
            case 18:
                ui.showStatus(true, buildCancelAllMessage(callInfo));
                break;
            case 19:
                value = mContext.getResources().getString(R.string.multi_call_not_response);
                break;
            case 52:
                value = mContext.getResources().getString(R.string.error_create_voice_conf_fail);
                break;
            case 54:
                value = mContext.getResources().getString(R.string.error_join_conf_fail_conf_release);
                break;
            case 56:
                value = mContext.getResources().getString(R.string.error_create_voice_conf_fail_all_no_ability);
                break;
            case 61:
                value = mContext.getResources().getString(R.string.error_create_voice_conf_forbidden);
                break;
            case 62:
            case 69:
                value = mContext.getResources().getString(R.string.error_join_voice_conf_forbidden);
                break;
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                value = mContext.getResources().getString(R.string.error_create_voice_conf_fail);
                break;
            case 70:
                ui.showDurationEnded();
                break;
            case 73:
                value = mContext.getResources().getString(R.string.voice_pstn_redirect_over);
                break;
            case 301:
                ToastUtil.showToast(R.string.local_other_client_reject);
                break;
            case 302: //在其他设备上接听通话
                ToastUtil.showToast(R.string.local_other_client_accept);
                break;
            default:
                break;
        }
        // A null value means the case already updated the view itself, or has nothing to show.
        if (value != null) {
            ui.showStatus(true, value);
        }
    }

    /**
     * Static, and uses HiApplication.context rather than mContext, so it works before setCallInfo.
     * It falls back to the plain remote_cancel text when the session, the remote member or its
     * display name is missing.
     */
    private static String buildCancelAllMessage(CallSession callInfo) {
        String cancelText = "";
        if (callInfo != null && callInfo.getRemoteMember() != null
                && !TextUtils.isEmpty(callInfo.getRemoteMember().getDisplayName())) {
            ConferenceMember mainMember = callInfo.getRemoteMember();
            cancelText = HiApplication.context.getResources().getString(R.string.remote_cancelall_with_name, mainMember.getDisplayName());
        } else {
            cancelText = HiApplication.context.getResources().getString(R.string.remote_cancel);
        }
        return cancelText;
    }

    /**
     * buildCancelMessage
     *
     * @param callInfo 数据实体类
     * @return 对方取消的提示文字
     */
    private static String buildCancelMessage(CallSession callInfo) {
        // Same shape as buildCancelAllMessage, but with the single-cancel named string.
        String cancelText = "";
        if (callInfo != null && callInfo.getRemoteMember() != null
                && !TextUtils.isEmpty(callInfo.getRemoteMember().getDisplayName())) {
            ConferenceMember mainMember = callInfo.getRemoteMember();
            cancelText = HiApplication.context.getResources().getString(R.string.remote_cancel_with_name, mainMember.getDisplayName());
        } else {
            cancelText = HiApplication.context.getResources().getString(R.string.remote_cancel);
        }
        return cancelText;
    }

    /**
     * mic 状态变化时记录日志
     *
     * @param isMicOn is mic on or not
     */
    @Override
    public void onMicStateChanged(boolean isMicOn) {
        // Mic changes are only logged; the mic indicator is set by the state and mode handlers
        // instead.
        LogUtil.voip(TAG, "onMicStateChanged: " + isMicOn);
    }

    /**
     * onFreeDataChanged
     *
     * @param isSpeaking    发言者的状态
     * @param callDirection 通话方向（来电、呼出）
     */
    @Override
    public void onFreeDataChanged(boolean isSpeaking, CallDirection callDirection) {
        // Speaking updates are dropped while no view is attached.
        if (getUi() != null) {
            ((CallCardView) getUi()).showSpeaking(isSpeaking, callDirection);
        }
    }

    /**
     * 1s定时刷新通话时长
     */
    void updateCallTime() {
        // The session is read once into info so that the checks and the duration use the same
        // object.
        final CallCardView ui = (CallCardView) getUi();
        CallSession info = callInfo;
        // A missing view, a missing session or a non-active state clears the duration and stops
        // the timer, so the timer ends itself instead of relying on a separate cancel.
        if (ui == null || info == null || info.getState() != CallState.active) {
            if (ui != null) {
                ui.showCallDuration(null);
            }

            mCallTimer.cancel();
        } else {
            // getLastActiveTime must share the elapsedRealtime clock. For example, 125000 ms since
            // the call became active gives 125 s, which formatElapsedTime renders as "02:05".
            long callStart = info.getLastActiveTime();
            long callDurationMsec = SystemClock.elapsedRealtime() - callStart;

            String callDuration = DateUtils.formatElapsedTime(callDurationMsec / 1000L);

            ui.showCallDuration(callDuration);
            if (callInfo != null) {
                // Double calls and calls with at least one connected member store the duration as
                // the display name. A call with no connected members instead shows the title built
                // from the current user's name.
                if (callInfo.isDouble()) {
                    callInfo.setDisplayName(callDuration);
                } else if (callInfo.countConnectedMembers() > 0) {
                    callInfo.setDisplayName(callDuration);
                } else {
                    ui.showStatus(true, mContext.getResources().getString(R.string.voice_call_title,
                            AccountManager.getInstance().getCurrentUser().getDisplayName()));
                }
            }
        }
    }

    /**
     * 搜索对方双人通话信息
     *
     * @param callInfo 数据实体类
     * @param memberArg 当前通话缺失时使用的成员
     */
    void searchConfMemberInfo(CallSession callInfo, ConferenceMember memberArg) {
        LogUtil.voip(TAG, "startDoubleConfInfoSearch");
        // memberArg is used only when the stored session or its outgoing member is missing.
        // Otherwise the local member is chosen when the outgoing member is the current user, and
        // the outgoing member when it is someone else.
        ConferenceMember member = memberArg;
        if (this.callInfo != null && this.callInfo.getOutgoingMember() != null) {
            if (this.callInfo.getOutgoingMember().imid == AccountManager.getInstance().getCurrentImid()) {
                member = this.callInfo.getLocalMember();
            } else {
                member = this.callInfo.getOutgoingMember();
            }
        }

        // Requires an attached view, because getUi() is dereferenced directly to pass the avatar
        // view and image options.
        final ContactInfoCache cache = InCallPresenter.getInstance().getQueryHelper();
        cache.findDoubleConfInfo(member, ((CallCardView) getUi()).getAvatarView(), ((CallCardView) getUi()).getAvatarImageOptions(),
                true, new ContactsAsyncHelper.DoubleConfInfoCallback() {
            @Override
            public void onDoubleConfInfo(ContactInfoCache.ContactInfo info, boolean res) {
                // The lookup is asynchronous, so the view is read again and the result dropped if
                // it has been detached meanwhile.
                CallCardView ui = (CallCardView) getUi();
                if (ui == null) {
                    return;
                }
                ui.showName(true, info.displayName);
                ui.setManagerVisible(true);

                // Only a result flagged true is stored as the current contact in the shared cache.
                if (res) {
                    cache.setCurrentContact(info);
                }
            }
        });
    }

    /**
     * 加载呼叫信息
     *
     * @param callInfo 数据实体类
     */
    private void loadCallerInfo(CallSession callInfo) {
        // Passes no member, which is only safe because loadMemberInfo dereferences the member
        // solely when the state is incomingRinging, and this path runs while connecting.
        loadMemberInfo(callInfo, (ConferenceMember) null);
    }


    /**
     * memberInfo may be null only when the call is not incomingRinging: both the photo lookup and
     * the ringing branch of the conf-info callback read it. The view must be attached too, since
     * findMultiConfInfo below uses getUi() without a check.
     */
    private void loadMemberInfo(final CallSession callInfo, final ConferenceMember memberInfo) {
        final ContactInfoCache cache = InCallPresenter.getInstance().getQueryHelper();
        if (getUi() != null && callInfo.getState() == CallState.incomingRinging) {
            cache.findContactPhoto(memberInfo.imid, ((CallCardView) getUi()).getAvatarView(), ((CallCardView) getUi()).getAvatarImageOptions());
        }
        // Outgoing calls hide the manager entry until a later searchConfMemberInfo result shows it
        // again.
        if (getUi() != null && callInfo.getDirection() == CallDirection.outgoing) {
            ((CallCardView) getUi()).setManagerVisible(false);
        }

        // Refreshes details of all members against an empty exclusion list, but the result is
        // shown only while ringing, or after an incoming call ended while still awaiting join.
        cache.findConfMemberInfo(callInfo.getMembers(), Collections.emptyList(), new ContactsAsyncHelper.MemberRefreshCallback() {
            @Override
            public void onMembersRefreshed(List<ConferenceMember> members) {
                CallCardView ui = (CallCardView) getUi();
                if (ui == null) {
                    return;
                }
                if (callInfo.getState() == CallState.incomingRinging ||
                        (callInfo.getDirection() == CallDirection.incoming &&
                                isAwaitingJoin &&
                                callInfo.getState() == CallState.disconnected)) {
                    ui.showMembers(true, members);
                }
            }
        });
        // While ringing, the member's name and the waiting-join text are drawn once the conference
        // info arrives; a result flagged true is added to the cache.
        cache.findMultiConfInfo(callInfo, memberInfo, ((CallCardView) getUi()).getAvatarView(), ((CallCardView) getUi()).getAvatarImageOptions(), new ContactsAsyncHelper.MultiConfInfoCallback() {
            @Override
            public void onMultiConfInfo(ContactInfoCache.ConfCacheItem confInfo, boolean res) {
                CallCardView ui = (CallCardView) getUi();
                if (ui == null) {
                    return;
                }
                if (callInfo.getState() == CallState.incomingRinging) {
                    ui.showName(true, memberInfo.getDisplayName());
                    ui.showWaitingText(true, mContext.getString(R.string.voice_incoming_call_waiting_join_double));
                }
                if (res) {
                    cache.addCacheItem(confInfo);
                }
            }
        });
    }

    /**
     * View contract that the presenter drives; every call is made on whatever view getUi()
     * returns, after the cast from CallView.
     */
    public interface CallCardView extends CallView {
        void showDurationEnded();
        void showSpeaking(boolean first, CallSession.CallDirection callDirection);
        void showHint(String hint, String detail);
        /**
         * The flag controls visibility and content gives the text; several callers pass null or an
         * empty string to clear it.
         */
        void showStatus(boolean visible, String content);
        void setInviteVisible(boolean visible);
        void setHintVisible(boolean visible);
        void setMicOn(boolean show);
        void setManagerVisible(boolean isManagerVisible);
        void setForwardPstnVisible(boolean visible);
        void setCallTimeVisible(boolean visible);
        void setDoubleControlsVisible(boolean visible);
        void showSubStatus(boolean visible, String content);
        void showMembers(boolean visible, List<ConferenceMember> members);
        SimpleDraweeView getAvatarView();
        com.facebook.imagepipeline.common.ResizeOptions getAvatarImageOptions();
        void showName(boolean visible, String content);
        void showConnectedLayout();
        /**
         * Receives one character per tick from the digit playback task.
         */
        void showDialDigit(char i);
        void showWaitingText(boolean visible, String content);
        void showVolume(int volume);
        /**
         * A null duration clears the display; updateCallTime passes null when it stops the timer.
         */
        void showCallDuration(String duration);
    }

    @Override
    public void onMuteAllChanged(boolean isDesktopOnline) {
        CallCardView ui = (CallCardView) getUi();
        if (ui != null) {
            if (!isDesktopOnline) {
                LogUtil.voip(TAG, "桌面端在线");
                if (InCallPresenter.getInstance().canRedirectDoublePstn()) {
                    ui.setForwardPstnVisible(true);
                }
            } else {
                LogUtil.voip(TAG, "桌面端不在线，自动转pstn");
                ui.setForwardPstnVisible(false);
                forwardToPstn(5);
            }
        }
    }

    @Override
    public void onAllReady() {
        CallCardView ui = (CallCardView) getUi();
        if (ui != null) {
            CallSession info = InCallPresenter.getInstance().getCall();
            if (info.isMultiParty() && info.getState() == CallState.connected && info.getDirection() == CallDirection.outgoing) {
                ui.showSubStatus(true, mContext.getResources().getString(R.string.double_calling_show));
                ui.showWaitingText(false, null);
                searchConfMemberInfo(info, info.getOutgoingMember());
            }
        }
    }

    @Override
    public void onStop() {
        CallCardView ui = (CallCardView) getUi();
        if (ui != null) {
            ui.showSubStatus(true, mContext.getResources().getString(R.string.double_call_please_wait));
        }
    }

    @Subscribe
    public void updateEmpoyeeName(GetEmployeeEvent event) {
        CallSession info = InCallPresenter.getInstance().getCall();
        if (event != null && info != null && info.isMultiParty() && info.getOutgoingMember() != null) {
            searchConfMemberInfo(info, info.getOutgoingMember());
        }
    }

    /**
     * 处理音量变化事件，回调给UI界面
     *
     * @param volume 音量值
     */
    @Override
    public void onAudioMode(int volume) {
        // Volume changes are forwarded straight to the view and dropped when none is attached.
        if (getUi() != null) {
            ((CallCardView) getUi()).showVolume(volume);
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the presenter alive. Runnables
     * posted with postDelayed run as message callbacks and never reach handleMessage.
     */
    static class CallCardHandler extends Handler {
        private final WeakReference<CallCardCorpPresenter> viewRef;

        CallCardHandler(CallCardCorpPresenter view) {

            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CallCardCorpPresenter presenter = viewRef.get();
            // The presenter may already have been collected when a queued message arrives; such
            // messages are ignored.
            if (presenter == null) {
                return;
            }
            switch (msg.what) {
                // This message refreshes the name card of a multi-party call from the
                // InCallPresenter session; other calls, or no call, are ignored.
                case 36886: {
                    CallSession info = InCallPresenter.getInstance().getCall();
                    if (info == null || !info.isMultiParty()) {
                        return;
                    }
                    presenter.searchConfMemberInfo(info, info.getOutgoingMember());
                    break;
                }
                default:
                    break;
            }
        }
    }

}
