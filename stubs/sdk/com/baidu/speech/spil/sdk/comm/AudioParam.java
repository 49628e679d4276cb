// Stand-in for the VoIP SDK's audio engine parameters (libspeechSpilVoip_app), which cannot be had:
// what SpeechSpilVoip.sdkStartAudioEngineByRelayid is started with.
package com.baidu.speech.spil.sdk.comm;

public class AudioParam {
    public long relayId;
    public boolean pstn;

    public AudioParam(long relayId, boolean pstn) {
        this.relayId = relayId;
        this.pstn = pstn;
    }
}
