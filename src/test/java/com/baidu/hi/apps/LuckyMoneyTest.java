/*
 * Drives the lucky-money flow end to end against stubbed servers: group() registers two accounts
 * and a group of both, send() fills the group's send form and presses its button, and
 * lastMoneyId() reads the sender's records back. Every LuckyMoneyLogic call reports through
 * answered() into the shared answer and error slots, which the waits poll. Each test logs in as
 * the sender, sends, logs out, then logs in as the other member and tries to open the money. The
 * slots are set back to null before each asynchronous call so a wait cannot pass on an earlier
 * answer. tearDown switches wallet payments off again.
 */
package com.baidu.hi.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.luckymoney.LuckyMoneySend;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.wallet.WalletManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Lucky money in a group chat: sent with the wallet (which answers unpaid unless this test says
 * otherwise), then opened by the other member.
 */
@RunWith(HiTestRunner.class)
public class LuckyMoneyTest {

    /**
     * One-element arrays let the method-reference callback store results that the polling lambdas
     * then read; answer keeps the last data object, error the last message.
     */
    private final JSONObject[] answer = new JSONObject[1];
    private final String[] error = new String[1];

    @After
    public void tearDown() {
        // Puts back the refusing wallet that the first test relies on, since the second test turns
        // payments on.
        WalletManager.getInstance().setPaymentsAccepted(false);
        AppSession.logout();
    }

    @Test
    public void unpaidWalletRefusesTheSendAndNothingCanBeOpened() {
        long gid = group();
        AppSession.login("apps_lm_a", "pw", "Alice");
        LuckyMoneySend send = send(gid, "2.00", "2");
        // With payments refused, a toast reports it and the send screen stays open rather than
        // finishing.
        assertTrue(AppSession.waitFor(() -> "Payment refused".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(send.isFinishing());
        // The refused send still shows in the sender's records, so its id is available for the
        // open attempt below.
        String moneyId = lastMoneyId();
        AppSession.logout();

        AppSession.login("apps_lm_b", "pw", "Bob");
        // Cleared so the null check after the wait shows whether this open brought any data.
        answer[0] = null;
        LuckyMoneyLogic.getInstance().tryOpen(moneyId, this::answered);
        // The open fails: the callback delivers a message and no data object.
        assertTrue(AppSession.waitFor(() -> error[0] != null));
        assertNull(answer[0]);
    }

    @Test
    public void paidLuckyMoneyIsOpenedByTheOtherMember() {
        long gid = group();
        AppSession.login("apps_lm_a", "pw", "Alice");
        // Turned on after login and before the send, so only this send is paid.
        WalletManager.getInstance().setPaymentsAccepted(true);
        LuckyMoneySend send = send(gid, "3.00", "2");
        // A paid send finishes the send screen.
        assertTrue(AppSession.waitFor(send::isFinishing));
        String moneyId = lastMoneyId();
        AppSession.logout();

        ImServer.Account bob = AppSession.login("apps_lm_b", "pw", "Bob");
        answer[0] = null;
        LuckyMoneyLogic.getInstance().tryOpen(moneyId, this::answered);
        assertTrue(AppSession.waitFor(() -> answer[0] != null));
        // Status 0 is the answer this flow needs before the envelope screen is opened with it.
        assertEquals(0, answer[0].getIntValue("status"));
        // The envelope screen is started directly, with the try-open answer wrapped as its
        // parcelable extra, rather than from a chat row.
        Intent envelope = new Intent(HiApplication.context, LuckyMoneyActivity.class)
                .putExtra(LuckyMoneyActivity.FRAGMENT_KEY, LuckyMoneyActivity.OPEN_ENVELOPE_FRAGMENT)
                .putExtra(LuckyMoneyActivity.PARCELABLE_KEY, new LuckyMoneyTryOpenEvent(answer[0]));
        LuckyMoneyActivity open = Robolectric.buildActivity(LuckyMoneyActivity.class, envelope).setup().get();
        AppSession.idle();
        // The envelope fragment's last child is taken as its open button; after the click the back
        // stack must reach two entries.
        lastButton(open.getSupportFragmentManager().getFragments().get(0)).performClick();
        assertTrue(AppSession.waitFor(() -> open.getSupportFragmentManager().getBackStackEntryCount() == 2));

        answer[0] = null;
        // Details page 1 of the same money; answer is reset first so the wait sees only this
        // reply.
        LuckyMoneyLogic.getInstance().details(moneyId, 1, this::answered);
        assertTrue(AppSession.waitFor(() -> answer[0] != null));
        // One of the two envelopes is taken, by the second member, whose share of the 3.00 send is
        // asserted as 150.
        assertEquals(1, answer[0].getIntValue("taken_count"));
        assertEquals(bob.imid, answer[0].getJSONArray("items").getJSONObject(0).getLongValue("uid"));
        assertEquals(150, answer[0].getJSONArray("items").getJSONObject(0).getLongValue("amount"));
    }

    /**
     * Overwrites both slots on every call, so each reply replaces the previous one completely.
     */
    private void answered(JSONObject data, String message) {
        answer[0] = data;
        error[0] = message;
    }

    /**
     * Registers the two accounts and a group holding both on the IM stub, and returns the group's
     * id for the send form.
     */
    private static long group() {
        ImServer im = Hosts.im();
        ImServer.Account a = im.addAccount("apps_lm_a", "pw", "Alice");
        ImServer.Account b = im.addAccount("apps_lm_b", "pw", "Bob");
        return im.addGroup("apps_lm_group", a, b).gid;
    }

    /** The group chat's lucky-money button: random envelopes, amount in yuan, count, then send. */
    private static LuckyMoneySend send(long gid, String amount, String count) {
        // Chat type 2 with the group id points the form at that group chat.
        Intent intent = new Intent(HiApplication.context, LuckyMoneySend.class)
                .putExtra(LuckyMoneySend.KEY_START_FOR, LuckyMoneySend.START_FOR_MULTI_GETTER_RANDOM)
                .putExtra(LuckyMoneySend.KEY_CHAT_TYPE, 2)
                .putExtra(LuckyMoneySend.KEY_CHAT_ID, gid);
        LuckyMoneySend send = Robolectric.buildActivity(LuckyMoneySend.class, intent).setup().get();
        // Lets the fragment attach and build its view before the form is read.
        AppSession.idle();
        // The form's children are read by position: 0 amount, 1 count, 2 a note, 3 the send
        // button; a reordered layout breaks this helper.
        ViewGroup form = (ViewGroup) send.getSupportFragmentManager().getFragments().get(0).getView();
        ((EditText) form.getChildAt(0)).setText(amount);
        ((EditText) form.getChildAt(1)).setText(count);
        ((EditText) form.getChildAt(2)).setText("apps_luck");
        // Returns without waiting; each caller waits on the toast or on isFinishing itself.
        form.getChildAt(3).performClick();
        return send;
    }

    /** The id of the lucky money the user sent last, from the user's records. */
    private String lastMoneyId() {
        // Reset so the wait below passes only on the records reply.
        answer[0] = null;
        LuckyMoneyLogic.getInstance().records(this::answered);
        assertTrue(AppSession.waitFor(() -> answer[0] != null));
        com.alibaba.fastjson.JSONArray records = answer[0].getJSONArray("records");
        assertNotNull(records);
        // The last record is taken as the newest send, so the records must come in sending order.
        return records.getJSONObject(records.size() - 1).getString("moneyid");
    }

    private static Button lastButton(Fragment fragment) {
        ViewGroup layout = (ViewGroup) fragment.getView();
        // The last child is cast to Button; any other view type fails with a ClassCastException.
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return (Button) last;
    }
}
