package com.baidu.hi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** The host-side stand-ins for native code: GIF decoding, Fresco's SoLoader, the VoIP engine. */
@RunWith(HiTestRunner.class)
public class HostTest {

    @Test
    public void gifResourceFailsLikeABadGif() {
        new GifImageView(RuntimeEnvironment.getApplication());
        try {
            new GifDrawable(RuntimeEnvironment.getApplication().getResources(), R.drawable.guide01);
            fail();
        } catch (IOException expected) {
            // no decoder here
        }
    }

    @Test
    public void frescoStarts() {
        Fresco.initialize(RuntimeEnvironment.getApplication());
        Fresco.shutDown();
    }

    @Test
    public void voipNativesAnswerZero() {
        assertEquals(0, SpeechSpilVoip.sdkStopAudioEngineByRelayid());
    }
}
