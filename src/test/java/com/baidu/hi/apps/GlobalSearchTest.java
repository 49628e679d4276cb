package com.baidu.hi.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.GlobalSearchActivity;
import com.baidu.hi.activities.GroupAssistantActivity;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The global search, from the main screen's search entry: the text typed finds a friend and a group
 * of the account; a tap on a result opens its chat; a result opened shows among the recent records
 * when the box is cleared, and opens from there.
 */
@RunWith(HiTestRunner.class)
public class GlobalSearchTest {

    @After
    public void tearDown() {
        AppSession.logout();
    }

    @Test
    public void findsAContactAndAGroup() {
        ImServer im = Hosts.im();
        ImServer.Account me = im.addAccount("apps_finder", "pw", "Finder");
        ImServer.Account friend = im.addAccount("apps_zed", "pw", "Zephyrine");
        im.addFriends(me, friend);
        im.addGroup("Zephyr fans", me, friend);
        AppSession.login("apps_finder", "pw", "Finder");

        MainActivity main = MainActivityTest.openOn(0);
        main.findViewById(R.id.main_search).performClick();
        GlobalSearchActivity search = Robolectric.buildActivity(GlobalSearchActivity.class,
                MainActivityTest.next(main, GlobalSearchActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView results = search.findViewById(R.id.search_list);
        Set<String> types = new HashSet<>();
        assertTrue(AppSession.waitFor(() -> {
            // Typed again until the friend and the group have come down with the login.
            ((EditText) search.findViewById(R.id.search_edit)).setText("Zephyr");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            ListAdapter adapter = results.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof HashMap) {
                    types.add(String.valueOf(((HashMap<?, ?>) item).get("match_TYPE")));
                }
            }
            return types.contains("type_friends") && types.contains("type_groups");
        }));
        // The list shows its rows on the screen.
        assertTrue(AppSession.waitFor(() -> results.getChildCount() > 0 && results.getChildAt(0).getHeight() > 0));

        // Every row draws; a tap on the friend's row opens the chat with the friend.
        ListAdapter adapter = results.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, results);
            row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
            Object item = adapter.getItem(i);
            if (item instanceof HashMap && "type_friends".equals(((HashMap<?, ?>) item).get("match_TYPE"))) {
                results.performItemClick(row, i, i);
                assertEquals(friend.imid, MainActivityTest.next(search, Chat.class).getLongExtra("chatUserImid", 0));
            }
        }

        // The group assistant's row opens the group assistant.
        ((EditText) search.findViewById(R.id.search_edit)).setText(search.getString(R.string.group_assistant_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(AppSession.waitFor(() -> results.getChildCount() > 0));
        boolean opened = false;
        for (int i = 0; i < results.getChildCount() && !opened; i++) {
            View row = results.getChildAt(i);
            if (row.getTag() instanceof GlobalSearchAdapter.ItemHolder
                    && ((GlobalSearchAdapter.ItemHolder) row.getTag()).id == 1001L) {
                results.performItemClick(row, results.getFirstVisiblePosition() + i, 0);
                MainActivityTest.next(search, GroupAssistantActivity.class);
                opened = true;
            }
        }
        assertTrue("the assistant's row", opened);

        // Text that matches nothing: an empty list and the no-result hint.
        ((EditText) search.findViewById(R.id.search_edit)).setText("Qxqxq");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_hint).getVisibility());

        // The box cleared: the recent records show the friend opened above; a finger's tap on it opens the chat.
        search.findViewById(R.id.search_delete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView recent = search.findViewById(R.id.recycler_recent);
        View[] record = {null};
        assertTrue("the friend's record", AppSession.waitFor(() -> {
            for (int i = 0; i < recent.getChildCount(); i++) {
                TextView name = recent.getChildAt(i).findViewById(R.id.text_name);
                if ("Zephyrine".contentEquals(name.getText()) && recent.getChildAt(i).isShown()) {
                    record[0] = recent.getChildAt(i);
                }
            }
            return record[0] != null && record[0].getHeight() > 0;
        }));
        int[] at = new int[2];
        record[0].getLocationInWindow(at);
        float x = at[0] + record[0].getWidth() / 2f;
        float y = at[1] + record[0].getHeight() / 2f;
        View window = search.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        AppSession.idle();
        assertEquals(friend.imid, MainActivityTest.next(search, Chat.class).getLongExtra("chatUserImid", 0));
    }
}
