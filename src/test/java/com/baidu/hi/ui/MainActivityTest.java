package com.baidu.hi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.FollowSettingActivity;
import com.baidu.hi.activities.FollowUserListActivity;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.widget.ChatViewState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen opens with its four tabs, on the tab ChatViewState names; the me tab lists the
 * devices the account is signed in on and the people followed specially (a person's settings listing the
 * groups shared with them); the privacy notice shows
 * until the user accepts it.
 */
@RunWith(HiTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Hosts.apps().privacyEc = 0;
        AppSession.logout();
    }

    /** The main screen opened on a tab (0 messages, 1 contacts, 2 apps, 3 me). */
    public static MainActivity openOn(int tab) {
        // The activity reads this static while setup() builds it, so the tab has to be set first.
        ChatViewState.currentTab = tab;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The me tab's entry of that text clicked: the Intent it started, checked to open that screen. */
    public static Intent meEntry(int textId, Class<?> screen) {
        MainActivity main = openOn(3);
        // The me tab's list is the tab content container's first child.
        ListView me = (ListView) ((ViewGroup) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        // Only adapter row 0 is built and searched. If no text in it matches, nothing is clicked
        // and next finds no started Intent.
        click(me.getAdapter().getView(0, null, me), main.getString(textId));
        return next(main, screen);
    }

    /** The Intent the activity started, checked to open that screen. */
    public static Intent next(Activity from, Class<?> screen) {
        // Robolectric removes the Intent it returns, so each call yields the following started
        // activity. When nothing was started it returns null, and the check below throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Searches depth-first for a TextView whose text equals text. contentEquals also compares
     * styled CharSequences. If performClick returns false on a match, the search goes on to the
     * remaining siblings.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // The instanceof test in the condition makes the loop run zero times for views that are
        // not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensOnTheChosenTab() {
        MainActivity main = openOn(2);
        RadioGroup tabs = main.findViewById(R.id.main_tabs);
        assertEquals(4, tabs.getChildCount());
        // Tab 2 shows as the eapp button checked.
        assertEquals(R.id.main_tab_eapp, tabs.getCheckedRadioButtonId());
        main.findViewById(R.id.main_tab_me).performClick();
        assertEquals(3, ChatViewState.currentTab);
    }

    @Test
    public void meTabListsTheDevicesAndSignsOneOut() throws Exception {
        AppSession.login("ui_devices", "pw", "Dev");
        MainActivity main = openOn(3);
        ListView me = (ListView) ((ViewGroup) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        // Signed in on a PC too: the server's device notice lists both.
        try (Peer pc = new Peer("ui_devices", "pw", "2", "ui_pc")) {
            // Row 0 holds the entries that meEntry clicks, and one row is added per device. Here
            // that is 1 + 2, for the phone and the PC.
            assertTrue(AppSession.waitFor(() -> me.getAdapter().getCount() == 1 + 2));
            TextView thisPhone = me.getAdapter().getView(1, null, me).findViewById(R.id.btn_kickout);
            assertEquals(main.getString(R.string.this_device), thisPhone.getText().toString());

            // Row 2 is the PC, so its button offers sign out instead of naming this device.
            TextView signOut = me.getAdapter().getView(2, null, me).findViewById(R.id.btn_kickout);
            assertEquals("Sign out", signOut.getText().toString());
            signOut.performClick();
            // readUntil skips unrelated packets. It returns null only if the socket ends first.
            assertNotNull("the PC is signed out", pc.readUntil("user:kick_out_notify"));
            assertTrue("and no longer listed", AppSession.waitFor(() -> me.getAdapter().getCount() == 1 + 1));
        }
    }

    @Test
    public void meTabListsTheSpeciallyFollowedAndOpensTheirSettings() {
        ImServer.Account me = Hosts.im().addAccount("ui_follow_me", "pw", "Me");
        ImServer.Account bob = Hosts.im().addAccount("ui_follow_bob", "pw", "Bob");
        Hosts.im().addFriends(me, bob);
        ImServer.Group shared = Hosts.im().addGroup("ui_follow_shared", me, bob);
        Hosts.im().addGroup("ui_follow_mine", me);
        AppSession.login("ui_follow_me", "pw", "Me");
        // The profile's follow button.
        FollowManager.getInstance().addToList(Command.ListType.FOLLOW_PERSON, bob.imid);
        assertTrue(AppSession.waitFor(() -> FollowManager.getInstance().getFollowContacts().size() == 1));

        FollowUserListActivity followed = Robolectric.buildActivity(FollowUserListActivity.class,
                meEntry(R.string.follow_title, FollowUserListActivity.class)).setup().get();
        AppSession.idle();
        // The list is the first child of the first child of the content view.
        ListView rows = (ListView) ((ViewGroup) ((ViewGroup) followed.findViewById(R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Intent settings = shadowOf(followed).getNextStartedActivity();
        assertEquals(FollowSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(bob.imid, settings.getLongExtra(FollowSettingActivity.KEY_USER_ID, 0));

        // The settings list the one group shared with him.
        FollowSettingActivity setting = Robolectric.buildActivity(FollowSettingActivity.class, settings).setup().get();
        ListView groups = ((ListFragment) setting.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // This also waits for a laid-out child, because the name below is read from getChildAt(0).
        assertTrue(AppSession.waitFor(() -> groups.getAdapter().getCount() > 0 && groups.getChildCount() > 0));
        assertEquals(1, groups.getAdapter().getCount());
        // Only the group Bob is in counts. ui_follow_mine has just this account.
        assertEquals(shared.gid, ((Group) groups.getAdapter().getItem(0)).id);
        assertEquals("ui_follow_shared", ((TextView) ((ViewGroup) groups.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void privacyNoticeShowsUntilAccepted() {
        Hosts.apps().privacyEc = 13301;
        MainActivity main = openOn(0);
        assertTrue(AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        TextView accept = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt);
        assertEquals(main.getString(R.string.agree), accept.getText().toString());
        accept.performClick();
        assertTrue(AppSession.waitFor(() -> Hosts.apps().privacyEc == 0 && PreferenceUtil.isPrivacyAgreed()));
    }
}
