/*
 * Drives the friend list, the profile screen and card sharing through the UI against the stub
 * server. The helpers open the list through the main screen's contacts tab and open profiles. Each
 * controller is recorded in screens so the teardown can destroy it. openFirstFriendsProfile also
 * keeps the list's adapter in friendList, so the delete test can watch bob leave it. The tests
 * cover the list row and profile fields, chat and delete from the profile menu, and the member
 * list in a group-share confirmation. They also count the detail queries an idle profile sends.
 */
package com.baidu.hi.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.DeleteFriend;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.ShareMultiTargetSelect;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.chat.ShareTest;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The friend list (main screen's contacts tab) shows the server's friends; a friend's avatar opens the profile,
 * which shows the account, offers chat and delete (the list then drops the friend) and asks for the friend's
 * details once.
 */
@RunWith(HiTestRunner.class)
public class FriendListTest {

    /** The screens a test opened: closed after it, so they take no events of the next test's account. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void logout() {
        // Screens are destroyed before logout, while the account they were opened under is still
        // signed in.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        ShareTest.closeOpened();
        AppSession.logout();
    }

    /**
     * Builds and sets up the profile screen from the Intent and records its controller for
     * teardown.
     */
    private FriendData openProfile(Intent intent) {
        ActivityController<FriendData> profile = Robolectric.buildActivity(FriendData.class, intent).setup();
        screens.add(profile);
        return profile.get();
    }

    private FriendActivity openList() {
        ActivityController<FriendActivity> list = Robolectric.buildActivity(FriendActivity.class, openFriends()).setup();
        screens.add(list);
        return list.get();
    }

    /** Taps the main screen's contacts tab and its friends entry; the Intent of the screen it opens. */
    public static Intent openFriends() {
        // A fresh MainActivity is built on each call. The screen the friends entry starts is not
        // run here; only its recorded Intent is returned, and callers build FriendActivity from
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_contact).performClick();
        main.findViewById(R.id.main_contacts_friends).performClick();
        return Shadows.shadowOf(main).getNextStartedActivity();
    }


    @Test
    public void showsTheServersFriendsAndOpensAProfile() {
        ImServer.Account me = Hosts.im().addAccount("con_list_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_list_bob", "pw", "Bob List");
        Hosts.im().addFriends(me, bob);
        AppSession.login("con_list_me", "pw", "Me");

        FriendActivity screen = openList();
        ExpandableListView list = screen.findViewById(R.id.contact_list);
        TeamAndFriendListAdapter adapter = (TeamAndFriendListAdapter) list.getExpandableListAdapter();
        // Bob is the only friend, so he must be child 0 of group 0 once the login's fetch has
        // filled the list.
        assertTrue("bob in the list", AppSession.waitFor(() -> adapter.getGroupCount() > 0
                && adapter.getChildrenCount(0) > 0
                && "Bob List".equals(((Contact2) adapter.getChild(0, 0)).getDisplayName())));
        // With a null convertView, the adapter makes a new row, which is then read and clicked
        // directly.
        View row = adapter.getChildView(0, 0, true, null, list);
        assertEquals("Bob List", ((TextView) row.findViewById(R.id.friend_display_name)).getText().toString());

        row.findViewById(R.id.friend_head).performClick();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendData.class.getName(), next.getComponent().getClassName());
        // The avatar's Intent must carry bob's imid as the long extra im_id; 0 is only the default
        // when the extra is missing.
        assertEquals(bob.imid, next.getLongExtra("im_id", 0));
        FriendData profile = openProfile(next);
        TextView nickname = profile.findViewById(R.id.friend_data_nickname);
        assertTrue(AppSession.waitFor(() -> "Bob List".equals(nickname.getText().toString())));
        // The account is shown in its row.
        TextView account = profile.findViewById(R.id.friend_data_name_text);
        // The account row must be visible and show the account name, not the nickname.
        assertTrue(AppSession.waitFor(() -> "con_list_bob".equals(account.getText().toString())
                && profile.findViewById(R.id.friend_data_name).getVisibility() == View.VISIBLE));
    }

    /** The friend list the last profile was opened from. */
    private TeamAndFriendListAdapter friendList;

    /** The profile of the list's first friend, opened by its avatar, once it shows the name. */
    FriendData openFirstFriendsProfile(String name) {
        // Always takes child 0 of group 0. The name is checked only on the opened profile, so
        // callers must set up a single friend.
        FriendActivity screen = openList();
        ExpandableListView list = screen.findViewById(R.id.contact_list);
        TeamAndFriendListAdapter adapter = (TeamAndFriendListAdapter) list.getExpandableListAdapter();
        friendList = adapter;
        assertTrue(AppSession.waitFor(() -> adapter.getGroupCount() > 0 && adapter.getChildrenCount(0) > 0));
        adapter.getChildView(0, 0, true, null, list).findViewById(R.id.friend_head).performClick();
        FriendData profile = openProfile(Shadows.shadowOf(screen).getNextStartedActivity());
        TextView nickname = profile.findViewById(R.id.friend_data_nickname);
        assertTrue(AppSession.waitFor(() -> name.equals(nickname.getText().toString())));
        return profile;
    }

    @Test
    public void aFriendsProfileOffersChatAndDelete() {
        ImServer.Account me = Hosts.im().addAccount("con_friend_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_friend_bob", "pw", "Bob Friend");
        Hosts.im().addFriends(me, bob);
        AppSession.login("con_friend_me", "pw", "Me");
        FriendData profile = openFirstFriendsProfile("Bob Friend");

        // For a friend, the profile hides add_contact and shows the chat button.
        assertEquals(View.GONE, profile.findViewById(R.id.add_contact).getVisibility());
        View chat = profile.findViewById(R.id.chat_btn);
        assertEquals(View.VISIBLE, chat.getVisibility());
        chat.performClick();
        Intent next = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(Chat.class.getName(), next.getComponent().getClassName());
        // The chat Intent must name bob by the chatUserImid extra.
        assertEquals(bob.imid, next.getLongExtra("chatUserImid", 0));

        profile.findViewById(R.id.navibar_forward).performClick();
        // the menu's rows show their words, each whole on its line beside its picture
        ListView menu = BlacklistTest.latestMenu();
        // The menu must show exactly four rows before their widths are checked.
        assertTrue(AppSession.waitFor(() -> menu.getChildCount() == 4));
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView row = (TextView) menu.getChildAt(i);
            // Each row's width minus its compound paddings must fit the measured text. For
            // example, a 200 px row with 40 px of padding fits text up to 160 px wide.
            assertTrue(row.getText().toString(), row.getWidth() - row.getCompoundPaddingLeft() - row.getCompoundPaddingRight()
                    >= row.getPaint().measureText(row.getText().toString()));
        }
        BlacklistTest.clickItem(menu, profile.getString(R.string.vcard_delete));
        // DeleteFriend is started for a result and built from the recorded Intent; child 0 of its
        // people_actions confirms the delete.
        DeleteFriend delete = Robolectric.buildActivity(DeleteFriend.class,
                Shadows.shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        ((ViewGroup) delete.findViewById(R.id.people_actions)).getChildAt(0).performClick();
        assertTrue("no longer friends on the server", AppSession.waitFor(() -> !me.friends.containsKey(bob.imid)));
        // The list passes once it has no groups, or its first group is empty.
        assertTrue("the friend list drops bob", AppSession.waitFor(() -> friendList.getGroupCount() == 0
                || friendList.getChildrenCount(0) == 0));
    }

    @Test
    public void aCardSharedToAGroupShowsTheGroupsMembersInTheConfirmation() throws Exception {
        ImServer.Account me = Hosts.im().addAccount("con_card_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_card_bob", "pw", "Bob Card");
        ImServer.Account carl = Hosts.im().addAccount("con_card_carl", "pw", "Carl Card");
        Hosts.im().addFriends(me, bob);
        // The group holds all three accounts, though only bob is a friend of this login.
        long gid = Hosts.im().addGroup("con_card_group", me, bob, carl).gid;
        AppSession.login("con_card_me", "pw", "Me");
        try (Peer carlPeer = new Peer("con_card_carl", "pw")) {
            ShareTest.groupChat(carlPeer, gid);
            FriendData profile = openFirstFriendsProfile("Bob Card");
            profile.findViewById(R.id.navibar_forward).performClick();
            BlacklistTest.clickItem(BlacklistTest.latestMenu(), profile.getString(R.string.vcard_share));
            // Picking the group in the share screen yields the confirmation dialog checked below.
            Dialog confirmation = ShareTest.pick(ShareTest.open(ShareMultiTargetSelect.class,
                    Shadows.shadowOf(profile).getNextStartedActivity()), gid);

            // Under the group's head, its members.
            RecyclerView members = recyclerViews(confirmation.getWindow().getDecorView(), new ArrayList<>()).get(1);
            assertTrue(AppSession.waitFor(() -> members.getAdapter().getItemCount() == 3));
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                // Rows are made and bound through the adapter with view type 0, so names are read
                // whether or not the RecyclerView has laid out its children.
                RecyclerView.ViewHolder row = members.getAdapter().createViewHolder(members, 0);
                members.getAdapter().bindViewHolder(row, i);
                names.add(((TextView) row.itemView.findViewById(R.id.dialog_data_nickname)).getText().toString());
            }
            // containsAll ignores order, so only the three member names matter, not how they are
            // sorted.
            assertTrue(names.toString(), names.containsAll(Arrays.asList("Me", "Bob Card", "Carl Card")));

            confirmation.findViewById(R.id.dialog_right_bt).performClick();
            // Confirming must put a message from this login to the group on the server.
            assertTrue(AppSession.waitFor(() -> Hosts.im().messages().stream().anyMatch(m -> m.to == gid && m.from == me.imid)));
        }
    }

    /**
     * Walks the tree parent before children and appends every RecyclerView met to found, which is
     * also returned.
     */
    static List<RecyclerView> recyclerViews(View view, List<RecyclerView> found) {
        if (view instanceof RecyclerView) {
            found.add((RecyclerView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            recyclerViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** With a friend's profile open and nothing done, its parts are asked for once, not again and again. */
    @Test
    public void anOpenProfileSendsABoundedNumberOfQueries() throws InterruptedException {
        ImServer.Account me = Hosts.im().addAccount("con_query_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_query_bob", "pw", "Bob Query");
        Hosts.im().addFriends(me, bob);
        AppSession.login("con_query_me", "pw", "Me");
        // Only log entries after this mark count, so the login's own traffic is left out.
        int before = Hosts.im().log.size();
        openFirstFriendsProfile("Bob Query");

        // Eighty rounds of idling and 25 ms sleeps give about two seconds for repeated queries to
        // show up.
        for (int i = 0; i < 80; i++) {
            AppSession.idle();
            Thread.sleep(25);
        }
        // Counts logged contact query lines naming bob at level 2 or 3. Between 1 and 4 pass; for
        // example, one query per level gives 2, while a profile querying again and again would
        // exceed 4.
        long queries = Hosts.im().log.stream().skip(before)
                .filter(l -> l.startsWith("<- contact") && l.contains("method=query") && l.contains(String.valueOf(bob.imid))
                        && (l.contains("level=2") || l.contains("level=3")))
                .count();
        assertTrue(queries + " queries", queries > 0 && queries <= 4);
    }
}
