/*
 * Tests following public accounts against the apps stub: a test registers an account record,
 * drives the screens by building each one from the intent the previous screen started, and then
 * checks both the client's PublicAccountLogic cache and the stub's followed set. followedList()
 * reaches the contacts tab's list of followed accounts and serves two tests. Every record name
 * starts with "apps_", so tearDown removes them by that prefix and also drops the puids put into
 * the followed set. One test follows through the search, one gets a follow made before login, and
 * one sees a follow fail.
 */
package com.baidu.hi.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.AddFriendOrGroup;
import com.baidu.hi.activities.AddPublicAccount;
import com.baidu.hi.activities.PublicAccountActivity;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.contacts.BlacklistTest;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Following a public account: found by the search (the main screen's add menu), its card opened,
 * "follow" pressed; the contacts tab lists it, and after a login the accounts followed elsewhere.
 */
@RunWith(HiTestRunner.class)
public class PublicAccountTest {

    @After
    public void tearDown() {
        // Removes the public-account records by the "apps_" prefix all records here share.
        Hosts.apps().remove("publicAccounts", "apps_");
        // Boxed as Long so the removal matches the Long entries that contains(880001L) checks; a
        // bare int would not remove them.
        Hosts.apps().followed.remove(Long.valueOf(880001));
        Hosts.apps().followed.remove(Long.valueOf(880003));
        AppSession.logout();
    }

    @Test
    public void followsAPublicAccountFoundBySearch() {
        AppSession.login("apps_pub", "pw", "Pub");
        Hosts.apps().add("publicAccounts", "{\"puid\":880001,\"name\":\"apps_Weather\",\"description\":\"daily weather\",\"ability\":0}");
        // The main screen's add menu, "Add contact", then the public account search.
        MainActivity main = MainActivityTest.openOn(0);
        main.findViewById(R.id.main_add).performClick();
        // The menu item is picked by its text, taken from main_menu_strs at index 1, so the test
        // follows resource order rather than wording.
        BlacklistTest.clickItem(BlacklistTest.latestMenu(), main.getResources().getStringArray(R.array.main_menu_strs)[1]);
        // Each screen is built from the intent its predecessor started, fetched through
        // MainActivityTest.next.
        AddFriendOrGroup add = Robolectric.buildActivity(AddFriendOrGroup.class,
                MainActivityTest.next(main, AddFriendOrGroup.class)).setup().get();
        add.findViewById(R.id.add_public_rl).performClick();
        AddPublicAccount search = Robolectric.buildActivity(AddPublicAccount.class,
                MainActivityTest.next(add, AddPublicAccount.class)).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("Weather");
        search.findViewById(R.id.search_bt).performClick();
        ListView list = search.findViewById(R.id.result_list);
        // Results come back asynchronously from the stub; the poll waits until the adapter holds a
        // row.
        assertTrue(AppSession.waitFor(() -> list.getAdapter().getCount() > 0));

        // Clicking the first result starts the detail screen, which is built from that intent
        // next.
        shadowOf(list).performItemClick(0);
        PublicAccountDetail detail = Robolectric.buildActivity(PublicAccountDetail.class,
                MainActivityTest.next(search, PublicAccountDetail.class)).setup().get();
        // The follow button is waited for until visible, as the detail screen fills in after it is
        // built.
        assertTrue(AppSession.waitFor(() -> detail.findViewById(R.id.public_account_to_add).getVisibility() == View.VISIBLE));
        detail.findViewById(R.id.public_account_to_add).performClick();
        // The client cache must hold the account first; the stub's followed set is then checked as
        // well.
        assertTrue(AppSession.waitFor(() -> PublicAccountLogic.getInstance().getFollowedAccount(880001) != null));
        assertTrue(Hosts.apps().followed.contains(880001L));

        // The contacts tab's public accounts list it.
        ListView rows = followedList();
        assertTrue(AppSession.waitFor(() -> rows.getAdapter().getCount() == 1
                && "apps_Weather".equals(((PublicAccount) rows.getAdapter().getItem(0)).getName())));
    }

    /** The contacts tab's public accounts, from the main screen. */
    private static ListView followedList() {
        // Tab index 1 of the main screen, then its public-accounts entry.
        MainActivity contacts = MainActivityTest.openOn(1);
        contacts.findViewById(R.id.main_contacts_public).performClick();
        PublicAccountActivity followed = Robolectric.buildActivity(PublicAccountActivity.class,
                MainActivityTest.next(contacts, PublicAccountActivity.class)).setup().get();
        // The list is taken as the first child of the content view, so that screen must keep it
        // there.
        return (ListView) ((ViewGroup) followed.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void anAccountFollowedOnAnotherPhoneIsListedAfterLogin() {
        // The record and its follow exist on the stub before login, so the login alone must load
        // the followed account.
        Hosts.apps().add("publicAccounts", "{\"puid\":880003,\"name\":\"apps_News\",\"ability\":0}");
        Hosts.apps().followed.add(880003L);
        AppSession.login("apps_pub3", "pw", "Pub");
        assertTrue(AppSession.waitFor(() -> PublicAccountLogic.getInstance().getFollowedAccount(880003) != null));
        ListView rows = followedList();
        assertTrue(AppSession.waitFor(() -> rows.getAdapter().getCount() == 1
                && "apps_News".equals(((PublicAccount) rows.getAdapter().getItem(0)).getName())));
    }

    @Test
    public void followFailsWhenTheServiceNoLongerHasTheAccount() {
        AppSession.login("apps_pub2", "pw", "Pub");
        // This test logs in first and then adds the record, because the detail screen below is
        // opened directly.
        Hosts.apps().add("publicAccounts", "{\"puid\":880002,\"name\":\"apps_Tides\",\"ability\":0}");
        PublicAccount found = new PublicAccount();
        found.setPuid(880002);
        found.setName("apps_Tides");
        Bundle extras = new Bundle();
        // The detail screen reads the account from the "account" extra, skipping the search.
        extras.putSerializable("account", found);
        PublicAccountDetail detail = Robolectric.buildActivity(PublicAccountDetail.class,
                new Intent().putExtras(extras)).setup().get();
        assertTrue(AppSession.waitFor(() -> detail.findViewById(R.id.public_account_to_add).getVisibility() == View.VISIBLE));
        // Removed only after the detail screen has loaded, so just the follow request finds the
        // account gone.
        Hosts.apps().remove("publicAccounts", "apps_");
        detail.findViewById(R.id.public_account_to_add).performClick();
        // The failure shows the public_account_add_fail toast, and neither the client cache nor
        // the stub records the follow.
        assertTrue(AppSession.waitFor(() -> detail.getString(R.string.public_account_add_fail).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(PublicAccountLogic.getInstance().getFollowedAccount(880002));
        assertFalse(Hosts.apps().followed.contains(880002L));
    }
}
