/*
 * Checks the special-follow toggle on a friend's profile against the stub server's per-account
 * lists, under the FOLLOW_PERSON key. The first test fails one list_append, then follows bob. It
 * expects bob alone in the friend list's first group, with team id -1010, and then unfollows
 * through a confirm dialog. The second test seeds the follow on the server before login and checks
 * that it shows. It waits for that login's three list_sync exchanges, then signs in another
 * account while its list_sync fails. That account must show no follow team and must not report bob
 * as followed.
 */
package com.baidu.hi.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Team;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Special follow from the profile (a refused one first): the server keeps it, the friend list
 * shows the follow team; unfollow. A follow the server keeps is back after a new login, for its
 * account only.
 */
@RunWith(HiTestRunner.class)
public class FollowTest {

    @After
    public void logout() {
        // Logging out after each test keeps one account's session from reaching the next test.
        AppSession.logout();
    }

    @Test
    public void followFromTheProfileReachesTheServerAndTheList() {
        ImServer.Account me = Hosts.im().addAccount("con_follow_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_follow_bob", "pw", "Bob Follow");
        Hosts.im().addFriends(me, bob);
        AppSession.login("con_follow_me", "pw", "Me");

        Intent intent = new Intent(HiApplication.context, FriendData.class).putExtra("info_type", 1).putExtra("im_id", bob.imid);
        ActivityController<FriendData> screen = Robolectric.buildActivity(FriendData.class, intent).setup();
        FriendData profile = screen.get();
        assertTrue(AppSession.waitFor(() -> "Bob Follow".equals(
                ((TextView) profile.findViewById(R.id.friend_data_nickname)).getText().toString())));
        // Makes the next list_append answer 500; the tap must show the failure toast, and
        // FollowManager must still report bob unfollowed.
        Hosts.im().failNext("user:list_append", 500);
        profile.findViewById(R.id.friend_data_head_follow).performClick();
        assertTrue(AppSession.waitFor(() -> profile.getString(R.string.follow_setting_toast_failure)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(FollowManager.getInstance().isFollowed(bob.imid));

        // With nothing queued to fail, the second tap follows. The server list is polled for bob's
        // imid as a string, the form the list holds.
        profile.findViewById(R.id.friend_data_head_follow).performClick();
        assertTrue(AppSession.waitFor(() -> profile.getString(R.string.follow_setting_toast_success)
                .equals(ShadowToast.getTextOfLatestToast())));
        String id = String.valueOf(bob.imid);
        assertTrue("followed on the server", AppSession.waitFor(() ->
                me.lists.getOrDefault("FOLLOW_PERSON", Collections.emptySet()).contains(id)));

        // A friend list opened after the follow must put the follow team first. Group 0 has team
        // id -1010 and holds only bob, and at least one more group comes after it.
        FriendActivity list = Robolectric.buildActivity(FriendActivity.class).setup().get();
        TeamAndFriendListAdapter adapter = (TeamAndFriendListAdapter)
                ((ExpandableListView) list.findViewById(R.id.contact_list)).getExpandableListAdapter();
        assertTrue(AppSession.waitFor(() -> adapter.getGroupCount() > 1 && adapter.getChildrenCount(0) == 1));
        assertEquals(-1010, ((Team) adapter.getGroup(0)).teamId);
        assertEquals(bob.imid, ((Contact2) adapter.getChild(0, 0)).imId);

        // Tapping an already followed friend asks for confirmation. dialog_right_bt confirms,
        // after which both the server list and FollowManager must drop bob.
        profile.findViewById(R.id.friend_data_head_follow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
        assertTrue(AppSession.waitFor(() -> !me.lists.get("FOLLOW_PERSON").contains(id)
                && !FollowManager.getInstance().isFollowed(bob.imid)));
        screen.pause().stop().destroy();
    }

    /**
     * A follow the server keeps (made before this login, on this phone or another) is in the friend
     * list after a new login; another account signed in on the phone does not see it.
     */
    @Test
    public void aFollowSurvivesANewLogin() {
        ImServer.Account me = Hosts.im().addAccount("con_follow_again_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_follow_again_bob", "pw", "Bob Again");
        ImServer.Account other = Hosts.im().addAccount("con_follow_again_other", "pw", "Other");
        Hosts.im().addFriends(me, bob);
        Hosts.im().addFriends(other, bob);
        // Seeds bob's imid, as a string, into this account's server-side FOLLOW_PERSON list before
        // login, so only the login's fetch can bring the follow to the phone.
        me.lists.put("FOLLOW_PERSON", Collections.synchronizedSet(new LinkedHashSet<>(
                Collections.singleton(String.valueOf(bob.imid)))));
        // Later log checks skip this many entries, so only this login's traffic is counted.
        int before = Hosts.im().log.size();
        AppSession.login("con_follow_again_me", "pw", "Me");

        FriendActivity list = Robolectric.buildActivity(FriendActivity.class,
                FriendListTest.openFriends()).setup().get();
        TeamAndFriendListAdapter adapter = (TeamAndFriendListAdapter)
                ((ExpandableListView) list.findViewById(R.id.contact_list)).getExpandableListAdapter();
        assertTrue("the follow team", AppSession.waitFor(() -> adapter.getGroupCount() > 1
                && ((Team) adapter.getGroup(0)).teamId == -1010 && adapter.getChildrenCount(0) == 1));
        assertEquals(bob.imid, ((Contact2) adapter.getChild(0, 0)).imId);
        // Every list of this login answered before the next one starts.
        assertTrue(AppSession.waitFor(() -> Hosts.im().log.stream().skip(before)
                .filter(l -> l.startsWith("-> user") && l.contains("list_sync")).count() == 3));
        AppSession.logout();

        // The other account's own list can't be had, so only what the phone kept for it shows.
        Hosts.im().failNext("user:list_sync", 500);
        AppSession.login("con_follow_again_other", "pw", "Other");
        FriendActivity otherList = Robolectric.buildActivity(FriendActivity.class,
                FriendListTest.openFriends()).setup().get();
        TeamAndFriendListAdapter otherAdapter = (TeamAndFriendListAdapter)
                ((ExpandableListView) otherList.findViewById(R.id.contact_list)).getExpandableListAdapter();
        assertTrue(AppSession.waitFor(() -> otherAdapter.getGroupCount() > 0 && otherAdapter.getChildrenCount(0) > 0));
        // Group 0 must be an ordinary team with id 0, not the follow team. FollowManager must not
        // report bob as followed, although both accounts have him as a friend.
        assertEquals(0, ((Team) otherAdapter.getGroup(0)).teamId);
        assertFalse(FollowManager.getInstance().isFollowed(bob.imid));
    }
}
