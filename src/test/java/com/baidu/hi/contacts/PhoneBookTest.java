/*
 * Checks that the local phone book screen shows people read from the system contacts provider. A
 * stub provider is registered under the contacts authority and answers every query with one fixed
 * row. The test grants the read-contacts permission, opens the screen and polls its list adapter
 * until a ContactEntity with that name appears. The logout after each test ends the session the
 * test opened with login.
 */
package com.baidu.hi.contacts;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.ReadOnlyProvider;
import com.baidu.hi.R;
import com.baidu.hi.activities.PhoneContactActivity;
import com.baidu.hi.entity.ContactEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The local phone book screen lists the people of Android's contacts provider. */
@RunWith(HiTestRunner.class)
public class PhoneBookTest {

    /** The phone's contacts: one person with one number. */
    public static class Contacts extends ReadOnlyProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever columns the caller asks for, but the row always supplies
            // two values, and addRow needs one value per column. The uri, selection, args and
            // order are ignored, so every query gets this same row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Dora Phone", "138 0013 8000"});
            return cursor;
        }
    }

    @After
    public void logout() {
        AppSession.logout();
    }

    @Test
    public void listsThePhoneBook() {
        AppSession.login("con_phone_me", "pw", "Me");
        // The provider registration and the permission grant are done before the activity is
        // built, so both are in place when setup() runs its lifecycle.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        Intent intent = new Intent(HiApplication.context, PhoneContactActivity.class).putExtra("contact_type", 1);
        PhoneContactActivity screen = Robolectric.buildActivity(PhoneContactActivity.class, intent).setup().get();
        ListView rows = screen.findViewById(R.id.phone_contact_list);
        // The list fills asynchronously, so the check is polled with waitFor. The adapter may
        // still be null or hold items of other types; the loop skips these instead of failing.
        assertTrue("Dora listed", AppSession.waitFor(() -> {
            ListAdapter adapter = rows.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof ContactEntity && "Dora Phone".equals(((ContactEntity) item).getName())) {
                    return true;
                }
            }
            return false;
        }));
    }
}
