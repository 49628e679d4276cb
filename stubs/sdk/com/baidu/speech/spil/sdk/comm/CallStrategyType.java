// Stand-in for the VoIP SDK's call strategy value (libspeechSpilVoip_app), which cannot be had:
// how one callee is reached (the app passes types 0-2 for VoIP endpoints, 3 for a phone).
package com.baidu.speech.spil.sdk.comm;

public class CallStrategyType {
    public int type;
    public int delay;

    public CallStrategyType(int type, int delay) {
        this.type = type;
        this.delay = delay;
    }
}
