/*
 * Drives the add-friend flow end to end against the stub IM server. In the first test, a second
 * client signs in as the peer. That test searches for the peer in AddFriend and follows the Intent
 * it starts into SendValidateMsg. It reads the request off the peer's connection, then has the
 * peer agree and waits for the local contact table to mark the peer validated. The second test
 * checks the not-found view for an unknown account, then a send refused by a blocking account and
 * a send given a server error. Each failure leaves the send control enabled.
 */
package com.baidu.hi.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.AddFriend;
import com.baidu.hi.activities.SendValidateMsg;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding a friend: search, the request reaches the other side, its accept makes a friend; an
 * unknown account, a refused request and a failed one.
 */
@RunWith(HiTestRunner.class)
public class AddFriendTest {

    @After
    public void logout() {
        // Logging out after each test keeps one account's session from carrying into the next
        // test's login.
        AppSession.logout();
    }

    @Test
    public void requestReachesThePeerAndItsAcceptReachesTheApp() throws Exception {
        // The peer account must exist on the stub server before a Peer can sign in as it and
        // before the search can find it.
        ImServer.Account bob = Hosts.im().addAccount("con_add_bob", "pw", "Bob Add");
        ImServer.Account me = AppSession.login("con_add_me", "pw", "Me");
        // Try-with-resources closes the peer's connection even when an assertion fails midway.
        try (Peer peer = new Peer("con_add_bob", "pw")) {
            AddFriend search = Robolectric.buildActivity(AddFriend.class).setup().get();
            ((EditText) search.findViewById(R.id.search_edit)).setText("con_add_bob");
            search.findViewById(R.id.search_bt).performClick();
            TextView name = search.findViewById(R.id.tv_name);
            // The search answers asynchronously, so the shown name is polled with waitFor rather
            // than read right after the click.
            assertTrue(AppSession.waitFor(() -> "Bob Add".equals(name.getText().toString())));

            // The add button sends nothing itself; it starts SendValidateMsg, which Robolectric
            // records, and the screen is then built from that recorded Intent so its extras arrive
            // as the app set them.
            search.findViewById(R.id.bt_add_friend).performClick();
            Intent next = Shadows.shadowOf(search).getNextStartedActivity();
            assertEquals(SendValidateMsg.class.getName(), next.getComponent().getClassName());
            SendValidateMsg validate = Robolectric.buildActivity(SendValidateMsg.class, next).setup().get();
            // The test relies on people_actions holding the message field as child 0 and the send
            // control as child 1.
            LinearLayout actions = validate.findViewById(R.id.people_actions);
            ((EditText) actions.getChildAt(0)).setText("hello bob");
            actions.getChildAt(1).performClick();

            // The request has to reach the peer as friend:add_notify, carrying the sender's imid
            // in its from field and the typed text in its body.
            ImPacket request = peer.readUntil("friend:add_notify");
            assertNotNull(request);
            assertEquals(String.valueOf(me.imid), request.get("from"));
            assertTrue(request.body.contains("hello bob"));
            // Once the request is sent, the validation screen closes itself.
            assertTrue(AppSession.waitFor(validate::isFinishing));

            // The peer's reply with agree set to 1 reaches the app only through the server, so the
            // contact row is polled until its validated column reads 1.
            peer.call(peer.packet("friend", "reply").put("imid", me.imid).put("agree", 1));
            assertTrue("bob became a friend", AppSession.waitFor(() -> ContactDao.getInstance().findFirst(
                    "_id =? and validated =? ", new String[]{String.valueOf(bob.imid), "1"}, "") != null));
            assertFalse("not shown as blocked", ContactLogic.isOnlineFriendId(bob.imid));
        }
    }

    @Test
    public void unknownAccountAndRefusedRequestShowTheirErrors() {
        ImServer.Account carol = Hosts.im().addAccount("con_add_carol", "pw", "Carol");
        ImServer.Account me = AppSession.login("con_add_me2", "pw", "Me");
        // Carol blocks this login on the server side, so the request sent to her below is refused.
        carol.blocked.add(me.imid);
        AddFriend search = Robolectric.buildActivity(AddFriend.class).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("con_add_nobody");
        search.findViewById(R.id.search_bt).performClick();
        // An account the server does not have makes the search show the no_user view.
        assertTrue("not found shown", AppSession.waitFor(() -> search.findViewById(R.id.no_user).getVisibility() == View.VISIBLE));

        // SendValidateMsg is opened directly with the account and imid extras, without going
        // through a search.
        Intent intent = new Intent(search, SendValidateMsg.class).putExtra("account", "con_add_carol").putExtra("imid", carol.imid);
        SendValidateMsg validate = Robolectric.buildActivity(SendValidateMsg.class, intent).setup().get();
        View send = ((LinearLayout) validate.findViewById(R.id.people_actions)).getChildAt(1);
        send.performClick();
        // The refused text is a format string that takes the account name, so the expected toast
        // is built the same way.
        assertTrue(AppSession.waitFor(() -> validate.getString(R.string.people_request_refused, "con_add_carol")
                .equals(ShadowToast.getTextOfLatestToast())));
        // A refused request leaves the screen open and the send control enabled, so the same
        // screen can send again below.
        assertTrue(send.isEnabled());
        assertFalse(validate.isFinishing());

        // Makes the next friend:add answer with code 500, which must show the generic
        // people_failed toast rather than the refused one.
        Hosts.im().failNext("friend:add", 500);
        send.performClick();
        assertTrue(AppSession.waitFor(() -> validate.getString(R.string.people_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(send.isEnabled());
    }
}
