/*
 * Blocks and unblocks through the profile screen's overflow menu and unblocks through the
 * blacklist screen. Each outcome is checked against the signed-in account's blocked set on the
 * stub server. The test first makes one block fail, then blocks, unblocks and blocks again, so the
 * blacklist has a row to remove. Two static helpers are reused by other tests in this package.
 * latestMenu finds the list inside the last popup window, and clickItem clicks a row by its title.
 */
package com.baidu.hi.contacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.BlackListActivity;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.file.widget.PullToRefreshListView;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Blocking and unblocking from the profile's menu (a refused block first), unblocking from the
 * blacklist screen (the me tab's entry), which then no longer lists the person.
 */
@RunWith(HiTestRunner.class)
public class BlacklistTest {

    @After
    public void logout() {
        AppSession.logout();
    }

    @Test
    public void blocksFromTheProfileAndUnblocksFromTheBlacklist() {
        // Both accounts and their friendship exist on the server before login, so the login can
        // fetch bob as a friend.
        ImServer.Account me = Hosts.im().addAccount("con_block_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_block_bob", "pw", "Bob Block");
        Hosts.im().addFriends(me, bob);
        AppSession.login("con_block_me", "pw", "Me");

        // The profile is opened for bob's imid with info_type 1; the controller is kept so the
        // screen can be paused, stopped and destroyed at the end.
        Intent intent = new Intent(HiApplication.context, FriendData.class).putExtra("info_type", 1).putExtra("im_id", bob.imid);
        ActivityController<FriendData> screen = Robolectric.buildActivity(FriendData.class, intent).setup();
        FriendData profile = screen.get();
        assertTrue(AppSession.waitFor(() -> "Bob Block".equals(
                ((android.widget.TextView) profile.findViewById(R.id.friend_data_nickname)).getText().toString())));
        // The first block answers 500, so the failure toast must show and the server's blocked set
        // must still lack bob.
        Hosts.im().failNext("friend:block", 500);
        // navibar_forward pops the menu, and latestMenu reads it from the application's latest
        // popup window.
        profile.findViewById(R.id.navibar_forward).performClick();
        clickItem(latestMenu(), profile.getString(R.string.add_to_blacklist));
        assertTrue(AppSession.waitFor(() -> profile.getString(R.string.blacklist_op_fail_tip)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(me.blocked.contains(bob.imid));

        profile.findViewById(R.id.navibar_forward).performClick();
        clickItem(latestMenu(), profile.getString(R.string.add_to_blacklist));
        // With no failure queued, the block reaches the server; the set is polled because the
        // change arrives asynchronously.
        assertTrue("blocked on the server", AppSession.waitFor(() -> me.blocked.contains(bob.imid)));
        assertTrue(AppSession.waitFor(() -> profile.getString(R.string.blacklist_op_success_tip)
                .equals(ShadowToast.getTextOfLatestToast())));
        profile.findViewById(R.id.navibar_forward).performClick();
        // clickItem throws when the row is absent, so this also checks that a blocked friend's
        // menu offers remove_from_blacklist.
        clickItem(latestMenu(), profile.getString(R.string.remove_from_blacklist));
        assertTrue("unblocked", AppSession.waitFor(() -> !me.blocked.contains(bob.imid)
                && !ContactLogic.isOnlineFriendId(bob.imid)));
        profile.findViewById(R.id.navibar_forward).performClick();
        // Bob is blocked again so the blacklist screen has him to list.
        clickItem(latestMenu(), profile.getString(R.string.add_to_blacklist));
        assertTrue(AppSession.waitFor(() -> me.blocked.contains(bob.imid)));

        // The blacklist screen is built from the Intent that the me tab's blacklist entry starts.
        BlackListActivity blacklist = Robolectric.buildActivity(BlackListActivity.class,
                MainActivityTest.meEntry(R.string.me_blacklist, BlackListActivity.class)).setup().get();
        // Header rows come before the data in the wrapped ListView, so bob's adapter position
        // equals the header count; with one header, bob is at position 1.
        ListView rows = ((PullToRefreshListView) blacklist.findViewById(R.id.black_list)).getRefreshableView();
        int row = rows.getHeaderViewsCount();
        assertTrue("bob listed", AppSession.waitFor(() -> rows.getAdapter().getCount() > row
                && ((Contact2) rows.getAdapter().getItem(row)).imId == bob.imid));
        // Bob's row must be laid out on screen, not only present in the adapter.
        assertTrue("bob's row on screen", rows.isShown() && rows.getChildCount() > row);
        // The long-click listener is called directly with a null view; it pops a dialog whose
        // list's first choice is clicked next.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, row);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        clickItem(choices, null);
        assertTrue("unblocked on the server", AppSession.waitFor(() -> !me.blocked.contains(bob.imid)));
        assertTrue(AppSession.waitFor(() -> blacklist.getString(R.string.blacklist_op_success_tip)
                .equals(ShadowToast.getTextOfLatestToast())));
        // After the removal only header and footer rows remain; with one header and one footer,
        // the count must fall to 2.
        assertTrue("bob leaves the list", AppSession.waitFor(() -> rows.getAdapter().getCount()
                == row + rows.getFooterViewsCount()));
        // Tearing the profile screen down keeps it from taking events after this test.
        screen.pause().stop().destroy();
    }

    /** The list of the menu last popped up (PopupMenuManager). */
    public static ListView latestMenu() {
        // Takes the content view of the application's latest popup window and returns the first
        // ListView found inside it.
        return find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    /**
     * Searches depth first, parent before children, and returns the first ListView met; null when
     * the tree has none. The loop condition rechecks instanceof, so a leaf view simply skips the
     * loop.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the row with this title (the first row when null). */
    public static void clickItem(ListView list, String title) {
        // Titles are compared with adapter.getItem(i), so the adapter's items must be the title
        // strings themselves. A null title takes row 0, and a null view is passed to
        // performItemClick. An empty adapter, or one without the title, throws AssertionError.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title == null || title.equals(adapter.getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
