/*
 * Wraps a native VoIP library behind static native methods that create and register the SDK,
 * place, accept and end calls, manage conference parties, drive the audio engine, record and set
 * log levels. The public static on* methods take incoming events, log them and forward them to one
 * of two static listener slots. callCallback gets registration, incoming-call, call-state,
 * party-state and log events; mSpeechSpilVoipListener gets audio-media, network and active-speaker
 * events. Both slots are shared by every instance, and each forwarding method drops the event when
 * its slot is null. The ints passed through follow the codes in PhoneConstants.
 */
package com.baidu.speech.spil.sdk.comm;

import android.content.Context;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeechSpilVoip {
    public static final String TAG = "SpeechSpilVoip";
    /**
     * A public static field assigned directly, since it has no setter. It is the only target for
     * the registration, call, party and log events.
     */
    public static CallCallback callCallback;
    public static SpeechSpilVoipListener mSpeechSpilVoipListener;

    /**
     * This instance method writes a static field, so the listener is shared across all instances
     * and the last call wins. Passing null stops the media and speaker events from being
     * forwarded.
     */
    public void setSpeechSpilVoipListener(SpeechSpilVoipListener mSpeechSpilVoipListener) {
        SpeechSpilVoip.mSpeechSpilVoipListener = mSpeechSpilVoipListener;
    }
    /**
     * Each native method runs in the loaded library. audioRecordFile treats a return of 0 as
     * success, matching SPIL_API_SUCCESS_CODE.
     */
    public static native int sdkCreate(String deviceID, int deviceType, AccountInfo action, Context context);
    public static native int sdkRegiste();

    public static native int sdkUnRegiste();

    public static native int sdkUpdateAccount(AccountInfo action);

    public static native int sdkDestory();

    public static native String sdkGetVersion();

    public static native int sdkJoinConf(long roomID, String jsonInfo);

    public static native int sdkChangeSignalServerUrl(String signalServerUrl);

    public static native int sdkMakeCall(long roomID, String calleeListJson, UserInfo[] userInfoArray, CalleeStrategyInfo[] payloadArray, int callCount);

    public static native int sdkAcceptCall(int callIndex, String jsonInfo, int callType);
    
    public static native int sdkHangupCall(int callIndex, String jsonInfo);
    
    public static native int sdkRejectCall(int callIndex, String jsonInfo);
    
    public static native int sdkCancelCall(int callIndex, String jsonInfo);

     public static native int sdkSetAudioSpeakerOut(int useSpeaker);

     public static native int sdkSetAudioMute(int mute);

     public static native int sdkAudioRestoreDevice();

    public static native int sdkAudioSendDtmf(char digit);

     public static native int sdkAddParty(int callIndex, String jsonInfo, UserInfo[] userInfoArray, CalleeStrategyInfo[] payloadArray, int callCount);

    public static native int sdkReleaseConf(int callIndex, String jsonInfo);

     public static native int sdkKickParty(int callIndex, String jsonInfo, UserInfo[] userInfoArray);

     public static native int sdkStartAudioEngineByRelayid(AudioParam audioParam);
     public static native int sdkStopAudioEngineByRelayid();
    public static native void sdkSetLogLevel(int logLevel);
    public static native int sdkAudioRecordFile(int recordFlag, String pathName);

    static{
        try {
            // Catching UnsatisfiedLinkError lets class initialization finish even when the library
            // cannot be loaded. If the library is not loaded, a later call to any native method
            // throws UnsatisfiedLinkError at that call.
            System.loadLibrary("speechSpilVoip_app");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * 录制音频
     * @param recordFlag 录制标志
     * @param pathName   录制文件所在目录
     */
    public static void audioRecordFile(int recordFlag, String pathName){
        // Creates the target directory, with any missing parents, before its path goes to the
        // native recorder. The native call runs whether or not mkdirs succeeds.
        File file = new File(pathName);
        if(!file.exists()){
            file.mkdirs();
        }
        LogUtil.voip(TAG,"recordFlag:"+recordFlag+"pathName:"+pathName);
        int ret = sdkAudioRecordFile(recordFlag,pathName);
        // A non-zero return is only logged; this method returns void, so the caller gets no
        // failure signal.
        if(ret != 0){
            LogUtil.voip(TAG, "audioRecordFile :: SpeechSpilVoip SDK sdkAudioRecordFile() failed." + ret);
        }
    }

    /**
     * 当用户注册/注销时的回调。
     *
     * @param registerStatus 对应 RegisterState
     */
    public static void onRegistState(int registerStatus){
        LogUtil.voip(TAG,"onRegisterStatus : " + registerStatus);
        // Every callCallback forwarder follows this pattern: log first, then forward only when a
        // callback is set, so with no callback the event is only logged.
        if(callCallback !=null) callCallback.onRegistState(registerStatus);
    }

    /**
     * 当有呼叫呼入时的回调
     *
     * @param callIndex 指向呼叫index
     * @param roomID    对应的房间号
     * @param caller    指示主叫的标识
     */
    public static void onIncomingCall(int callIndex, long roomID, String caller) {
        LogUtil.voip(TAG,"onIncomingCall:"+callIndex+"   "+caller);
        if(callCallback !=null) callCallback.onIncomingCall(callIndex, roomID,caller);
    }

    /**
     * 呼叫状态更新
     *
     * @param callIndex  呼叫的索引编号
     * @param roomID     对应的房间号
     * @param callState  对应 CallState
     * @param resultCode 对应 CallStateReason 状态的原因
     */
    public static void onCallState(int callIndex, long roomID, int callState, int resultCode) {
        LogUtil.voip(TAG,"onCallState" + callIndex + " roomId:" + roomID +" callState:"+callState+" callStateReason:"+resultCode);
        if(callCallback !=null) callCallback.onCallState(callIndex, roomID, callState, resultCode);
    }

    /**
     * 某个呼叫终端的状态更新
     *
     * @param callIndex 呼叫的索引编号
     * @param roomID    对应的房间号
     * @param userName  对应呼叫终端的Name
     * @param queryCode 对应呼叫终端的状态
     */
    public static void onPartyState(int callIndex, long roomID, String userName, int queryCode) {
        LogUtil.voip(TAG,"onPartyState:: callIndex: "+callIndex + "roomId: " + roomID + "userName:" + userName + "callState:" + queryCode);
        if(callCallback !=null) callCallback.onPartyState(callIndex, roomID, userName, queryCode);
    }

    public static void onSpeakerChanged(int callIndex, long []userArray) {
    }

    public static void onNetworkStatusChanged(int networkStatus) {
        // Only logs. Network status reaches mSpeechSpilVoipListener through onAudioMediaState with
        // callback type 2 instead.
        LogUtil.e(TAG, "onNetworkStatusChanged : " + networkStatus);
    }

    public static void onAudioMediaState(int state, int result) {
        LogUtil.d(TAG, "onAudioMediaState:: mediaEventType: " + state+"value:"+result);
        if (mSpeechSpilVoipListener != null) {
            // Example: (2, 3) becomes onNetworkStatusChanged(3), NOTUSABLE. (1, 8) becomes
            // onAudioMediaState(1, 8), and getMediaStopErrorMsg maps 8 to the receive-timeout
            // message.
            if (state == PhoneConstants.AudioMediaCallbackType.SPIL_SDK_AUDIO_MEDIA_ON_NETWORK_STATUS_CHANGED_CB){
                mSpeechSpilVoipListener.onNetworkStatusChanged(result);
            } else {
                mSpeechSpilVoipListener.onAudioMediaState(state, result);
            }
        }
    }

    public static void onActiveSpeakerChanged(String[] speakerArray) {
        List<String> speakerList = new ArrayList<>();
        // Keeps only the entries StringUtils2.isNotEmpty accepts. For ["a", "", "b"], the listener
        // gets ["a", "b"], and the whole array is logged once for each rejected entry.
        for (String speaker : speakerArray) {
            if (StringUtils2.isNotEmpty(speaker)) {
                speakerList.add(speaker);
            } else {
                LogUtil.d(TAG, "onActiveSpeakerChanged:: speakerArray is empty. " + Arrays.toString(speakerArray));
            }
        }

        // When no entry survives the filter, including a zero-length array, the listener is not
        // called at all.
        if (speakerList.size() == 0) {
            LogUtil.d(TAG, "onActiveSpeakerChanged:: speakerList without empty string is null.");
        } else {
            if (mSpeechSpilVoipListener != null) {
                mSpeechSpilVoipListener.onActiveSpeakerChanged(speakerList.toArray(new String[0]));
            }
        }
    }
    public interface SpeechSpilVoipListener {
        void onAudioMediaState(int state, int reason);
        void onActiveSpeakerChanged(String[] speakerList);
        void onNetworkStatusChanged(int networkStatus);
    }


    /**
     * The TAG parameter shadows the static TAG field, so the native side's tag is what gets passed
     * on. Log lines go only to callCallback.
     */
    public static void onPrintLog(int level, String TAG, String msg){
        if(callCallback !=null) callCallback.onPrintLog(level, TAG, msg);
    }

    public interface CallCallback {
        void onRegistState(int registerStatus);

        void onIncomingCall(int callIndex, long roomId, String caller);

        void onCallState(int callIndex, long roomId, int callState, int callStateReason);

        void onPartyState(int callIndex,long roomId,String userName,int state);

        void onPrintLog(int level, String TAG, String msg);
    }
}
