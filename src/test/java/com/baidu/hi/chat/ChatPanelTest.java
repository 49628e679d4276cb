/*
 * Drives the chat screen end to end under Robolectric against stub IM and image servers. setUp
 * registers the accounts, their friendship and a shared three-member group, then logs the app in.
 * Each test opens a Chat in one of two ways: a Peer sends a message and the test clicks the
 * conversation row that message creates, or a ChatScreenTest contact helper opens it. The test
 * then works the "+" panel, the long-click menu or the input, and checks what the Peer receives
 * through FileSendTest.notifyTo. The helpers reach views by child position in the layout tree, so
 * a change to the layout order breaks them.
 */
package com.baidu.hi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.ReadOnlyProvider;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ChatSearchActivity;
import com.baidu.hi.activities.ContactsSelectGroupAt;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.album.FolderPhotos;
import com.baidu.hi.activities.album.PreviewImageDetailsForSend;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.file.FileSendTest;
import com.baidu.hi.group.GroupJobsTest;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.luckymoney.LuckyMoneySend;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.ConversationTabView;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;
import com.baidu.hi.utils.MessageParser;
import com.baidu.hi.widget.ChatViewState;
import com.baidu.hi.widget.OperationGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The chat's "+" panel, reply, @ and long-click menu, in a chat opened from the conversation or the contacts tab:
 * pictures through the app's album, a file, a location, lucky money up to the (unpaid) wallet, a reply to the peer's
 * text, a group member mentioned.
 */
@RunWith(HiTestRunner.class)
public class ChatPanelTest {

    /**
     * setUp sets these before each test: me is the account the app logs in as, and bob is the peer
     * most tests talk to.
     */
    ImServer.Account me;
    ImServer.Account bob;
    /** The group of the @ test: made once, before a login, which brings it to the app. */
    static long atGroup;

    /**
     * Login is the last step, so the accounts, the friendship and the @ group already exist on the
     * server when the app session starts.
     */
    @Before
    public void setUp() {
        bob = Hosts.im().addAccount("panel_bob", "pw", "Bob");
        me = Hosts.im().addAccount("panel_alice", "pw", "Alice");
        Hosts.im().addFriends(me, bob);
        // The group is made only when the server has no group under atGroup, so every test in the
        // run that finds it on the server reuses it; Carl's account is created only together with
        // it.
        if (Hosts.im().group(atGroup) == null) {
            atGroup = Hosts.im().addGroup("panel_at", me, bob, Hosts.im().addAccount("panel_carl", "pw", "Carl")).gid;
        }
        AppSession.login("panel_alice", "pw", "Alice");
    }

    @After
    public void tearDown() {
        // Undoes the mounted state the album test sets, so later tests start with external storage
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Runs ShareTest.closeOpened before logging out, so the session ends last.
        ShareTest.closeOpened();
        AppSession.logout();
    }

    /** The peer's message makes the conversation row (of its sender, or of the group); the row opens the chat. */
    static Chat openFromConversationTab(Peer peer, ImPacket message, long chatId) throws Exception {
        // Sets the static tab index before the activity starts, so MainActivity shows the tab
        // whose first child is cast to ConversationTabView below.
        ChatViewState.currentTab = 0;
        MainActivity main = ShareTest.open(MainActivity.class, null);
        ConversationTabView tab = (ConversationTabView) ((FrameLayout) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        // The peer's call must come back with code "200", meaning the stub server accepted the
        // message.
        assertEquals("200", peer.call(message).get("code"));
        // The row appears only once the message has reached the app, so the test polls until
        // position finds it.
        assertTrue(AppSession.waitFor(() -> position(tab, chatId) >= 0));
        // The index is looked up again because the value found inside the wait lambda is not kept.
        int at = position(tab, chatId);
        tab.performItemClick(tab.getAdapter().getView(at, null, tab), at, at);
        // Robolectric records the started activity instead of launching it, so the test checks the
        // intent and then opens Chat from it itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Chat.class.getName(), next.getComponent().getClassName());
        return ShareTest.open(Chat.class, next);
    }

    /**
     * Returns the first row whose opposite uid (a one-to-one chat) or group id equals chatId, or
     * -1 when no row matches.
     */
    static int position(ConversationTabView tab, long chatId) {
        for (int i = 0; i < tab.getAdapter().getCount(); i++) {
            Conversation c = (Conversation) tab.getAdapter().getItem(i);
            if (c.getOppositeUid() == chatId || c.getGid() == chatId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The chat layout is the single child of the content frame; the tests read its children by
     * index: 0 is the title, 2 the input bar, 3 the reply quote and 4 the "+" panel.
     */
    static LinearLayout root(Chat chat) {
        return (LinearLayout) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** "+" then the panel's operation of that id. */
    public static void operation(Chat chat, String id) {
        ((LinearLayout) root(chat).getChildAt(2)).getChildAt(2).performClick();
        // After the "+" click, child 4 holds the panel pages; they are scanned in order, and the
        // first item whose operationId equals id is clicked.
        ViewGroup panel = (ViewGroup) root(chat).getChildAt(4);
        for (int p = 0; p < panel.getChildCount(); p++) {
            OperationGridView page = (OperationGridView) panel.getChildAt(p);
            // Each OperationGridView keeps its items in list, and that order matches its adapter
            // positions.
            for (int i = 0; i < page.list.size(); i++) {
                if (id.equals(page.list.get(i).operationId)) {
                    page.performItemClick(page.getAdapter().getView(i, null, page), i, i);
                    return;
                }
            }
        }
        // Thrown as an AssertionError, so a missing operation fails the test like any other
        // assertion.
        throw new AssertionError("no operation " + id);
    }

    /** The phone's media store: what the album lists (images and videos of the MediaStore columns it reads). */
    public static class MediaStore extends ReadOnlyProvider {
        /**
         * Static, so a test can insert rows right after Robolectric.setupContentProvider has run
         * onCreate; each onCreate replaces it with a new in-memory database.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory SQLite database, which disappears when it is closed.
            db = SQLiteDatabase.create(null);
            // The images table holds only the columns named in the class comment; rows may leave
            // most of them null.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT,"
                    + " date_added INTEGER, mini_thumb_magic TEXT, orientation INTEGER, _data TEXT, datetaken INTEGER)");
            // Video rows have their own table; query picks it when the URI path contains "video".
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, mime_type TEXT, _data TEXT, duration INTEGER)");
            return true;
        }

        /**
         * The table comes from the URI path, and groupBy and having stay null; projection,
         * selection args and sort order pass through unchanged.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // As the platform's provider, the selection goes in parentheses (the album's own closes them early).
            return db.query(uri.getPath().contains("video") ? "video" : "images", projection,
                    selection == null ? null : "(" + selection + ")", selectionArgs, null, null, sortOrder);
        }
    }

    /**
     * Writes a 64×48 JPEG of one solid colour into the app cache dir, overwriting any file of the
     * same name, and returns it.
     */
    static File picture(String name, Color color) throws java.io.IOException {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        // ImageIO encodes the image as JPEG, so the album reads a real decodable file at _data.
        ImageIO.write(image, "jpg", picture);
        return picture;
    }

    /** Two pictures picked in the album reach the peer while the album and the preview cover the chat; a text after them too. */
    @Test
    public void picturesFromTheAlbumReachThePeerWhileTheChatIsCovered() throws Exception {
        // Registering the provider under the "media" authority runs onCreate, which creates
        // MediaStore.db before the inserts below.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // Both rows share bucket 11, 'Camera', so the album lists a single folder, as the folder
        // count checks further on.
        MediaStore.db.execSQL("INSERT INTO images (_id, bucket_id, bucket_display_name, _data) VALUES (7, 11, 'Camera', ?),"
                + " (8, 11, 'Camera', ?)", new Object[]{picture("beach.jpg", Color.BLUE).getAbsolutePath(),
                picture("hill.jpg", Color.GREEN).getAbsolutePath()});
        // Storage is mounted for this test only; tearDown removes it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // try-with-resources closes the Peer when the test ends, even when it fails.
        try (Peer peer = new Peer("panel_bob", "pw")) {
            ActivityController<Chat> controller = ChatScreenTest.chatFromContacts(bob.imid);
            Chat chat = controller.get();
            // Child 0 of the chat layout is the title, which names the peer.
            assertEquals("Bob", ((TextView) root(chat).getChildAt(0)).getText().toString());
            // The next assertion shows this operation opens the album for a result.
            operation(chat, "-2");
            Intent albumIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(FolderPhotos.class.getName(), albumIntent.getComponent().getClassName());
            // Pausing and stopping the chat puts it behind the album and preview; it resumes only
            // after both pictures have reached the peer.
            controller.pause().stop();
            // Robolectric does not launch the started activity, so the album is built from the
            // recorded intent.
            FolderPhotos album = Robolectric.buildActivity(FolderPhotos.class, albumIntent).setup().get();
            ViewGroup albumRoot = (ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
            // The album's layout has the folder list at child 0, the photo grid at child 1 and the
            // confirm button at child 2.
            ListView folders = (ListView) albumRoot.getChildAt(0);
            assertEquals(1, folders.getAdapter().getCount());
            folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
            android.widget.GridView photos = (android.widget.GridView) albumRoot.getChildAt(1);
            for (int i = 0; i < 2; i++) {
                // Each photo cell is selected through its selection container rather than its
                // image, and only the first two cells are selected.
                photos.getAdapter().getView(i, null, photos).findViewById(R.id.folder_photo_image_selected_container).performClick();
            }
            albumRoot.getChildAt(2).performClick();

            // The preview is started as a plain activity rather than for a result, so it is read
            // with getNextStartedActivity.
            Intent previewIntent = shadowOf(album).getNextStartedActivity();
            PreviewImageDetailsForSend preview = Robolectric.buildActivity(PreviewImageDetailsForSend.class, previewIntent)
                    .setup().get();
            // Edit hands the picture to an editor through the app's file provider.
            preview.findViewById(R.id.btn_edit).performClick();
            // Runs the work the edit click posted to the main looper, so the editor intent is
            // recorded before it is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The editor intent is wrapped in EXTRA_INTENT; its data has the content scheme, so
            // the picture is shared through a provider URI, not a file path.
            Intent edit = shadowOf(preview).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("content", edit.getData().getScheme());
            preview.findViewById(R.id.bottom_send_btn).performClick();
            // Sending from the preview must also finish the album, and the test polls until it
            // does.
            assertTrue(AppSession.waitFor(album::isFinishing));

            // Each picture goes up to the image server; the peer's message names it there.
            for (int i = 0; i < 2; i++) {
                ImPacket notify = FileSendTest.notifyTo(peer, b -> b.contains("<img"));
                assertEquals(String.valueOf(me.imid), notify.get("from"));
                java.util.regex.Matcher md5 = java.util.regex.Pattern.compile("md5=\"(\\w+)\"").matcher(notify.body);
                assertTrue(notify.body, md5.find());
                assertNotNull(Hosts.image().image(md5.group(1)));
            }
            // The chat comes back to the foreground, and a text typed after the pictures must
            // reach the peer too.
            controller.start().resume();
            ChatScreenTest.type(chat, "both sent");
            FileSendTest.notifyTo(peer, b -> b.contains("both sent"));
        }
    }

    @Test
    public void fileFromThePanelReachesThePeer() throws Exception {
        // A small UTF-8 text file in the cache dir is the file sent.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        java.nio.file.Files.write(file.toPath(), "the minutes".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (Peer peer = new Peer("panel_bob", "pw")) {
            Chat chat = openFromConversationTab(peer, ChatScreenTest.text(peer, me.imid, "the file please"), bob.imid);
            // The next assertion shows this operation opens FileSendChooser in a one-to-one chat.
            operation(chat, "-12");
            Intent next = shadowOf(chat).getNextStartedActivity();
            assertEquals(FileSendChooser.class.getName(), next.getComponent().getClassName());
            FileSendChooser chooser = Robolectric.buildActivity(FileSendChooser.class, next).setup().get();
            // The file is added to the chooser directly instead of being picked by browsing
            // folders; the unnumbered click after it presses the chooser's send button.
            chooser.addFileElement(file.getAbsolutePath());
            ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();

            // The peer's notify names the file and comes from me.
            ImPacket notify = FileSendTest.notifyTo(peer, b -> b.contains("minutes.txt"));
            assertEquals(String.valueOf(me.imid), notify.get("from"));
        }
    }

    @Test
    public void fileOperationInAGroupSendsToTheGroup() throws Exception {
        // A fresh group with only me and bob, apart from the shared @ group.
        long gid = Hosts.im().addGroup("panel_group", me, bob).gid;
        try (Peer peer = new Peer("panel_bob", "pw")) {
            // Setting type 2 makes this a group message, so the row is keyed by gid, which
            // position matches.
            ImPacket groupText = ChatScreenTest.text(peer, gid, "group hello").put("type", 2);
            Chat chat = openFromConversationTab(peer, groupText, gid);
            // In a group chat the file operation has this id; the chooser intent must carry the
            // group id and chat type 2.
            operation(chat, "-7");
            Intent next = shadowOf(chat).getNextStartedActivity();
            assertEquals(FileSendChooser.class.getName(), next.getComponent().getClassName());
            assertEquals(gid, next.getLongExtra("com.baidu.hi.file.view.FileFolder.chatImid", 0));
            assertEquals(2, next.getIntExtra("com.baidu.hi.file.view.FileFolder.chatType", 0));
        }
    }

    @Test
    public void locationFromThePanelReachesThePeer() throws Exception {
        // A fixed GPS fix, the fine-location permission and the shadow LocationManager's last
        // known location let the app read a position without a provider.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.3);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        try (Peer peer = new Peer("panel_bob", "pw")) {
            Chat chat = openFromConversationTab(peer, ChatScreenTest.text(peer, me.imid, "where are you"), bob.imid);
            operation(chat, "-17");
            // The location operation opens a dialog, and its left button sends the position.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(com.baidu.hi.baiduhilocationlib.R.id.lib_dialog_left_bt).performClick();

            // The notify's body carries both coordinates as written.
            ImPacket notify = FileSendTest.notifyTo(peer, b -> b.contains("39.9"));
            assertTrue(notify.body, notify.body.contains("116.3"));
        }
    }

    @Test
    public void luckyMoneyFromThePanelStopsAtTheUnpaidWallet() throws Exception {
        try (Peer peer = new Peer("panel_bob", "pw")) {
            Chat chat = openFromConversationTab(peer, ChatScreenTest.text(peer, me.imid, "lunch on you"), bob.imid);
            operation(chat, "-10");
            Intent next = shadowOf(chat).getNextStartedActivity();
            // From a one-to-one chat the send screen starts in its one-getter mode.
            assertEquals(LuckyMoneySend.START_FOR_ONE_GETTER, next.getStringExtra(LuckyMoneySend.KEY_START_FOR));
            LuckyMoneySend send = Robolectric.buildActivity(LuckyMoneySend.class, next).setup().get();
            // Lets pending work run so the send fragment is attached before its view is read.
            AppSession.idle();
            // The form's children by index: 0 is the amount, 2 the greeting and 3 the submit
            // button.
            ViewGroup form = (ViewGroup) send.getSupportFragmentManager().getFragments().get(0).getView();
            ((android.widget.EditText) form.getChildAt(0)).setText("1.00");
            ((android.widget.EditText) form.getChildAt(2)).setText("for lunch");
            form.getChildAt(3).performClick();
            // The stub wallet refuses payment; the refusal toast shows, and the send screen stays
            // open instead of finishing.
            assertTrue(AppSession.waitFor(() -> "Payment refused".equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(send.isFinishing());
        }
    }

    /**
     * Returns the first incoming row (isMsgInOut false) whose display text equals text exactly, or
     * null when none matches.
     */
    static ChatInformation received(Chat chat, String text) {
        for (ChatInformation row : ChatScreenTest.rows(chat)) {
            if (!row.isMsgInOut() && text.equals(row.getDisplayMsg())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void replyToThePeersTextReachesThePeerAsAReply() throws Exception {
        try (Peer peer = new Peer("panel_bob", "pw")) {
            // The message is sent before the chat opens, so the chat must load it rather than
            // receive it live.
            assertEquals("200", peer.call(ChatScreenTest.text(peer, me.imid, "lunch at noon?")).get("code"));
            Chat chat = ChatScreenTest.chatFromContacts(bob.imid).get();
            assertTrue(AppSession.waitFor(() -> received(chat, "lunch at noon?") != null));
            ChatScreenTest.pickFromMenu(chat, received(chat, "lunch at noon?"), R.string.long_click_items_reply);
            // Child 3 of the chat layout is the reply quote, which shows only while a reply is
            // pending.
            TextView quote = (TextView) root(chat).getChildAt(3);
            assertEquals(android.view.View.VISIBLE, quote.getVisibility());
            // The quote is the text as shown (getPlainText: its spaces come as no-break spaces).
            assertTrue(quote.getText().toString().replace('\u00a0', ' ').contains("lunch at noon?"));
            assertTrue(quote.getText().toString().contains("Bob"));
            ChatScreenTest.type(chat, "yes");

            // On the wire the reply header (the quote, with its parameters) comes before the comment.
            String body = FileSendTest.notifyTo(peer, b -> b.contains("yes")).body;
            // lookingAt requires the reply header to start the body; group 1 holds the quoted text
            // and group 3 must have matched.
            java.util.regex.Matcher reply = MessageParser.REPLY_PATTERN.matcher(body);
            assertTrue(body, reply.lookingAt() && reply.group(1).replace('\u00a0', ' ').contains("lunch at noon?")
                    && reply.group(3) != null);
            // Everything after the header is exactly the typed comment.
            assertEquals("yes", body.substring(reply.end()));
            // Sent rows have isMsgInOut true; once the reply row reaches sent status 1 with the
            // quote in its text, the quote bar must be hidden.
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.rows(chat).stream().anyMatch(r -> r.isMsgInOut()
                    && r.getSentStatus() == 1 && r.getDisplayMsg() != null
                    && r.getDisplayMsg().replace('\u00a0', ' ').contains("lunch at noon?"))));
            assertEquals(android.view.View.GONE, quote.getVisibility());
        }
    }

    @Test
    public void textsMenuCopiesItAndIsNotTheVoiceMenu() throws Exception {
        try (Peer peer = new Peer("panel_bob", "pw")) {
            Chat chat = openFromConversationTab(peer, ChatScreenTest.text(peer, me.imid, "copyme"), bob.imid);
            assertTrue(AppSession.waitFor(() -> received(chat, "copyme") != null));
            ChatScreenTest.pickFromMenu(chat, received(chat, "copyme"), R.string.long_click_items_copy);
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("copyme", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            // pickFromMenu throws AssertionError when the item is missing, and the catch expects
            // that; if the headset item were present, the IllegalStateException would escape the
            // catch and fail the test.
            try {
                ChatScreenTest.pickFromMenu(chat, received(chat, "copyme"), R.string.long_click_items_headset);
                throw new IllegalStateException("a text's menu offers the headset");
            } catch (AssertionError expected) {
                // no such item
            }
        }
    }

    /** On a fresh install, "@" in a group lists the group's members; the picked one goes out by id, the own text shows. */
    @Test
    public void atInAGroupListsItsMembersAndMentionsThePickedOne() throws Exception {
        // Uses the shared group made in setUp before login, which the existing field comment says
        // brings it to the app.
        long gid = atGroup;
        ImServer.Account carl = Hosts.im().account("panel_carl");
        try (Peer peer = new Peer("panel_bob", "pw")) {
            ActivityController<Chat> controller = ChatScreenTest.groupChatFromContacts(gid);
            Chat chat = controller.get();
            // Typing "@" in a group chat starts the member picker for a result.
            ChatScreenTest.input(chat).append("@");
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(ContactsSelectGroupAt.class.getName(), pick.getComponent().getClassName());
            // The chat is paused while the picker covers it and resumed after the result is handed
            // back.
            controller.pause();
            ContactsSelectGroupAt picker = Robolectric.buildActivity(ContactsSelectGroupAt.class, pick).setup().get();
            // The member list is child 0 of the picker's layout; its sibling at child 1 is the
            // confirm button clicked below.
            ListView members = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            // indexOf compares adapter items with equals, so each member's item must equal the
            // name string.
            assertTrue(AppSession.waitFor(() -> indexOf(members, "Carl") >= 0 && indexOf(members, "Bob") >= 0));
            int at = indexOf(members, "Carl");
            members.performItemClick(members.getAdapter().getView(at, null, members), at, at);
            ((ViewGroup) members.getParent()).getChildAt(1).performClick();
            // Robolectric does not route activity results, so the picker's result code and intent
            // are given to the chat by hand.
            shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            controller.resume();
            AppSession.idle();
            // The picked member is inserted as "@Carl " with a trailing space, replacing the typed
            // "@"; the unnumbered click after the next line presses the send button at child 1 of
            // the input bar.
            assertEquals("@Carl ", ChatScreenTest.input(chat).getText().toString());
            ChatScreenTest.input(chat).append("lunch?");
            ((LinearLayout) root(chat).getChildAt(2)).getChildAt(1).performClick();

            ImPacket notify = FileSendTest.notifyTo(peer, b -> b.contains("lunch?"));
            // The mention goes out as Carl's imid in the body, not only as his name.
            assertTrue(notify.body, notify.body.contains(String.valueOf(carl.imid)));
            // ChatScreenTest.shown gives the row's displayed text, which must keep the typed
            // words.
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.rows(chat).stream().anyMatch(r -> r.isMsgInOut()
                    && r.getSentStatus() == 1 && ChatScreenTest.shown(chat, r).contains("lunch?"))));
        }
    }

    @Test
    public void replyToMyOwnTextNamesMe() throws Exception {
        try (Peer peer = new Peer("panel_bob", "pw")) {
            // No peer message here: the chat is opened from contacts and my own text is the one
            // replied to.
            Chat chat = ChatScreenTest.chatFromContacts(bob.imid).get();
            ChatScreenTest.type(chat, "my plan");
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.sentRow(chat, "my plan") != null));
            ChatScreenTest.pickFromMenu(chat, ChatScreenTest.sentRow(chat, "my plan"), R.string.long_click_items_reply);
            // Replying to my own row puts my name, Alice, in the quote.
            assertTrue(((TextView) root(chat).getChildAt(3)).getText().toString().contains("Alice"));
            ChatScreenTest.type(chat, "still on");

            String body = FileSendTest.notifyTo(peer, b -> b.contains("still on")).body;
            java.util.regex.Matcher reply = MessageParser.REPLY_PATTERN.matcher(body);
            // The header's quoted part starts with the quoted sender's name followed by ";".
            assertTrue(body, reply.lookingAt() && reply.group(1).startsWith("Alice;"));
            // The sent row is shown with the "Reply to Alice" label.
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.rows(chat).stream().anyMatch(r -> r.isMsgInOut()
                    && r.getSentStatus() == 1 && ChatScreenTest.shown(chat, r).contains("Reply to Alice"))));
        }
    }

    @Test
    public void receivedGroupTextShowsItsSender() throws Exception {
        // Carl is the sender here, so the group row must name him on a line above the text.
        try (Peer peer = new Peer("panel_carl", "pw")) {
            assertEquals("200", peer.call(ChatScreenTest.text(peer, atGroup, "carl speaking").put("type", 2)).get("code"));
            Chat chat = ChatScreenTest.groupChatFromContacts(atGroup).get();
            assertTrue(AppSession.waitFor(() -> received(chat, "carl speaking") != null
                    && ChatScreenTest.shown(chat, received(chat, "carl speaking")).contains("Carl\n")));
        }
    }

    /** A card the app has not heard of (set before, no notify) shows above its owner's rows, the group profile never opened. */
    @Test
    public void membersCardShowsAboveTheirRowsFromTheChatsFirstOpening() throws Exception {
        // The card is stored on the server after login with no notify sent, so the app has to
        // fetch it when the chat first opens.
        ImServer.Group g = Hosts.im().addGroup("panel_cards", me, bob);
        g.cards.put(bob.imid, "panel_bobcard");
        try (Peer peer = new Peer("panel_bob", "pw")) {
            // The row's displayed text must start its sender line with the card, not the account
            // name.
            Chat chat = openFromConversationTab(peer, ChatScreenTest.text(peer, g.gid, "card on top").put("type", 2), g.gid);
            assertTrue(AppSession.waitFor(() -> received(chat, "card on top") != null
                    && ChatScreenTest.shown(chat, received(chat, "card on top")).contains("panel_bobcard\n")));
        }
    }

    /** The group profile's search: a word found nowhere shows that; a two-word search finds an old text; tapped, the chat shows it. */
    @Test
    public void twoWordSearchScrollsTheChatToItsMessage() throws Exception {
        // Carl sends the target text, then 25 later ones, so the target is not the newest message.
        try (Peer peer = new Peer("panel_carl", "pw")) {
            peer.call(ChatScreenTest.text(peer, atGroup, "the ride log is up").put("type", 2));
            for (int i = 1; i <= 25; i++) {
                peer.call(ChatScreenTest.text(peer, atGroup, "later " + i).put("type", 2));
            }
            // Waits until the local group store holds the last text, meaning all 26 have arrived,
            // before the peer is closed.
            assertTrue(AppSession.waitFor(() -> GroupMessageDBUtil.getInstance().findNewestMessage(atGroup, 2).stream()
                    .anyMatch(m -> "later 25".equals(m.getDisplayMsg()))));
        }
        // The search is entered from item 0 of the group profile's manage list.
        GroupInfo info = GroupJobsTest.profile(atGroup);
        GroupJobsTest.click(info.findViewById(R.id.grop_manage_operate_list), 0, 0);
        ChatSearchActivity search = ShareTest.open(ChatSearchActivity.class, MainActivityTest.next(info, ChatSearchActivity.class));
        ViewGroup searchRoot = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        android.widget.EditText keyword = (android.widget.EditText) searchRoot.getChildAt(0);
        // The two-word query must find exactly the one matching text.
        keyword.setText("ride log");
        ListView found = (ListView) searchRoot.getChildAt(1);
        assertTrue(AppSession.waitFor(() -> found.getAdapter().getCount() == 1));
        // A word found nowhere: the page says so.
        keyword.setText("zeppelin");
        // With no hits the list is empty and its empty view is visible.
        assertEquals(0, found.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, found.getEmptyView().getVisibility());
        keyword.setText("ride log");
        // The first hit, after re-entering the two-word query, opens the chat at that message.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);

        Chat chat = ShareTest.open(Chat.class, MainActivityTest.next(search, Chat.class));
        ListView list = ChatScreenTest.findList(chat);
        // The chat has scrolled when the list's first visible position is the hit's row index plus
        // the header view count, putting the hit at the top.
        assertTrue(AppSession.waitFor(() -> {
            ChatInformation hit = received(chat, "the ride log is up");
            return hit != null && list.getFirstVisiblePosition()
                    == ChatScreenTest.rows(chat).indexOf(hit) + list.getHeaderViewsCount();
        }));
    }

    /**
     * Returns the first adapter position whose item equals text, or -1 when none does.
     */
    static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }
}
