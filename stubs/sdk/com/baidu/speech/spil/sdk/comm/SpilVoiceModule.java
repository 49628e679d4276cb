// Stand-in for the VoIP SDK's Java voice module (libspeechSpilVoip_app), which cannot be had. It
// hands every call on to the SDK's own JNI facade SpeechSpilVoip (its native library loads there)
// and passes SpeechSpilVoip's media events on to one VoiceModuleListener.
package com.baidu.speech.spil.sdk.comm;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

public class SpilVoiceModule implements SpeechSpilVoip.SpeechSpilVoipListener {
    private static Context context;
    private static boolean speakerOriginalState;
    private final SpeechSpilVoip voip = new SpeechSpilVoip();
    private VoiceModuleListener listener;

    public interface VoiceModuleListener {
        void onAudioMediaState(int state, int flags);

        void onNetworkStatusChanged(int status);

        void onActiveSpeakerChanged(String[] speakers);
    }

    public SpilVoiceModule(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public void setVoiceModuleListener(VoiceModuleListener listener) {
        this.listener = listener;
        voip.setSpeechSpilVoipListener(listener == null ? null : this);
    }

    public int initVoiceModule() {
        AudioManager am = audioManager();
        if (am != null) {
            speakerOriginalState = am.isSpeakerphoneOn();
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        return 0;
    }

    public int start(boolean started, long relayId, boolean redirectPstn) {
        if (started) {
            return 0;
        }
        return SpeechSpilVoip.sdkStartAudioEngineByRelayid(new AudioParam(relayId, redirectPstn));
    }

    public void stop() {
        sdkStopAudioEngineByRelayid();
    }

    public static int sdkStopAudioEngineByRelayid() {
        return SpeechSpilVoip.sdkStopAudioEngineByRelayid();
    }

    public static boolean getSpeakerOriginalState() {
        return speakerOriginalState;
    }

    public void sendDTMF(char digit) {
        SpeechSpilVoip.sdkAudioSendDtmf(digit);
    }

    public void setSpeakerOn(Object call, boolean on) {
        AudioManager am = audioManager();
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }

    public int sdkAudioSpeakerOut(int useSpeaker) {
        return SpeechSpilVoip.sdkSetAudioSpeakerOut(useSpeaker);
    }

    public int sdkSetAudioMute(int mute) {
        return SpeechSpilVoip.sdkSetAudioMute(mute);
    }

    public static int sdkCreate() {
        String deviceId = context == null ? "" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return SpeechSpilVoip.sdkCreate(deviceId, 0, new AccountInfo(), context);
    }

    public static int sdkRegiste() {
        return SpeechSpilVoip.sdkRegiste();
    }

    public static int sdkUnRegiste() {
        return SpeechSpilVoip.sdkUnRegiste();
    }

    public static int sdkUpdateAccount() {
        return SpeechSpilVoip.sdkUpdateAccount(new AccountInfo());
    }

    public static String sdkGetVersion() {
        return SpeechSpilVoip.sdkGetVersion();
    }

    public int sdkMakeCall(long roomId, String json, UserInfo[] users, CalleeStrategyInfo[] strategies, int count) {
        return SpeechSpilVoip.sdkMakeCall(roomId, json, users, strategies, count);
    }

    public int sdkCancelCall(int callIndex, String json) {
        return SpeechSpilVoip.sdkCancelCall(callIndex, json);
    }

    public int sdkAcceptCall(int callIndex, String json, int callType) {
        return SpeechSpilVoip.sdkAcceptCall(callIndex, json, callType);
    }

    public int sdkRejectCall(int callIndex, String json) {
        return SpeechSpilVoip.sdkRejectCall(callIndex, json);
    }

    public int sdkHangupCall(int callIndex, String json) {
        return SpeechSpilVoip.sdkHangupCall(callIndex, json);
    }

    public int sdkAddParty(int callIndex, String json, UserInfo[] users, CalleeStrategyInfo[] strategies, int count) {
        return SpeechSpilVoip.sdkAddParty(callIndex, json, users, strategies, count);
    }

    public int sdkKickParty(int callIndex, String json, UserInfo[] users) {
        return SpeechSpilVoip.sdkKickParty(callIndex, json, users);
    }

    public int sdkJoinConf(long roomId, String json) {
        return SpeechSpilVoip.sdkJoinConf(roomId, json);
    }

    public int sdkReleaseConf(int callIndex, String json) {
        return SpeechSpilVoip.sdkReleaseConf(callIndex, json);
    }

    @Override
    public void onAudioMediaState(int state, int reason) {
        if (listener != null) {
            listener.onAudioMediaState(state, reason);
        }
    }

    @Override
    public void onActiveSpeakerChanged(String[] speakers) {
        if (listener != null) {
            listener.onActiveSpeakerChanged(speakers);
        }
    }

    @Override
    public void onNetworkStatusChanged(int status) {
        if (listener != null) {
            listener.onNetworkStatusChanged(status);
        }
    }

    private static AudioManager audioManager() {
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
