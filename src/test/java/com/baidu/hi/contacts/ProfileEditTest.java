package com.baidu.hi.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.PersonalDataEdit;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** My nickname edited from the me tab reaches the server; a refused change keeps the screen open. */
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

        Hosts.im().failNext("user:set_info", 500);
        field.setText("New Name");
        save.performClick();
        assertTrue(AppSession.waitFor(() -> edit.getString(R.string.personal_data_toast_fail)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Old Name", me.nickname);
        assertFalse(edit.isFinishing());
        assertTrue("save can be pressed again", save.isEnabled());

        save.performClick();
        assertTrue(AppSession.waitFor(edit::isFinishing));
        assertEquals("New Name", me.nickname);
    }
}
