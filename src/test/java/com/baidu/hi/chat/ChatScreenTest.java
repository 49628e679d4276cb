/*
 * Robolectric tests of the one-to-one and group chat screens, run against the stubbed IM server
 * from Hosts.im() with Peer clients standing in for friends. setUp registers the accounts and
 * Alice's friendships, then logs in as Alice; tearDown closes every chat registered through
 * opened() and then logs out. Static helpers reach a chat three ways: by intent, from the contacts
 * friend list, or from the contacts group list. Other helpers find the message list and input box
 * by their place in the layout, type and send, read row texts, and pick long-press menu items.
 * Other test classes in the package reuse these helpers.
 */
package com.baidu.hi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.activities.GroupListFragment;
import com.baidu.hi.activities.ShareMultiTargetSelect;
import com.baidu.hi.adapter.GroupSelectAdapter;
import com.baidu.hi.contacts.FriendListTest;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.ChatViewState;
import com.baidu.hi.ui.ConversationTabView;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The chat screen with a friend: what is typed and sent reaches the friend, what the friend sends shows. */
@RunWith(HiTestRunner.class)
public class ChatScreenTest {

    /**
     * The logged-in account returned by AppSession.login; its imid is what peers should see as the
     * sender in the "from" field.
     */
    ImServer.Account me;
    ImServer.Account bob;

    @Before
    public void setUp() {
        // Bob is kept for his imid; the three addFriends calls pair Alice with Bob, Carl and
        // Paige.
        bob = Hosts.im().addAccount("chat_bob", "pw", "Bob");
        Hosts.im().addFriends(Hosts.im().addAccount("chat_alice", "pw", "Alice"), bob);
        Hosts.im().addFriends(Hosts.im().addAccount("chat_alice", "pw", "Alice"), Hosts.im().addAccount("chat_carl", "pw", "Carl"));
        Hosts.im().addFriends(Hosts.im().addAccount("chat_alice", "pw", "Alice"), Hosts.im().addAccount("chat_paige", "pw", "Paige"));
        // Logging in comes only after the accounts and friendships are set up on the stub server.
        me = AppSession.login("chat_alice", "pw", "Alice");
    }

    @After
    public void tearDown() {
        // Every chat registered through opened() is closed before the session ends, so none of
        // them takes later tests' events.
        ShareTest.closeOpened();
        AppSession.logout();
    }


    /**
     * Opens the chat straight from a "chatUserImid" extra, skipping the contacts navigation; the
     * controller is registered for closing in tearDown.
     */
    static ActivityController<Chat> openChat(long imid) {
        Intent intent = new Intent(HiApplication.context, Chat.class).putExtra("chatUserImid", imid);
        return opened(Robolectric.buildActivity(Chat.class, intent).setup());
    }

    /** The main screen's contacts tab, its friends entry, then the friend's row: the chat that row opens. */
    public static ActivityController<Chat> chatFromContacts(long imid) {
        ActivityController<FriendActivity> screen = Robolectric.buildActivity(FriendActivity.class, FriendListTest.openFriends()).setup();
        FriendActivity friends = screen.get();
        ExpandableListView list = friends.findViewById(R.id.contact_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A one-element array lets the polling lambda hand the packed position back out.
        long[] at = new long[1];
        // Polls until the friend's row is in the adapter, scanning every group and child and
        // stopping at the first child whose imId matches.
        assertTrue(AppSession.waitFor(() -> {
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    if (((Contact2) adapter.getChild(g, c)).imId == imid) {
                        // A packed position holds both group and child in one long; it is unpacked
                        // again just below.
                        at[0] = ExpandableListView.getPackedPositionForChild(g, c);
                        return true;
                    }
                }
            }
            return false;
        }));
        int g = ExpandableListView.getPackedPositionGroup(at[0]);
        int c = ExpandableListView.getPackedPositionChild(at[0]);
        // The group is expanded first, because a child has a flat list position only while its
        // group is expanded.
        list.expandGroup(g);
        // The child view is built fresh for the click, and the intent for the chat that this
        // starts is then read back with MainActivityTest.next.
        list.performItemClick(adapter.getChildView(g, c, true, null, list), list.getFlatListPosition(at[0]), 0);
        Intent next = MainActivityTest.next(friends, Chat.class);
        // Closed, so it takes no list updates of a later test's account.
        screen.pause().stop().destroy();
        // The chat is built from the captured intent and registered for closing.
        return opened(Robolectric.buildActivity(Chat.class, next).setup());
    }

    /** The main screen's contacts tab, then the group's row in its group list: the group's chat. */
    public static ActivityController<Chat> groupChatFromContacts(long gid) {
        // The group must be known to GroupLogic before the main screen opens, or the group list
        // cannot show it.
        assertTrue(AppSession.waitFor(() -> GroupLogic.getInstance().getGroup(gid) != null));
        MainActivity main = MainActivityTest.openOn(1);
        GroupListFragment groups = (GroupListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contacts_groups);
        // -1 means not yet found; the loop keeps the last matching index, and a null adapter
        // counts as an empty list until the fragment sets one.
        int[] at = {-1};
        assertTrue(AppSession.waitFor(() -> {
            List<Group> shown = groups.getGroupAdapter() == null ? java.util.Collections.<Group>emptyList()
                    : groups.getGroupAdapter().getCurrentGroups();
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).id == gid) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        }));
        GroupSelectAdapter adapter = groups.getGroupAdapter();
        // A holder is created and bound for that index directly, rather than relying on the
        // RecyclerView having laid out its children.
        GroupSelectAdapter.GroupViewHolder row = adapter.createViewHolder(
                (ViewGroup) groups.getView().findViewById(R.id.group_list), adapter.getItemViewType(at[0]));
        adapter.bindViewHolder(row, at[0]);
        row.itemView.performClick();
        return opened(Robolectric.buildActivity(Chat.class, MainActivityTest.next(main, Chat.class)).setup());
    }

    /** A chat left open takes the messages and events of later tests: closed after the test (ShareTest.closeOpened). */
    static ActivityController<Chat> opened(ActivityController<Chat> chat) {
        // OPENED is the list ShareTest.closeOpened walks in tearDown.
        ShareTest.OPENED.add(chat);
        return chat;
    }

    /**
     * Rows are the adapter's own message list, in display order, date rows included.
     */
    public static List<ChatInformation> rows(Chat chat) {
        return findList(chat).getListAdapter().getMessages();
    }

    /**
     * Matching is by substring of the display message; rows without one are skipped.
     */
    public static boolean shows(Chat chat, String text) {
        for (ChatInformation row : rows(chat)) {
            if (row.getDisplayMsg() != null && row.getDisplayMsg().contains(text)) {
                return true;
            }
        }
        return false;
    }

    static ChatListView findList(Chat chat) {
        // Relies on the layout order: the content's first child is a LinearLayout, and its child
        // at index 1 is the message list. Reordering the chat layout breaks this and input().
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        return (ChatListView) root.getChildAt(1);
    }

    /** The texts the row's view shows (its visible text views). */
    public static String shown(Chat chat, ChatInformation row) {
        ChatListView list = findList(chat);
        StringBuilder texts = new StringBuilder();
        // The row's view is built fresh at the row's index in rows(), so the text comes from the
        // adapter's binding rather than from the screen.
        collectTexts(list.getListAdapter().getView(rows(chat).indexOf(row), null, list), texts);
        return texts.toString();
    }

    /**
     * Depth-first: each visible TextView adds its text and a newline. Only the TextView's own
     * visibility is checked, so texts inside a hidden parent are still collected.
     */
    private static void collectTexts(View v, StringBuilder texts) {
        if (v instanceof android.widget.TextView && v.getVisibility() == View.VISIBLE) {
            texts.append(((android.widget.TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    @Test
    public void typedTextReachesThePeerUnchanged() throws Exception {
        // The ampersand, angle brackets and quotes check that the text arrives at the peer exactly
        // as typed.
        String text = "hello bob & <carl> \"x\"";
        try (Peer peer = new Peer("chat_bob", "pw")) {
            Chat chat = chatFromContacts(bob.imid).get();
            type(chat, text);
            assertTrue(AppSession.waitFor(() -> sentRow(chat, text) != null));
            assertTrue(shown(chat, sentRow(chat, text)).contains(text));
            ImPacket got;
            // Skips notifies of other messages until one carries this text.
            do {
                got = peer.readUntil("msg:msg_notify");
            } while (got != null && !got.body.contains("hello bob"));
            assertEquals(String.valueOf(me.imid), got.get("from"));
            assertTrue(got.body, got.body.contains(text));
            // A successful send leaves the input box empty.
            assertEquals("", input(chat).getText().toString());
        }
    }

    /** Of 30 received, the chat opens on the newest 20; pulled down at the top, it shows the older ones. */
    @Test
    public void chatOpensOnTheNewestPageAndPullsOlderOnes() throws Exception {
        ImServer.Account paige = Hosts.im().account("chat_paige");
        try (Peer peer = new Peer("chat_paige", "pw")) {
            for (int i = 1; i <= 30; i++) {
                assertEquals("200", peer.call(text(peer, me.imid, String.format("line %02d", i))).get("code"));
            }
        }
        // Waits until at least 30 are stored; the next line then requires exactly 30, so a
        // duplicate row would fail it.
        assertTrue(AppSession.waitFor(() -> MessageDBUtil.forCurrentUser()
                .listMessagesBefore(paige.imid, 0, Long.MAX_VALUE, 0, 0, 100, false).size() >= 30));
        // each once: the notify of the first and its copy in the offline fetch at login are one row
        assertEquals(30, MessageDBUtil.forCurrentUser().listMessagesBefore(paige.imid, 0, Long.MAX_VALUE, 0, 0, 100, false).size());
        Chat chat = chatFromContacts(paige.imid).get();
        assertTrue(AppSession.waitFor(() -> shows(chat, "line 30")));
        assertTrue(shows(chat, "line 12"));
        assertFalse(shows(chat, "line 09"));

        ChatListView list = findList(chat);
        // The list is put on its first row so the drag below starts at the top.
        list.setSelection(0);
        AppSession.idle();
        // 200 dp converted to pixels; at density 1.5 the drag is 300 px.
        float pull = 200 * chat.getResources().getDisplayMetrics().density;
        // A down at y 10 at time 0, then an up 100 ms later at y 10 plus the pull, with no move
        // events in between.
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 10, 10 + pull, 0));
        // After the pull, the oldest line is shown and the newest is still there.
        assertTrue(AppSession.waitFor(() -> shows(chat, "line 01")));
        assertTrue(shows(chat, "line 30"));
    }

    /**
     * msgid is nanoTime mod 100000, so 0 to 99999. The text goes into the text element's c
     * attribute as given; the callers here pass plain words.
     */
    public static ImPacket text(Peer peer, long to, String text) {
        return peer.packet("msg", "msg_request").put("type", 1).put("to", to).put("msgid", System.nanoTime() % 100000)
                .body("<msg><font n=\"Arial\" s=\"10\" b=\"0\" i=\"0\" ul=\"0\" c=\"0\" cs=\"134\"/><text c=\""
                        + text + "\"/></msg>");
    }

    @Test
    public void peersTextIsStoredAndShownInTheOpenChat() throws Exception {
        try (Peer peer = new Peer("chat_bob", "pw")) {
            Chat chat = openChat(bob.imid).get();
            // Code "200" is the server's acceptance of the send.
            assertEquals("200", peer.call(text(peer, me.imid, "hi alice")).get("code"));
            assertTrue(AppSession.waitFor(() -> shows(chat, "hi alice")));
            // stored: a chat opened afresh reads it from the database
            chat.finish();
            Chat again = openChat(bob.imid).get();
            assertTrue(AppSession.waitFor(() -> shows(again, "hi alice")));
        }
    }

    static EditText input(Chat chat) {
        // The input bar is the root's child at index 2; its first child is the EditText, and
        // type() uses the sibling at index 1 as the send button.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        return (EditText) ((LinearLayout) root.getChildAt(2)).getChildAt(0);
    }

    @Test
    public void draftIsKeptWhenTheChatIsLeft() throws Exception {
        try (Peer peer = new Peer("chat_bob", "pw")) {
            // The received text gives a known row to wait for, so typing starts only once the chat
            // has loaded.
            peer.call(text(peer, me.imid, "draft base"));
        }
        ActivityController<Chat> first = openChat(bob.imid);
        assertTrue(AppSession.waitFor(() -> shows(first.get(), "draft base")));
        input(first.get()).setText("half typed");
        // The draft is checked only after the full teardown of the first chat. Conversation
        // (bob.imid, 1) is the one whose stored draft is read.
        first.pause().stop().destroy();
        assertTrue(AppSession.waitFor(() -> "half typed".equals(
                ConversationManager.getInstance().findConversation(bob.imid, 1).getDraft())));
        Chat again = openChat(bob.imid).get();
        // A freshly opened chat puts the stored draft back into its input box.
        assertTrue(AppSession.waitFor(() -> "half typed".equals(input(again).getText().toString())));
    }

    static void type(Chat chat, String text) {
        input(chat).setText(text);
        LinearLayout bar = (LinearLayout) input(chat).getParent();
        // The bar's child at index 1 is clicked as the send button.
        bar.getChildAt(1).performClick();
    }

    static ChatInformation sentRow(Chat chat, String text) {
        for (ChatInformation row : rows(chat)) {
            // Needs an exact text match and sent status 1; the refusal test below treats statuses
            // 1 and 4 as not failed.
            if (text.equals(row.getDisplayMsg()) && row.getSentStatus() == 1) {
                return row;
            }
        }
        return null;
    }

    /** Long-presses the row's bubble (the pressable view that opens a menu) and picks the item with that title. */
    static void pickFromMenu(Chat chat, ChatInformation row, int title) {
        ChatListView list = findList(chat);
        View item = list.getListAdapter().getView(rows(chat).indexOf(row), null, list);
        List<View> pressable = new java.util.ArrayList<>();
        collectLongClickable(item, pressable);
        for (View v : pressable) {
            // The latest popup is compared before and after each long click, so a view that opens
            // no new popup is skipped.
            android.widget.PopupWindow before = shadowOf(chat.getApplication()).getLatestPopupWindow();
            v.performLongClick();
            android.widget.PopupWindow popup = shadowOf(chat.getApplication()).getLatestPopupWindow();
            if (popup == null || popup == before) {
                continue;
            }
            ListView menu = findListView(popup.getContentView());
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                // Menu items are compared to the title string with equals, so the menu adapter's
                // items must be the title strings themselves.
                if (chat.getString(title).equals(menu.getAdapter().getItem(i))) {
                    menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        // Reached when no pressable view opened a menu that has this title.
        throw new AssertionError("no menu item " + chat.getString(title));
    }

    /**
     * Collects depth-first, a parent before its children, so pickFromMenu tries outer views first.
     */
    static void collectLongClickable(View v, List<View> found) {
        if (v.hasOnLongClickListeners()) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collectLongClickable(((ViewGroup) v).getChildAt(i), found);
        }
    }

    /**
     * Returns the first ListView found depth-first, or null if there is none.
     */
    static ListView findListView(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findListView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ownTextsRecalledAndDeletedFromTheirMenu() throws Exception {
        try (Peer peer = new Peer("chat_bob", "pw")) {
            Chat chat = openChat(bob.imid).get();
            type(chat, "to recall");
            assertTrue(AppSession.waitFor(() -> sentRow(chat, "to recall") != null));
            pickFromMenu(chat, sentRow(chat, "to recall"), R.string.long_click_items_recall);
            // The recall is checked three ways: the server marks it recalled, the peer gets a
            // cancel notify, and the row leaves the chat.
            assertTrue(AppSession.waitFor(() -> Hosts.im().messages().stream()
                    .anyMatch(m -> m.recalled && m.body.contains("to recall"))));
            assertNotNull(peer.readUntil("msg:msg_cancel_notify"));
            assertTrue(AppSession.waitFor(() -> !shows(chat, "to recall")));

            type(chat, "to delete");
            assertTrue(AppSession.waitFor(() -> sentRow(chat, "to delete") != null));
            // The key is read before deleting, because the row is gone afterwards.
            long key = sentRow(chat, "to delete").getMsgKeyOne();
            pickFromMenu(chat, sentRow(chat, "to delete"), R.string.long_click_items_delete);
            assertTrue(AppSession.waitFor(() -> !shows(chat, "to delete")));
            assertTrue(AppSession.waitFor(() -> MessageDBUtil.forCurrentUser().getByKeyAndUser(key, bob.imid) == null));
            // The server log must show an incoming msg line with msg_delete.
            assertTrue(Hosts.im().log.stream().anyMatch(l -> l.startsWith("<- msg") && l.contains("msg_delete")));
        }
    }

    @Test
    public void readingThePeersTextSendsAReadAck() throws Exception {
        try (Peer peer = new Peer("chat_bob", "pw")) {
            peer.call(text(peer, me.imid, "please read"));
            Chat chat = openChat(bob.imid).get();
            assertTrue(AppSession.waitFor(() -> shows(chat, "please read")));
            // The read ack is seen on the server as Alice's imid in the message's read set, and on
            // Bob's side as a read-ack notify from her.
            assertTrue(AppSession.waitFor(() -> Hosts.im().messages().stream()
                    .anyMatch(m -> m.body.contains("please read") && m.read.contains(me.imid))));
            assertEquals(String.valueOf(me.imid), peer.readUntil("msg:msg_read_ack_notify").get("from"));
        }
    }

    @Test
    public void peersTextForwardedToAnotherConversation() throws Exception {
        long carl = Hosts.im().account("chat_carl").imid;
        try (Peer bobPeer = new Peer("chat_bob", "pw"); Peer carlPeer = new Peer("chat_carl", "pw")) {
            // Carl's text gives Alice a conversation with Carl, which is what positionOf looks for
            // in the forward target list.
            carlPeer.call(text(carlPeer, me.imid, "hello from carl"));
            bobPeer.call(text(bobPeer, me.imid, "pass it on"));
            Chat chat = openChat(bob.imid).get();
            assertTrue(AppSession.waitFor(() -> shows(chat, "pass it on")));
            ChatInformation row = rows(chat).stream().filter(r -> "pass it on".equals(r.getDisplayMsg())).findFirst().get();
            pickFromMenu(chat, row, R.string.long_click_items_forward);

            Intent next = shadowOf(chat).getNextStartedActivity();
            ShareMultiTargetSelect select = ShareTest.open(ShareMultiTargetSelect.class, next);
            ListView targets = select.findViewById(R.id.lv_conversation);
            assertTrue(AppSession.waitFor(() -> positionOf(targets, carl) >= 0));
            int at = positionOf(targets, carl);
            // The row's position is passed as both its position and its id.
            targets.performItemClick(targets.getAdapter().getView(at, null, targets), at, at);
            select.findViewById(R.id.btn_contacts_select).performClick();
            // The forwarded copy is the text as shown (getPlainText: its spaces come as no-break spaces).
            assertTrue(AppSession.waitFor(() -> Hosts.im().messages().stream().anyMatch(m -> m.from == me.imid
                    && m.to == carl && m.body.replace('\u00a0', ' ').contains("pass it on"))));
            ImPacket got;
            do {
                got = carlPeer.readUntil("msg:msg_notify");
            } while (got != null && !got.body.replace('\u00a0', ' ').contains("pass it on"));
            assertEquals(String.valueOf(me.imid), got.get("from"));
        }
    }

    @Test
    public void refusedSendAndRefusedRecallAreShown() throws Exception {
        Chat chat = openChat(bob.imid).get();
        // The stub refuses the next msg_request with 419, so this send must end with a status
        // other than 1 or 4, and nothing reaches the server.
        Hosts.im().failNext("msg:msg_request", 419);
        type(chat, "not delivered");
        assertTrue(AppSession.waitFor(() -> rows(chat).stream()
                .anyMatch(r -> "not delivered".equals(r.getDisplayMsg()) && r.getSentStatus() != 1 && r.getSentStatus() != 4)));
        assertTrue(Hosts.im().messages().stream().noneMatch(m -> m.body.contains("not delivered")));

        type(chat, "too late");
        assertTrue(AppSession.waitFor(() -> sentRow(chat, "too late") != null));
        // The stub refuses the next msg_cancel with 404. The recall shows the protocol-error
        // toast, and the row stays unrecalled on the server.
        Hosts.im().failNext("msg:msg_cancel", 404);
        pickFromMenu(chat, sentRow(chat, "too late"), R.string.long_click_items_recall);
        assertTrue(AppSession.waitFor(() -> chat.getString(R.string.recall_protocol_error).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shows(chat, "too late"));
        assertTrue(Hosts.im().messages().stream().noneMatch(m -> m.recalled && m.body.contains("too late")));
    }

    /**
     * Returns -1 when there is no adapter yet or no Conversation targets that imid; items of other
     * types are skipped.
     */
    static int positionOf(ListView list, long imid) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Conversation && ((Conversation) item).getTargetUid() == imid) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void chatReopenedFromTheConversationTabShowsEachSentTextOnce() throws Exception {
        // The first child of main_tab_content is cast to ConversationTabView, so the tab state is
        // set to 0 before the main screen opens.
        ChatViewState.currentTab = 0;
        MainActivity main = ShareTest.open(MainActivity.class, null);
        ConversationTabView tab = (ConversationTabView) ((FrameLayout) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        ActivityController<Chat> first = openChat(bob.imid);
        type(first.get(), "first of two");
        assertTrue(AppSession.waitFor(() -> sentRow(first.get(), "first of two") != null));
        type(first.get(), "second of two");
        assertTrue(AppSession.waitFor(() -> sentRow(first.get(), "second of two") != null));
        // The keys are read before the first chat is destroyed, while its rows can still be
        // reached.
        long[] keys = {sentRow(first.get(), "first of two").getMsgKeyOne(), sentRow(first.get(), "second of two").getMsgKeyOne()};
        first.pause().stop().destroy();

        assertTrue(AppSession.waitFor(() -> ConversationTabTest.row(tab, bob.imid) != null));
        int at = 0;
        // Linear scan for Bob's row; the wait above has made sure it exists.
        while (((Conversation) tab.getAdapter().getItem(at)).getOppositeUid() != bob.imid) {
            at++;
        }
        tab.performItemClick(tab.getAdapter().getView(at, null, tab), at, at);
        // The chat is opened from the intent that the tab click started.
        Chat again = ShareTest.open(Chat.class, shadowOf(main).getNextStartedActivity());
        assertTrue(AppSession.waitFor(() -> shows(again, "second of two")));
        // Idling lets pending loads finish, so any duplicate rows would show before the counting.
        AppSession.idle();
        // Each shown once (besides the date rows), each stored once.
        assertEquals(1, rows(again).stream().filter(r -> "first of two".equals(r.getDisplayMsg())).count());
        assertEquals(1, rows(again).stream().filter(r -> "second of two".equals(r.getDisplayMsg())).count());
        // Each key must match exactly one stored row for Bob.
        for (long key : keys) {
            assertEquals(1, MessageDBUtil.forCurrentUser().listByKeyAndUser(key, bob.imid).size());
        }
    }
}
