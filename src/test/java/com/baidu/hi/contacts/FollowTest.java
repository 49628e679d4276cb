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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Special follow from the profile (a refused one first): the server keeps it, the friend list
 * shows the follow team; unfollow.
 */
@RunWith(HiTestRunner.class)
public class FollowTest {

    @After
    public void logout() {
        AppSession.logout();
    }

    @Test
    public void followFromTheProfileReachesTheServerAndTheList() {
        ImServer.Account me = Hosts.im().addAccount("con_follow_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_follow_bob", "pw", "Bob Follow");
        Hosts.im().addFriends(me, bob);
        AppSession.login("con_follow_me", "pw", "Me");

        Intent intent = new Intent(HiApplication.context, FriendData.class).putExtra("info_type", 1).putExtra("im_id", bob.imid);
        FriendData profile = Robolectric.buildActivity(FriendData.class, intent).setup().get();
        assertTrue(AppSession.waitFor(() -> "Bob Follow".equals(
                ((TextView) profile.findViewById(R.id.friend_data_nickname)).getText().toString())));
        Hosts.im().failNext("user:list_append", 500);
        profile.findViewById(R.id.friend_data_head_follow).performClick();
        assertTrue(AppSession.waitFor(() -> profile.getString(R.string.follow_setting_toast_failure)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(FollowManager.getInstance().isFollowed(bob.imid));

        profile.findViewById(R.id.friend_data_head_follow).performClick();
        assertTrue(AppSession.waitFor(() -> profile.getString(R.string.follow_setting_toast_success)
                .equals(ShadowToast.getTextOfLatestToast())));
        String id = String.valueOf(bob.imid);
        assertTrue("followed on the server", AppSession.waitFor(() ->
                me.lists.getOrDefault("FOLLOW_PERSON", Collections.emptySet()).contains(id)));

        FriendActivity list = Robolectric.buildActivity(FriendActivity.class).setup().get();
        TeamAndFriendListAdapter adapter = (TeamAndFriendListAdapter)
                ((ExpandableListView) list.findViewById(R.id.contact_list)).getExpandableListAdapter();
        assertTrue(AppSession.waitFor(() -> adapter.getGroupCount() > 1 && adapter.getChildrenCount(0) == 1));
        assertEquals(-1010, ((Team) adapter.getGroup(0)).teamId);
        assertEquals(bob.imid, ((Contact2) adapter.getChild(0, 0)).imId);

        profile.findViewById(R.id.friend_data_head_follow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
        assertTrue(AppSession.waitFor(() -> !me.lists.get("FOLLOW_PERSON").contains(id)
                && !FollowManager.getInstance().isFollowed(bob.imid)));
    }
}
