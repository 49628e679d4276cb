package com.baidu.hi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.baidu.hi.activities.Guide;
import com.baidu.hi.activities.Login;
import com.baidu.hi.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start chain: the launcher opens Guide on a first run and Login on a later one (no account
 * saved), and Guide shows its pictures and its "use now" leads to Login (MainActivityTest opens
 * the main screen).
 */
@RunWith(HiTestRunner.class)
public class StartChainTest {

    /** The next screen the activity starts; the launcher and Guide decide on a worker thread. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void firstRunOpensGuide() throws Exception {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = nextStarted(splash);
        assertNotNull(next);
        assertEquals(Guide.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterRunOpensLogin() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
                .edit().putString("first_usever", "1.0").commit();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = nextStarted(splash);
        assertNotNull(next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void guideUseNowLeadsToLogin() throws Exception {
        Guide guide = Robolectric.buildActivity(Guide.class).setup().get();
        // The first page shows its picture: the guide GIF, decoded (48 px square).
        assertEquals(48, ((ImageView) guide.findViewById(R.id.image_view)).getDrawable().getIntrinsicWidth());
        guide.findViewById(R.id.btn_usernow).performClick();
        Intent next = nextStarted(guide);
        assertNotNull(next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("Guide", next.getStringExtra("login_from"));
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
                .getString("first_usever", null));
    }
}
