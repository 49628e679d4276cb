package com.baidu.hi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.Login;
import com.baidu.hi.activities.Share;
import com.baidu.hi.activities.ShareMultiTargetSelect;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.file.FileSendTest;
import com.baidu.hi.group.GroupJobsTest;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.login.LoginScreensTest;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.ConversationTabView;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;
import com.baidu.hi.widget.ChatViewState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Another app shares a text or a picture to this one (the Share screen the system's share sheet
 * opens): the chats are picked on the select screen and confirmed, and each receives it; signed out,
 * the login comes first.
 */
@RunWith(HiTestRunner.class)
public class ShareTest {

    /** Screens a test opened: closed after it, so they take no events of the next test. */
    static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private ImServer.Account bob;
    private ImServer.Account carl;

    @Before
    public void setUp() {
        bob = Hosts.im().addAccount("share_bob", "pw", "Bob");
        carl = Hosts.im().addAccount("share_carl", "pw", "Carl");
    }

    @After
    public void tearDown() {
        closeOpened();
        AppSession.logout();
    }

    public static void closeOpened() {
        for (ActivityController<?> screen : OPENED) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        OPENED.clear();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(screen);
        return screen.get();
    }

    /** Each peer writes to me, so its chat is among my conversations (and on the select screen). */
    static void chatsWith(long me, Peer... peers) throws Exception {
        for (Peer peer : peers) {
            peer.call(ChatScreenTest.text(peer, me, "hello"));
        }
        assertTrue(AppSession.waitFor(() -> ConversationManager.getInstance().getConversations().size() >= peers.length));
    }

    /** Waits until the app has each as a friend (a validated contact): a text to anyone else waits for a verify code. */
    static void knownAsFriends(ImServer.Account... accounts) {
        for (ImServer.Account a : accounts) {
            assertTrue(AppSession.waitFor(() -> ContactManager3.getInstance().getContact(a.imid) != null
                    && ContactManager3.getInstance().getContact(a.imid).validated == 1));
        }
    }

    /** The peer writes in the group, so the group's chat is among my conversations. */
    public static void groupChat(Peer peer, long gid) throws Exception {
        peer.call(ChatScreenTest.text(peer, gid, "hello all").put("type", 2));
        assertTrue(AppSession.waitFor(() -> ConversationManager.getInstance().findConversation(gid, 2) != null));
    }

    /** What another app shares, offered to the Share screen (the system's share sheet lists it), for it. */
    static Intent toShare(Intent send) {
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0).stream()
                .anyMatch(taker -> Share.class.getName().equals(taker.activityInfo.name)));
        return send.setClass(RuntimeEnvironment.getApplication(), Share.class);
    }

    /** What another app shares opens the Share screen; signed in, it opens the select screen. */
    public static ShareMultiTargetSelect share(Intent send) {
        Share share = open(Share.class, toShare(send));
        return open(ShareMultiTargetSelect.class, MainActivityTest.next(share, ShareMultiTargetSelect.class));
    }

    /** The chats of those ids (a person's or a group's) picked, then the select button: the confirmation. */
    public static Dialog pick(ShareMultiTargetSelect select, long... ids) {
        ListView targets = select.findViewById(R.id.lv_conversation);
        for (long id : ids) {
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.positionOf(targets, id) >= 0));
            int at = ChatScreenTest.positionOf(targets, id);
            targets.performItemClick(targets.getAdapter().getView(at, null, targets), at, at);
        }
        select.findViewById(R.id.btn_contacts_select).performClick();
        return confirmation();
    }

    /** The share's confirmation, once it shows. */
    public static Dialog confirmation() {
        assertTrue(AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** A picture of the phone's storage (outside the app's own files), as a file Uri. */
    public static Uri picture(String name) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return Uri.fromFile(file);
    }

    /** The picture's confirmation, once the picture is read (its thumbnail shows), sends it. */
    public static void sendPicture(Dialog confirmation) {
        ImageView thumb = confirmation.findViewById(R.id.thumb);
        assertTrue(AppSession.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable));
        confirmation.findViewById(R.id.dialog_right_bt).performClick();
    }

    @Test
    public void textSharedFromAnotherAppReachesTwoChosenChats() throws Exception {
        ImServer.Account me = Hosts.im().addAccount("share_alice", "pw", "Alice");
        Hosts.im().addFriends(me, bob);
        Hosts.im().addFriends(me, carl);
        AppSession.login("share_alice", "pw", "Alice");
        try (Peer bobPeer = new Peer("share_bob", "pw"); Peer carlPeer = new Peer("share_carl", "pw")) {
            chatsWith(me.imid, bobPeer, carlPeer);
            knownAsFriends(bob, carl);
            ShareMultiTargetSelect select = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "a shared line"));
            // Nothing picked yet: Done counts none and is disabled.
            android.widget.Button done = select.findViewById(R.id.btn_contacts_select);
            assertEquals(select.getString(R.string.contacts_select_complete, 0), done.getText().toString());
            assertFalse(done.isEnabled());
            pick(select, bob.imid, carl.imid).findViewById(R.id.dialog_right_bt).performClick();
            assertEquals(String.valueOf(me.imid), FileSendTest.notifyTo(bobPeer, b -> b.contains("a shared line")).get("from"));
            assertEquals(String.valueOf(me.imid), FileSendTest.notifyTo(carlPeer, b -> b.contains("a shared line")).get("from"));
        }
    }

    /** The group's profile shares its card: the select screen. */
    static ShareMultiTargetSelect cardShare(ImServer.Group group) {
        GroupInfo profile = GroupJobsTest.profile(group.gid);
        profile.findViewById(R.id.forward_btn).performClick();
        return open(ShareMultiTargetSelect.class, MainActivityTest.next(profile, ShareMultiTargetSelect.class));
    }

    /** The text of the Messages tab's row of that chat (a person's or a group's). */
    static String messagesRow(ConversationTabView tab, long id) {
        tab.refresh();
        int at = ChatScreenTest.positionOf(tab, id);
        return at < 0 ? "" : ((TextView) ((ViewGroup) tab.getAdapter().getView(at, null, tab)).getChildAt(0)).getText().toString();
    }

    /** A group's card, shared from the group's profile to a friend and a group, reaches them; the select screen closes; both rows name the card. */
    @Test
    public void groupsCardSharedFromItsProfileReachesAFriend() throws Exception {
        ImServer.Account me = Hosts.im().addAccount("share_alice", "pw", "Alice");
        Hosts.im().addFriends(me, bob);
        ImServer.Group group = Hosts.im().addGroup("share_team", me, bob);
        AppSession.login("share_alice", "pw", "Alice");
        try (Peer bobPeer = new Peer("share_bob", "pw")) {
            chatsWith(me.imid, bobPeer);
            groupChat(bobPeer, group.gid);
            knownAsFriends(bob);
            ShareMultiTargetSelect select = cardShare(group);
            Dialog confirmation = pick(select, bob.imid, group.gid);
            confirmation.findViewById(R.id.dialog_right_bt).performClick();
            String body = FileSendTest.notifyTo(bobPeer, b -> b.contains("VCARDGROUP")).body;
            assertTrue(body, body.contains("share_team") && body.contains("friend_id=\"" + group.gid + "\""));
            assertTrue(select.isFinishing());
            ChatViewState.currentTab = 0;
            ConversationTabView tab = (ConversationTabView) ((FrameLayout) open(MainActivity.class, null).findViewById(R.id.main_tab_content)).getChildAt(0);
            String card = "\n" + select.getString(R.string.vcard_share_out, "share_team");
            assertTrue(AppSession.waitFor(() -> messagesRow(tab, bob.imid).endsWith(card) && messagesRow(tab, group.gid).endsWith(card)));
        }
    }

    /** The note typed in a card's confirmation follows the card to the friend; my chat shows both. */
    @Test
    public void cardsNoteFollowsTheCard() throws Exception {
        ImServer.Account me = Hosts.im().addAccount("share_alice", "pw", "Alice");
        Hosts.im().addFriends(me, bob);
        ImServer.Group group = Hosts.im().addGroup("share_crew", me, bob);
        AppSession.login("share_alice", "pw", "Alice");
        try (Peer bobPeer = new Peer("share_bob", "pw")) {
            chatsWith(me.imid, bobPeer);
            knownAsFriends(bob);
            Dialog confirmation = pick(cardShare(group), bob.imid);
            // Its note line, typed in.
            ((TextView) confirmation.findViewById(R.id.sendMsg)).setText("See you at the dock");
            confirmation.findViewById(R.id.dialog_right_bt).performClick();
            FileSendTest.notifyTo(bobPeer, b -> b.contains("VCARDGROUP"));
            FileSendTest.notifyTo(bobPeer, b -> b.contains("See you at the dock"));
            Chat chat = ChatScreenTest.chatFromContacts(bob.imid).get();
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.shows(chat, "See you at the dock")
                    && ChatScreenTest.rows(chat).stream().anyMatch(r -> r.getShareMessage() instanceof ShareContent)));
        }
    }

    /** A group's card that comes back from the friend reads with the group's name as written ("Ann's crew"). */
    @Test
    public void cardBackFromTheFriendReadsTheGroupsName() throws Exception {
        ImServer.Account me = Hosts.im().addAccount("share_alice", "pw", "Alice");
        Hosts.im().addFriends(me, bob);
        ImServer.Group group = Hosts.im().addGroup("Ann's crew", me, bob);
        AppSession.login("share_alice", "pw", "Alice");
        try (Peer bobPeer = new Peer("share_bob", "pw")) {
            chatsWith(me.imid, bobPeer);
            knownAsFriends(bob);
            pick(cardShare(group), bob.imid).findViewById(R.id.dialog_right_bt).performClick();
            String body = FileSendTest.notifyTo(bobPeer, b -> b.contains("VCARDGROUP")).body;
            bobPeer.call(bobPeer.packet("msg", "msg_request").put("type", 1).put("to", me.imid).put("msgid", 9).body(body));
            Chat chat = ChatScreenTest.chatFromContacts(bob.imid).get();
            assertTrue(AppSession.waitFor(() -> ChatItemsTest.row(chat, 27) != null));
            String shown = ChatScreenTest.shown(chat, ChatItemsTest.row(chat, 27));
            assertTrue(shown, shown.contains("Ann's crew"));
        }
    }

    @Test
    public void pictureSharedSignedOutReachesTwoChosenChatsAfterTheLogin() throws Exception {
        LoginScreensTest.account("13800000527", "share_dora", "Secret1");
        ImServer.Account me = Hosts.im().account("share_dora");
        Hosts.im().addFriends(me, bob);
        Hosts.im().addFriends(me, carl);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture("share_beach.jpg"));
        Intent toLogin = MainActivityTest.next(open(Share.class, toShare(send)), Login.class);
        assertEquals(Login.SHARE_LOGIN_REQUEST_CODE, toLogin.getIntExtra("requestCode", 0));
        Login login = open(Login.class, toLogin);
        LoginScreensTest.loginByPassword(login, "13800000527", "Secret1");
        Intent back = LoginScreensTest.assertStarted(login, Share.class);

        try (Peer bobPeer = new Peer("share_bob", "pw"); Peer carlPeer = new Peer("share_carl", "pw")) {
            chatsWith(me.imid, bobPeer, carlPeer);
            knownAsFriends(bob, carl);
            sendPicture(pick(share(back), bob.imid, carl.imid));
            // Each picture goes up to the image server; the message names it there.
            for (Peer peer : new Peer[]{bobPeer, carlPeer}) {
                java.util.regex.Matcher md5 = java.util.regex.Pattern.compile("md5=\"(\\w+)\"")
                        .matcher(FileSendTest.notifyTo(peer, b -> b.contains("<img")).body);
                assertTrue(md5.find());
                assertTrue(Hosts.image().image(md5.group(1)) != null);
            }
        }
    }
}
