/*
 * Connects one call session to the speech SDK voice module. Call-state changes initialize, start
 * or stop the module. Audio-route, mute and DTMF requests go to it, its call-control methods are
 * wrapped, and its media callbacks are relayed to a VoiceCallback. The sdkInitialized and
 * sdkStarted flags are shared by onStateChange, initVoiceModule, startVoice and resetVoiceState,
 * and they guard repeated init, start and stop calls. setVoiceCallback must come before any state
 * that reaches startVoice, because startVoice calls the callback without a null check, while the
 * SDK relays do check it.
 */
package com.baidu.hi.voice.call;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.tts.TtsManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.SdkBridge;
import com.baidu.hi.voice.utils.VoiceConfig;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.speech.spil.sdk.comm.CallStrategyType;
import com.baidu.speech.spil.sdk.comm.CalleeStrategyInfo;
import com.baidu.speech.spil.sdk.comm.SpilVoiceModule;
import com.baidu.speech.spil.sdk.comm.UserInfo;

import java.util.List;

/**
 * One instance takes call-state, headset, network and config events, and also the module callbacks
 * registered in the constructor.
 */
public class VoiceController implements ConferenceListeners.CallStateListener, VoiceDaemonListeners.VoiceCallListener, VoiceDaemonListeners.ServiceStateListener, VoiceDaemonListeners.SdkListener, SdkBridge
        , VoiceConfig.ConfigListener, SpilVoiceModule.VoiceModuleListener {
    private final Context mContext;
    /**
     * Session whose state, relay id, cid and call report are read here and written on SDK errors.
     */
    private final CallSession callInfo;
    /**
     * Module owned by this controller, created in the constructor with this object as its
     * listener.
     */
    private final SpilVoiceModule voiceModule;
    private VoiceCallback callback;
    /**
     * Starts at 0 and is updated only during an active call.
     */
    private int networkType;
    /**
     * Set after any init attempt, even a failed one, and cleared on disconnect or by
     * resetVoiceState.
     */
    private boolean sdkInitialized = false;
    /**
     * True only after voiceModule.start returned 0, and cleared when the module is stopped.
     */
    private boolean sdkStarted = false;
    /**
     * Last state handled; it is null at first, so the first notification always passes the change
     * check.
     */
    private CallSession.CallState lastState = null;

    public VoiceController(Context context, CallSession callSession) {
        mContext = context;
        callInfo = callSession;
        voiceModule = new SpilVoiceModule(mContext);
        // Registering this object routes the module's media, network and speaker callbacks to the
        // relay methods at the end of the class.
        voiceModule.setVoiceModuleListener(this);
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onStateChange(CallSession callSession) {
        LogUtil.voip("VoiceController", "onStateChange: " + callSession.getState());
        final CallSession.CallState newState = callSession.getState();
        // A repeated notification of the same state is ignored, except networkProbing, which is
        // handled every time; the init flags keep a repeat from re-initializing the module.
        if (newState != lastState || newState == CallSession.CallState.networkProbing) {
            lastState = newState;
            if (newState == CallSession.CallState.networkProbing) {
                this.initVoiceModule();
            } else if (newState == CallSession.CallState.connected) {
                this.initVoiceModule();
                final CallHandler callHandler = InCallPresenter.getInstance().getCallHandler();
                // Picks the route from connected hardware: 8 when a Bluetooth headset is reported,
                // else 1 for a wired headset, else 2. On connected the speaker flag is forced
                // false, while ringing and joining keep the saved speaker choice.
                callHandler.onAudioMode(
                        (ToastUtil.isBluetoothHeadsetConnected()) ? 8 : ((ToastUtil.isWiredHeadsetConnected(mContext)) ? 1 : 2), false);
            } else if (newState == CallSession.CallState.incomingRinging || newState == CallSession.CallState.joining) {
                this.initVoiceModule();
                final CallHandler callHandler = InCallPresenter.getInstance().getCallHandler();
                callHandler.onAudioMode(
                        (ToastUtil.isBluetoothHeadsetConnected()) ? 8 : ((ToastUtil.isWiredHeadsetConnected(mContext)) ? 1 : 2),
                        VoiceConfig.getInstance().isSpeakerOn());
            }
            // This chain is separate from the one above, so connected first applies the hardware
            // route and then starts voice here; true is passed only for redirectedPstn.
            if (newState == CallSession.CallState.redirectedPstn
                    || newState == CallSession.CallState.connected
                    || newState == CallSession.CallState.active) {
                LogUtil.voip("VoiceController", "isVoiceStart: " + true);
                this.initVoiceModule();
                this.startVoice(newState == CallSession.CallState.redirectedPstn);
            } else if (newState == CallSession.CallState.disconnected) {
                // The module is stopped only if it actually started and the session is not in the
                // upgrade case; sdkInitialized is cleared either way, so the next call runs init
                // again.
                if (sdkStarted && !callInfo.isUpgradeAvailable()) {
                    voiceModule.stop();
                    sdkStarted = false;
                }
                if (sdkInitialized) {
                    sdkInitialized = false;
                }
            }

        }


    }

    private void initVoiceModule() {
        LogUtil.voip("VoiceController", "initVoiceModule");
        // Init runs when the module is not started, or in the upgrade case even while started, and
        // at most once until the flag is cleared.
        if (!sdkStarted || callInfo.isUpgradeAvailable()) {
            if (!sdkInitialized) {
                final int ret = voiceModule.initVoiceModule();
                // A non-zero return marks a local error with end type 15 and the SDK code on the
                // call report, then shows a toast. The call is ended only if a cid has been
                // assigned.
                if (ret != 0
                        && callInfo != null) {
                    callInfo.setLocalError(true);
                    callInfo.getCallReport().setEndType(15);
                    callInfo.getCallReport().setErrorCode(ret);
                    callInfo.getCallReport().setErrorMessage("sdk init error");
                    ToastUtil.showToast(R.string.voip_sdk_init_error);
                    if (callInfo.getCid() != 0) {
                        InCallPresenter.getInstance().endCall(
                                1,
                                false,
                                false);
                    }
                }
            }
            // Set even after a failed init, so a failed init is not retried until disconnect or
            // resetVoiceState clears the flag.
            sdkInitialized = true;
        }
    }

    private void startVoice(boolean redirectPstn) {
        LogUtil.voip("VoiceController", "start");
        final CallHandler callHandler = InCallPresenter.getInstance().getCallHandler();
        // Reapplies the saved audio mode and speaker choice before starting and then tells the
        // callback voice started, whether or not the module start below succeeds.
        callHandler.onAudioMode(
                VoiceConfig.getInstance().getAudioMode(),
                VoiceConfig.getInstance().isSpeakerOn());
        callback.onVoiceStarted(true);
        // Starting needs a relay id. With relay id 0, or in the upgrade case, the module is not
        // started and sdkStarted keeps its value; the current sdkStarted value is passed to start.
        if (callInfo.getRelayId() != 0 && !callInfo.isUpgradeAvailable()) {
            final int ret = voiceModule.start(sdkStarted, callInfo.getRelayId(), redirectPstn);
            // Same error path as in initVoiceModule with a different message. Success sets
            // sdkStarted, which enables sendDTMF and the later stop.
            if (ret != 0) {
                callInfo.setLocalError(true);
                callInfo.getCallReport().setEndType(15);
                callInfo.getCallReport().setErrorCode(ret);
                callInfo.getCallReport().setErrorMessage("sdk start error");
                ToastUtil.showToast(R.string.voip_sdk_init_error);
                if (callInfo.getCid() != 0) {
                    InCallPresenter.getInstance().endCall(1, false, false);
                }
            } else {
                sdkStarted = true;
            }
        }
    }


    public void sendDTMF(char dtmf) {
        LogUtil.voip("VoiceController", "sendDTMF::" + dtmf);
        // Tones go out only after the module started, or in the upgrade case; otherwise the digit
        // is dropped without notice.
        if (sdkStarted || callInfo.isUpgradeAvailable()) {
            voiceModule.sendDTMF(dtmf);
        }
    }

    @Override
    public void onAudioMode(int mode) {
        LogUtil.voip("VoiceController", "onAudioMode: " + mode);
        if (callInfo != null) {
            // Speaker changes reach the module only in an established state. Mode 4 gives
            // setSpeakerOn true and sdkAudioSpeakerOut(1); mode 2 gives false and 0. The
            // speaker-out call is skipped while the state is connected.
            if (CallSession.CallState.isEstablished(callInfo.getState())) {
                voiceModule.setSpeakerOn(callInfo, mode == 4);
                LogUtil.voip("VoiceController", "setSpeakerOutModeAudioTerm: " + (mode == 4));
                if (callInfo.getState() != CallSession.CallState.connected) {
                    LogUtil.voip("VoiceController", "onAudioMode::sdkAudioSpeakerOut");
                    voiceModule.sdkAudioSpeakerOut(mode == 4 ? 1 : 0);
                }
            }
        }
    }

    @Override
    public void onHeadsetPlug(boolean headpluged) {
        LogUtil.voip("VoiceController", "onHeadsetPlug: " + headpluged);
        if (callInfo != null) {
            final CallHandler callHandler = InCallPresenter.getInstance().getCallHandler();
            // A plugged wired headset selects route 1. Unplugging falls back to route 2, and a
            // toast is shown if the saved mode was 1 before the switch, except while an incoming
            // call rings.
            if (headpluged) {
                callHandler.onAudioMode(
                        1,
                        VoiceConfig.getInstance().isSpeakerOn());
            } else {
                final boolean isOldStateBluetooth = VoiceConfig.getInstance().getAudioMode() == 1;
                callHandler.onAudioMode(
                        2,
                        VoiceConfig.getInstance().isSpeakerOn());
                if (isOldStateBluetooth
                        && callInfo.getState() != CallSession.CallState.incomingRinging) {
                    ToastUtil.showToast(R.string.bluetooth_disconnect);
                }
            }
        }
    }

    @Override
    public void onBluetoothPlug(boolean pluged) {
        LogUtil.voip("VoiceController", "onBluetoothPlug: " + pluged);
        if (callInfo != null) {
            final CallHandler callHandler = InCallPresenter.getInstance().getCallHandler();
            if (pluged) {
                callHandler.onAudioMode(
                        8,
                        VoiceConfig.getInstance().isSpeakerOn());
            } else {
                // The old mode is read before routing to 2, so the toast shows only if route 8 was
                // active and the call is not ringing.
                final boolean isOldStateBluetooth = VoiceConfig.getInstance().getAudioMode() == 8;
                callHandler.onAudioMode(
                        2,
                        VoiceConfig.getInstance().isSpeakerOn());
                if (isOldStateBluetooth
                        && callInfo.getState() != CallSession.CallState.incomingRinging) {
                    ToastUtil.showToast(R.string.bluetooth_disconnect);
                }
            }
        }
    }

    @Override
    public void onMuteChanged(boolean requestByMe, @ConferenceMember.MuteType int muteState) {
        LogUtil.voip("VoiceController", "onMuteChanged: " + muteState);
        if (callInfo != null && CallSession.CallState.isEstablished(callInfo.getState())) {
            // Mute is sent only after init. While TTS plays, only a mute passes, never an unmute.
            // In the connected state the SDK is not called at all.
            if (sdkInitialized
                    && (!VoiceController.this.isTtsPlaying() || ConferenceMember.isMuted(muteState))) {
                if (callInfo.getState() != CallSession.CallState.connected) {
                    voiceModule.sdkSetAudioMute(ConferenceMember
                            .isMuted(muteState) ? 1 : 0);
                }
            }
        }
    }

    @Override
    public void onNetworkTypeChanged(int networkInfoType) {
        LogUtil.voip("VoiceController", "onNetworkTypeChanged: " + networkInfoType);
        // A new type is stored only during an active call; changes in other states leave the old
        // value in place.
        if (this.networkType != networkInfoType
                && callInfo.getState() == CallSession.CallState.active) {
            this.networkType = networkInfoType;
        }
    }

    public void setVoiceCallback(VoiceCallback callback) {
        this.callback = callback;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void resetVoiceState() {
        // Restores the audio route unless TTS is playing and always clears the SDK mute. It then
        // stops and clears the flags as on disconnect, so a later state change can init and start
        // again.
        if (!isTtsPlaying()) {
            VoiceUtils.restoreAudioRoute(callInfo);
        }
        voiceModule.sdkSetAudioMute(0);
        if (sdkStarted && !callInfo.isUpgradeAvailable()) {
            voiceModule.stop();
            sdkStarted = false;
        }
        if (sdkInitialized) {
            sdkInitialized = false;
        }
    }

    private boolean isTtsPlaying() {
        return TtsManager.getInstance()
                .isPlaying();
    }




    /**
     * Static pass-throughs to the SDK's account and lifecycle functions; they need no instance and
     * return the SDK's result code unchanged.
     */
    public static int sdkRegiste() {
        return SpilVoiceModule.sdkRegiste();
    }

    public static int sdkUnRegiste() {
        return SpilVoiceModule.sdkUnRegiste();
    }

    public static int sdkUpdateAccount() {
        return SpilVoiceModule.sdkUpdateAccount();
    }

    public static int sdkCreate() {
        return SpilVoiceModule.sdkCreate();
    }

    public static String sdkGetVersion() {
        return SpilVoiceModule.sdkGetVersion();
    }

    @Override
    public int getSdkStatus() {
        LogUtil.voip("VoiceController", "sdkMakeCall" + callInfo.getState().toString());
        // Places a call through sdkMakeCall and returns its code. It builds one UserInfo and one
        // strategy entry per active member at the same index, so both arrays have the member count
        // as length.
        List<ConferenceMember> localVoipConferenceMembers = callInfo.getActiveMembers();
        UserInfo[] userInfoArray = new UserInfo[localVoipConferenceMembers.size()];
        CalleeStrategyInfo[] calleeInfoArray = new CalleeStrategyInfo[localVoipConferenceMembers.size()];
        for (int i = 0; i < userInfoArray.length; i++) {
            ConferenceMember member = localVoipConferenceMembers.get(i);
            String userName = String.valueOf(member.imid);
            // A member without a phone number, as judged by StringUtils2.isNotEmpty, is sent with
            // an empty string instead.
            String userPhoneNum = StringUtils2.isNotEmpty(member.phoneNumber)
                    ? member.phoneNumber : "";
            userInfoArray[i] = new UserInfo(userName, userPhoneNum);
            LogUtil.voip("VoiceController", "sdkMakeCall:userName" + userName + "userPhoneNum" + userPhoneNum);

            // Members with phoneType -1 get the three-entry strategy list and any other type gets
            // the single-entry one; the count passed always equals the array length.
            if (member.phoneType == -1) {
                CallStrategyType[] callStrategyTypeArray = new CallStrategyType[]{
                        new CallStrategyType(0, 0),
                        new CallStrategyType(1, 0),
                        new CallStrategyType(2, 0)};
                calleeInfoArray[i] = new CalleeStrategyInfo(callStrategyTypeArray, callStrategyTypeArray.length);
            } else {
                CallStrategyType[] callStrategyTypeArray = new CallStrategyType[]{
                        new CallStrategyType(3, 0)};
                calleeInfoArray[i] = new CalleeStrategyInfo(callStrategyTypeArray, callStrategyTypeArray.length);
            }

        }
        // Uses the session's cid and debug info, and the last argument is always 1.
        return voiceModule.sdkMakeCall(callInfo.getCid(), callInfo.getDebugInfo(), userInfoArray, calleeInfoArray, 1);
    }

    /**
     * This and the call-control methods after it only log their arguments and forward them to the
     * module. They return its code without checking it or the init flags.
     */
    @Override
    public int sdkCancelCall(int callIndex, String msgContext) {
        LogUtil.voip("VoiceController", "sdkCancelCall:: callIndex: " + callIndex + " msgContext: " + msgContext);
        return voiceModule.sdkCancelCall(callIndex, msgContext);
    }

    @Override
    public int sdkAcceptCall(int callIndex, String msgContext,int mediaType) {
        LogUtil.voip("VoiceController", "sdkAcceptCall:: callIndex: " + callIndex + " msgContext: " + msgContext+" mediaFlag: " + mediaType);
        return voiceModule.sdkAcceptCall(callIndex, msgContext,mediaType);
    }

    @Override
    public int sdkRejectCall(int callIndex, String msgContext) {
        LogUtil.voip("VoiceController", "sdkRejectCall:: callIndex: " + callIndex + " msgContext: " + msgContext);
        return voiceModule.sdkRejectCall(callIndex, msgContext);
    }

    @Override
    public int sdkHangupCall(int callIndex, String msgContext) {
        LogUtil.voip("VoiceController", "sdkHangupCall:: callIndex: " + callIndex + " msgContext: " + msgContext);
        return voiceModule.sdkHangupCall(callIndex, msgContext);
    }

    @Override
    public int sdkAddParty(int callIndex, String msgContext, UserInfo[] calleeInfoArray, CalleeStrategyInfo[] calleeStrategyArray, int calleeMediaType) {
        LogUtil.voip("VoiceController", "sdkAddParty:: callIndex: " + callIndex + " msgContext: " + msgContext + " calleeInfoArray.size:" +
                calleeInfoArray.length + " calleeStrategyArray.size:" + calleeStrategyArray.length+" mediaFlag: " + calleeMediaType );
        return voiceModule.sdkAddParty(callIndex, msgContext, calleeInfoArray, calleeStrategyArray, calleeMediaType);
    }

    @Override
    public int sdkKickParty(int callIndex, String msgContext, UserInfo[] calleeInfoArray) {
        LogUtil.voip("VoiceController", "sdkKickParty:: callIndex: " + callIndex + " msgContext: " + msgContext + " calleeInfoArray.size:" + calleeInfoArray.length);
        return voiceModule.sdkKickParty(callIndex, msgContext, calleeInfoArray);
    }

    @Override
    public int sdkJoinConf(long roomId, String msgContext) {
        LogUtil.voip("VoiceController", "sdkJoinConf:: roomId:" + roomId + " msgContext: " + msgContext);
        return voiceModule.sdkJoinConf(roomId, msgContext);
    }

    @Override
    public int sdkReleaseConf(int callIndex, String msgContext) {
        LogUtil.voip("VoiceController", "sdkReleaseConf:: callIndex:" + callIndex + " msgContext: " + msgContext);
        return voiceModule.sdkReleaseConf(callIndex, msgContext);
    }

    /**
     * 以下方法为sdk回调
     */
    @Override
    public void onAudioMediaState(int state, int flags) {
        // Each SDK callback is relayed only if a VoiceCallback is set; without one the event is
        // logged and dropped.
        LogUtil.voip("VoiceController", "onAudioMediaState mediaEventType:" + state + " value:" + flags);
        if (callback != null) {
            callback.onAudioMediaState(state, flags);
        }
    }

    @Override
    public void onNetworkStatusChanged(int stauts) {
        LogUtil.voip("VoiceController", "onNetworkStatusChanged");
        if (callback != null) {
            callback.onNetworkStatusChanged(stauts);
        }
    }

    @Override
    public void onActiveSpeakerChanged(String[] speakers) {
        LogUtil.voip("VoiceController", "onSpeakerChanged");
        if (callback != null) {
            callback.onActiveSpeakerChanged(speakers);
        }
    }

    /**
     * onVoiceStarted comes from startVoice, and the other three methods pass on the SDK callbacks
     * above with the same arguments.
     */
    public interface VoiceCallback {
        void onVoiceStarted(boolean isStarted);

        void onAudioMediaState(int state, int flags);

        void onNetworkStatusChanged(int status);

        void onActiveSpeakerChanged(String[] speakers);
    }


}
