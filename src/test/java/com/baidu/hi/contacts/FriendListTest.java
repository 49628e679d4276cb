package com.baidu.hi.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The friend list (main screen's contacts tab) shows the server's friends; a friend's avatar opens the profile. */
@RunWith(HiTestRunner.class)
public class FriendListTest {

    @After
    public void logout() {
        AppSession.logout();
    }

    /** Taps the main screen's contacts tab and its friends entry; the Intent of the screen it opens. */
    static Intent openFriends() {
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

        FriendActivity screen = Robolectric.buildActivity(FriendActivity.class, openFriends()).setup().get();
        ExpandableListView list = screen.findViewById(R.id.contact_list);
        TeamAndFriendListAdapter adapter = (TeamAndFriendListAdapter) list.getExpandableListAdapter();
        assertTrue("bob in the list", AppSession.waitFor(() -> adapter.getGroupCount() > 0
                && adapter.getChildrenCount(0) > 0
                && "Bob List".equals(((Contact2) adapter.getChild(0, 0)).getDisplayName())));
        View row = adapter.getChildView(0, 0, true, null, list);
        assertEquals("Bob List", ((TextView) row.findViewById(R.id.friend_display_name)).getText().toString());

        row.findViewById(R.id.friend_head).performClick();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendData.class.getName(), next.getComponent().getClassName());
        assertEquals(bob.imid, next.getLongExtra("im_id", 0));
        FriendData profile = Robolectric.buildActivity(FriendData.class, next).setup().get();
        TextView nickname = profile.findViewById(R.id.friend_data_nickname);
        assertTrue(AppSession.waitFor(() -> "Bob List".equals(nickname.getText().toString())));
    }
}
