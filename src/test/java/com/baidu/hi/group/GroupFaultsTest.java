/*
 * Checks how group commands that the stub IM server refuses show up in the app. Each test arms
 * im.failNext for one command with an error code, and acts through the real screens or GroupLogic.
 * It then checks the toast or error text, and that the server's group and the app's state did not
 * change. Accounts are created before each test, and the hook closes any profile ShareTest opened
 * before logging out. The checks compare against resource strings, so changing their wording does
 * not break the tests.
 */
package com.baidu.hi.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.FaceToFaceCreateActivity;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.SystemMsgDetail;
import com.baidu.hi.chat.ShareTest;
import com.baidu.hi.chat.VerifyBoxTest;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The error answers of the group commands, as the user sees them. */
@RunWith(HiTestRunner.class)
public class GroupFaultsTest {

    private final ImServer im = Hosts.im();
    private ImServer.Account alice;
    private ImServer.Account bob;

    @Before
    public void login() {
        bob = im.addAccount("grpf_bob", "pw", "Bob");
        alice = im.addAccount("grpf_alice", "pw", "Alice");
    }

    @After
    public void logout() {
        // the group profile a test opened, closed so it asks nothing at the next test's login
        ShareTest.closeOpened();
        AppSession.logout();
    }

    private static String text(int resId) {
        return HiApplication.context.getString(resId);
    }

    /**
     * Waits until the latest toast's text equals the resource string. The toast comes only after
     * the server's refusal arrives, so checking right after the action could run too early.
     */
    private static boolean toasted(int resId) {
        return AppSession.waitFor(() -> text(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedFaceToFaceCodesShowUnderTheInput() {
        AppSession.login("grpf_alice", "pw", "Alice");
        FaceToFaceCreateActivity create = Robolectric.buildActivity(FaceToFaceCreateActivity.class).setup().get();
        // The code box is taken as the first child of code_root, not by an id of its own.
        EditText code = (EditText) ((ViewGroup) create.findViewById(R.id.code_root)).getChildAt(0);
        TextView error = create.findViewById(R.id.input_error_msg);

        im.failNext("hchat:f2f_join", 404);
        // No button is pressed: entering the four digits alone is expected to send f2f_join.
        code.setText("1234");
        assertTrue(AppSession.waitFor(() -> text(R.string.face_to_face_create_code_wrong).contentEquals(error.getText())));
        assertEquals(View.VISIBLE, error.getVisibility());
        // A refused code also clears the input, so the next setText of the same "1234" is a new
        // entry and sends again.
        assertEquals("", code.getText().toString());

        im.failNext("hchat:f2f_join", 406);
        code.setText("1234");
        assertTrue(AppSession.waitFor(() -> text(R.string.face_to_face_create_out_limit).contentEquals(error.getText())));
        // After a refusal no next screen is started, and the user stays on the code entry.
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void refusedGroupOperationsAreToldAndChangeNothing() {
        ImServer.Group g = im.addGroup("grp_faults", bob, alice);
        AppSession.login("grpf_alice", "pw", "Alice");
        // The group must be known to the app before any operation on it; the wait's result is not
        // asserted here.
        AppSession.waitFor(() -> GroupLogic.getInstance().getGroup(g.gid) != null);

        // Creating from the picker: 453, too many groups.
        Robolectric.buildActivity(ContactsSelect.class, new Intent(HiApplication.context, ContactsSelect.class)
                .putExtra("start_from_key", "start_from_create_group")).setup();
        im.failNext("hchat:create", 453);
        // A single picked friend, Bob, is enough for createGroup to send the create command that
        // is refused.
        ContactsSelectSort pick = new ContactsSelectSort();
        pick.setFriendId(bob.imid);
        GroupLogic.getInstance().createGroup(false, Collections.singletonList(pick), null);
        assertTrue(toasted(R.string.group_create_error_maximum));

        // Quitting from the group's profile: a plain failure.
        GroupInfo info = ShareTest.open(GroupInfo.class,
                new Intent(HiApplication.context, GroupInfo.class).putExtra("chat_intent_chatId", g.gid));
        im.failNext("hchat:quit", 500);
        info.findViewById(R.id.group_quit).performClick();
        // The left button of the confirm dialog is the one that goes ahead with the quit.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_bt).performClick();
        assertTrue(toasted(R.string.group_info_quit_faile));
        // After the refused quit, the server still lists the account as a member of the group.
        assertTrue(g.members.containsKey(alice.imid));

        // The message scheme: refused, the group keeps "receive".
        im.failNext("hchat:set_msg_scheme", 500);
        GroupLogic.getInstance().requestSetGroupScheme(g.gid, 2, 3);
        assertTrue(toasted(R.string.group_scheme_setting_failed));
        assertEquals(1, GroupLogic.getGroupScheme(g.gid));
        // The profile stays open after the refused scheme change, rather than closing.
        assertTrue(!info.isFinishing());
    }

    @Test
    public void refusedJoinApprovalIsToldOnTheDetail() throws Exception {
        ImServer.Group g = im.addGroup("grp_refused", alice);
        g.joinNeedsAck = true;
        VerifyBoxTest.loginWithBox("grpf_alice", "Alice");
        try (Peer asker = new Peer("grpf_bob", "pw")) {
            // The shared helper in GroupJobsTest has Bob ask to join and returns the request's
            // detail with its agree button shown.
            SystemMsgDetail detail = GroupJobsTest.joinRequestDetail(asker, bob.imid, g.gid);
            im.failNext("hchat:join_ack", 500);
            detail.findViewById(R.id.agree).performClick();
            assertTrue(toasted(R.string.system_handle_failed));
            // The agree button is hidden even though the approval failed; only the toast tells the
            // failure, and the server group still lacks Bob.
            assertFalse(detail.findViewById(R.id.agree).isShown());
            assertFalse(g.members.containsKey(bob.imid));
        } finally {
            // The box is closed in finally so that it is shut even when an assertion above fails.
            VerifyBoxTest.closeBox();
        }
    }
}
