/*
 * Drives the profile editing screen against the stub IM server. In the nickname test the server
 * fails the first set_info request. The test then checks the failure toast, the unchanged
 * server-side nickname, and that the screen is still open with save enabled. It saves again and
 * waits for the screen to finish with the new name stored. The second test reads the first row of
 * the me tab's list, then checks the intent the signature entry builds and that the editor's field
 * starts empty.
 */
package com.baidu.hi.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.PersonalDataEdit;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * My profile (the me tab) shows my nickname; my nickname edited there reaches the server, a refused change keeps the
 * screen open; the signature editor opens with none set.
 */
@RunWith(HiTestRunner.class)
public class ProfileEditTest {

    @After
    public void logout() {
        AppSession.logout();
    }

    @Test
    public void editedNicknameReachesTheServerAndARefusalCanBeRetried() {
        ImServer.Account me = AppSession.login("con_edit_me", "pw", "Old Name");
        Intent next = MainActivityTest.meEntry(R.string.people_self_nickname, PersonalDataEdit.class);
        PersonalDataEdit edit = Robolectric.buildActivity(PersonalDataEdit.class, next).setup().get();
        EditText field = edit.findViewById(R.id.personal_data_edit_body_edit);
        View save = edit.findViewById(R.id.navibar_forward);

        // Only the next set_info call fails, so the retry further down reaches the server
        // normally. The failure is armed before the click so that the first save meets it.
        Hosts.im().failNext("user:set_info", 500);
        field.setText("New Name");
        save.performClick();
        assertTrue(AppSession.waitFor(() -> edit.getString(R.string.personal_data_toast_fail)
                .equals(ShadowToast.getTextOfLatestToast())));
        // me is the account object login returned; it is asserted again after the retry, so it
        // shows what the server accepted.
        assertEquals("Old Name", me.nickname);
        assertFalse(edit.isFinishing());
        assertTrue("save can be pressed again", save.isEnabled());

        // The field still holds the new text, so this second click sends the same change again.
        save.performClick();
        assertTrue(AppSession.waitFor(edit::isFinishing));
        assertEquals("New Name", me.nickname);
    }

    /** My profile shows the nickname the IM login gave; the signature editor opens empty when none is set. */
    @Test
    public void myProfileShowsMyNicknameAndTheSignatureEditorOpensWithNoneSet() {
        AppSession.login("con_self_me", "pw", "Self Name");
        MainActivity main = MainActivityTest.openOn(3);
        // The opened tab's ListView is taken as the first child of main_tab_content.
        ListView me = (ListView) ((ViewGroup) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        // Row 0 is built straight from the adapter with no convert view, so its title can be read
        // without a layout pass.
        View profile = me.getAdapter().getView(0, null, me);
        assertEquals("Self Name", ((TextView) profile.findViewById(R.id.people_title)).getText().toString());

        Intent next = MainActivityTest.meEntry(R.string.people_self_signature, PersonalDataEdit.class);
        assertEquals(11, next.getIntExtra(PersonalDataEdit.KEY_EDIT_TYPE, 0));
        PersonalDataEdit edit = Robolectric.buildActivity(PersonalDataEdit.class, next).setup().get();
        assertEquals("", ((EditText) edit.findViewById(R.id.personal_data_edit_body_edit)).getText().toString());
    }
}
