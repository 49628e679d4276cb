/*
 * Drives chat rows end to end: setUp registers three accounts on the IM stub, makes two of them
 * friends of the logged-in user and logs in; each test opens a chat through the contacts tab and a
 * friend's profile, then has a Peer client, logged in as the friend, send packets the chat must
 * show or receive. Screens built through open() or openFromContactsTab() are kept in opened and
 * destroyed by closeOpened() before logout. Packet builders store the picture or voice file on the
 * image or files stub first, so the client can fetch what the message names. Rows are found by
 * display type and their views made from the list adapter.
 */
package com.baidu.hi.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ExpressionMarket;
import com.baidu.hi.activities.ExpressionPreview;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.ShareMultiTargetSelect;
import com.baidu.hi.activities.album.PreviewImageDetails;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.apps.StickerTest;
import com.baidu.hi.common.ExpressionPanel;
import com.baidu.hi.common.Constant;
import com.baidu.hi.contacts.BlacklistTest;
import com.baidu.hi.contacts.FriendListTest;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivityTest;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.DrawableParent;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * What a chat row opens, in a chat opened from the contacts tab: a picture in the viewer, a sticker in its
 * preview, a shared link its page, a voice message its sound; the emoji and sticker panel; a second chat in the heads strip.
 */
@RunWith(HiTestRunner.class)
public class ChatItemsTest {

    /**
     * The logged-in account; its imid addresses the peers' packets.
     */
    ImServer.Account me;
    /**
     * The friend most peers log in as; its imid is also the share target in the card test.
     */
    ImServer.Account bob;
    /** The screens a test opened: closed after it, so they take no events of the next test's account. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Accounts are added before every test, since setUp runs for each one.
        bob = Hosts.im().addAccount("items_bob", "pw", "Bob");
        me = Hosts.im().addAccount("items_alice", "pw", "Alice");
        // The third account is made a friend of the logged-in user only.
        Hosts.im().addFriends(me, Hosts.im().addAccount("items_carl", "pw", "Carl"));
        Hosts.im().addFriends(me, bob);
        AppSession.login("items_alice", "pw", "Alice");
    }

    @After
    public void tearDown() {
        // Removes sticker records named with "items_", such as the pack downloadFromMarket
        // installs in the sticker test.
        Hosts.apps().remove("stickers", "items_");
        closeOpened();
        AppSession.logout();
    }

    private void closeOpened() {
        for (ActivityController<?> screen : opened) {
            // Each screen goes back through pause, stop and destroy in lifecycle order.
            screen.pause().stop().destroy();
        }
        // Cleared so a later call, like the mid-test one in the card test, does not destroy the
        // same screens twice.
        opened.clear();
    }

    private <T extends android.app.Activity> T open(Class<T> screen, android.content.Intent intent) {
        // setup() takes the screen through create, start and resume; the controller is kept so
        // closeOpened can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The contacts tab's friend list, the friend of that name, the chat button of the profile: the chat it opens. */
    android.content.Intent chatFromContactsTab(String name) {
        FriendData profile = profileFromContactsTab(name);
        // The chat button shows only once the profile has loaded, so it is waited for.
        assertTrue(AppSession.waitFor(() -> profile.findViewById(R.id.chat_btn).getVisibility() == View.VISIBLE));
        profile.findViewById(R.id.chat_btn).performClick();
        // Returns the intent, not a screen: openFromContactsTab builds a new Chat from it, while
        // the heads test delivers it to the existing one.
        return MainActivityTest.next(profile, Chat.class);
    }

    /** The contacts tab's friend list, the friend of that name: the profile its avatar opens. */
    FriendData profileFromContactsTab(String name) {
        FriendActivity friends = open(FriendActivity.class, FriendListTest.openFriends());
        ExpandableListView list = friends.findViewById(R.id.contact_list);
        TeamAndFriendListAdapter adapter = (TeamAndFriendListAdapter) list.getExpandableListAdapter();
        // One-element array so the polling lambda can record the found index; -1 means not found
        // yet.
        int[] at = {-1};
        assertTrue(AppSession.waitFor(() -> {
            // Only group 0 is searched, and getGroupCount is rechecked on each poll because the
            // adapter fills asynchronously; with duplicate names the last match wins.
            for (int i = 0; adapter.getGroupCount() > 0 && i < adapter.getChildrenCount(0); i++) {
                if (name.equals(((Contact2) adapter.getChild(0, i)).getDisplayName())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        }));
        // The child view is made from the adapter and its avatar clicked, so the list needs no
        // layout.
        adapter.getChildView(0, at[0], false, null, list).findViewById(R.id.friend_head).performClick();
        return open(FriendData.class, MainActivityTest.next(friends, FriendData.class));
    }

    ActivityController<Chat> openFromContactsTab(String name) {
        // Built here rather than through open() so the controller itself is returned for
        // newIntent; it is still tracked in opened.
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, chatFromContactsTab(name)).setup();
        opened.add(chat);
        return chat;
    }

    /**
     * The first row of that display type in list order, or null, which callers wait past.
     */
    public static ChatInformation row(Chat chat, int displayType) {
        for (ChatInformation row : ChatScreenTest.rows(chat)) {
            if (row.getDisplayMsgType() == displayType) {
                return row;
            }
        }
        return null;
    }

    /** The row's view as the chat list shows it. */
    public static View view(Chat chat, ChatInformation row) {
        // The row's index in ChatScreenTest.rows is used as the adapter position, so both must be
        // in the same order.
        return ChatScreenTest.findList(chat).getListAdapter().getView(ChatScreenTest.rows(chat).indexOf(row), null,
                ChatScreenTest.findList(chat));
    }

    /**
     * A one-colour 64 x 48 JPEG; these sizes are what holds() and the size checks later compare
     * against.
     */
    public static byte[] picture(Color color) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The peer's picture message, the picture put on the image server first as the peer's client does. */
    static ImPacket picture(Peer peer, long to, String md5, Color color) throws Exception {
        // Stored under md5 on the image stub first, so the client can download it when the body
        // names that md5.
        Hosts.image().put(md5, picture(color));
        // msgid from nanoTime kept below 100000; the body declares w 64 and h 48, matching
        // picture().
        return peer.packet("msg", "msg_request").put("type", 1).put("to", to).put("msgid", System.nanoTime() % 100000)
                .body("<msg><img md5=\"" + md5 + "\" w=\"64\" h=\"48\"/></msg>");
    }

    /** Whether one of the drawable's layers is a picture of that size. */
    static boolean holds(Drawable drawable, int width, int height) {
        // Recurses into each layer of an ArrayDrawable, then into a DrawableParent's child, and
        // finally compares the drawable's own intrinsic size; null gives false.
        for (int i = 0; drawable instanceof ArrayDrawable && i < ((ArrayDrawable) drawable).getNumberOfLayers(); i++) {
            if (holds(((ArrayDrawable) drawable).getDrawable(i), width, height)) {
                return true;
            }
        }
        if (drawable instanceof DrawableParent) {
            return holds(((DrawableParent) drawable).getDrawable(), width, height);
        }
        return drawable != null && drawable.getIntrinsicWidth() == width && drawable.getIntrinsicHeight() == height;
    }

    /** Whether a row at the chat's end, scrolled to, shows a picture of that size in its view of that id (the chat's window shown, as a device's window manager does). */
    static boolean lastRowsShow(Chat chat, int id, int width, int height) {
        chat.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ChatListView list = ChatScreenTest.findList(chat);
        // Selecting the last position scrolls the newest rows into view, and the poll scans only
        // the attached children.
        list.setSelection(list.getCount() - 1);
        return AppSession.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View img = list.getChildAt(i).findViewById(id);
                // The view of that id is cast to SimpleDraweeView so its top-level drawable can be
                // inspected.
                if (img != null && holds(((SimpleDraweeView) img).getTopLevelDrawable(), width, height)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void receivedPictureOpensInTheViewer() throws Exception {
        try (Peer peer = new Peer("items_bob", "pw")) {
            Chat chat = openFromContactsTab("Bob").get();
            // Each send must come back with code "200" before the rows are awaited.
            assertEquals("200", peer.call(picture(peer, me.imid, "a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1a1", Color.RED)).get("code"));
            assertEquals("200", peer.call(picture(peer, me.imid, "b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2", Color.GREEN)).get("code"));
            // Both picture rows must arrive; the last image row, the second picture, is the one
            // opened.
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.rows(chat).stream().filter(r -> r.isImageMsg()).count() == 2));
            ChatInformation second = ChatScreenTest.rows(chat).stream().filter(r -> r.isImageMsg()).reduce((a, b) -> b).get();
            // a picture's row, scrolled to, holds the decoded picture, 64 x 48 (the chat's window shown, as a device's window manager does)
            assertTrue(lastRowsShow(chat, R.id.chat_item_left_text_img, 64, 48));

            view(chat, second).findViewById(R.id.chat_item_left_text_img).performClick();
            PreviewImageDetails viewer = open(PreviewImageDetails.class, MainActivityTest.next(chat, PreviewImageDetails.class));
            android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.view_pager);
            assertTrue(AppSession.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2));
            // The viewer opens on index 1, the tapped second picture, out of 2.
            assertEquals(1, pager.getCurrentItem());
            // The original comes from the image server.
            File original = new File(Constant.LOCAL_IMAGE_DIR, "b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2");
            // Waits for a non-empty file, then compares it byte for byte with what the image stub
            // holds.
            assertTrue(AppSession.waitFor(() -> original.length() > 0));
            assertArrayEquals(Hosts.image().image("b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2b2"), Files.readAllBytes(original.toPath()));
        }
    }

    @Test
    public void sharedLinkCardOpensItsPage() throws Exception {
        try (Peer peer = new Peer("items_bob", "pw")) {
            Chat chat = openFromContactsTab("Bob").get();
            peer.call(peer.packet("msg", "msg_request").put("type", 1).put("to", me.imid).put("msgid", 4242)
                    .body("<msg><share type=\"WEB\" title=\"Minutes\" link=\"https://intranet.example/minutes\"/></msg>"));
            // The share packet must yield a row of display type 13, which is then tapped.
            assertTrue(AppSession.waitFor(() -> row(chat, 13) != null));

            view(chat, row(chat, 13)).findViewById(R.id.chat_item_left_share_layout).performClick();
            // The card click starts an activity whose data string is the shared link.
            android.content.Intent page = shadowOf(chat).getNextStartedActivity();
            assertEquals("https://intranet.example/minutes", page.getDataString());
        }
    }

    /** The peer's voice message, its file put on the files stand-in first as the peer's client does. */
    static ImPacket voice(Peer peer, long to, String md5, byte[] file, int seconds) {
        // Registers the file as md5 + ".amr" on the files stub, which returns the fid the body
        // then names along with size, duration and format.
        String fid = Hosts.files().addFile(md5 + ".amr", file);
        return peer.packet("msg", "msg_request").put("type", 1).put("to", to).put("msgid", System.nanoTime() % 100000)
                .body("<msg><audio md5=\"" + md5 + "\" fid=\"" + fid + "\" size=\"" + file.length + "\" duration=\""
                        + seconds + "\" type=\"amr\"/></msg>");
    }

    /** A received voice message: its row shows its length and an unread dot; its file, fetched, plays on a tap. */
    @Test
    public void receivedVoiceMessageIsFetchedAndPlaysOnATap() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every media player the client creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 4000 ms duration with no preparation delay, so playback can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        byte[] file = new byte[9000];
        // 9000 bytes from a fixed seed, so the fetched copy can be compared byte for byte.
        new java.util.Random(4).nextBytes(file);
        try (Peer peer = new Peer("items_bob", "pw")) {
            Chat chat = openFromContactsTab("Bob").get();
            assertEquals("200", peer.call(voice(peer, me.imid, "e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5e5", file, 4)).get("code"));
            assertTrue(AppSession.waitFor(() -> row(chat, 7) != null));
            // The voice row (display type 7) shows its 4-second length written as 4".
            assertTrue(ChatScreenTest.shown(chat, row(chat, 7)).contains("4\""));
            View voice = view(chat, row(chat, 7));
            assertEquals(View.VISIBLE, voice.findViewById(R.id.chat_item_left_audio_unread).getVisibility());
            // The file comes from the files service.
            File fetched = new File(Constant.AUDIO_CACHE_PATH, "E5E5E5E5E5E5E5E5E5E5E5E5E5E5E5E5.amr");
            // The cache file is named by the md5 in upper case plus ".amr", and it must reach the
            // full 9000 bytes.
            assertTrue(AppSession.waitFor(() -> fetched.length() == file.length));
            assertArrayEquals(file, Files.readAllBytes(fetched.toPath()));

            voice.findViewById(R.id.chat_item_left_audio_layout).performClick();
            // The first player created is taken as the one the tap started.
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            assertEquals(DataSource.toDataSource(fetched.getPath()), players.get(0).getDataSource());
            // A fresh view of the same row shows the unread dot gone after playback.
            assertEquals(View.GONE, view(chat, row(chat, 7)).findViewById(R.id.chat_item_left_audio_unread).getVisibility());
        }
    }

    /** The peer's sticker of a store pack, as the app sends one (name;extension;kind). */
    static ImPacket sticker(Peer peer, long to, String name) {
        // The md5 attribute packs name, extension and kind with semicolons; "cat9" becomes
        // cat9;gif;official_remote_expression.
        return peer.packet("msg", "msg_request").put("type", 1).put("to", to).put("msgid", System.nanoTime() % 100000)
                .body("<msg><cface md5=\"" + name + ";gif;official_remote_expression\" w=\"48\" h=\"48\"/></msg>");
    }

    @Test
    public void receivedStickerOpensItsPreviewAndTheMarket() throws Exception {
        try (Peer peer = new Peer("items_bob", "pw")) {
            Chat chat = openFromContactsTab("Bob").get();
            peer.call(sticker(peer, me.imid, "cat9"));
            // A received sticker yields display type 31.
            assertTrue(AppSession.waitFor(() -> row(chat, 31) != null));

            view(chat, row(chat, 31)).findViewById(R.id.chat_item_left_gif).performClick();
            ExpressionPreview preview = open(ExpressionPreview.class, MainActivityTest.next(chat, ExpressionPreview.class));
            // Its pack is not on the phone: the preview offers the sticker market.
            View market = preview.findViewById(R.id.goto_market);
            assertTrue(AppSession.waitFor(() -> market.getVisibility() == View.VISIBLE));
            market.performClick();
            // Only the intent the preview started is fetched; the market itself is not built.
            MainActivityTest.next(preview, ExpressionMarket.class);
        }
    }

    /** The peer's own sticker (a custom face), its picture put on the image server under its md5 first, as the peer's client does. */
    static ImPacket customFace(Peer peer, long to, String md5, Color color) throws Exception {
        Hosts.image().put(md5, picture(color));
        // Unlike sticker(), the md5 names a stored picture and the kind is
        // non_official_remote_expression.
        return peer.packet("msg", "msg_request").put("type", 1).put("to", to).put("msgid", System.nanoTime() % 100000)
                .body("<msg><cface md5=\"" + md5 + ";jpg;non_official_remote_expression\" w=\"64\" h=\"48\"/></msg>");
    }

    @Test
    public void receivedStickerShowsItsPictureAndIsAddedToMyStickers() throws Exception {
        try (Peer peer = new Peer("items_carl", "pw")) {
            Chat chat = openFromContactsTab("Carl").get();
            peer.call(customFace(peer, me.imid, "f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6f6", Color.PINK));
            assertTrue(AppSession.waitFor(() -> row(chat, 31) != null));
            // The custom face's picture, fetched from the image stub, must appear 64 x 48 in the
            // row's gif view.
            assertTrue(lastRowsShow(chat, R.id.chat_item_left_gif, 64, 48));

            // Its long press offers "Add to stickers"; the loading closes on the tip that it is added.
            ChatScreenTest.pickFromMenu(chat, row(chat, 31), R.string.long_click_items_cface);
            assertTrue(AppSession.waitFor(() -> chat.getString(R.string.cface_add_loading_suc).equals(ShadowToast.getTextOfLatestToast())));
            // The loading dialog the add showed must be closed once the success toast is up.
            assertFalse(com.baidu.hi.utils.LoadingDialogUtil.isShowing());
        }
    }

    @Test
    public void secondChatJoinsTheHeadsAndATapSwitchesBack() throws Exception {
        ActivityController<Chat> screen = openFromContactsTab("Bob");
        Chat chat = screen.get();
        // The title is taken as the first child of the chat's root.
        android.widget.TextView title = (android.widget.TextView) ChatPanelTest.root(chat).getChildAt(0);
        android.support.v7.widget.RecyclerView heads = null;
        // Every child of the root is scanned and the last RecyclerView is kept as the heads strip;
        // none found leaves null and fails at getVisibility.
        for (int i = 0; i < ChatPanelTest.root(chat).getChildCount(); i++) {
            if (ChatPanelTest.root(chat).getChildAt(i) instanceof android.support.v7.widget.RecyclerView) {
                heads = (android.support.v7.widget.RecyclerView) ChatPanelTest.root(chat).getChildAt(i);
            }
        }
        // With a single chat open the strip stays hidden.
        assertEquals(View.GONE, heads.getVisibility());
        // An unsent draft in the first chat, checked again after switching back.
        ChatScreenTest.input(chat).setText("half to bob");

        // Carl's chat, opened while Bob's shows, comes to the chat screen (it is single in its task).
        screen.newIntent(chatFromContactsTab("Carl"));
        // The new intent switches the same screen to the second chat with an empty input and two
        // heads in the strip.
        assertEquals("Carl", title.getText().toString());
        assertEquals("", ChatScreenTest.input(chat).getText().toString());
        assertEquals(View.VISIBLE, heads.getVisibility());
        assertEquals(2, heads.getAdapter().getItemCount());

        android.support.v7.widget.RecyclerView strip = heads;
        // Waits until position 0, the first chat's head, has a laid-out holder.
        assertTrue(AppSession.waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null));
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.head_img).performClick();
        assertEquals("Bob", title.getText().toString());
        // Switching back restores the first chat's title and its draft.
        assertEquals("half to bob", ChatScreenTest.input(chat).getText().toString());
        try (Peer peer = new Peer("items_bob", "pw")) {
            // A message from that friend must still reach the chat after the switch.
            peer.call(ChatScreenTest.text(peer, me.imid, "back to bob"));
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.shows(chat, "back to bob")));
        }
    }

    /** The expression panel turned to that page: its first grid, of items of that kind. */
    static android.widget.GridView grid(Chat chat, int page, java.util.function.Predicate<ChatImageEntity> kind) {
        // The panel is taken as the first child of chat_expression_layout.
        ExpressionPanel panel = (ExpressionPanel) ((android.view.ViewGroup) chat.findViewById(R.id.chat_expression_layout)).getChildAt(0);
        // Turned without animation, then idled so the page's views exist.
        panel.setCurrentItem(page, false);
        AppSession.idle();
        // Every attached page is scanned, not only the current one; the first whose first grid's
        // first item passes kind wins, and page is used only for the turn and the error.
        for (int i = 0; i < panel.getChildCount(); i++) {
            android.view.ViewGroup screens = panel.getChildAt(i).findViewById(R.id.express_scroll_views);
            Object first = screens.getChildCount() == 0 ? null : ((android.widget.GridView) screens.getChildAt(0)).getAdapter().getItem(0);
            if (first != null && kind.test((ChatImageEntity) first)) {
                return (android.widget.GridView) screens.getChildAt(0);
            }
        }
        throw new AssertionError("no page " + page);
    }

    @Test
    public void packStickerReachesTheFriendAndAnEmojiGoesIntoTheText() throws Exception {
        // Installs a pack first, named with "items_" so tearDown removes its record.
        StickerTest.downloadFromMarket(79, "items_Cats", "cat1.gif", "cat2.gif");
        try (Peer peer = new Peer("items_bob", "pw")) {
            Chat chat = openFromContactsTab("Bob").get();
            chat.findViewById(R.id.chat_expressionbutton).performClick();
            assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_expression_layout).getVisibility());

            // The emoji page: a face goes into the text being typed.
            android.widget.GridView emoji = grid(chat, 0, e -> e.isDefaultEmoji);
            // Tapping the first emoji cell puts that single emoji character into the input, as the
            // asserted escape shows.
            emoji.performItemClick(emoji.getAdapter().getView(0, null, emoji), 0, 0);
            assertEquals("\uD83D\uDE00", ChatScreenTest.input(chat).getText().toString());

            // The pack's page (after the emoji, the two picture sets and the custom faces): a sticker is sent.
            android.widget.GridView pack = grid(chat, 4, e -> e.isRemote);
            // The item's name without ".gif" is the md5 the sent cface must carry.
            String name = ((ChatImageEntity) pack.getAdapter().getItem(0)).getName().replace(".gif", "");
            pack.performItemClick(pack.getAdapter().getView(0, null, pack), 0, 0);
            // Waits for a packet to the peer whose body contains "<cface".
            ImPacket got = com.baidu.hi.file.FileSendTest.notifyTo(peer, b -> b.contains("<cface"));
            assertTrue(got.body, got.body.contains("md5=\"" + name + ";gif;official_remote_expression\""));
            // Display type 30 is the sent sticker's row, and its sent status must reach 1.
            assertTrue(AppSession.waitFor(() -> row(chat, 30) != null && row(chat, 30).getSentStatus() == 1));
        }
    }

    /** A picture of the chat added to my stickers from the viewer's menu; the panel's custom page sends it. */
    @Test
    public void pictureAddedToMyStickersReachesTheFriendAsACustomFace() throws Exception {
        try (Peer peer = new Peer("items_carl", "pw")) {
            Chat chat = openFromContactsTab("Carl").get();
            // The peer's picture is the one later saved to my stickers.
            assertEquals("200", peer.call(picture(peer, me.imid, "c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3c3", Color.MAGENTA)).get("code"));
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.rows(chat).stream().anyMatch(ChatInformation::isImageMsg)));
            View picture = view(chat, ChatScreenTest.rows(chat).stream().filter(ChatInformation::isImageMsg).findFirst().get())
                    .findViewById(R.id.chat_item_left_text_img);
            // The viewer fetches the picture, then offers the picture's menu.
            picture.performClick();
            PreviewImageDetails viewer = open(PreviewImageDetails.class, MainActivityTest.next(chat, PreviewImageDetails.class));
            View options = viewer.findViewById(R.id.bottom_option_btn);
            assertTrue(AppSession.waitFor(() -> options.getVisibility() == View.VISIBLE));
            options.performClick();
            android.widget.ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
            int add = 0;
            // The save-to-sticker item is found by its text; if it is missing, the loop runs past
            // the end and fails with an out-of-bounds error.
            while (!viewer.getString(R.string.chat_preview_image_menu_items_save_to_sticker).equals(menu.getAdapter().getItem(add))) {
                add++;
            }
            menu.performItemClick(menu.getAdapter().getView(add, null, menu), add, add);
            assertTrue(AppSession.waitFor(() -> viewer.getString(R.string.cface_add_loading_suc).equals(ShadowToast.getTextOfLatestToast())));

            chat.findViewById(R.id.chat_expressionbutton).performClick();
            // Page 3 holds the custom faces; its first item is the picture just added.
            android.widget.GridView faces = grid(chat, 3, e -> e.isCustomFace);
            String md5 = ((ChatImageEntity) faces.getAdapter().getItem(0)).getMd5();
            // Its cell shows the picture.
            chat.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
            // The cell's drawable must hold the 64 x 48 picture once the window is marked visible.
            assertTrue(AppSession.waitFor(() -> faces.getChildCount() > 0 && holds(((SimpleDraweeView) faces.getChildAt(0)
                    .findViewById(R.id.chat_griditem_imageview)).getTopLevelDrawable(), 64, 48)));
            faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
            ImPacket got = com.baidu.hi.file.FileSendTest.notifyTo(peer, b -> b.contains("<cface"));
            // The sent face keeps the stored md5 and the 64 x 48 size, and the image stub holds
            // that md5.
            assertTrue(got.body, got.body.contains("md5=\"" + md5 + ";") && got.body.contains("w=\"64\" h=\"48\""));
            assertTrue(Hosts.image().image(md5) != null);
            // My own row keeps its shape.
            android.view.ViewGroup.LayoutParams mine = view(chat, row(chat, 30)).findViewById(R.id.chat_item_right_gif).getLayoutParams();
            // Aspect check by cross-multiplying for 64:48, so 128 x 96 passes because 128 * 48
            // equals 96 * 64.
            assertTrue(mine.width + "x" + mine.height, mine.width * 48 == mine.height * 64);
        }
    }

    /** Carl's card, shared from his profile to Bob, shows in my chat with Bob; at Bob's, it opens Carl's profile. */
    @Test
    public void sharedFriendsCardOpensTheFriendsProfileAtTheReceiver() throws Exception {
        // The third account's imid, which the shared card and the profile it opens must carry.
        long carl = Hosts.im().account("items_carl").imid;
        try (Peer peer = new Peer("items_bob", "pw")) {
            ShareTest.chatsWith(me.imid, peer);
            FriendData profile = profileFromContactsTab("Carl");
            // The profile's forward menu, its vcard share item, then the share target screen with
            // the peer picked and confirmed.
            profile.findViewById(R.id.navibar_forward).performClick();
            BlacklistTest.clickItem(BlacklistTest.latestMenu(), profile.getString(R.string.vcard_share));
            ShareTest.pick(open(ShareMultiTargetSelect.class, shadowOf(profile).getNextStartedActivity()), bob.imid)
                    .findViewById(R.id.dialog_right_bt).performClick();
            // Waits for the packet whose body contains "VCARDFRIEND"; it must name the friend's id
            // and user name.
            ImPacket got = com.baidu.hi.file.FileSendTest.notifyTo(peer, b -> b.contains("VCARDFRIEND"));
            assertTrue(got.body, got.body.contains("friend_id=\"" + carl + "\"") && got.body.contains("user_name=\"Carl\""));
            // My own row of it shows the card.
            Chat mine = openFromContactsTab("Bob").get();
            // My own card row is display type 28 and must show the friend's name.
            assertTrue(AppSession.waitFor(() -> row(mine, 28) != null));
            assertTrue(ChatScreenTest.shown(mine, row(mine, 28)), ChatScreenTest.shown(mine, row(mine, 28)).contains("Carl"));
            // Bob sends it back while the chat is open: his row shows the card too.
            peer.call(peer.packet("msg", "msg_request").put("type", 1).put("to", me.imid).put("msgid", 7).body(got.body));
            // The peer's copy, resent with the same body, yields display type 27 and also shows
            // the name.
            assertTrue(AppSession.waitFor(() -> row(mine, 27) != null));
            assertTrue(ChatScreenTest.shown(mine, row(mine, 27)), ChatScreenTest.shown(mine, row(mine, 27)).contains("Carl"));
        }
        // Screens are closed and the session ended mid-test so the peer's account can log in;
        // tearDown later runs both again.
        closeOpened();
        AppSession.logout();
        AppSession.login("items_bob", "pw", "Bob");
        // The receiver's contacts list the sender because setUp made them friends.
        Chat chat = openFromContactsTab("Alice").get();
        assertTrue(AppSession.waitFor(() -> row(chat, 27) != null));
        view(chat, row(chat, 27)).findViewById(R.id.chat_item_left_share_layout).performClick();
        // Tapping the card opens FriendData with the shared friend's imid as im_id.
        assertEquals(carl, MainActivityTest.next(chat, FriendData.class).getLongExtra("im_id", 0));
    }
}
