package com.baidu.hi.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.beep.sdk.BeepSdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push verification shows its guide first, once; the guide's button goes on to the verification. */
@RunWith(HiTestRunner.class)
public class PushVerifyGuideTest {

    @Test
    public void theGuideComesFirstAndOnlyOnce() {
        BeepSdkService.getInstance().startVerify(HiApplication.context, 11129);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BeepPushVerifyGuideActivity.class.getName(), next.getComponent().getClassName());
        // Asked again while the guide is up: no second guide.
        BeepSdkService.getInstance().startVerify(HiApplication.context, 11129);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        BeepPushVerifyGuideActivity guide = Robolectric.buildActivity(BeepPushVerifyGuideActivity.class, next).setup().get();
        assertEquals(guide.getString(R.string.beep_gesture_verify_qr), ((TextView) guide.findViewById(R.id.info)).getText().toString());
        guide.findViewById(R.id.beep_push_verify).performClick();
        assertTrue(guide.isFinishing());
        // The guide has been shown: verifying goes straight on, now and later.
        BeepSdkService.getInstance().startVerify(HiApplication.context, 126);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
