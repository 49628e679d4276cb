/*
 * Opens the contact picker the way the app does, through IntentUtil.ChatLauncherBuilder from a
 * MainActivity. It then picks one friend through the picker's search and another from its contact
 * list. The picker is built from the Intent Robolectric records for startForResult. The result is
 * never delivered to the caller; it is read back from the picker's shadow. The picks come back in
 * one list, in the order they were made.
 */
package com.baidu.hi.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.db.TeamManager;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.IntentUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

/** The contact picker hands the picked friends back to the screen that asked for them; its search finds a friend. */
@RunWith(HiTestRunner.class)
public class ContactsSelectTest {

    @After
    public void logout() {
        AppSession.logout();
    }

    @Test
    public void pickedContactsReturnToTheCaller() {
        ImServer.Account me = Hosts.im().addAccount("con_pick_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("con_pick_bob", "pw", "Bob Pick");
        ImServer.Account dallas = Hosts.im().addAccount("con_pick_dallas", "pw", "Dallas Pick");
        Hosts.im().addFriends(me, bob);
        Hosts.im().addFriends(me, dallas);
        AppSession.login("con_pick_me", "pw", "Me");
        // The picker lists the friends (and their teams, its "By name" row) the login has fetched by the time it opens.
        assertTrue("bob fetched", AppSession.waitFor(() -> ContactDao.getInstance().findFirst(
                "_id =? and validated =? ", new String[]{String.valueOf(bob.imid), "1"}, "") != null
                && TeamManager.getInstance().getCount() > 0));

        // MainActivity serves only as the caller. Starting with request code 7 and a limit of 10
        // records an Intent, and the picker is built from that Intent.
        Activity caller = Robolectric.buildActivity(MainActivity.class).setup().get();
        new IntentUtil.ChatLauncherBuilder(caller).setStartFrom("start_from_create_todo").setMaxCount(10).startForResult(7);
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        ContactsSelect picker = Robolectric.buildActivity(ContactsSelect.class, asked.intent).setup().get();

        // the entrance page's rows (the search bar, "By name") have height on the screen
        ListView entries = picker.findViewById(R.id.list_contacts_group);
        // Row 1 must have a visible rectangle, so the entrance list is laid out with height before
        // row 0, the search bar, is tapped.
        assertTrue(AppSession.waitFor(() -> entries.getChildCount() > 1 && entries.getChildAt(1).getGlobalVisibleRect(new Rect())));

        // the search bar: "Dal" finds Dallas, picked from the results
        entries.performItemClick(null, 0, 0);
        // Lets the tap's pending work run before the search views are looked up.
        AppSession.idle();
        ListView results = picker.findViewById(R.id.search_list);
        View searchView = results;
        // The search field is not inside the results list, so the loop climbs from the list
        // through its parents until one contains an EditText with that id.
        while (!(searchView.findViewById(R.id.search_edit) instanceof EditText)) {
            searchView = (View) searchView.getParent();
        }
        ((EditText) searchView.findViewById(R.id.search_edit)).setText("Dal");
        // Advances the main looper's clock by 400 ms, so work delayed after typing can run before
        // the results are polled.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A one-element array lets the lambda hand back the matching row, since a captured local
        // must be effectively final.
        View[] found = {null};
        assertTrue("dallas found", AppSession.waitFor(() -> {
            for (int i = 0; i < results.getChildCount(); i++) {
                Object tag = results.getChildAt(i).getTag();
                // Result rows are matched by the imid in their ItemHolder tag, not by their text.
                if (tag instanceof GlobalSearchAdapter.ItemHolder && ((GlobalSearchAdapter.ItemHolder) tag).id == dallas.imid) {
                    found[0] = results.getChildAt(i);
                    return true;
                }
            }
            return false;
        }));
        // The click uses the row's adapter position from getPositionForView and the view found
        // above.
        results.performItemClick(found[0], results.getPositionForView(found[0]), 0);

        ListView rows = picker.findViewById(R.id.list_contacts);
        int[] row = {-1};
        assertTrue("bob offered", AppSession.waitFor(() -> {
            ListAdapter adapter = rows.getAdapter();
            // The scan starts at position 1, so row 0 is never taken as bob's.
            for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof ContactsSelectSort && ((ContactsSelectSort) item).getFriendId() == bob.imid) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }));
        // A row view for bob's position is made with getView, so the click carries a real view
        // rather than null.
        rows.performItemClick(rows.getAdapter().getView(row[0], null, rows), row[0], row[0]);
        picker.findViewById(R.id.btn_contacts_select).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        // The contacts extra must hold two entries in picking order: Dallas from the search first,
        // then bob from the list.
        ArrayList<ContactsSelectSort> picked = Shadows.shadowOf(picker).getResultIntent().getParcelableArrayListExtra("contacts");
        assertEquals(2, picked.size());
        assertEquals(dallas.imid, picked.get(0).getFriendId());
        assertEquals(bob.imid, picked.get(1).getFriendId());
    }
}
