package com.baidu.hi.voice.utils;

import android.content.Context;
import android.media.AudioManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.voice.call.VoiceController;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The audio set-up of the call in progress: the route (1 wired headset, 2 earpiece, 8 Bluetooth),
 * whether the speaker is on (output device 4), the mute state and the media mode (4 video). It
 * applies route and mute to the AudioManager and tells its listeners.
 */
public class VoiceConfig {
    public interface ConfigListener {
        void onAudioMode(int mode);

        void onMuteChanged(boolean requestByMe, @ConferenceMember.MuteType int mute);
    }

    private static final VoiceConfig INSTANCE = new VoiceConfig();

    private final Set<ConfigListener> listeners = new CopyOnWriteArraySet<>();
    private VoiceController voiceController;
    private int audioMode = 2;
    private boolean speakerOn;
    private int mediaMode;
    @ConferenceMember.MuteType
    private int mute;

    public static VoiceConfig getInstance() {
        return INSTANCE;
    }

    private VoiceConfig() {
    }

    /** back to earpiece, speaker off, unmuted, audio only: the set-up a new call starts with */
    public void prepare() {
        audioMode = 2;
        speakerOn = false;
        mediaMode = 0;
        mute = 0;
    }

    public void setVoiceController(VoiceController controller) {
        if (voiceController != null) {
            listeners.remove(voiceController);
        }
        voiceController = controller;
        if (controller != null) {
            listeners.add(controller);
        }
    }

    public void removeVoiceController(VoiceController controller) {
        listeners.remove(controller);
        if (voiceController == controller) {
            voiceController = null;
        }
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param mode  4 turns the speaker on; any other mode is the route used with the speaker off
     * @param speaker whether the speaker stays on when a route is given
     */
    public void setAudioMode(int mode, boolean speaker) {
        if (mode == 4) {
            speakerOn = true;
        } else {
            audioMode = mode;
            speakerOn = speaker;
        }
        AudioManager am = audioManager();
        if (am != null) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(speakerOn);
            if (audioMode == 8 && !speakerOn) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } else if (am.isBluetoothScoOn()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        }
        for (ConfigListener listener : listeners) {
            listener.onAudioMode(getOutputDevice());
        }
    }

    public void setMute(boolean requestByMe, @ConferenceMember.MuteType int mute) {
        this.mute = mute;
        AudioManager am = audioManager();
        if (am != null) {
            am.setMicrophoneMute(ConferenceMember.isMuted(mute));
        }
        for (ConfigListener listener : listeners) {
            listener.onMuteChanged(requestByMe, mute);
        }
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public int getAudioMode() {
        return audioMode;
    }

    /** 4 while the speaker is on, otherwise the route */
    public int getOutputDevice() {
        return speakerOn ? 4 : audioMode;
    }

    /** whether a headset (wired or Bluetooth) carries the call */
    public boolean getRoutingState() {
        return audioMode == 1 || audioMode == 8;
    }

    public int getMediaMode() {
        return mediaMode;
    }

    public int getStreamType() {
        return audioMode == 8 ? 6 : AudioManager.STREAM_VOICE_CALL;
    }

    private static AudioManager audioManager() {
        Context context = HiApplication.context;
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
