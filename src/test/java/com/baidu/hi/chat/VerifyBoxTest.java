/*
 * Robolectric tests of the system message box, fed by friend requests and group join requests that
 * peers send through the IM host. Each test logs in through loginWithBox, which also points
 * Hosts.apps().boxUser at the account; closeBox undoes both. On the conversation tab, all box
 * messages collect in the single row of type 0. The helpers find that row, count such rows and
 * read its body and unread count, refreshing the tab before each read. Accepting a request goes
 * through a row's arrow: the tests check the ack the peer receives, the friend maps on both
 * accounts and the status label the row shows.
 */
package com.baidu.hi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.SystemMessage;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.ConversationTabView;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.widget.ChatViewState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The verification box: a friend request listed from the box's HTTP service and accepted there. */
@RunWith(HiTestRunner.class)
public class VerifyBoxTest {

    /**
     * The requesting account, created anew in each setUp.
     */
    private ImServer.Account bob;
    /**
     * The logged-in account; one test replaces it with an account of its own.
     */
    private ImServer.Account me;

    @Before
    public void setUp() {
        bob = Hosts.im().addAccount("vbox_bob", "pw", "Bob");
        me = loginWithBox("vbox_alice", "Alice");
    }

    @After
    public void tearDown() {
        closeBox();
        // An accepted request adds each account to the other's friends map, so both entries are
        // removed to let the next test start with the two as strangers.
        me.friends.remove(bob.imid);
        bob.friends.remove(me.imid);
    }

    /** Logs in with the box's stand-in listing that account's requests (its host reached through the start's own config). */
    public static ImServer.Account loginWithBox(String account, String nickname) {
        ImServer.Account me = AppSession.login(account, "pw", nickname);
        // Set only after the login returns, because the account's imid is needed here.
        Hosts.apps().boxUser = me.imid;
        return me;
    }

    public static void closeBox() {
        // Ends the session first, then sets boxUser back to 0.
        AppSession.logout();
        Hosts.apps().boxUser = 0;
    }

    /** The box's row of the request from imid, bound as the screen binds it; null while not listed. */
    public static View row(SystemMessage box, long imid) {
        ListView list = (ListView) box.findViewById(R.id.system_msg_items);
        ListAdapter adapter = list.getAdapter();
        // The null check covers a list that has no adapter yet, and rows that are not a SysMessage
        // are skipped; each match is bound afresh with no view to reuse.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SysMessage && ((SysMessage) adapter.getItem(i)).getFromUid() == imid) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /** The conversation tab's system messages row (with the request unread) opens the box. */
    public static SystemMessage openFromConversationTab() {
        ChatViewState.currentTab = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConversationTabView tab = (ConversationTabView) ((FrameLayout) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        // The box's one row (kept from earlier requests, read) counts the new one.
        assertTrue(AppSession.waitFor(() -> systemRow(tab) >= 0 && unread(tab) == 1));
        int position = systemRow(tab);
        View row = tab.getAdapter().getView(position, null, tab);
        assertTrue(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().startsWith(main.getString(R.string.system_msg)));
        // Clicks a freshly bound view of the system row; the shadow then yields the intent the tab
        // started.
        tab.performItemClick(tab.getAdapter().getView(position, null, tab), position, position);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemMessage.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SystemMessage.class, next).setup().get();
    }

    /**
     * Refreshes the tab, then returns the position of the first conversation of type 0, or -1 when
     * there is none.
     */
    static int systemRow(ConversationTabView tab) {
        tab.refresh();
        for (int i = 0; i < tab.getAdapter().getCount(); i++) {
            if (((Conversation) tab.getAdapter().getItem(i)).getType() == 0) {
                return i;
            }
        }
        return -1;
    }

    static String text(View row, int id) {
        View view = row.findViewById(id);
        // A label that is not VISIBLE reads as "", so the concatenations and comparisons below see
        // only what the row shows.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void friendRequestAcceptedFromTheBox() throws Exception {
        try (Peer peer = new Peer("vbox_bob", "pw")) {
            assertEquals("200", peer.call(peer.packet("friend", "add").put("imid", me.imid).put("text", "hi")).get("code"));
            SystemMessage box = openFromConversationTab();
            assertTrue(AppSession.waitFor(() -> row(box, bob.imid) != null));
            View row = row(box, bob.imid);
            // Content and info are joined, so the check holds however the sentence is split
            // between the two labels.
            assertEquals("Bob<vbox_bob> wants to add you as a friend", text(row, R.id.system_msg_content) + text(row, R.id.system_msg_info));

            // The arrow accepts the request; the peer then reads packets until the
            // friend:ack_notify arrives, with agree "1" and Alice as the sender.
            row.findViewById(R.id.system_msg_arrow).performClick();
            ImPacket ack = peer.readUntil("friend:ack_notify");
            assertEquals("1", ack.get("agree"));
            assertEquals(String.valueOf(me.imid), ack.get("from"));
            assertTrue(bob.friends.containsKey(me.imid) && me.friends.containsKey(bob.imid));
            String agreed = box.getString(R.string.agreed);
            // The row is fetched again on each poll, because its status label changes after the
            // reply.
            assertTrue(AppSession.waitFor(() -> agreed.equals(text(row(box, bob.imid), R.id.system_msg_status))));
        }
    }

    /** A join request, then a friend request: the conversation tab has one system messages row counting both; opening the box clears its count, which a later request then starts again from 1. */
    @Test
    public void boxMessagesShareOneRowThatReadingClears() throws Exception {
        // Ends Alice's session from setUp before Dora logs in.
        closeBox();
        me = loginWithBox("vbox_dora", "Dora"); // a box and conversation list of its own: the others' tests start from none
        ImServer.Group group = Hosts.im().addGroup("vbox_group", me);
        // Makes Carl's join a request that the owner must answer, so it lands in the box.
        group.joinNeedsAck = true;
        Hosts.im().addAccount("vbox_carl", "pw", "Carl");
        ChatViewState.currentTab = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConversationTabView tab = (ConversationTabView) ((FrameLayout) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        try (Peer carl = new Peer("vbox_carl", "pw"); Peer peer = new Peer("vbox_bob", "pw")) {
            carl.call(carl.packet("hchat", "join").put("gid", group.gid).body("<join request_note=\"let me in\"/>"));
            // The first request creates the system row; the friend request is sent only after it.
            assertTrue(AppSession.waitFor(() -> systemRow(tab) >= 0 && body(tab).startsWith("Carl<vbox_carl>")));
            peer.call(peer.packet("friend", "add").put("imid", me.imid).put("text", "hi"));
            // The one row shows the latest (Bob's) message.
            assertTrue(AppSession.waitFor(() -> systemRows(tab) == 1 && unread(tab) == 2
                    && body(tab).equals("Bob<vbox_bob> wants to add you as a friend")));
            // Clicks the system row with an id of 0; the started intent is built into the box with
            // its own controller.
            tab.performItemClick(tab.getAdapter().getView(systemRow(tab), null, tab), systemRow(tab), 0);
            ActivityController<SystemMessage> box = Robolectric.buildActivity(SystemMessage.class, shadowOf(main).getNextStartedActivity()).setup();
            // Opening the box brings the row's unread count down to 0 while keeping a single
            // system row.
            assertTrue(AppSession.waitFor(() -> row(box.get(), bob.imid) != null && systemRows(tab) == 1 && unread(tab) == 0));
            // Its title bar's Back leaves it; Carl's friend request then counts alone.
            box.get().findViewById(R.id.navibar_backward).performClick();
            assertTrue(box.get().isFinishing());
            // Built outside ShareTest.open, so it is destroyed here, after Back has finished it.
            box.pause().stop().destroy();
            carl.call(carl.packet("friend", "add").put("imid", me.imid).put("text", "hi"));
            assertTrue(AppSession.waitFor(() -> body(tab).startsWith("Carl<vbox_carl>")));
            // The count starts again from 1 for Carl's friend request.
            assertEquals(1, unread(tab));
        }
    }

    static String body(ConversationTabView tab) {
        // Reads the system row's body; callers first wait until systemRow is at least 0.
        return ((Conversation) tab.getAdapter().getItem(systemRow(tab))).getMsgBody();
    }

    /**
     * Counts type-0 rows after a refresh; the tests expect it to stay 1 as requests accumulate.
     */
    static int systemRows(ConversationTabView tab) {
        tab.refresh();
        int rows = 0;
        for (int i = 0; i < tab.getAdapter().getCount(); i++) {
            rows += ((Conversation) tab.getAdapter().getItem(i)).getType() == 0 ? 1 : 0;
        }
        return rows;
    }

    static int unread(ConversationTabView tab) {
        return ((Conversation) tab.getAdapter().getItem(systemRow(tab))).getUnreadCount();
    }

    @Test
    public void refusedAcceptMarksTheRowAndMakesNoFriends() throws Exception {
        try (Peer peer = new Peer("vbox_bob", "pw")) {
            peer.call(peer.packet("friend", "add").put("imid", me.imid));
            // The box is built directly, without going through the conversation tab.
            SystemMessage box = Robolectric.buildActivity(SystemMessage.class).setup().get();
            assertTrue(AppSession.waitFor(() -> row(box, bob.imid) != null));
            // Makes the host answer the next friend:reply with 500, so the accept fails.
            Hosts.im().failNext("friend:reply", 500);
            row(box, bob.imid).findViewById(R.id.system_msg_arrow).performClick();
            // The user is told, the row shows no state label (status 5) and the two stay strangers.
            String failed = box.getString(R.string.system_handle_failed);
            assertTrue(AppSession.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
            // A failed reply leaves the status label hidden, so it reads as "".
            assertEquals("", text(row(box, bob.imid), R.id.system_msg_status));
            // The failed reply leaves neither account in the other's friends map.
            assertFalse(me.friends.containsKey(bob.imid) || bob.friends.containsKey(me.imid));
        }
    }
}
