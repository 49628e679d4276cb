/*
 * Runs the app's NetworkManager against a fresh ImServer for each test, created with port 0 and
 * read back with getPort. setUp publishes that port through the hi.im.port system property, and
 * tearDown points the property back at the shared Hosts server. Requests go out as Cmd objects,
 * and the replies come back to a Rec listener's queue, which take polls for up to 5 s. A raw
 * Socket speaking ImPacket plays the second user, so the test sees exactly what the server
 * delivers. The first test walks through login, messages both ways, an injected error, a group
 * creation and a dropped line on one connection; the second checks a request still pending at
 * disconnect.
 */
package com.baidu.hi.net;

import static org.junit.Assert.*;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImPacket;
import com.baidu.hi.stubs.im.ImServer;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's transport (NetworkManager, dispatcher, RetryControl) against the replacement IM
 * server: login and login_ready answered, a message delivered both ways and acked, an error
 * code reaching the caller, a dropped line reported.
 */
@RunWith(HiTestRunner.class)
@Config(manifest = Config.NONE, sdk = 35)
public class NetworkManagerImServerTest {

    /**
     * Every Cmd uses version "1.0"; kv is read as key/value pairs, and a trailing key without a
     * value is skipped because the loop needs i + 1 < length.
     */
    static class Cmd extends BaseCommand3 {
        final String body;
        Cmd(String group, String method, String body, String... kv) {
            super(group, method, "1.0");
            this.body = body;
            for (int i = 0; i + 1 < kv.length; i += 2) addParam(kv[i], kv[i + 1]);
        }
        /**
         * The body is returned as given and may be null.
         */
        @Override protected String buildBody() { return body; }
    }

    /**
     * As a dispatcher listener its keys choose which notifications it gets; as a send listener it
     * is created with no keys and only collects the reply.
     */
    static class Rec implements CommandListener {
        final BlockingQueue<BaseResponse> got = new LinkedBlockingQueue<>();
        final List<String> keys;
        Rec(String... keys) { this.keys = java.util.Arrays.asList(keys); }
        @Override public List<String> getCommandNames() { return keys; }
        @Override public void onResponse(BaseResponse r, BaseCommand3 c) { got.add(r); }
        /**
         * Returns null when nothing arrives within 5 s; callers assert on the result.
         */
        BaseResponse take() throws InterruptedException { return got.poll(5, TimeUnit.SECONDS); }
    }

    ImServer im;
    ImServer.Account alice, bob;

    @Before public void setUp() throws Exception {
        // A new server for each test, so the accounts and messages below start empty.
        im = new ImServer(0).start();
        alice = im.addAccount("alice", "pa", "Alice");
        bob = im.addAccount("bob", "pb", "Bob");
        im.addFriends(alice, bob);
        // The first test then connects to LoginOpt.getHost() and getPort() with this property set.
        System.setProperty("hi.im.port", String.valueOf(im.getPort()));
    }

    @After public void tearDown() {
        // Disconnects before the server closes, then restores LoginLogic as the connection
        // listener, which the first test replaced.
        NetworkManager.getInstance().disconnect();
        NetworkManager.getInstance().setConnectionListener(com.baidu.hi.logic.LoginLogic.getInstance());
        im.close();
        System.setProperty("hi.im.port", String.valueOf(Hosts.im().getPort()));
    }

    BaseResponse call(BaseCommand3 c) throws Exception {
        // A new Rec for each call, so a reply cannot be taken from an earlier request's queue.
        Rec r = new Rec();
        NetworkManager.getInstance().send(c, r);
        return r.take();
    }

    /**
     * Skips packets with other keys and returns null at the end of the stream; a silent socket
     * makes it block with no time limit.
     */
    static ImPacket readUntil(InputStream in, String key) throws Exception {
        while (true) {
            ImPacket p = ImPacket.read(in);
            if (p == null) return null;
            if (p.key().equals(key)) return p;
        }
    }

    @Test public void loginMessagesErrorsAndDrop() throws Exception {
        NetworkManager nm = NetworkManager.getInstance();
        nm.connect(com.baidu.hi.utils.LoginOpt.getHost(), com.baidu.hi.utils.LoginOpt.getPort(), 3000);
        assertTrue(nm.isConnected());
        BaseResponse login = call(new Cmd("user", "login", null, "account", "alice", "password", "pa"));
        assertEquals(200, login.code);
        // The login reply carries the account's imid as registered on the server.
        assertEquals(alice.imid, login.getLong("imid"));
        assertEquals("login", login.command);
        BaseResponse ready = call(new Cmd("user", "login_ready", "<login/>"));
        assertEquals(200, ready.code);

        // bob on a raw socket
        Socket s = new Socket("127.0.0.1", im.getPort());
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        // Each raw request carries its own sequence number, 1 to 4 in order in this test.
        out.write(new ImPacket("user", "1.0", "R", 1).put("method", "login").put("account", "bob").put("password", "pb").toBytes());
        assertEquals("200", readUntil(in, "user:login").get("code"));
        out.write(new ImPacket("user", "1.0", "R", 2).put("method", "login_ready").toBytes());
        assertEquals("200", readUntil(in, "user:login_ready").get("code"));

        // alice -> bob through RetryControl
        final CountDownLatch sent = new CountDownLatch(1);
        // Filled with the message key that the success callback reports, which the notify and the
        // ack must both carry.
        final long[] key = new long[1];
        Cmd msg = new Cmd("msg", "msg_request", "<msg><text c=\"hello bob\"/></msg>", "type", "1", "from", "" + alice.imid, "to", "" + bob.imid, "msgid", "7");
        // getSender sends through RetryControl, which reports through this listener rather than a
        // Rec.
        nm.getSender().send(msg, new RetryControl.SendListener() {
            @Override public void onSendSuccess(BaseCommand3 c, int code, long k, long cid, int cp) { key[0] = k; sent.countDown(); }
            @Override public void onSendFailure(BaseCommand3 c, int e, String a, String b) { }
            @Override public void onSendFinished() { }
        });
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        ImPacket notify = readUntil(in, "msg:msg_notify");
        assertEquals("<msg><text c=\"hello bob\"/></msg>", notify.body);
        assertEquals(String.valueOf(alice.imid), notify.get("from"));
        // The key the sender was told is the s_basemsgid the receiver gets.
        assertEquals(String.valueOf(key[0]), notify.get("s_basemsgid"));
        // bob acks with that key; the server then records bob's imid in the message's acked set.
        out.write(new ImPacket("msg", "1.3", "R", 3).put("method", "msg_ack").body("<acks><ack id=\"1\" s_basemsgid=\"" + key[0] + "\" s_msgid2=\"0\"/></acks>").toBytes());
        assertEquals("200", readUntil(in, "msg:msg_ack").get("code"));
        // Index 0 is the only message stored so far, the one alice just sent.
        assertTrue(im.messages().get(0).acked.contains(bob.imid));

        // bob -> alice arrives at the app's dispatcher as msg_notify
        Rec notifies = new Rec("msg:msg_notify");
        // Registered on the dispatcher under the key msg:msg_notify, so it receives notifications
        // that answer no request.
        nm.getDispatcher().addListener(notifies);
        out.write(new ImPacket("msg", "1.5", "R", 4).put("method", "msg_request").put("type", 1).put("to", alice.imid).body("<msg><text c=\"hi alice\"/></msg>").toBytes());
        BaseResponse n = notifies.take();
        assertNotNull(n);
        // Kind "N" marks a notification rather than the reply to a request.
        assertEquals("N", n.kind);
        assertEquals("<msg><text c=\"hi alice\"/></msg>", n.getXml());
        assertEquals(bob.imid, n.getLong("from"));

        // error branch
        im.failNext("hchat:get_list", 500);
        // failNext affects only the next request, so the same call repeated gets 200.
        assertEquals(500, call(new Cmd("hchat", "get_list", null)).code);
        assertEquals(200, call(new Cmd("hchat", "get_list", null)).code);

        // group create -> bob gets create_notify
        BaseResponse created = call(new Cmd("hchat", "create", "<group><group_info name=\"team\"/><member imid=\"" + bob.imid + "\"/></group>"));
        assertEquals(200, created.code);
        // Creating the group notifies the member on the raw socket.
        ImPacket cn = readUntil(in, "hchat:create_notify");
        assertTrue(cn.body.contains("name=\"team\""));

        // drop -> connection lost reported
        final CountDownLatch lost = new CountDownLatch(1);
        // Replaces LoginLogic as the listener for this check; tearDown puts it back.
        nm.setConnectionListener(lost::countDown);
        // The server closes its connections, bob's raw socket included; the app must see its own
        // line drop.
        im.dropConnections();
        assertTrue(lost.await(5, TimeUnit.SECONDS));
        assertFalse(nm.isConnected());
        s.close();
    }

    /** Requests still waiting at logout's disconnect are reported with no lock held: their listener may send. */
    @Test public void aRequestTimedOutAtDisconnectMaySendFromAnotherThread() throws Exception {
        NetworkManager nm = NetworkManager.getInstance();
        // A socket that never accepts or answers, so the request below stays pending until
        // disconnect.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            nm.connect("127.0.0.1", silent.getLocalPort(), 3000);
            final boolean[] sent = new boolean[1];
            nm.send(new Cmd("hchat", "get_list", null), new Rec() {
                @Override public void onTimeout(BaseCommand3 c) {
                    // The send runs on another thread, joined for up to 5 s; if disconnect held a
                    // lock this send needs, the thread would still be alive and sent would stay
                    // false.
                    Thread other = new Thread(() -> nm.send(new Cmd("hchat", "get_list", null)));
                    other.start();
                    try {
                        other.join(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    sent[0] = !other.isAlive();
                }
            });
            // The assert follows directly, so onTimeout must have run before disconnect returns.
            nm.disconnect();
            assertTrue(sent[0]);
        }
    }
}
