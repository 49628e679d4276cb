package com.baidu.hi.shadows;

import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The VoIP engine is a native library this host lacks (its other natives answer 0): the tone
 * keys it is given to send are kept here, where a device would send them down the call.
 */
@Implements(SpeechSpilVoip.class)
public class ShadowSpeechSpilVoip {

    public static final StringBuilder dtmfSent = new StringBuilder();

    @Implementation
    protected static int sdkAudioSendDtmf(char digit) {
        dtmfSent.append(digit);
        return 0;
    }
}
