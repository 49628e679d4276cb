package com.baidu.hi.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.AddPublicAccount;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.stubs.Hosts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Following a public account: found by the search, its card opened, "follow" pressed. */
@RunWith(HiTestRunner.class)
public class PublicAccountTest {

    @After
    public void tearDown() {
        Hosts.apps().remove("publicAccounts", "apps_");
        Hosts.apps().followed.remove(Long.valueOf(880001));
        AppSession.logout();
    }

    @Test
    public void followsAPublicAccountFoundBySearch() {
        AppSession.login("apps_pub", "pw", "Pub");
        Hosts.apps().add("publicAccounts", "{\"puid\":880001,\"name\":\"apps_Weather\",\"description\":\"daily weather\",\"ability\":0}");
        AddPublicAccount search = Robolectric.buildActivity(AddPublicAccount.class).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("Weather");
        search.findViewById(R.id.search_bt).performClick();
        ListView list = search.findViewById(R.id.result_list);
        assertTrue(AppSession.waitFor(() -> list.getAdapter().getCount() > 0));

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(PublicAccountDetail.class.getName(), open.getComponent().getClassName());
        PublicAccountDetail detail = Robolectric.buildActivity(PublicAccountDetail.class, open).setup().get();
        assertTrue(AppSession.waitFor(() -> detail.findViewById(R.id.public_account_to_add).getVisibility() == View.VISIBLE));
        detail.findViewById(R.id.public_account_to_add).performClick();
        assertTrue(AppSession.waitFor(() -> PublicAccountLogic.getInstance().getFollowedAccount(880001) != null));
        assertTrue(Hosts.apps().followed.contains(880001L));
    }

    @Test
    public void followFailsWhenTheServiceNoLongerHasTheAccount() {
        AppSession.login("apps_pub2", "pw", "Pub");
        Hosts.apps().add("publicAccounts", "{\"puid\":880002,\"name\":\"apps_Tides\",\"ability\":0}");
        PublicAccount found = new PublicAccount();
        found.setPuid(880002);
        found.setName("apps_Tides");
        Bundle extras = new Bundle();
        extras.putSerializable("account", found);
        PublicAccountDetail detail = Robolectric.buildActivity(PublicAccountDetail.class,
                new Intent().putExtras(extras)).setup().get();
        assertTrue(AppSession.waitFor(() -> detail.findViewById(R.id.public_account_to_add).getVisibility() == View.VISIBLE));
        Hosts.apps().remove("publicAccounts", "apps_");
        detail.findViewById(R.id.public_account_to_add).performClick();
        assertTrue(AppSession.waitFor(() -> detail.getString(R.string.public_account_add_fail).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(PublicAccountLogic.getInstance().getFollowedAccount(880002));
        assertFalse(Hosts.apps().followed.contains(880002L));
    }
}
