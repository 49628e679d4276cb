/*
 * Robolectric tests of the main screen's conversation tab, driven by peers that send messages
 * through the IM host. Each test adds accounts and friendships on the host and logs in through
 * AppSession. It opens MainActivity with ShareTest.open, so tearDown can close it, and reads the
 * conversation tab as the first child of the content frame. Results are polled with
 * AppSession.waitFor against the tab's adapter, because messages arrive asynchronously. The static
 * row helper finds a friend's Conversation by imid, and the other tests in the package can use it
 * too.
 */
package com.baidu.hi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.ConversationTabView;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.widget.ChatViewState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The conversation tab: a friend's message makes a row with its unread count; the row opens the chat. */
@RunWith(HiTestRunner.class)
public class ConversationTabTest {

    /**
     * Destroys every screen opened through ShareTest.open and empties that list before ending the
     * session, so the next test starts signed out with no screen still taking events.
     */
    @After
    public void tearDown() {
        ShareTest.closeOpened();
        AppSession.logout();
    }

    /**
     * Scans the adapter in order and returns the first Conversation whose opposite uid is imid, or
     * null when none matches or the adapter is empty; it re-reads the adapter on each call, so it
     * can sit inside a waitFor lambda.
     */
    static Conversation row(ConversationTabView tab, long imid) {
        for (int i = 0; i < tab.getAdapter().getCount(); i++) {
            Conversation c = (Conversation) tab.getAdapter().getItem(i);
            if (c.getOppositeUid() == imid) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void peersMessageShowsWithUnreadCountAndOpensTheChat() throws Exception {
        ImServer.Account erin = Hosts.im().addAccount("chat_erin", "pw", "Erin");
        Hosts.im().addFriends(Hosts.im().addAccount("chat_alice", "pw", "Alice"), erin);
        ImServer.Account me = AppSession.login("chat_alice", "pw", "Alice");
        // Set before MainActivity is built; each test then reads the conversation tab as the
        // content frame's first child.
        ChatViewState.currentTab = 0;
        MainActivity main = ShareTest.open(MainActivity.class, null);
        ConversationTabView tab = (ConversationTabView) ((FrameLayout) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        try (Peer peer = new Peer("chat_erin", "pw")) {
            // A picture and then a text give Erin's row two unread messages; the hex string and
            // colour are passed through unchanged.
            peer.call(ChatItemsTest.picture(peer, me.imid, "d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4d4", java.awt.Color.CYAN));
            peer.call(ChatScreenTest.text(peer, me.imid, "two"));
            // Both parts are needed: the row can already exist with a count of 1 after the first
            // message.
            assertTrue(AppSession.waitFor(() -> row(tab, erin.imid) != null && row(tab, erin.imid).getUnreadCount() == 2));
        }
        // Walks back from the last row to Erin's; the wait above has already shown that such a row
        // exists.
        int position = tab.getAdapter().getCount() - 1;
        while (((Conversation) tab.getAdapter().getItem(position)).getOppositeUid() != erin.imid) {
            position--;
        }
        // A freshly bound row: child 1 shows the unread count and child 0 the text, which includes
        // the latest message "two".
        LinearLayout view = (LinearLayout) tab.getAdapter().getView(position, null, tab);
        assertEquals("2", ((TextView) view.getChildAt(1)).getText().toString());
        assertTrue(((TextView) view.getChildAt(0)).getText().toString().contains("two"));

        tab.performItemClick(view, position, position);
        // Robolectric records the started intent instead of launching it; the intent is then built
        // into Chat by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Chat.class.getName(), next.getComponent().getClassName());
        // The chat's target travels as the long extra chatUserImid; 0 is only the default for a
        // missing extra.
        assertEquals(erin.imid, next.getLongExtra("chatUserImid", 0));
        Chat chat = ShareTest.open(Chat.class, next);
        assertTrue(AppSession.waitFor(() -> ChatScreenTest.shows(chat, "two")));
        // The picture's row, read from the store, keeps the picture's shape (64 x 48).
        android.view.ViewGroup.LayoutParams shape = ChatItemsTest.view(chat, ChatScreenTest.rows(chat).stream()
                .filter(r -> r.isImageMsg()).findFirst().get()).findViewById(R.id.chat_item_left_text_img).getLayoutParams();
        // Integer arithmetic on the 64:48 ratio, e.g. a width of 128 requires a height of 128 * 48
        // / 64 = 96.
        assertEquals(shape.width * 48 / 64, shape.height);
    }

    @Test
    public void messagesSentWhileLoggedOutArriveAfterLogin() throws Exception {
        ImServer.Account dan = Hosts.im().addAccount("chat_dan", "pw", "Dan");
        ImServer.Account me = Hosts.im().addAccount("chat_alice", "pw", "Alice");
        Hosts.im().addFriends(me, dan);
        // Alice is not logged in, so Dan's text has to wait on the host until she is.
        assertFalse(Hosts.im().isOnline(me));
        try (Peer peer = new Peer("chat_dan", "pw")) {
            // The host answers code "200" when it takes the message while Alice is away.
            assertEquals("200", peer.call(ChatScreenTest.text(peer, me.imid, "while away")).get("code"));
        }
        AppSession.login("chat_alice", "pw", "Alice");
        ChatViewState.currentTab = 0;
        MainActivity main = ShareTest.open(MainActivity.class, null);
        ConversationTabView tab = (ConversationTabView) ((FrameLayout) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        // One unread message whose body holds the text sent while she was away.
        assertTrue(AppSession.waitFor(() -> row(tab, dan.imid) != null && row(tab, dan.imid).getUnreadCount() == 1
                && row(tab, dan.imid).getMsgBody().contains("while away")));
    }

    /** A friend's message waiting while the main screen shows and the app logs in: its row names the friend. */
    @Test
    public void offlineMessagesRowNamesTheFriendAtLogin() throws Exception {
        ImServer.Account ove = Hosts.im().addAccount("chat_ove", "pw", "Ove Dahl");
        ImServer.Account me = Hosts.im().addAccount("chat_ada", "pw", "Ada");
        Hosts.im().addFriends(me, ove);
        try (Peer peer = new Peer("chat_ove", "pw")) {
            peer.call(ChatScreenTest.text(peer, me.imid, "waiting"));
        }
        ChatViewState.currentTab = 0;
        // The main screen is built before the login, so the waiting message reaches a tab that is
        // already showing.
        MainActivity main = ShareTest.open(MainActivity.class, null);
        ConversationTabView tab = (ConversationTabView) ((FrameLayout) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        AppSession.login("chat_ada", "pw", "Ada");
        // Exactly one row view, whose first label holds the friend's nickname, a newline, then the
        // message.
        assertTrue(AppSession.waitFor(() -> tab.getChildCount() == 1
                && ((TextView) ((LinearLayout) tab.getChildAt(0)).getChildAt(0)).getText().toString().equals("Ove Dahl\nwaiting")));
    }
}
