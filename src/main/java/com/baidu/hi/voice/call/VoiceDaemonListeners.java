package com.baidu.hi.voice.call;

import com.baidu.hi.voice.entities.ConferenceMember;

/**
 * What VoiceDaemonService watches during a call and passes on: the network type, headset and
 * Bluetooth plugs, and the state of a phone (GSM) call beside the VoIP call.
 */
public interface VoiceDaemonListeners {

    interface ServiceStateListener {
        void onNetworkTypeChanged(int networkType);
    }

    interface SdkListener {
        void onHeadsetPlug(boolean plugged);

        void onBluetoothPlug(boolean plugged);
    }

    /** the microphone is taken while a phone call is off hook, and given back when it ends */
    interface VoiceCallListener {
        void onMuteChanged(boolean requestByMe, @ConferenceMember.MuteType int mute);
    }

    interface CallEventCallback {
        /** @param pstnState the TelephonyManager call state */
        void onSpeakerChanged(int pstnState);
    }
}
