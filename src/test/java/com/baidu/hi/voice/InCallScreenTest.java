package com.baidu.hi.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.view.InCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The call screen's own controls: a Peer (screen_bob) calls the app (screen_alice), the app opens
 * the call screen, where the call is answered or declined while it rings and hung up after.
 */
@RunWith(HiTestRunner.class)
public class InCallScreenTest {

    ImServer.Account alice;
    Peer peer;
    ActivityController<InCallActivity> screen;

    @Before
    public void setUp() throws Exception {
        ImServer.Account bob = Hosts.im().addAccount("screen_bob", "pb", "Bob");
        Hosts.im().addFriends(Hosts.im().addAccount("screen_alice", "pa", "Alice"), bob);
        alice = AppSession.login("screen_alice", "pa", "Alice");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        peer = new Peer("screen_bob", "pb");
    }

    @After
    public void tearDown() throws Exception {
        // a call the test left is ended and let go, as in VoiceCallTest
        if (call() != null && call().getState() != CallSession.CallState.disconnected) {
            InCallPresenter.getInstance().endCall(1, true, false);
            callIn(CallSession.CallState.disconnected);
        }
        if (call() != null) {
            InCallPresenter.getInstance().releaseCall();
            AppSession.waitFor(() -> call() == null);
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        peer.close();
        AppSession.logout();
    }

    static CallSession call() {
        return InCallPresenter.getInstance().getCall();
    }

    static boolean callIn(CallSession.CallState state) {
        return AppSession.waitFor(() -> call() != null && call().getState() == state);
    }

    /**
     * Bob calls; the call screen opens with the Intent InCallPresenter starts it with for the
     * ringing call (its context is the first test's application, so it is built as VoiceCallTest does).
     */
    InCallActivity bobCalls() throws Exception {
        assertEquals("200", peer.call(peer.packet("multimedia", "create").put("type", 1).put("id", alice.imid)).get("code"));
        assertTrue(callIn(CallSession.CallState.incomingRinging));
        screen = Robolectric.buildActivity(InCallActivity.class, new Intent(HiApplication.context, InCallActivity.class)).setup();
        InCallActivity inCall = screen.get();
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.in_call_answer).getVisibility());
        assertEquals(View.GONE, inCall.findViewById(R.id.in_call_hangup).getVisibility());
        return inCall;
    }

    /** Answer on the screen: bob hears alice join, both are in the talk. */
    InCallActivity answered() throws Exception {
        InCallActivity inCall = bobCalls();
        inCall.findViewById(R.id.in_call_answer).performClick();
        ImPacket joined = peer.readUntil("multimedia:join_notify");
        assertNotNull(joined);
        assertEquals(String.valueOf(alice.imid), joined.get("uid"));
        assertTrue(callIn(CallSession.CallState.active));
        AppSession.idle();
        return inCall;
    }

    @Test
    public void anIncomingCallAnsweredOnTheScreenGoesActiveForBoth() throws Exception {
        InCallActivity inCall = answered();
        assertEquals(View.GONE, inCall.findViewById(R.id.in_call_answer).getVisibility());
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.in_call_hangup).getVisibility());
    }

    @Test
    public void anIncomingCallDeclinedOnTheScreenEndsForTheCaller() throws Exception {
        InCallActivity inCall = bobCalls();
        inCall.findViewById(R.id.in_call_decline).performClick();
        ImPacket rejected = peer.readUntil("multimedia:reject_notify");
        assertNotNull(rejected);
        assertEquals(String.valueOf(alice.imid), rejected.get("uid"));
        assertTrue(AppSession.waitFor(() -> call() == null || call().getState() == CallSession.CallState.disconnected));
    }

    @Test
    public void hangUpOnTheScreenDuringTheCallEndsItForTheCaller() throws Exception {
        InCallActivity inCall = answered();
        inCall.findViewById(R.id.in_call_hangup).performClick();
        ImPacket left = peer.readUntil("multimedia:leave_notify");
        assertNotNull(left);
        assertEquals(String.valueOf(alice.imid), left.get("uid"));
        assertTrue(AppSession.waitFor(() -> call() == null || call().getState() == CallSession.CallState.disconnected));
    }
}
