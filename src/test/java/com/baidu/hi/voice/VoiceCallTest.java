package com.baidu.hi.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.shadows.ShadowSpeechSpilVoip;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.chat.ChatPanelTest;
import com.baidu.hi.chat.ChatScreenTest;
import com.baidu.hi.chat.ShareTest;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.contacts.BlacklistTest;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.group.GroupJobsTest;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.voice.view.AddPhoneNumActivity;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivityTest;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceEngine;
import com.baidu.hi.voice.record.VoipRecordActivity;
import com.baidu.hi.voice.record.detail.VoipRecordDetailActivity;
import com.baidu.hi.voice.record.notification.VoipBarFragment;
import com.baidu.hi.voice.record.widget.CircleIndicator;
import com.baidu.hi.voice.view.InCallActivity;
import com.baidu.hi.voice.view.VoipTopicMemberChooseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Voice calls of the app (voice_alice) with Peers (voice_bob, voice_carol) over the IM stand-in's
 * multimedia commands: a call placed and answered, hung up, an incoming call (answered, declined or
 * hung up on the call screen), a third member added (and the conference screen's add member), a phone
 * call's keypad, two numbers dialled on the keypad of the call history's new call, the call history and its
 * bar of a conference left that goes on (its record's menu and member choice naming the members and its number), a
 * conference hung up while it rings (its members rung, one added too, shown being called), another member's conference answered
 * (its screen naming the members), the ongoing call's notification opening its screen and its Hang up ending the call. The media engine's natives answer 0
 * (HiTestRunner).
 */
@RunWith(HiTestRunner.class)
public class VoiceCallTest {

    ImServer.Account alice;
    ImServer.Account bob;
    ImServer.Account carol;
    Peer peer;
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        bob = Hosts.im().addAccount("voice_bob", "pb", "Bob");
        carol = Hosts.im().addAccount("voice_carol", "pc", "Carol");
        ImServer.Account me = Hosts.im().addAccount("voice_alice", "pa", "Alice");
        Hosts.im().addFriends(me, bob);
        Hosts.im().addFriends(me, carol);
        int logged = Hosts.im().log.size();
        alice = AppSession.login("voice_alice", "pa", "Alice");
        // the voice engine starts after the login's sync (once a process: alone, this class's first login starts it)
        assertTrue(AppSession.waitFor(() -> VoiceEngine.getInstance().isStarted()));
        // and asks for the calls going on: answered before a test's call starts, the answer lists none of them
        assertTrue(AppSession.waitFor(() -> Hosts.im().log.stream().skip(logged)
                .anyMatch(l -> l.startsWith("-> multimedia") && l.contains("method=query_usrconf"))));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        peer = new Peer("voice_bob", "pb");
    }

    @After
    public void tearDown() throws Exception {
        // a call the test left is ended and let go, as its user would
        if (call() != null && call().getState() != CallSession.CallState.disconnected) {
            InCallPresenter.getInstance().endCall(1, true, false);
            callIn(CallSession.CallState.disconnected);
        }
        if (call() != null) {
            InCallPresenter.getInstance().releaseCall();
            AppSession.waitFor(() -> call() == null);
        }
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // and the group profile opened as GroupJobsTest opens it
        ShareTest.closeOpened();
        peer.close();
        AppSession.logout();
        alice.corpId = 0;
        Hosts.apps().setCorp(null);
        Hosts.apps().remove("employees", "voice_");
        EappManager.getInstance().setCorpInfo(null);
    }


    /** Starts a screen as the app starts it; it is closed after the test. */
    <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The call screen, with the Intent InCallPresenter starts it with (its context is the first test's application). */
    InCallActivity callScreen() {
        return open(InCallActivity.class, new Intent(HiApplication.context, InCallActivity.class));
    }

    static CallSession call() {
        return InCallPresenter.getInstance().getCall();
    }

    static boolean callIn(CallSession.CallState state) {
        return AppSession.waitFor(() -> call() != null && call().getState() == state);
    }

    /** Bob's profile and its call button, the floating-notification hint passed: bob's client rings. */
    ImPacket callBobFromProfile() throws Exception {
        Intent intent = new Intent(HiApplication.context, FriendData.class).putExtra(FriendData.IMID_TAG, bob.imid);
        FriendData profile = open(FriendData.class, intent);
        profile.findViewById(R.id.voice_btn).performClick();
        AppSession.idle();
        // the choice shows none of the parts its style hides (the code's input and picture, "do not remind")
        for (int part : new int[]{R.id.dialog_edit, R.id.dialog_verifycode_edit, R.id.dialog_verifycode_img, R.id.not_remind}) {
            assertFalse(ShadowDialog.getLatestDialog().findViewById(part).isShown());
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_bt).performClick();
        AppSession.idle();
        return ring();
    }

    /** Bob called as the call item of his chat does it (the profile's button takes a tap a second). */
    ImPacket callBob() throws Exception {
        placeCallToBob();
        return ring();
    }

    void placeCallToBob() {
        open(FriendData.class, new Intent().putExtra(FriendData.IMID_TAG, bob.imid));
        InCallPresenter.getInstance().createDoubleCallByImid(bob.imid, 2);
        AppSession.idle();
    }

    ImPacket ring() throws Exception {
        ImPacket ring = peer.readUntil("multimedia:create_notify");
        assertNotNull(ring);
        return ring;
    }

    /** Bob takes the call. */
    void bobAnswers(ImPacket ring) throws Exception {
        assertEquals("200", peer.call(peer.packet("multimedia", "join").put("type", 1).put("id", alice.imid)
                .put("cid", ring.get("cid")).put("sid", ring.get("sid"))).get("code"));
        assertTrue(callIn(CallSession.CallState.active));
    }

    @Test
    public void callFromProfileRingsThePeerAndIsAnswered() throws Exception {
        ImPacket ring = callBobFromProfile();
        assertEquals(String.valueOf(alice.imid), ring.get("uid"));
        assertTrue(ring.body.contains("imid=\"" + bob.imid + "\""));
        assertTrue(callIn(CallSession.CallState.connected));

        InCallActivity inCall = callScreen();
        bobAnswers(ring);
        assertEquals(bob.imid, call().getMainMember().imid);
        android.widget.TextView callee = inCall.findViewById(R.id.call_card_display_name);
        assertTrue(AppSession.waitFor(() -> "Bob".equals(callee.getText().toString())));
    }

    /** The ongoing call's notification, posted while the call screen is not in front. */
    static Notification posted() {
        NotificationManager manager = (NotificationManager) HiApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        assertTrue(AppSession.waitFor(() -> (shown[0] = shadowOf(manager).getNotification(1001)) != null));
        return shown[0];
    }

    @Test
    public void hangUpFromTheNotificationEndsTheCallOnBothAndLogsIt() throws Exception {
        ImPacket ring = callBob();
        bobAnswers(ring);
        int before = MessageDBUtil.forCurrentUser().listMainMessages(bob.imid).size();

        // the notification shows its view: the name and a Hang up, which opens the call screen to end the call
        View shown = posted().contentView.apply(HiApplication.context, null);
        assertEquals("Bob", ((android.widget.TextView) shown.findViewById(R.id.custom_title)).getText().toString());
        android.widget.Button hangUp = shown.findViewById(R.id.custom_button);
        assertEquals("Hang up", hangUp.getText().toString());
        hangUp.performClick();
        InCallActivity inCall = open(InCallActivity.class, shadowOf((android.app.Application) HiApplication.context).getNextStartedActivity());
        ImPacket left = peer.readUntil("multimedia:leave_notify");
        assertNotNull(left);
        assertEquals(ring.get("cid"), left.get("cid"));
        assertTrue(AppSession.waitFor(() -> call() == null || call().getState() == CallSession.CallState.disconnected));
        NotificationManager manager = (NotificationManager) HiApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppSession.waitFor(() -> shadowOf(manager).getNotification(1001) == null));
        // the screen reads as after its own Hang up: the peer named, "You left the call", no other button
        android.widget.TextView name = inCall.findViewById(R.id.call_card_display_name);
        assertTrue(AppSession.waitFor(() -> "Bob".equals(name.getText().toString())));
        assertEquals("You left the call", ((android.widget.TextView) inCall.findViewById(R.id.call_card_title)).getText().toString());
        assertEquals(View.GONE, inCall.findViewById(R.id.call_card_transfer).getVisibility());
        assertEquals(View.GONE, inCall.findViewById(R.id.btnAddConfMember).getVisibility());
        assertTrue(AppSession.waitFor(() -> MessageDBUtil.forCurrentUser().listMainMessages(bob.imid).size() > before));
    }

    @Test
    public void theCallsNotificationOpensTheScreenAndTheCallGoesOn() throws Exception {
        bobAnswers(callBob());
        // the call screen not in front, the ongoing call's notification, which can't be swiped away; its tap
        Notification shown = posted();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        shown.contentIntent.send();
        InCallActivity inCall = open(InCallActivity.class, shadowOf((android.app.Application) HiApplication.context).getNextStartedActivity());
        AppSession.idle();
        assertEquals(CallSession.CallState.active, call().getState());
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.in_call_hangup).getVisibility());
    }

    /** Bob calls: the call screen opens on the ringing call, offering Answer and Decline. */
    InCallActivity bobCalls() throws Exception {
        assertEquals("200", peer.call(peer.packet("multimedia", "create").put("type", 1).put("id", alice.imid)).get("code"));
        assertTrue(callIn(CallSession.CallState.incomingRinging));
        InCallActivity inCall = callScreen();
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.in_call_answer).getVisibility());
        assertEquals(View.GONE, inCall.findViewById(R.id.in_call_hangup).getVisibility());
        return inCall;
    }

    /** Answer on the call screen: bob hears alice join, both are in the talk. */
    InCallActivity answeredOnTheScreen() throws Exception {
        InCallActivity inCall = bobCalls();
        inCall.findViewById(R.id.in_call_answer).performClick();
        bobHears("multimedia:join_notify");
        assertTrue(callIn(CallSession.CallState.active));
        // the screen shows the talk once the change of state reaches it (posted after the state is set)
        assertTrue(AppSession.waitFor(() -> inCall.findViewById(R.id.in_call_answer).getVisibility() == View.GONE));
        return inCall;
    }

    /** Bob's client gets the notify of alice's doing. */
    void bobHears(String key) throws Exception {
        ImPacket notify = peer.readUntil(key);
        assertNotNull(key, notify);
        assertEquals(String.valueOf(alice.imid), notify.get("uid"));
    }

    @Test
    public void incomingCallFromThePeerShowsTheIncomingScreen() throws Exception {
        InCallActivity incoming = bobCalls();
        assertEquals(bob.imid, call().getMainMember().imid);
        android.widget.TextView caller = incoming.findViewById(R.id.call_card_display_name);
        assertTrue(AppSession.waitFor(() -> "Bob".equals(caller.getText().toString())));
    }

    @Test
    public void anIncomingCallAnsweredOnTheScreenGoesActiveForBoth() throws Exception {
        InCallActivity inCall = answeredOnTheScreen();
        assertEquals(View.GONE, inCall.findViewById(R.id.in_call_answer).getVisibility());
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.in_call_hangup).getVisibility());
    }

    @Test
    public void anIncomingCallDeclinedOnTheScreenEndsForTheCaller() throws Exception {
        bobCalls().findViewById(R.id.in_call_decline).performClick();
        bobHears("multimedia:reject_notify");
        assertTrue(AppSession.waitFor(() -> call() == null || call().getState() == CallSession.CallState.disconnected));
    }

    @Test
    public void hangUpOnTheScreenDuringTheCallEndsItForTheCaller() throws Exception {
        answeredOnTheScreen().findViewById(R.id.in_call_hangup).performClick();
        bobHears("multimedia:leave_notify");
        assertTrue(AppSession.waitFor(() -> call() == null || call().getState() == CallSession.CallState.disconnected));
    }

    /** Alice's call with bob turned into a conference that carol (third) joins; gives carol's invite. */
    ImPacket conferenceWithCarol(Peer third) throws Exception {
        ImPacket ring = callBob();
        bobAnswers(ring);
        InCallActivity inCall = callScreen();
        AppSession.idle();
        inCall.findViewById(R.id.btnAddConfMember).performClick();
        Intent chooser = shadowOf(inCall).getNextStartedActivity();
        assertEquals("start_from_value_chat_voice_double", chooser.getStringExtra("start_from_key"));

        // what the chooser does with carol picked
        InCallPresenter.getInstance().convertDoubleToMultiCall(Collections.singletonList(carol.imid), null,
                Collections.<String>emptyList(), false);
        ImPacket invite = third.readUntil("multimedia:add_member_notify");
        assertNotNull(invite);
        assertEquals(ring.get("cid"), invite.get("cid"));
        assertEquals("2", invite.get("type"));
        assertTrue(AppSession.waitFor(() -> call().getConfType() == CallSession.ConfType.multi));

        assertEquals("200", third.call(third.packet("multimedia", "join").put("type", 0).put("id", 0)
                .put("cid", invite.get("cid")).put("sid", invite.get("sid"))).get("code"));
        long carolId = carol.imid;
        // carol, invited, is in the talk once she joins
        assertTrue(AppSession.waitFor(() -> call().getMembers().stream().anyMatch(m -> m.imid == carolId && m.isInCall())));
        return invite;
    }

    /** The texts shown under the view. */
    static void texts(View view, List<String> into) {
        if (view instanceof android.widget.TextView && view.isShown()) {
            into.add(((android.widget.TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Bob hangs up too: the conference ends. */
    void bobLeaves(ImPacket invite) throws Exception {
        peer.call(peer.packet("multimedia", "leave").put("type", 0).put("cid", invite.get("cid")).put("sid", invite.get("sid")));
    }

    @Test
    public void aThirdMemberAddedTurnsTheCallIntoAConference() throws Exception {
        try (Peer third = new Peer("voice_carol", "pc")) {
            ImPacket invite = conferenceWithCarol(third);
            assertEquals(CallSession.CallState.active, call().getState());
            // the conference screen's add member opens the chooser for more
            InCallActivity inCall = callScreen();
            AppSession.idle();
            inCall.findViewById(R.id.btnAddConfMember).performClick();
            Intent[] chooser = new Intent[1];
            assertTrue(AppSession.waitFor(() -> (chooser[0] = shadowOf(inCall).getNextStartedActivity()) != null));
            assertEquals("start_from_value_chat_voice_multi", chooser[0].getStringExtra("start_from_key"));
            InCallPresenter.getInstance().endCall(1, true, false);
            // bob leaves once alice has (leaving together, each counts the other in: carol's talk would go on alone)
            bobHears("multimedia:leave_notify");
            bobLeaves(invite);
        }
    }

    @Test
    public void theCallHistoryShowsAConferenceLeftThatGoesOn() throws Exception {
        deskPhoneCorpMember();
        try (Peer third = new Peer("voice_carol", "pc")) {
            ImPacket invite = conferenceWithCarol(third);
            // what the conference's add member does with a number picked: it is called
            InCallPresenter.getInstance().addMembers(Collections.<Long>emptyList(), new ArrayList<>(Collections.singletonList("13800000046")), false);
            assertTrue(AppSession.waitFor(() -> call().getMembers().stream().anyMatch(m -> "13800000046".equals(m.phoneNumber) && m.getStatus() == 1)));
            // alice hangs up, bob and carol talk on
            InCallPresenter.getInstance().endCall(1, true, false);
            assertTrue(AppSession.waitFor(() -> call() == null || call().getState() == CallSession.CallState.disconnected));

            VoipRecordActivity history = open(VoipRecordActivity.class,
                    MainActivityTest.meEntry(R.string.me_call_history, VoipRecordActivity.class));
            ViewGroup bar = null;
            for (android.support.v4.app.Fragment fragment : history.getSupportFragmentManager().getFragments()) {
                bar = fragment instanceof VoipBarFragment ? (ViewGroup) fragment.getView() : bar;
            }
            android.widget.TextView message = (android.widget.TextView) bar.getChildAt(0);
            assertTrue(AppSession.waitFor(() -> message.getVisibility() == View.VISIBLE));
            // its members, a page each conference
            message.performClick();
            assertEquals("Bob、Carol", message.getText().toString());
            ViewPager pager = (ViewPager) bar.getChildAt(1);
            CircleIndicator indicator = (CircleIndicator) bar.getChildAt(2);
            assertTrue(AppSession.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1
                    && indicator.getVisibility() == View.VISIBLE));
            // the records stay in sight below the members
            View records = history.findViewById(R.id.list);
            assertTrue(AppSession.waitFor(() -> pager.getHeight() > 0 && records.getHeight() > 0));
            // the record's menu names its members, me by my name
            RecyclerView list = (RecyclerView) records;
            assertTrue(AppSession.waitFor(() -> list.getChildCount() > 0));
            list.getChildAt(0).findViewById(R.id.layout_item).performClick();
            View grid = ShadowDialog.getLatestDialog().findViewById(R.id.layout_avatar);
            List<String> names = new ArrayList<>();
            texts(grid, names);
            assertTrue(names.toString(), names.contains("Alice") && names.contains("Bob") && names.contains("Carol")
                    && names.contains("13800000046"));
            // "Change members": the chooser's rows named
            ShadowDialog.getLatestDialog().findViewById(R.id.item_modify).performClick();
            VoipTopicMemberChooseActivity chooser = open(VoipTopicMemberChooseActivity.class,
                    MainActivityTest.next(history, VoipTopicMemberChooseActivity.class));
            ListView rows = chooser.findViewById(R.id.list_contacts);
            assertTrue(AppSession.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2));
            List<String> offered = new ArrayList<>();
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                Object row = rows.getAdapter().getItem(i);
                offered.add(row instanceof ContactsSelectSort ? ((ContactsSelectSort) row).getDisplayName() : "");
            }
            assertTrue(offered.toString(), offered.contains("Bob") && offered.contains("Carol") && offered.contains("13800000046"));
            bobLeaves(invite);
        }
    }

    @Test
    public void dtmfOnAPhoneCallReachesTheEngine() throws Exception {
        open(FriendData.class, new Intent().putExtra(FriendData.IMID_TAG, bob.imid));
        InCallPresenter.getInstance().startCallToPhone("13800000000", 0);
        assertTrue(callIn(CallSession.CallState.active));
        InCallActivity inCall = callScreen();
        AppSession.idle();

        assertEquals("13800000000", call().getMainMember().phoneNumber);
        inCall.findViewById(R.id.btn_dial_keyboard).performClick();
        ShadowSpeechSpilVoip.dtmfSent.setLength(0);
        for (int key : new int[]{R.id.dial_num_1, R.id.dial_num_star}) {
            inCall.findViewById(key).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals("1*", ((android.widget.TextView) inCall.findViewById(R.id.tv_input_num)).getText().toString());
        assertEquals("1*", ShadowSpeechSpilVoip.dtmfSent.toString());
    }

    /** Alice logged in again as a member of a corp that lets her dial numbers (her login names it), her card naming her desk phone. */
    void deskPhoneCorpMember() {
        Hosts.apps().setCorp("{\"corpId\":9,\"corpName\":\"voice_corp\",\"corpState\":1,\"permission\":{\"hiPhone\":true}}");
        Hosts.apps().add("employees", "{\"uid\":" + alice.imid + ",\"corpId\":9,\"name\":\"voice_Alice\","
                + "\"attrs\":\"[{\\\"name\\\":\\\"\u5ea7\u673a\\\",\\\"values\\\":[\\\"010-1\\\"]}]\"}");
        alice.corpId = 9;
        AppSession.logout();
        AppSession.login("voice_alice", "pa", "Alice");
        assertTrue(AppSession.waitFor(() -> EappManager.getInstance().isHiPhoneEnabled()
                && AccountManager.getInstance().getCurrentUser().getEmployee() != null));
    }

    @Test
    public void digitsDialledOnTheKeypadReachTheCall() throws Exception {
        deskPhoneCorpMember();

        // The call history's new call, its phone number entry, the keypad.
        VoipRecordActivity history = open(VoipRecordActivity.class,
                MainActivityTest.meEntry(R.string.me_call_history, VoipRecordActivity.class));
        history.findViewById(R.id.voip_new_call).performClick();
        ContactsSelect chooser = open(ContactsSelect.class, MainActivityTest.next(history, ContactsSelect.class));
        ListView entries = chooser.findViewById(R.id.list_contacts_group);
        int[] row = {-1};
        assertTrue(AppSession.waitFor(() -> {
            for (int i = 1; entries.getAdapter() != null && i < entries.getAdapter().getCount(); i++) {
                if (((ContactsSelectAll) entries.getAdapter().getItem(i)).getOrder() == 6) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }));
        entries.performItemClick(null, row[0], row[0]);
        AddPhoneNumActivity dial = open(AddPhoneNumActivity.class, MainActivityTest.next(chooser, AddPhoneNumActivity.class));
        AppSession.idle();
        // each key is on the screen, its label in it
        for (int[] key : new int[][]{{R.id.dial_num_1, R.id.tv_dial_num_1}, {R.id.dial_num_pound, R.id.tv_dial_num_pound}}) {
            Rect keyRect = new Rect(), label = new Rect();
            assertTrue(dial.findViewById(key[0]).getGlobalVisibleRect(keyRect) && dial.findViewById(key[1]).getGlobalVisibleRect(label)
                    && keyRect.contains(label));
        }
        for (int[] number : new int[][]{{R.id.dial_num_1, R.id.dial_num_3, R.id.dial_num_8, R.id.dial_num_0},
                {R.id.dial_num_1, R.id.dial_num_3, R.id.dial_num_8, R.id.dial_num_1}}) {
            for (int key : number) {
                dial.findViewById(key).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            }
            dial.findViewById(R.id.btn_call).performClick();
        }
        dial.findViewById(R.id.btn_contacts_select).performClick();
        BlacklistTest.clickItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list), null);

        // both numbers answer (a hang-up while they still ring can cross the answer and be dropped, the call left on)
        assertTrue(callIn(CallSession.CallState.active));
        // and the call's record names both
        RecyclerView list = history.findViewById(R.id.list);
        assertTrue(AppSession.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 720, 1280);
            return list.getChildCount() > 0 && "1380、1381".equals(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        }));
    }

    @Test
    public void theCallHistoryListsTheCallsMade() throws Exception {
        bobAnswers(callBob());
        open(InCallActivity.class, new Intent(HiApplication.context, InCallActivity.class).putExtra("notification_hangup", true));
        assertNotNull(peer.readUntil("multimedia:leave_notify"));

        VoipRecordActivity history = open(VoipRecordActivity.class,
                MainActivityTest.meEntry(R.string.me_call_history, VoipRecordActivity.class));
        RecyclerView list = history.findViewById(R.id.list);
        assertTrue(AppSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        android.widget.TextView name = list.getChildAt(0).findViewById(R.id.text_name);
        assertEquals("Bob", name.getText().toString());
        // its "more": the details, the call's row naming its status
        list.getChildAt(0).findViewById(R.id.image_more).performClick();
        VoipRecordDetailActivity detail = open(VoipRecordDetailActivity.class, MainActivityTest.next(history, VoipRecordDetailActivity.class));
        RecyclerView calls = detail.findViewById(R.id.list);
        assertTrue(AppSession.waitFor(() -> calls.getAdapter().getItemCount() > 0));
        calls.measure(0, 0);
        calls.layout(0, 0, 1080, 1920);
        android.widget.TextView status = calls.getChildAt(1).findViewById(R.id.text_time);
        assertTrue(status.getText().length() > 0);
    }

    /** Carol's group with alice and bob, her first login fetching it (a list fetched within ten minutes isn't asked
     * for again). */
    ImServer.Group carolsGroup() {
        ImServer.Group group = Hosts.im().addGroup("voice_group", carol, alice, bob);
        AppSession.logout();
        AppSession.login("voice_carol", "pc", "Carol");
        return group;
    }

    /** Carol's group chat's "+", its voice call, Alice and Bob picked, Done: both ring. */
    ImPacket carolsConferenceRings() throws Exception {
        Hosts.im().addFriends(carol, bob);
        // the group chat's "+", its voice call: the member choice
        Chat chat = ChatScreenTest.groupChatFromContacts(carolsGroup().gid).get();
        ChatPanelTest.operation(chat, "-5");
        AppSession.idle();
        VoipTopicMemberChooseActivity chooser = open(VoipTopicMemberChooseActivity.class,
                MainActivityTest.next(chat, VoipTopicMemberChooseActivity.class));
        ListView rows = chooser.findViewById(R.id.list_contacts);
        assertTrue(AppSession.waitFor(() -> rows.getAdapter().getCount() == 4 && rows.getChildCount() == 4));
        // Alice and Bob picked, Done: both ring
        for (int row = 1; row < 4; row++) {
            if (((ContactsSelectSort) rows.getAdapter().getItem(row)).getFriendId() != carol.imid) {
                rows.performItemClick(rows.getChildAt(row), row, row);
            }
        }
        chooser.findViewById(R.id.btn_contacts_select).performClick();
        assertTrue(callIn(CallSession.CallState.connected));
        return ring();
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void aConferenceHungUpWhileItRingsEndsAndTheNextCallGoesOn() throws Exception {
        ImPacket ring = carolsConferenceRings();
        // the conference screen names them while they ring; Hang up
        InCallActivity inCall = callScreen();
        List<String> names = new ArrayList<>();
        assertTrue(AppSession.waitFor(() -> {
            names.clear();
            texts(inCall.findViewById(R.id.gridview), names);
            return names.contains("Alice") && names.contains("Bob");
        }));
        inCall.findViewById(R.id.in_call_hangup).performClick();
        ImPacket cancel = peer.readUntil("multimedia:cancel_notify");
        assertNotNull(cancel);
        assertEquals(ring.get("cid"), cancel.get("cid"));
        assertTrue(AppSession.waitFor(() -> call() == null || call().getState() == CallSession.CallState.disconnected));
        // let go two seconds on (its screen closes; the voice thread may post its delayed release late), the next call goes on
        assertTrue(AppSession.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return call() == null;
        }));
        bobAnswers(callBob());
    }

    /** Waits until the conference grid's tiles (the words shown on each) include these. */
    static boolean tiles(InCallActivity inCall, String... wanted) {
        return AppSession.waitFor(() -> {
            List<String> tiles = new ArrayList<>();
            ViewGroup grid = inCall.findViewById(R.id.gridview);
            for (int i = 0; i < grid.getChildCount(); i++) {
                List<String> tile = new ArrayList<>();
                texts(grid.getChildAt(i), tile);
                tiles.add(tile.toString());
            }
            return tiles.containsAll(Arrays.asList(wanted));
        });
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void membersRungInMyConferenceAreShownBeingCalled() throws Exception {
        ImServer.Account tomas = Hosts.im().addAccount("voice_tomas", "pt", "Tomas");
        Hosts.im().addFriends(carol, tomas);
        carolsConferenceRings();
        InCallActivity inCall = callScreen();
        // Bob, connected, rings (his tile's cover has no word); Alice, with no connection, is offline
        assertTrue(tiles(inCall, "[Bob, ]", "[Alice, Offline]"));
        // what the conference's add member does with Tomas picked: he rings as well
        try (Peer third = new Peer("voice_tomas", "pt")) {
            InCallPresenter.getInstance().addMembers(Collections.singletonList(tomas.imid), new ArrayList<>(), false);
            assertNotNull(third.readUntil("multimedia:add_member_notify"));
            assertTrue(tiles(inCall, "[Tomas, ]"));
        }
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void anotherMembersConferenceRingsAndOnceAnsweredListsItsMembers() throws Exception {
        // Bob calls the conference of the group Carol has open, with Carol and Alice
        long gid = carolsGroup().gid;
        GroupJobsTest.profile(gid);
        ImPacket created = peer.call(peer.packet("multimedia", "create").put("type", 0).put("id", gid).body("<create_multimedia><member imid=\""
                + carol.imid + "\"/><member imid=\"" + alice.imid + "\"/></create_multimedia>"));
        assertEquals("200", created.get("code"));
        assertTrue(callIn(CallSession.CallState.incomingRinging));
        InCallActivity inCall = callScreen();
        android.widget.TextView caller = inCall.findViewById(R.id.call_card_display_name);
        assertTrue(AppSession.waitFor(() -> "Bob".equals(caller.getText().toString())));
        inCall.findViewById(R.id.in_call_answer).performClick();
        assertNotNull(peer.readUntil("multimedia:join_notify"));
        assertTrue(callIn(CallSession.CallState.active));
        List<String> names = new ArrayList<>();
        assertTrue(AppSession.waitFor(() -> {
            names.clear();
            texts(inCall.findViewById(R.id.gridview), names);
            return names.contains("Bob") && names.contains("Alice");
        }));
        // Alice joins as well: the count of those in the talk follows
        android.widget.TextView count = inCall.findViewById(R.id.incall_all_member_count);
        assertEquals("2/3", count.getText().toString());
        try (Peer third = new Peer("voice_alice", "pa")) {
            assertEquals("200", third.call(third.packet("multimedia", "join").put("type", 0).put("id", gid)
                    .put("cid", created.get("cid")).put("sid", created.get("sid"))).get("code"));
            assertTrue(AppSession.waitFor(() -> "3/3".equals(count.getText().toString())));
        }
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void aGroupsCallShowsItsMembersAndDoneOnScreen() throws Exception {
        GroupInfo profile = GroupJobsTest.profile(carolsGroup().gid);
        profile.findViewById(R.id.group_voip_layout).performClick();
        AppSession.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_bt).performClick();
        AppSession.idle();
        VoipTopicMemberChooseActivity chooser = open(VoipTopicMemberChooseActivity.class,
                MainActivityTest.next(profile, VoipTopicMemberChooseActivity.class));
        ListView rows = chooser.findViewById(R.id.list_contacts);
        // the search row, then Carol, Alice and Bob, each on the screen
        assertTrue(AppSession.waitFor(() -> rows.getAdapter().getCount() == 4 && rows.getChildCount() == 4));
        Rect shown = new Rect();
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue(rows.getChildAt(i).getGlobalVisibleRect(shown) && shown.height() == rows.getChildAt(i).getHeight());
        }
        View done = chooser.findViewById(R.id.btn_contacts_select);
        assertTrue(done.getGlobalVisibleRect(shown) && shown.height() == done.getHeight());

        // Bob picked; the line drops and comes back, the open profile asks for the members again: the pick stays
        int row = 1;
        while (((ContactsSelectSort) rows.getAdapter().getItem(row)).getFriendId() != bob.imid) {
            row++;
        }
        int his = row;
        Object picked = rows.getAdapter().getItem(his);
        rows.performItemClick(rows.getChildAt(his), his, his);
        int logged = Hosts.im().log.size();
        Hosts.im().dropConnections();
        assertTrue(AppSession.waitFor(() -> Hosts.im().log.stream().skip(logged).anyMatch(l -> l.startsWith("-> hchat") && l.contains("method=get_member"))));
        assertTrue(AppSession.waitFor(() -> rows.getAdapter().getItem(his) != picked));
        AppSession.idle();
        assertEquals(R.drawable.chk_contacts_select_checked, shadowOf(rows.getChildAt(his).findViewById(R.id.chk_is_select).getBackground()).getCreatedFromResId());
        assertEquals(1, ((ViewGroup) chooser.findViewById(R.id.contacts_select_header_container)).getChildCount());
    }

    @Test
    public void bobCalledAgainRightAfterHangingUpAnswers() throws Exception {
        bobAnswers(callBob());
        // hung up, and called again as the call button does once permitted, before the screen has let the first call go
        InCallPresenter.getInstance().endCall(1, true, false);
        for (int i = 0; i < 400 && call().getState() != CallSession.CallState.disconnected; i++) {
            Thread.sleep(25);
        }
        CallHandler.getInstance().createDoubleConf(new PeerCallRequest(bob.imid));
        bobAnswers(ring());
    }

    @Test
    public void aCallTheServerRefusesEndsWithItsReason() throws Exception {
        Hosts.im().failNext("multimedia:create", 466);
        placeCallToBob();
        assertTrue(callIn(CallSession.CallState.disconnected));
        assertEquals(55, call().getDisconnectReason());
    }
}
