package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.protocol.command.LoginCommand;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.utils.UIEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The IM session over the socket: login and login_ready, reconnect, refused login, kick-out and logout. */
@RunWith(HiTestRunner.class)
public class LoginLogicTest {

    /** UI events as "what:arg1". */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            events.add(msg.what + ":" + msg.arg1);
        }
    };

    @Before
    public void listen() {
        UIEvent.getInstance().registerHandler(handler);
    }

    @After
    public void logout() {
        UIEvent.getInstance().unregisterHandler(handler);
        AppSession.logout();
    }

    @Test
    public void logsInAndGetsLoginReady() {
        AppSession.login("net_carol", "pw", "Carol");
        assertTrue(HiApplication.isOnline());
        assertEquals(HiApplication.AppStatus.LOGIN_READY, HiApplication.getAppStatus());
    }

    @Test
    public void droppedLineIsMadeAgain() {
        ConversationStatusUpdateLogic status = ConversationStatusUpdateLogic.getInstance();
        AppSession.login("net_eve", "pw", "Eve");
        Hosts.im().dropConnections();
        assertTrue(AppSession.waitFor(() -> !HiApplication.isOnline()));
        assertTrue("logged in again", AppSession.waitFor(HiApplication::isOnline));
        assertTrue(Hosts.im().isOnline(Hosts.im().account("net_eve")));
        assertTrue("the status bar hears of the new line and the messages synced", AppSession.waitFor(
                () -> status.tunnelConnected && status.tunnelRetryConnected && status.msgSynced));
    }

    @Test
    public void refusedLoginEndsOffline() {
        Hosts.im().addAccount("net_fay", "pw", "Fay");
        Hosts.im().failNext("user:login", 402);
        startLogin("net_fay", "pw");
        assertTrue(AppSession.waitFor(() -> events.contains("1:402")));
        assertEquals(HiApplication.AppStatus.OFFLINE, HiApplication.getAppStatus());

        Hosts.im().failNext("user:login_ready", 500);
        startLogin("net_fay", "pw");
        assertTrue(AppSession.waitFor(() -> events.contains("1:500")));
        sleep(1500);
        assertEquals("no reconnect after a refusal", HiApplication.AppStatus.OFFLINE, HiApplication.getAppStatus());
        assertFalse(NetworkManager.getInstance().isConnected());

        // The status bar's task stopped by the refusal makes way for the next login's.
        ConversationStatusUpdateLogic status = ConversationStatusUpdateLogic.getInstance();
        AppSession.login("net_fay", "pw", "Fay");
        assertTrue(AppSession.waitFor(() -> !status.updating.get() && "finishUpdate".equals(String.valueOf(status.status))));
    }

    @Test
    public void kickOutAndLogoutEndTheSession() throws Exception {
        AppSession.login("net_dan", "pw", "Dan");
        try (Peer other = new Peer("net_dan", "pw")) {
            assertEquals("200", other.call(other.packet("user", "kick_out")).get("code"));
        }
        assertTrue("kicked out (UI event 8)", AppSession.waitFor(() -> events.contains("8:0")));
        sleep(1500);
        assertEquals(HiApplication.AppStatus.OFFLINE, HiApplication.getAppStatus());
        assertFalse("no reconnect after a kick", NetworkManager.getInstance().isConnected());

        AppSession.login("net_dan", "pw", "Dan");
        LoginLogic.getInstance().logout();
        sleep(1500);
        assertFalse("no reconnect after logout", NetworkManager.getInstance().isConnected());
        assertFalse(Hosts.im().isOnline(Hosts.im().account("net_dan")));
    }

    private static void startLogin(String account, String password) {
        UserInfo2 user = new UserInfo2();
        user.account = account;
        user.password = password;
        LoginLogic.getInstance().setLoginCommand(new LoginCommand(user).addAccount().addPassword());
        LoginLogic.getInstance().login(user, 1, false);
    }

    /** Runs the main looper for ms milliseconds (longer than the first reconnect delay). */
    private static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        AppSession.waitFor(() -> System.currentTimeMillis() >= end);
    }
}
