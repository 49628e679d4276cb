/*
 * End-to-end tests of group work: creating, renaming, owning, transferring, disbanding, adding and
 * removing members, bulletins, cards, links, pictures, quitting, join requests and face-to-face
 * groups. Each test builds accounts and groups on the stub IM server, logs the app in and drives
 * real screens under Robolectric. It then checks both the server's group record and what the
 * screens show. A Peer logged in as another account reads the server's notifications through
 * await, which keeps the app's looper running meanwhile. The helpers reach screens as a user
 * would, and bind RecyclerView rows by hand so clicks reach row views.
 */
package com.baidu.hi.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.chat.ShareTest;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.DeleteGroupMember;
import com.baidu.hi.activities.FaceToFaceCreateActivity;
import com.baidu.hi.activities.FaceToFaceWaitActivity;
import com.baidu.hi.activities.GroupAnnDetail;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.GroupInfoManager;
import com.baidu.hi.activities.GroupListFragment;
import com.baidu.hi.activities.GroupMemberSelectActivity;
import com.baidu.hi.activities.GroupMembers;
import com.baidu.hi.activities.GroupSetting;
import com.baidu.hi.activities.PersonalDataEdit;
import com.baidu.hi.activities.PictureWallActivity;
import com.baidu.hi.activities.SendGroupValidateMsg;
import com.baidu.hi.activities.SystemMessage;
import com.baidu.hi.activities.SystemMsgDetail;
import com.baidu.hi.adapter.GroupMemberSelectAdapter;
import com.baidu.hi.adapter.PictureWallAdapter;
import com.baidu.hi.chat.ChatItemsTest;
import com.baidu.hi.chat.ChatScreenTest;
import com.baidu.hi.common.Constant;
import com.baidu.hi.chat.VerifyBoxTest;
import com.baidu.hi.contacts.BlacklistTest;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.file.FileSendTest;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.msgsearch.MsgSearchLinksActivity;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.IntentUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

/** The group jobs, the app logged in as grp_alice and grp_bob on a Peer. */
@RunWith(HiTestRunner.class)
public class GroupJobsTest {

    /**
     * The stub IM server shared by every test: they set up accounts and groups on it, and read its
     * group records to check what the app sent.
     */
    private final ImServer im = Hosts.im();
    private ImServer.Account alice;
    private ImServer.Account bob;

    @Before
    public void accounts() {
        // Run before every test: both accounts exist and are friends before any login, so each
        // test starts with Bob among Alice's friends.
        bob = Hosts.im().addAccount("grp_bob", "pw", "Bob");
        alice = Hosts.im().addAccount("grp_alice", "pw", "Alice");
        im.addFriends(alice, bob);
    }

    @After
    public void logout() {
        // the group profiles a test opened, closed so they ask nothing at the next test's login
        ShareTest.closeOpened();
        AppSession.logout();
    }

    /** A group of the server, then the app logged in as Alice (so its group list has it). */
    private ImServer.Group groupThenLogin(String name, ImServer.Account owner, ImServer.Account... members) {
        // The group is created on the server before login, so the group list the app fetches at
        // login already has it. The wait makes the helper return only once the app holds the
        // group; a timeout there is not asserted and shows up in the next step that needs it.
        ImServer.Group g = im.addGroup(name, owner, members);
        AppSession.login("grp_alice", "pw", "Alice");
        AppSession.waitFor(() -> GroupLogic.getInstance().getGroup(g.gid) != null);
        return g;
    }


    /** Reads on the side until key comes to the peer, while the test runs the app's looper. */
    static ImPacket await(Peer peer, String key) throws Exception {
        // The blocking readUntil runs on its own thread. On the test thread it would stop the
        // looper, and the app could never send what the peer is waiting for.
        FutureTask<ImPacket> read = new FutureTask<>(() -> peer.readUntil(key));
        new Thread(read).start();
        // waitFor keeps running the app until the read is done. If it gives up first, get below
        // waits on the reading thread with no looper running.
        AppSession.waitFor(read::isDone);
        return read.get();
    }

    /** The group list as the main screen's contacts tab shows it. */
    private static GroupListFragment groupList() {
        // openOn(1) puts the main screen on the tab that holds the group list fragment, found by
        // its container id.
        return (GroupListFragment) MainActivityTest.openOn(1).getSupportFragmentManager()
                .findFragmentById(R.id.main_contacts_groups);
    }

    private static boolean listed(GroupListFragment list, long gid) {
        return has(list.getGroupAdapter().getCurrentGroups(), gid);
    }

    /**
     * Matches by id only, in list order; an empty list gives false.
     */
    private static boolean has(List<Group> groups, long gid) {
        for (Group g : groups) {
            if (g.id == gid) {
                return true;
            }
        }
        return false;
    }

    /** The view with this id under root other than not. */
    private static View other(View root, int id, View not) {
        // Depth-first search from root. It returns the first view with the id that is not the
        // excluded one, so a second view sharing an id with the first can be reached. For example,
        // with two lists using list_contacts_group, passing the first as not returns the second.
        if (root.getId() == id && root != not) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = other(((ViewGroup) root).getChildAt(i), id, not);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The group picker as the main screen's add menu opens it ("Create group"). */
    /** In the picker, the friend's row ticked, then confirm. */
    private static void pickAndConfirm(ContactsSelect select, long imid) {
        ListView friends = select.findViewById(R.id.list_contacts);
        // The rows mix friends with other item types, so the predicate checks the type before
        // comparing the friend id.
        Predicate<Object> isFriend = r -> r instanceof ContactsSelectSort && ((ContactsSelectSort) r).getFriendId() == imid;
        // Rows arrive only after the contacts load. The test waits until the friend's row exists,
        // then looks it up again for its index.
        assertTrue(AppSession.waitFor(() -> position(friends, isFriend) >= 0));
        int row = position(friends, isFriend);
        // performItemClick is given a row view built by the adapter for that position, as the list
        // itself would build it.
        friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, 0);
        select.findViewById(R.id.btn_contacts_select).performClick();
    }

    /** The asker asks to join the group; the owner's conversation tab, its system messages, the request's detail. */
    static SystemMsgDetail joinRequestDetail(Peer asker, long askerImid, long gid) throws Exception {
        // The peer sends the join request with a note, and the server's answer code must be "201"
        // before the app is checked.
        assertEquals("201", asker.call(asker.packet("hchat", "join").put("gid", gid)
                .body("<join request_note=\"grp_let_me_in\"/>")).get("code"));
        SystemMessage box = VerifyBoxTest.openFromConversationTab();
        // The request shows up in the system-message box as a row for the asker's imid, found by
        // polling.
        assertTrue(AppSession.waitFor(() -> VerifyBoxTest.row(box, askerImid) != null));
        VerifyBoxTest.row(box, askerImid).findViewById(R.id.system_msg_bg).performClick();
        // Robolectric records started activities but does not launch them, so the detail is built
        // from the intent the box started.
        SystemMsgDetail detail = Robolectric.buildActivity(SystemMsgDetail.class,
                MainActivityTest.next(box, SystemMsgDetail.class)).setup().get();
        // A shown agree button means the detail has loaded the pending request, so callers can
        // click it at once.
        assertTrue(AppSession.waitFor(() -> detail.findViewById(R.id.agree).isShown()));
        return detail;
    }

    private static ContactsSelect picker() {
        MainActivity main = MainActivityTest.openOn(0);
        // The add button opens a menu. Its entry is picked by the first string of main_menu_strs,
        // and the intent that entry starts is built into the picker.
        main.findViewById(R.id.main_add).performClick();
        BlacklistTest.clickItem(BlacklistTest.latestMenu(), main.getResources().getStringArray(R.array.main_menu_strs)[0]);
        return Robolectric.buildActivity(ContactsSelect.class, MainActivityTest.next(main, ContactsSelect.class)).setup().get();
    }

    /** The group's profile as the contacts tab opens it: the group's row, its avatar tapped. */
    public static GroupInfo profile(long gid) {
        MainActivity main = MainActivityTest.openOn(1);
        GroupListFragment list = (GroupListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contacts_groups);
        // The adapter may still be null while the fragment loads, hence the null check before
        // looking for the group.
        assertTrue(AppSession.waitFor(() -> list.getGroupAdapter() != null && listed(list, gid)));
        int row = 0;
        // The wait above proves the group is listed, so this scan finds its row before running
        // past the end of the list.
        while (list.getGroupAdapter().getCurrentGroups().get(row).id != gid) {
            row++;
        }
        // The tap goes to the avatar inside the row, not to the row itself.
        click((RecyclerView) list.getView().findViewById(R.id.group_list), row, R.id.group_head_image);
        // ShareTest.open builds the profile, and closeOpened in the hook closes it after the test.
        GroupInfo info = ShareTest.open(GroupInfo.class, MainActivityTest.next(main, GroupInfo.class));
        // The group is read on the loader's thread; the tools list is filled once it is shown.
        assertTrue(AppSession.waitFor(() -> ((RecyclerView) info.findViewById(R.id.grop_manage_operate_list)).getAdapter() != null));
        return info;
    }

    /** The rows of the members screen, once its refresh (300 ms after a change) has run. */
    private static int count(ListView rows) {
        // Idles the main looper for 400 ms, past the 300 ms refresh delay, so the count reads the
        // refreshed adapter. Each call moves the clock on, which is why callers put it inside
        // waitFor's condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return rows.getAdapter().getCount();
    }

    /** The row of a RecyclerView, bound as the list would. */
    private static View bound(RecyclerView rows, int position) {
        RecyclerView.Adapter adapter = rows.getAdapter();
        // A fresh holder is created and bound for the position, so the result does not depend on
        // the RecyclerView having laid out that row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The name a cell of the profile's member grid shows. */
    private static String name(RecyclerView grid, int position) {
        return ((TextView) bound(grid, position).findViewById(R.id.member_name)).getText().toString();
    }

    /** Binds the row of a RecyclerView as the list would and clicks it (or its view of that id). */
    public static void click(RecyclerView rows, int position, int id) {
        View row = bound(rows, position);
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    /** The member count the group's row shows in the list, -1 while it isn't listed. */
    private static int members(GroupListFragment list, long gid) {
        // Reads the memberCount of the listed group object. For example, it is 2 after creating a
        // group with one picked friend.
        for (Group g : list.getGroupAdapter().getCurrentGroups()) {
            if (g.id == gid) {
                return g.memberCount;
            }
        }
        return -1;
    }

    @Test
    public void createdGroupIsListedAndThePeerHearsOfIt() throws Exception {
        // A friend Alice has no group with yet, so the picker offers no existing group instead.
        ImServer.Account erin = Hosts.im().addAccount("grp_erin", "pw", "Erin");
        im.addFriends(alice, erin);
        AppSession.login("grp_alice", "pw", "Alice");
        // The picker can only offer Erin once the app holds her as a contact.
        assertTrue(AppSession.waitFor(() -> ContactManager3.getInstance().getContact(erin.imid) != null));
        GroupListFragment list = groupList();
        try (Peer peer = new Peer("grp_erin", "pw")) {
            // The picker: "by name", the friends team, Erin, then confirm.
            ContactsSelect select = picker();
            ListView pages = select.findViewById(R.id.list_contacts_group);
            // Row 2 of the first list is the "by name" page from the comment above; opening it
            // adds a second list with the same id.
            pages.performItemClick(null, 2, 0);
            ListView teams = (ListView) other(select.getWindow().getDecorView(), R.id.list_contacts_group, pages);
            // More than one row means the teams have loaded; row 1 is then clicked as the friends
            // team.
            assertTrue(AppSession.waitFor(() -> teams.getAdapter().getCount() > 1));
            teams.performItemClick(null, 1, 0);
            pickAndConfirm(select, erin.imid);

            // create_notify reaching Erin's peer proves the server created the group and told its
            // members.
            ImPacket created = await(peer, "hchat:create_notify");
            assertNotNull(created);
            long gid = created.getLong("gid");
            // Two server-side members: the creator and the one picked friend.
            assertEquals(2, im.group(gid).members.size());
            assertTrue(AppSession.waitFor(() -> GroupLogic.getInstance().getGroup(gid) != null));

            // The contacts tab, open since before, lists it with its two members.
            assertTrue(AppSession.waitFor(() -> list.getGroupAdapter() != null && members(list, gid) == 2));

            // The new group's chat opens with no "could not be added" tip: every member was added.
            Chat chat = Robolectric.buildActivity(Chat.class, MainActivityTest.next(select, Chat.class)).setup().get();
            // Runs pending work so that the tip, if it were going to be added, is already on
            // screen before the check.
            AppSession.idle();
            assertFalse(ChatScreenTest.shows(chat, "could not be added"));
        }
    }

    @Test
    public void aSecondAccountGetsItsGroupsAndFriendsAfterAFirstAccountsLogin() {
        // Alice's lists fetched at her login, then Bob's at his, on the same phone.
        ImServer.Group g = im.addGroup("grp_bobs", bob);
        groupThenLogin("grp_alices", alice);
        // Waiting until Bob is in ContactDao shows that Alice's login finished its fetch before
        // she logs out.
        assertTrue(AppSession.waitFor(() -> ContactDao.getInstance().get(bob.imid) != null));
        AppSession.logout();
        AppSession.login("grp_bob", "pw", "Bob");
        GroupListFragment list = groupList();
        // Bob's group must be listed even though a different account used the app first on the
        // same device.
        assertTrue(AppSession.waitFor(() -> list.getGroupAdapter() != null && listed(list, g.gid)));
        assertTrue(AppSession.waitFor(() -> ContactDao.getInstance().get(alice.imid) != null));
    }

    @Test
    public void renameFromGroupInfoReachesTheOtherMember() throws Exception {
        ImServer.Group g = groupThenLogin("grp_rename", alice, bob);
        try (Peer peer = new Peer("grp_bob", "pw")) {
            GroupInfo info = profile(g.gid);
            info.findViewById(R.id.group_name_layout).performClick();
            Intent edit = shadowOf(info).getNextStartedActivity();
            // Checking the class name first gives a clear failure if the name row starts a
            // different screen.
            assertEquals(PersonalDataEdit.class.getName(), edit.getComponent().getClassName());
            PersonalDataEdit editor = Robolectric.buildActivity(PersonalDataEdit.class, edit).setup().get();
            ((EditText) editor.findViewById(R.id.personal_data_edit_body_edit)).setText("grp_renamed");
            // navibar_forward saves the edited name.
            editor.findViewById(R.id.navibar_forward).performClick();

            // The rename must reach three places: the set_info_notify sent to Bob, the server's
            // group name, and Alice's own profile.
            ImPacket notify = await(peer, "hchat:set_info_notify");
            assertEquals(g.gid, notify.getLong("gid"));
            assertTrue(notify.body.contains("grp_renamed"));
            assertEquals("grp_renamed", im.group(g.gid).name);
            // My own profile shows the new name too.
            TextView name = info.findViewById(R.id.group_name);
            // startsWith allows the label to show more text after the name.
            assertTrue(AppSession.waitFor(() -> name.getText().toString().startsWith("grp_renamed")));
        }
    }

    @Test
    public void ownerSeesTransferAndDisbandInTheGroupManagement() throws Exception {
        ImServer.Group g = groupThenLogin("grp_owned", alice, bob);
        GroupInfo info = profile(g.gid);
        // The row shows for the owner of a group made on the server, its members screen never opened.
        GroupInfoManager manage = management(info);
        assertEquals(View.VISIBLE, manage.findViewById(R.id.group_disband).getVisibility());
        try (Peer peer = new Peer("grp_bob", "pw")) {
            // "Disband the group", then OK.
            manage.findViewById(R.id.group_disband).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
            assertEquals(g.gid, await(peer, "hchat:disband_notify").getLong("gid"));
            // After the disband the server drops the group record, so im.group returns null.
            assertNull(im.group(g.gid));
            assertTrue(AppSession.waitFor(() -> manage.getString(R.string.group_info_disban_success).equals(ShadowToast.getTextOfLatestToast())));
            // The app also removes the group from GroupLogic once it learns of the disband.
            assertTrue(AppSession.waitFor(() -> GroupLogic.getInstance().getGroup(g.gid) == null));
        }
    }

    /** The profile's "Group management" row, shown to the owner: the management screen it opens, its transfer row shown. */
    private static GroupInfoManager management(GroupInfo info) {
        View management = info.findViewById(R.id.group_manager_container);
        // The management row is shown only once the app knows the account owns the group, hence
        // the wait.
        assertTrue(AppSession.waitFor(() -> management.getVisibility() == View.VISIBLE));
        management.performClick();
        GroupInfoManager manage = ShareTest.open(GroupInfoManager.class, MainActivityTest.next(info, GroupInfoManager.class));
        // The transfer row is waited for as well before the screen is returned, so callers can
        // click it at once.
        assertTrue(AppSession.waitFor(() -> manage.findViewById(R.id.transfer_layout).getVisibility() == View.VISIBLE));
        return manage;
    }

    @Test
    public void transferFromTheManagementMakesThePickedMemberOwner() {
        ImServer.Group g = groupThenLogin("grp_transfer", alice, bob);
        GroupInfo info = profile(g.gid);
        GroupInfoManager manage = management(info);
        // "Transfer the group": the members to pick from, Bob's row, then OK.
        manage.findViewById(R.id.transfer_layout).performClick();
        GroupMembers pick = ShareTest.open(GroupMembers.class, MainActivityTest.next(manage, GroupMembers.class));
        ListView rows = pick.findViewById(R.id.groupMember_listView);
        // count idles the looper past the refresh, so it has to run inside the wait for the rows
        // to fill. Each row is a GroupMember whose orderTag is matched against Bob's imid.
        assertTrue(AppSession.waitFor(() -> count(rows) > 0 && position(rows, r -> ((GroupMember) r).orderTag == bob.imid) >= 0));
        int his = position(rows, r -> ((GroupMember) r).orderTag == bob.imid);
        // Bob's row index is passed both as the position and as the id.
        rows.performItemClick(rows.getAdapter().getView(his, null, rows), his, his);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();

        assertTrue(AppSession.waitFor(() -> manage.getString(R.string.transfer_topic_success).equals(ShadowToast.getTextOfLatestToast())));
        // On the server the group's owner is now Bob.
        assertEquals(bob.imid, g.owner);
        // Both the member picker and the management screen close after the transfer.
        assertTrue(manage.isFinishing() && pick.isFinishing());
        // Once Alice no longer owns the group, her profile hides the management row.
        assertTrue(AppSession.waitFor(() -> info.findViewById(R.id.group_manager_container).getVisibility() == View.GONE));
    }

    @Test
    public void eachSwitchSetInTheManagementShowsThereAgain() throws Exception {
        ImServer.Group g = groupThenLogin("grp_managed", alice, bob);
        GroupInfoManager manage = management(profile(g.gid));
        // Bob makes it a company group while the screen is open: its group mail switch shows.
        try (Peer peer = new Peer("grp_bob", "pw")) {
            // Bob sets inner_group on the server. The notice reaches Alice's open screen, which
            // must then show the mail switch.
            peer.call(peer.packet("hchat", "set_info").put("gid", g.gid).body("<group inner_group=\"1\"/>"));
        }
        assertTrue(AppSession.waitFor(() -> manage.findViewById(R.id.group_use_eamil_container).getVisibility() == View.VISIBLE));
        // Each switch as the group starts (every member may change it, members see who leaves), then flipped.
        int[] ids = {R.id.group_manage_control_switch, R.id.group_at_all_switch, R.id.group_search_switch,
                R.id.quiet_quit_switch, R.id.group_use_email_switch};
        // start holds the expected checked state of each switch in ids, in the same order. The
        // checked state and the server value do not share one sense: the manage control switch
        // starts checked, yet its click sets manageMode to 1, and quiet quit behaves the same way.
        boolean[] start = {true, false, false, true, false};
        for (int i = 0; i < ids.length; i++) {
            CompoundButton button = manage.findViewById(ids[i]);
            assertEquals(start[i], button.isChecked());
            button.performClick();
        }
        // After all five clicks, each of the five server fields reads 1.
        assertTrue(AppSession.waitFor(() -> g.manageMode == 1 && g.atAllAbility == 1 && g.searchAbility == 1
                && g.quietQuit == 1 && g.emailAbility == 1));
        // A new management screen, reached through a new profile, must read the state back instead
        // of keeping it from the old screen.
        GroupInfoManager again = management(profile(g.gid));
        for (int i = 0; i < ids.length; i++) {
            assertEquals("switch " + i + " on the open screen", !start[i], ((CompoundButton) manage.findViewById(ids[i])).isChecked());
            assertEquals("switch " + i + " reopened", !start[i], ((CompoundButton) again.findViewById(ids[i])).isChecked());
        }
        // Turned back, "off" is sent too.
        again.findViewById(R.id.group_at_all_switch).performClick();
        // The server field going back to 0 shows that the "off" value is sent too, not just
        // dropped.
        assertTrue(AppSession.waitFor(() -> g.atAllAbility == 0));
    }

    @Test
    public void aMemberOfAManagedGroupMayNotEditItsBulletin() {
        ImServer.Group g = im.addGroup("grp_managers_only", bob, alice);
        // Bob owns the group and manageMode is set before Alice logs in, so her app reads the mode
        // at login.
        g.manageMode = 1;
        AppSession.login("grp_alice", "pw", "Alice");
        GroupInfo info = profile(g.gid);
        info.findViewById(R.id.group_announcement_container).performClick();
        GroupAnnDetail detail = ShareTest.open(GroupAnnDetail.class, MainActivityTest.next(info, GroupAnnDetail.class));
        // The add button of the empty page must stay hidden for a plain member, while the
        // no-permission text shows instead.
        assertFalse(detail.findViewById(R.id.add_content).isShown());
        assertTrue(detail.findViewById(R.id.annu_no_content_no_permisson).isShown());
    }

    @Test
    public void myGroupCardFromTheProfileClosesItsEditor() {
        ImServer.Group g = groupThenLogin("grp_card", alice, bob);
        GroupInfo info = profile(g.gid);
        info.findViewById(R.id.group_card_container).performClick();
        PersonalDataEdit editor = Robolectric.buildActivity(PersonalDataEdit.class,
                MainActivityTest.next(info, PersonalDataEdit.class)).setup().get();
        ((EditText) editor.findViewById(R.id.personal_data_edit_body_edit)).setText("grp_ali");
        editor.findViewById(R.id.navibar_forward).performClick();
        // The editor closing is the sign that the card was saved.
        assertTrue(AppSession.waitFor(editor::isFinishing));
        // The server keeps cards per member imid.
        assertEquals("grp_ali", g.cards.get(alice.imid));
    }

    @Test
    public void bulletinAddedFromItsEmptyPageShowsThere() {
        ImServer.Group g = groupThenLogin("grp_bulletin", alice, bob);
        GroupInfo info = profile(g.gid);
        info.findViewById(R.id.group_announcement_container).performClick();
        GroupAnnDetail detail = ShareTest.open(GroupAnnDetail.class, MainActivityTest.next(info, GroupAnnDetail.class));
        View add = detail.findViewById(R.id.add_content);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent edit = MainActivityTest.next(detail, PersonalDataEdit.class);
        // The page starts the editor with the int extra "type" set to 17; the test pins that
        // value, and the default of 0 means it was missing.
        assertEquals(17, edit.getIntExtra("type", 0));
        PersonalDataEdit editor = ShareTest.open(PersonalDataEdit.class, edit);
        ((EditText) editor.findViewById(R.id.personal_data_edit_body_edit)).setText("grp_meet at nine");
        editor.findViewById(R.id.navibar_forward).performClick();
        // The server's bulletin holds the exact text typed in.
        assertTrue(AppSession.waitFor(() -> "grp_meet at nine".equals(g.bulletin)));
        // The page shows the saved bulletin in place of "No notice yet".
        TextView content = detail.findViewById(R.id.annu_content);
        assertTrue(AppSession.waitFor(() -> content.isShown() && "grp_meet at nine".contentEquals(content.getText())));
        assertFalse(detail.findViewById(R.id.no_content_tips).isShown());
        // with the day it was set
        TextView time = detail.findViewById(R.id.annu_update_item);
        // bulletinTime is turned into milliseconds for formatting, and only the day is compared.
        // Multiplying by 1000L makes the product a long, so a seconds value above about 2147483
        // does not overflow int.
        assertTrue(time.isShown() && time.getText().toString().contains(DateUtil.formatTime(g.bulletinTime * 1000L, "yyyy-MM-dd")));
    }

    @Test
    public void groupLinkShowsOnTheLinksScreen() throws Exception {
        ImServer.Group g = groupThenLogin("grp_links", alice, bob);
        try (Peer peer = new Peer("grp_bob", "pw")) {
            // Two messages are sent to the group, one with a link and one without; the links
            // screen must list only the first.
            peer.call(ChatScreenTest.text(peer, g.gid, "see http://example.org/grp_doc").put("type", 2));
            peer.call(ChatScreenTest.text(peer, g.gid, "no link here").put("type", 2));
        }
        // The profile's tools: "Links".
        GroupInfo info = profile(g.gid);
        click(info.findViewById(R.id.grop_manage_operate_list), 3, 0);
        MsgSearchLinksActivity links = Robolectric.buildActivity(MsgSearchLinksActivity.class,
                MainActivityTest.next(info, MsgSearchLinksActivity.class)).setup().get();
        // The links list is taken as the first child of the content view rather than by id.
        RecyclerView rows = (RecyclerView) ((ViewGroup) links.findViewById(android.R.id.content)).getChildAt(0);
        // Exactly one item: the message without a link is not listed.
        assertTrue(AppSession.waitFor(() -> rows.getAdapter().getItemCount() == 1));
        assertEquals(2, rows.getAdapter().getItemViewType(0));
    }

    @Test
    public void groupPictureShowsOnThePictureWall() throws Exception {
        ImServer.Group g = groupThenLogin("grp_pics", alice, bob);
        try (Peer peer = new Peer("grp_bob", "pw")) {
            // The picture is put on the image host under the md5 the message names, so the app can
            // fetch its thumbnail from there.
            Hosts.image().put("grp_pic_md5", ChatItemsTest.picture(Color.BLUE));
            assertEquals("200", peer.call(peer.packet("msg", "msg_request").put("type", 2).put("to", g.gid).put("msgid", 9)
                    .body("<msg><img md5=\"grp_pic_md5\" w=\"10\" h=\"10\"/></msg>")).get("code"));
            // The message must be in the app's local group store before the wall is opened, so the
            // wall has something to show.
            assertTrue(AppSession.waitFor(() -> !GroupMessageDBUtil.getInstance().findNewestMessage(g.gid, 2).isEmpty()));
        }
        RecyclerView grid = pictureWall(g.gid);
        // The first real entity is the picture Bob sent; "real" suggests the adapter also holds
        // other kinds of items.
        assertEquals(bob.imid, ((PictureWallAdapter) grid.getAdapter()).getFirstRealEntity().toMessageChat().getOppositeUid());
        // The tile shows the picture's file, the thumbnail fetched from the image server as for the chat's row.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(0));
        grid.getAdapter().bindViewHolder(holder, 0);
        SimpleDraweeView tile = holder.itemView.findViewById(R.id.iv_thumb);
        File picture = new File(Constant.THUMBNAIL_DIR, "grp_pic_md5");
        // The tile's controller text includes the thumbnail's path once the image view has been
        // given it, and the file itself must also exist with bytes.
        assertTrue(AppSession.waitFor(() -> picture.length() > 0 && String.valueOf(tile.getController()).contains(picture.getPath())));
        // Above the grid, the app's title bar: the wall's title, and a Back that leaves it.
        PictureWallActivity wall = (PictureWallActivity) grid.getContext();
        ViewGroup bar = wall.findViewById(R.id.navibar_layout);
        // The title is the second child of the title bar.
        assertEquals(wall.getString(R.string.group_info_operate_pics), ((TextView) bar.getChildAt(1)).getText().toString());
        wall.findViewById(R.id.navibar_backward).performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void myPictureSharedToTheGroupShowsOnThePictureWall() throws Exception {
        ImServer.Group g = groupThenLogin("grp_mypics", alice, bob);
        try (Peer peer = new Peer("grp_bob", "pw")) {
            ShareTest.groupChat(peer, g.gid);
            ShareTest.sendPicture(ShareTest.pick(ShareTest.share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, ShareTest.picture("grp_mine.jpg"))), g.gid));
            // The peer seeing a notify whose body contains "<img" shows the shared picture went
            // out before the wall is opened.
            FileSendTest.notifyTo(peer, b -> b.contains("<img"));
        }
        RecyclerView grid = pictureWall(g.gid);
        // This time the picture's sender is Alice herself.
        assertEquals(alice.imid, ((PictureWallAdapter) grid.getAdapter()).getFirstRealEntity().toMessageChat().getOppositeUid());
    }

    /** The profile's tools: "Pictures"; the wall's grid once it has a picture. */
    private static RecyclerView pictureWall(long gid) {
        GroupInfo info = profile(gid);
        click(info.findViewById(R.id.grop_manage_operate_list), 2, 0);
        // The profile may start the wall only after some work of its own, so the test waits for
        // the started intent.
        assertTrue(AppSession.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null));
        PictureWallActivity wall = Robolectric.buildActivity(PictureWallActivity.class,
                MainActivityTest.next(info, PictureWallActivity.class)).setup().get();
        RecyclerView grid = wall.findViewById(R.id.grid);
        // The grid is returned only once the adapter has a first real entity, so callers can read
        // it at once.
        assertTrue(AppSession.waitFor(() -> ((PictureWallAdapter) grid.getAdapter()).getFirstRealEntity() != null));
        return grid;
    }

    @Test
    public void addingAndRemovingAMemberReachesTheServerAndTheMembers() throws Exception {
        // A friend of Alice's, so the picker lists her.
        ImServer.Account carol = Hosts.im().addAccount("grp_carol", "pw", "Carol");
        ImServer.Account dave = Hosts.im().addAccount("grp_dave", "pw", "Dave");
        im.addFriends(alice, carol);
        im.addFriends(alice, dave);
        ImServer.Group g = groupThenLogin("grp_members", alice, bob);
        // Both friends must be known contacts before the pickers can list them.
        assertTrue(AppSession.waitFor(() -> ContactManager3.getInstance().getContact(carol.imid) != null
                && ContactManager3.getInstance().getContact(dave.imid) != null));
        try (Peer peer = new Peer("grp_bob", "pw")) {
            // Bob sets his group card while my profile is open: its grid shows him by it, as the chat does.
            GroupInfo info = profile(g.gid);
            RecyclerView grid = info.findViewById(R.id.group_member_recyclerview);
            // More than two cells means that, besides the two members, at least one other cell
            // such as Add is there; cell 1 is Bob, shown by his name before he sets a card.
            assertTrue(AppSession.waitFor(() -> grid.getAdapter().getItemCount() > 2 && "Bob".equals(name(grid, 1))));
            peer.call(peer.packet("hchat", "set_card").put("gid", g.gid).body("<card imid=\"" + bob.imid + "\" name=\"grp_bobcard\"/>"));
            assertTrue(AppSession.waitFor(() -> "grp_bobcard".equals(name(grid, 1))));
            // The grid's Add opens the picker: Dave, then confirm.
            int add = 0;
            // The Add cell is the first cell whose view type is 1.
            while (grid.getAdapter().getItemViewType(add) != 1) {
                add++;
            }
            click(grid, add, 0);
            assertTrue(AppSession.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null));
            pickAndConfirm(ShareTest.open(ContactsSelect.class, MainActivityTest.next(info, ContactsSelect.class)), dave.imid);
            // The add_member_notify to Bob names Dave's imid, and the server now lists Dave.
            assertTrue(await(peer, "hchat:add_member_notify").body.contains(String.valueOf(dave.imid)));
            assertTrue(g.members.containsKey(dave.imid));
            // Its members row opens the members screen, which stays open; Bob's row shows his card too.
            info.findViewById(R.id.group_member_layout).performClick();
            GroupMembers members = ShareTest.open(GroupMembers.class, MainActivityTest.next(info, GroupMembers.class));
            ListView rows = members.findViewById(R.id.groupMember_listView);
            // Three rows: Alice, Bob and Dave.
            assertTrue(AppSession.waitFor(() -> count(rows) == 3));
            int bobs = position(rows, r -> ((GroupMember) r).orderTag == bob.imid);
            assertEquals("grp_bobcard", ((TextView) rows.getAdapter().getView(bobs, null, rows)
                    .findViewById(R.id.friend_display_name)).getText().toString());
            // Its menu's "add members" opens the picker: Carol, then confirm.
            members.findViewById(R.id.navibar_forward).performClick();
            BlacklistTest.clickItem(BlacklistTest.latestMenu(), members.getString(R.string.vcard_add_group_member));
            ContactsSelect select = ShareTest.open(ContactsSelect.class, MainActivityTest.next(members, ContactsSelect.class));
            pickAndConfirm(select, carol.imid);
            assertTrue(await(peer, "hchat:add_member_notify").body.contains(String.valueOf(carol.imid)));
            assertTrue(g.members.containsKey(carol.imid));
            // My open members screen and the profile's count show her.
            assertTrue(AppSession.waitFor(() -> count(rows) == 4));
            TextView count = info.findViewById(R.id.group_member_num);
            assertTrue(AppSession.waitFor(() -> "4".contentEquals(count.getText())));

            // Her row's long press, "Remove member", then the remove screen's delete.
            int her = position(rows, r -> ((GroupMember) r).orderTag == carol.imid);
            // The list's long-click listener is called directly with Carol's position and a null
            // view.
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, her, her);
            BlacklistTest.clickItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list),
                    members.getString(R.string.group_member_delete));
            DeleteGroupMember confirm = ShareTest.open(DeleteGroupMember.class, MainActivityTest.next(members, DeleteGroupMember.class));
            ViewGroup actions = confirm.findViewById(R.id.people_actions);
            // The delete action is the last child of people_actions.
            actions.getChildAt(actions.getChildCount() - 1).performClick();
            assertTrue(await(peer, "hchat:delete_member_notify").body.contains(String.valueOf(carol.imid)));
            assertFalse(g.members.containsKey(carol.imid));

            // The menu's "Remove member": Bob's row on the remove screen, then remove and OK.
            members.findViewById(R.id.navibar_forward).performClick();
            BlacklistTest.clickItem(BlacklistTest.latestMenu(), members.getString(R.string.vcard_delete_group_member));
            GroupMemberSelectActivity remove = ShareTest.open(GroupMemberSelectActivity.class,
                    MainActivityTest.next(members, GroupMemberSelectActivity.class));
            RecyclerView picks = remove.findViewById(R.id.groupMember_listView);
            GroupMemberSelectAdapter picked = (GroupMemberSelectAdapter) picks.getAdapter();
            // Three selectable rows, matching the three members left after Carol's removal.
            assertTrue(AppSession.waitFor(() -> picked.getItemCount() == 3));
            // The confirm button stays disabled until someone is picked.
            assertFalse("nobody picked yet", remove.findViewById(R.id.btn_contacts_select).isEnabled());
            int his = 0;
            // Bob's index in the adapter's sorted contacts is the same position that is clicked in
            // the RecyclerView next.
            while (picked.getSortedContacts().get(his).getFriendId() != bob.imid) {
                his++;
            }
            click(picks, his, 0);
            remove.findViewById(R.id.btn_contacts_select).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
            assertTrue(await(peer, "hchat:delete_member_notify").body.contains(String.valueOf(bob.imid)));
            assertFalse(g.members.containsKey(bob.imid));
        }
    }

    @Test
    public void clearedConversationReopensEmpty() throws Exception {
        ImServer.Group g = groupThenLogin("grp_clear", alice, bob);
        try (Peer peer = new Peer("grp_bob", "pw")) {
            // groupChat fills the group with messages, among them "hello all", which is checked
            // after the clear.
            ShareTest.groupChat(peer, g.gid);
        }
        // The profile's "Delete the conversation", then OK.
        GroupInfo info = profile(g.gid);
        info.findViewById(R.id.group_conv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
        // The group's conversation is gone from the conversation manager before the chat is
        // reopened.
        assertTrue(AppSession.waitFor(() -> ConversationManager.getInstance().findConversation(g.gid, 2) == null));
        // The chat reopened from the profile shows none of its messages.
        info.findViewById(R.id.group_chat_layout).performClick();
        Chat chat = ShareTest.open(Chat.class, MainActivityTest.next(info, Chat.class));
        AppSession.idle();
        assertFalse(ChatScreenTest.shows(chat, "hello all"));
    }

    @Test
    public void quittingFromGroupInfoLeavesTheGroup() throws Exception {
        // Carol and Nadia are created here, not in the setup, and are not Alice's friends, so the
        // names the chat shows must come from the group.
        ImServer.Group g = groupThenLogin("grp_quit", bob, alice, im.addAccount("grp_carol", "pw", "Carol"),
                im.addAccount("grp_nadia", "pw", "Nadia Berg"));
        // Carol and Nadia (not my friends) quit while my chat of the group is open: it says each left, by name.
        Chat chat = ChatScreenTest.groupChatFromContacts(g.gid).get();
        for (String quitter : new String[]{"grp_carol", "grp_nadia"}) {
            try (Peer member = new Peer(quitter, "pw")) {
                // Each quit must be answered "200". Each peer closes before the next one connects.
                assertEquals("200", member.call(member.packet("hchat", "quit").put("gid", g.gid)).get("code"));
            }
        }
        for (String left : new String[]{"Carol left the group", "Nadia Berg left the group"}) {
            // A notice may be in any row, so every row of the chat is searched for the text.
            assertTrue(AppSession.waitFor(() -> ChatScreenTest.rows(chat).stream()
                    .anyMatch(r -> ChatScreenTest.shown(chat, r).contains(left))));
        }
        try (Peer peer = new Peer("grp_bob", "pw")) {
            GroupInfo info = profile(g.gid);
            info.findViewById(R.id.group_quit).performClick();
            // The left dialog button goes ahead with the quit, as on the other quit path.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_bt).performClick();

            // The quit_notify that reaches Bob carries Alice's imid as uid.
            assertEquals(alice.imid, await(peer, "hchat:quit_notify").getLong("uid"));
            assertFalse(g.members.containsKey(alice.imid));
            // Both GroupLogic's list and the contacts tab's list must drop the group.
            assertTrue(AppSession.waitFor(() -> !has(GroupLogic.getInstance().getAllGroups(), g.gid)));
            GroupListFragment list = groupList();
            assertTrue(AppSession.waitFor(() -> list.getGroupAdapter() != null && !listed(list, g.gid)));
        }
    }

    @Test
    public void joinRequestApprovedByTheOwnerBringsTheGroup() throws Exception {
        // Alice logs in before the group exists, so it is not in her list. joinNeedsAck makes the
        // server ask the owner first.
        AppSession.login("grp_alice", "pw", "Alice");
        ImServer.Group g = im.addGroup("grp_join", bob);
        g.joinNeedsAck = true;
        try (Peer owner = new Peer("grp_bob", "pw")) {
            // GroupUnjoinedInfo's join button: IntentUtil.startJoinGroup.
            IntentUtil.startJoinGroup(HiApplication.context, g.name, g.gid);
            // The join screen is started from the application context, so its intent is taken from
            // the shadow application.
            Intent join = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            SendGroupValidateMsg ask = Robolectric.buildActivity(SendGroupValidateMsg.class, join).setup().get();
            // No code asked: the code input goes away.
            assertTrue(AppSession.waitFor(() -> ask.findViewById(R.id.dialog_middle).getVisibility() == View.GONE));
            ((EditText) ask.findViewById(R.id.sys_validate_msg)).setText("grp_let_me_in");
            ask.findViewById(R.id.navibar_forward).performClick();

            ImPacket request = await(owner, "hchat:join_notify");
            assertTrue(request.body.contains("grp_let_me_in"));
            // The request's sequence id is cut out of the notify body with a regex, and the owner
            // echoes it in the ack. For example, req_seq_id="42" gives "42"; if the attribute is
            // missing, replaceAll returns the whole body unchanged.
            String seq = request.body.replaceAll(".*req_seq_id=\"(\\d+)\".*", "$1");
            owner.call(owner.packet("hchat", "join_ack").put("gid", g.gid)
                    .body("<join_ack imid=\"" + alice.imid + "\" agree=\"1\" req_seq_id=\"" + seq + "\"/>"));
            // Membership is checked at once, after owner.call has returned the server's answer to
            // the ack.
            assertTrue(g.members.containsKey(alice.imid));
            // The app learns of the approved join and adds the group to its own list.
            assertTrue(AppSession.waitFor(() -> has(GroupLogic.getInstance().getAllGroups(), g.gid)));
            GroupListFragment list = groupList();
            assertTrue(AppSession.waitFor(() -> listed(list, g.gid)));
        }
    }

    @Test
    public void joinRequestApprovedFromTheSystemMessages() throws Exception {
        ImServer.Group g = im.addGroup("grp_asked", alice);
        g.joinNeedsAck = true;
        VerifyBoxTest.loginWithBox("grp_alice", "Alice");
        // The list is opened before the request, so its later member count is seen changing on a
        // screen that is already open.
        GroupListFragment list = groupList();
        try (Peer asker = new Peer("grp_bob", "pw")) {
            // The conversation tab's system messages row, the request's row, then "agree".
            SystemMsgDetail detail = joinRequestDetail(asker, bob.imid, g.gid);
            detail.findViewById(R.id.agree).performClick();

            // The agree attribute is cut out of the ack notify the asker receives. It must be "1",
            // the same value the owner sends for approval in the test above.
            assertEquals("1", await(asker, "hchat:join_ack_notify").body.replaceAll(".*agree=\"(\\d)\".*", "$1"));
            assertTrue(g.members.containsKey(bob.imid));
            // The detail shows the result in place of the buttons.
            TextView status = detail.findViewById(R.id.status);
            assertTrue(AppSession.waitFor(() -> status.getVisibility() == View.VISIBLE
                    && detail.getString(R.string.agreed).contentEquals(status.getText())));
            assertFalse(detail.findViewById(R.id.agree).isShown());
            // The group's row on the contacts tab counts him.
            assertTrue(AppSession.waitFor(() -> members(list, g.gid) == 2));
        } finally {
            VerifyBoxTest.closeBox();
        }
    }

    @Test
    public void faceToFaceCodeGroupsTheTwoClients() throws Exception {
        AppSession.login("grp_alice", "pw", "Alice");
        try (Peer peer = new Peer("grp_bob", "pw")) {
            // The picker's "face-to-face group" row, then "get a code".
            ContactsSelect select = picker();
            ((ListView) select.findViewById(R.id.list_contacts_group)).performItemClick(null, 1, 0);
            FaceToFaceCreateActivity create = Robolectric.buildActivity(FaceToFaceCreateActivity.class,
                    shadowOf(select).getNextStartedActivity()).setup().get();
            // Getting a code starts the wait screen, with code and tmpGroupId extras on its
            // intent.
            create.findViewById(R.id.get_code_button).performClick();
            assertTrue(AppSession.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null));
            Intent waiting = shadowOf(create).getNextStartedActivity();

            // The peer joins with that code, and the server's tmp_gid must equal the app's
            // tmpGroupId.
            ImPacket joined = peer.call(peer.packet("hchat", "f2f_join").put("code", waiting.getStringExtra("code")));
            assertEquals(waiting.getIntExtra("tmpGroupId", 0), joined.getLong("tmp_gid"));
            FaceToFaceWaitActivity wait = Robolectric.buildActivity(FaceToFaceWaitActivity.class, waiting).setup().get();
            GridView members = wait.findViewById(R.id.wait_join_member_gridview);
            // Two cells on the wait grid: the app's account and the peer.
            assertTrue(AppSession.waitFor(() -> members.getAdapter().getCount() == 2));
            wait.findViewById(R.id.bt_create_group).performClick();

            // Creating from the wait screen sends create_notify to the peer, and both accounts are
            // then server-side members.
            long gid = await(peer, "hchat:create_notify").getLong("gid");
            assertTrue(im.group(gid).members.containsKey(alice.imid) && im.group(gid).members.containsKey(bob.imid));
            assertTrue(AppSession.waitFor(wait::isFinishing));
            // The app knows the group by its name and lists it.
            assertTrue(AppSession.waitFor(() -> GroupLogic.getInstance().getGroup(gid) != null
                    && im.group(gid).name.equals(GroupLogic.getInstance().getGroup(gid).name)));
            GroupListFragment list = groupList();
            assertTrue(AppSession.waitFor(() -> list.getGroupAdapter() != null && listed(list, gid)));
            // Its creator owns it: the profile offers the group management.
            View management = profile(gid).findViewById(R.id.group_manager_container);
            // The creator is the owner, so the management row shows on the profile.
            assertTrue(AppSession.waitFor(() -> management.getVisibility() == View.VISIBLE));
        }
    }

    @Test
    public void messageSchemeSetInGroupSettingIsReadBack() throws Exception {
        ImServer.Group g = groupThenLogin("grp_scheme", bob, alice);
        // The group assistant's settings: the group's row, then "block" (row 3) in the scheme list.
        GroupSetting setting = Robolectric.buildActivity(GroupSetting.class).setup().get();
        ListView rows = setting.findViewById(R.id.group_setting_list);
        // Rows arrive after loading, so the group's row is waited for by gid.
        assertTrue(AppSession.waitFor(() -> position(rows, g.gid) >= 0));
        rows.getAdapter().getView(position(rows, g.gid), null, rows).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 3, 0);
        // getOrDefault reads a member with no recorded scheme as 1, so this waits until the server
        // records Alice's choice of 3.
        assertTrue(AppSession.waitFor(() -> g.schemes.getOrDefault(alice.imid, 1) == 3));
        assertTrue(AppSession.waitFor(() -> GroupLogic.getGroupScheme(g.gid) == 3));

        // Set back to "receive" on another device of Alice's; the group list reads it back.
        try (Peer otherDevice = new Peer("grp_alice", "pw")) {
            // The change comes from another session of Alice's own account, not through the app.
            otherDevice.call(otherDevice.packet("hchat", "set_msg_scheme").put("gid", g.gid)
                    .body("<group scheme=\"1\"/>"));
        }
        // Opening the group list is what makes the app read the scheme again; the returned
        // fragment is not needed.
        groupList();
        assertTrue(AppSession.waitFor(() -> GroupLogic.getGroupScheme(g.gid) == 1));
    }

    private static int position(ListView rows, long gid) {
        // Only Group rows match; rows of other types fail the instanceof check.
        return position(rows, row -> row instanceof Group && ((Group) row).id == gid);
    }

    private static int position(ListView rows, Predicate<Object> which) {
        // Scans the adapter's items rather than laid-out children, so rows off screen count too.
        // Returns -1 when none match.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (which.test(rows.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }
}
