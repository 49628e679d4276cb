/*
 * Tests that the logged-in app stores and acks a text that another account sends through the IM
 * server it talks to. Each test creates accounts on the server from Hosts.im() and makes them
 * friends through friendOf. A Peer connection then sends a msg_request through send, which returns
 * the server's newest recorded Message. The app side is checked through AppSession: waitFor polls
 * until the message's acked set holds the receiver's imid, and MessageDBUtil then reads the store,
 * keyed by the message's s_basemsgid and the sender's imid.
 */
package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.Peer;
import com.baidu.hi.stubs.im.ImServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A text from another account reaches the logged-in app as msg_notify (or, sent while it was away,
 * with the login): stored once where the app keeps received messages, and acked to the server.
 */
@RunWith(HiTestRunner.class)
public class MessageReceiveTest {

    /**
     * The server the app's session logs into; tests add accounts here and read its message list
     * and packet log.
     */
    private final ImServer im = Hosts.im();

    @After
    public void logout() {
        // Ends the app session after each test, so the next test's login starts from logged out.
        AppSession.logout();
    }

    @Test
    public void textFromPeerIsStoredAndAcked() throws Exception {
        // login returns the app user's account record on the server, whose imid the checks below
        // use.
        ImServer.Account me = AppSession.login("net_ann", "pw", "Ann");
        ImServer.Account bob = friendOf(me, "net_bob");
        ImServer.Message sent;
        // The peer is closed before the checks, which only read what the server recorded and what
        // the app stored.
        try (Peer peer = new Peer("net_bob", "pw")) {
            sent = send(peer, 1, me.imid, "hello ann");
        }

        assertTrue("the app acks the message", AppSession.waitFor(() -> sent.acked.contains(me.imid)));
        // The lookup is by the server's message key and the sender's imid, so a row filed under
        // another conversation is not found.
        ChatMessage stored = MessageDBUtil.forCurrentUser().getByKeyAndUser(sent.sBaseMsgId, bob.imid);
        assertNotNull("the message is stored under the sender", stored);
        assertEquals("hello ann", stored.getDisplayMsg());
        // The same type value that send put in the request.
        assertEquals(1, stored.getMsgType());
    }

    @Test
    public void textSentWhileAwayIsStoredOnceAtLogin() throws Exception {
        // Created on the server without logging in, so the first message reaches an app that is
        // offline.
        ImServer.Account me = im.addAccount("net_gil", "pw", "Gil");
        ImServer.Account hal = friendOf(me, "net_hal");
        try (Peer peer = new Peer("net_hal", "pw")) {
            ImServer.Message away = send(peer, 1, me.imid, "while away");
            // Only packets logged after this point are searched, so a log line from before the
            // login cannot satisfy the wait.
            int logStart = im.log.size();
            AppSession.login("net_gil", "pw", "Gil");
            assertTrue("fetched with the login and acked", AppSession.waitFor(() -> away.acked.contains(me.imid)
                    && im.log.stream().skip(logStart).anyMatch(l -> l.startsWith("-> query 1.1 A"))));
            // The app reads its packets in order: once this one is acked, the message list before it is handled.
            ImServer.Message back = send(peer, 1, me.imid, "back");
            assertTrue(AppSession.waitFor(() -> back.acked.contains(me.imid)));
            // listByKeyAndUser returns every row for the key, so a size of exactly 1 checks the
            // message was not stored twice.
            assertEquals(1, MessageDBUtil.forCurrentUser().listByKeyAndUser(away.sBaseMsgId, hal.imid).size());
        }
    }

    /**
     * Account and display name are both the given name, with password "pw" so a Peer can log in as
     * it.
     */
    private ImServer.Account friendOf(ImServer.Account me, String name) {
        ImServer.Account other = im.addAccount(name, "pw", name);
        im.addFriends(me, other);
        return other;
    }

    /**
     * The reply's code must be the string "200"; the text is placed inside the c attribute as
     * given.
     */
    private ImServer.Message send(Peer peer, int type, long to, String text) throws Exception {
        assertEquals("200", peer.call(peer.packet("msg", "msg_request").put("type", type).put("to", to)
                .put("msgid", 7).body("<msg><text c=\"" + text + "\"/></msg>")).get("code"));
        // The last entry of the server's list is taken as the one just sent.
        return im.messages().get(im.messages().size() - 1);
    }
}
