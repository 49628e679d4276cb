// Stand-in for the VoIP SDK's per-callee strategy list (libspeechSpilVoip_app), which cannot be had.
package com.baidu.speech.spil.sdk.comm;

public class CalleeStrategyInfo {
    public CallStrategyType[] strategies;
    public int count;

    public CalleeStrategyInfo(CallStrategyType[] strategies, int count) {
        this.strategies = strategies;
        this.count = count;
    }
}
