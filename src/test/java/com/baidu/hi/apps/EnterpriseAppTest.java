/*
 * Runs the enterprise-app tests against corp 9 and its one app, agent 7001, which Hosts.apps()
 * serves and which the IM account apps_eapp belongs to. Each test logs in through AppSession, then
 * reaches the app in a different way: from the main screen's apps tab, from the share screens,
 * from a link shared in a chat, or by starting the web screen directly. It then checks the web
 * screen's JS bridge answers, what was posted to the apps host, or the toast shown. Data set up in
 * corpWithAnApp is removed again in tearDown, together with the corp the app kept after logout.
 */
package com.baidu.hi.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.R;
import com.baidu.hi.activities.ShareMultiContactTreeActivity;
import com.baidu.hi.activities.ShareMultiTargetNewConversationForEmployee;
import com.baidu.hi.activities.ShareMultiTargetNewSelectActivity;
import com.baidu.hi.activities.ShareMultiTargetSelect;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.chat.ChatItemsTest;
import com.baidu.hi.chat.ChatScreenTest;
import com.baidu.hi.chat.ShareTest;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.logic.OpenAppLogic;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.ui.MainActivityTest;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.webapp.utils.HiJsBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * An enterprise app of the user's corp, a cell of the main screen's apps tab, opens in the app web
 * screen, and its page's JS calls are answered; a shared link naming it opens it with the link's data.
 */
@RunWith(HiTestRunner.class)
public class EnterpriseAppTest {

    /**
     * The app's web URL on the apps host, rebuilt before each test; several tests compare loaded
     * or started URLs against it.
     */
    private String page;

    @Before
    public void corpWithAnApp() {
        page = Hosts.apps().getBaseUrl() + "/eapp/page/leave.html";
        // corpState 1 opens the app centre; unknownAppsAndCallsGoNowhere sets 0 and then sees
        // hasCorp true with isEappEnabled false.
        Hosts.apps().setCorp("{\"corpId\":9,\"corpName\":\"apps_corp\",\"corpState\":1}");
        // It takes what is forwarded (an extension of function 2).
        Hosts.apps().add("apps", "{\"agentId\":7001,\"name\":\"apps_Leave\",\"corpId\":9,\"webUrl\":\"" + page
                + "\",\"domain\":\"127.0.0.1\",\"extension\":\"[{\\\"func\\\":2}]\"}");
        // The IM login names the user's corp.
        Hosts.im().addAccount("apps_eapp", "pw", "Eve").corpId = 9;
    }

    /**
     * Share screens are closed before the logout, and the app records added under names starting
     * with "apps_" are dropped, so the next test's corpWithAnApp starts from an empty list.
     */
    @After
    public void tearDown() {
        ShareTest.closeOpened();
        Hosts.apps().remove("apps", "apps_");
        Hosts.apps().setCorp(null);
        AppSession.logout();
        // The corp the app learnt stays with it after a logout: the next test starts without one.
        EappManager.getInstance().setCorpInfo(null);
    }

    @Test
    public void opensTheAppPageAndTheBridgeAnswersItsCall() {
        ImServer.Account me = AppSession.login("apps_eapp", "pw", "Eve");
        HiAppActivity_ app = openFromTheAppsTab();
        WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        // The web view is the content view's only child, and its last loaded URL is the app's
        // webUrl unchanged.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The page calls HiJsBridgeNative.call("account", "get", "{}", "cb1"); the answer comes back as JS.
        HiJsBridge bridge = (HiJsBridge) shadowOf(web).getJavascriptInterface(HiJsBridge.NAME);
        // A call on the "default" module returns its answer directly, while the "account" call
        // below answers later through evaluated JS.
        assertEquals("22", bridge.call("default", "version", "", "cb0"));
        bridge.call("account", "get", "{}", "cb1");
        // The account answer is posted to the main looper and only reaches the web view once the
        // looper runs.
        AppSession.idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("HiJsBridge.onResult(\"cb1\",{\"code\":0") && js.contains(String.valueOf(me.imid)));
        // The corp may sit in the answer as an escaped JSON string, so backslashes are stripped
        // before looking for "corpId":9.
        assertTrue("the corp's id", js.replace("\\", "").contains("\"corpId\":9"));
    }

    /** The corp's apps loaded, the apps tab lists them; the app's cell opens its page. */
    private static HiAppActivity_ openFromTheAppsTab() {
        // Lambdas may only capture effectively final locals, so one-element arrays carry the found
        // cell and intent out of the waitFor conditions.
        View[] cell = new View[1];
        MainActivity main = appsTab(cell);
        cell[0].performClick();
        Intent[] next = new Intent[1];
        // waitFor polls for up to ten seconds, because the click starts the app screen only after
        // work on the main looper.
        assertTrue(AppSession.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(HiAppActivity_.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(HiAppActivity_.class, next[0]).setup().get();
    }

    /** The main screen on its apps tab once the login has loaded the corp's apps and they are listed; the app's cell in cell[0]. */
    private static MainActivity appsTab(View[] cell) {
        // The tab lists apps only once the login has loaded the corp's apps, so this waits for
        // that before opening the tab.
        assertTrue(AppSession.waitFor(() -> EappManager.getInstance().isEappEnabled()));
        MainActivity main = MainActivityTest.openOn(2);
        RecyclerView apps = (RecyclerView) ((ViewGroup) main.findViewById(R.id.main_tab_content)).getChildAt(0);
        // Rows come in after the list's data arrives, so the lookup is retried until the app's
        // cell is present.
        assertTrue(AppSession.waitFor(() -> (cell[0] = cell(apps, "apps_Leave")) != null));
        return main;
    }

    /** The cell of the app of that name, as the list lays its rows out. */
    private static View cell(RecyclerView list, String name) {
        // A RecyclerView creates its child rows only when it is laid out, so without this measure
        // and layout getChildCount would stay 0. The 1080 by 1920 size gives the rows room to be
        // created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // Null means the app is not listed yet, and waitFor retries on that.
        return null;
    }

    @Test
    public void pictureSharedFromAnotherAppReachesTheAppChosen() throws Exception {
        AppSession.login("apps_eapp", "pw", "Eve");
        appsTab(new View[1]);
        ShareMultiTargetSelect select = ShareTest.share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, ShareTest.picture("apps_share.jpg")));
        // The select screen's "Apps" row lists the apps; the one tapped is the target.
        ListView targets = select.findViewById(R.id.lv_conversation);
        assertTrue(AppSession.waitFor(() -> targets.getAdapter().getCount() > 3));
        tapFirstRowOfType(targets, 3);
        ShareMultiTargetNewSelectActivity apps = ShareTest.open(ShareMultiTargetNewSelectActivity.class,
                MainActivityTest.next(select, ShareMultiTargetNewSelectActivity.class));
        ListView list = apps.findViewById(R.id.people_list);
        // One row is expected because apps_Leave is the only app the corp has.
        assertTrue(AppSession.waitFor(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShareTest.sendPicture(ShareTest.confirmation());

        // Posts are grouped by path, and the default empty list covers the time before any forward
        // arrives. A match needs the app's agent id, the image kind and the picture's .jpg name in
        // the same body.
        assertTrue(AppSession.waitFor(() -> Hosts.apps().posted.getOrDefault("/eapp/app/message/forward", new ArrayList<>())
                .stream().anyMatch(p -> p.contains("\"agent_id\":7001") && p.contains("SYS_IMAGE") && p.contains(".jpg"))));
    }

    /** Forwarding to a new conversation offers the user's department; opened, it lists its colleagues. */
    @Test
    public void theUsersDepartmentListsItsColleaguesToForwardTo() {
        // Department 5 becomes the user's own department through myDepartmentId, and employee 4242
        // belongs to it, so the tree should list exactly that one colleague.
        Hosts.apps().add("departments", "{\"departmentId\":5,\"departmentName\":\"apps_Sales\",\"pid\":1,\"corpId\":9}");
        Hosts.apps().myDepartmentId = 5;
        Hosts.apps().add("employees", "{\"uid\":4242,\"corpId\":9,\"name\":\"apps_Ann\","
                + "\"departments\":\"[{\\\"departmentId\\\":5}]\"}");
        AppSession.login("apps_eapp", "pw", "Eve");
        // Both the corp's authentication and the user's department must be known before the share
        // screens are opened.
        assertTrue(AppSession.waitFor(() -> EappManager.getInstance().isCorpAuthed()
                && AppNotifyLogic.getInstance().getMyDepartment() != null));
        ShareMultiTargetSelect select = ShareTest.share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "the plan"));
        ListView targets = select.findViewById(R.id.lv_conversation);
        assertTrue(AppSession.waitFor(() -> targets.getAdapter().getCount() > 0));
        // On this screen the row of type 0 opens the new-conversation picker, as the next step
        // expects.
        tapFirstRowOfType(targets, 0);
        ShareMultiTargetNewConversationForEmployee people = ShareTest.open(ShareMultiTargetNewConversationForEmployee.class,
                MainActivityTest.next(select, ShareMultiTargetNewConversationForEmployee.class));
        View department = people.findViewById(R.id.current_department_layout);
        assertTrue(AppSession.waitFor(() -> department.getVisibility() == View.VISIBLE));
        department.performClick();
        ActivityController<ShareMultiContactTreeActivity> tree = Robolectric.buildActivity(ShareMultiContactTreeActivity.class,
                MainActivityTest.next(people, ShareMultiContactTreeActivity.class)).setup();
        // The tree screen is destroyed and the departments and employees are removed even when an
        // assertion fails, because tearDown removes only the app records.
        try {
            assertTrue(AppSession.waitFor(() -> {
                ListView list = tree.get().findViewById(R.id.people_list);
                return list.getAdapter() != null && list.getAdapter().getCount() == 1
                        && "apps_Ann".equals(list.getAdapter().getItem(0));
            }));
            assertEquals("apps_Sales", ((TextView) tree.get().findViewById(R.id.people_title)).getText().toString());
        } finally {
            tree.pause().stop().destroy();
            Hosts.apps().remove("departments", "apps_");
            Hosts.apps().remove("employees", "apps_");
        }
    }

    /** Taps the select screen's first row of that view type. */
    private static void tapFirstRowOfType(ListView targets, int type) {
        // The scan starts at row 0 and stops at the first row whose view type matches. Callers
        // wait for the list to fill first, and the row index also serves as the item id.
        int row = 0;
        while (targets.getAdapter().getItemViewType(row) != type) {
            row++;
        }
        targets.performItemClick(targets.getAdapter().getView(row, null, targets), row, row);
    }

    /**
     * A corp in state 0 closes the app centre, so opening agent 7001 only shows the
     * group_app_notify toast.
     */
    @Test
    public void unknownAppsAndCallsGoNowhere() {
        // A member of a corp not yet authenticated: the app centre is closed.
        Hosts.apps().setCorp("{\"corpId\":9,\"corpName\":\"apps_corp\",\"corpState\":0}");
        AppSession.login("apps_eapp", "pw", "Eve");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppSession.waitFor(() -> EappManager.getInstance().hasCorp() && !EappManager.getInstance().isEappEnabled()));
        OpenAppLogic.getInstance().openAppByAgentId(main, null, 7001, 0, null);
        assertEquals(main.getString(R.string.group_app_notify), ShadowToast.getTextOfLatestToast());

        // The corp is read at login, so switching it to state 1 takes a logout and a fresh login.
        Hosts.apps().setCorp("{\"corpId\":9,\"corpName\":\"apps_corp\",\"corpState\":1}");
        AppSession.logout();
        AppSession.login("apps_eapp", "pw", "Eve");
        assertTrue(AppSession.waitFor(() -> EappManager.getInstance().isEappEnabled()));
        // Phase two expects the same toast text as phase one, so the toasts are reset to make the
        // wait see a new one.
        ShadowToast.reset();
        // Agent 7999 was never added, so it meets the same toast and no screen is started.
        OpenAppLogic.getInstance().openAppByAgentId(main, null, 7999, 0, null);
        assertTrue(AppSession.waitFor(() -> main.getString(R.string.group_app_notify).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The web screen is started directly with the page URL, without going through the apps
        // tab.
        ActivityController<HiAppActivity_> controller = Robolectric.buildActivity(HiAppActivity_.class,
                new Intent(main, HiAppActivity_.class).putExtra("hi_app_url", page)).setup();
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        HiJsBridge bridge = (HiJsBridge) shadowOf(web).getJavascriptInterface(HiJsBridge.NAME);
        // An unknown module and an unknown method both return an empty string.
        assertEquals("", bridge.call("nosuchmodule", "get", "{}", "cb2"));
        assertEquals("", bridge.call("account", "nosuchmethod", "{}", "cb3"));
        AppSession.idle();
        // Neither unknown call sends any result back as JS.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void appnativeCallsReachTheModuleThatHasTheMethod() {
        AppSession.login("apps_eapp", "pw", "Eve");
        HiAppActivity_ app = openFromTheAppsTab();
        WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        HiJsBridge bridge = (HiJsBridge) shadowOf(web).getJavascriptInterface(HiJsBridge.NAME);

        // "appnative" is a name of the dialog, face and AR modules alike: each call reaches the one with the method.
        bridge.call("appnative", "showYesno", "{\"count\":2,\"title\":\"Leave?\",\"yes\":{\"name\":\"Yes\","
                + "\"value\":\"y\"},\"no\":{\"name\":\"No\",\"value\":\"n\"}}", "cb4");
        AppSession.idle();
        // showYesno answers its callback with code 0 as soon as the dialog is shown, before any
        // button is pressed.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("HiJsBridge.onResult(\"cb4\",{\"code\":0"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppSession.idle();
        // Pressing the positive button notifies the page with the yes button's value "y", not with
        // its name "Yes".
        assertEquals("window.HiJsBridge&&HiJsBridge.onNotify(\"LISTENER_DIALOG_CLICK\",\"y\")",
                shadowOf(web).getLastEvaluatedJavascript());

        bridge.call("appnative", "detect", "{}", "cb5");
        AppSession.idle();
        // The same "appnative" name reaches the face module, which answers with code 1 here.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("HiJsBridge.onResult(\"cb5\",{\"code\":1,\"data\":\"face service unavailable\"}"));
        bridge.call("appnative", "showARScan", "{}", "cb6");
        AppSession.idle();
        // The AR module shows the not-supported toast and still answers with code 0.
        assertEquals(app.getString(R.string.app_not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("HiJsBridge.onResult(\"cb6\",{\"code\":0"));
    }

    @Test
    public void aSharedLinkOfTheAppOpensItWithItsDataAsSent() throws Exception {
        ImServer.Account bob = Hosts.im().addAccount("apps_bob", "pw", "Bob");
        // Bob must be a friend of apps_eapp, because the chat is opened from the contacts.
        Hosts.im().addFriends(Hosts.im().account("apps_eapp"), bob);
        ImServer.Account me = AppSession.login("apps_eapp", "pw", "Eve");
        assertTrue(AppSession.waitFor(() -> EappManager.getInstance().isEappEnabled()));
        // Bob shares a link that names the app and the data for its page ("?q=a+b", encoded once)
        try (Peer peer = new Peer("apps_bob", "pw")) {
            Chat chat = ChatScreenTest.chatFromContacts(bob.imid).get();
            // The link's data parameter %3Fq%3Da%2Bb decodes once to ?q=a+b. The &amp; is the XML
            // form of &.
            peer.call(peer.packet("msg", "msg_request").put("type", 1).put("to", me.imid).put("msgid", 4343)
                    .body("<msg><share type=\"WEB\" title=\"Leave\" link=\"https://intranet.example/leave?_bdAppAgentId=7001&amp;data=%3Fq%3Da%2Bb\"/></msg>"));
            assertTrue(AppSession.waitFor(() -> ChatItemsTest.row(chat, 13) != null));
            ChatItemsTest.view(chat, ChatItemsTest.row(chat, 13)).findViewById(R.id.chat_item_left_share_layout).performClick();
            Intent[] next = new Intent[1];
            assertTrue(AppSession.waitFor(() -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null));
            assertEquals(HiAppActivity_.class.getName(), next[0].getComponent().getClassName());
            // The decoded data is appended to the app's webUrl exactly as sent, so the URL is page
            // + "?q=a+b". A second decode would turn the + into a space.
            assertEquals(page + "?q=a+b", next[0].getStringExtra(HiAppActivity.EXTRA_URL));
        }
    }
}
