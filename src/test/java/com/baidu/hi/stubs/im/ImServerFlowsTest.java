package com.baidu.hi.stubs.im;

import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The replacement IM server by itself, driven by raw protocol clients: login, friends,
 * groups and their notifies, offline messages, kick-out.
 */
public class ImServerFlowsTest {

    static class Client {
        final Socket s;
        final OutputStream out;
        final BlockingQueue<ImPacket> in = new LinkedBlockingQueue<>();
        int seq = 1;
        Client(int port) throws Exception {
            s = new Socket("127.0.0.1", port);
            out = s.getOutputStream();
            InputStream is = s.getInputStream();
            Thread t = new Thread(() -> { try { ImPacket p; while ((p = ImPacket.read(is)) != null) in.add(p); } catch (Exception e) { } });
            t.setDaemon(true); t.start();
        }
        ImPacket req(String module, String method, String body, Object... kv) throws Exception {
            ImPacket p = new ImPacket(module, "1.0", "R", seq++).put("method", method);
            for (int i = 0; i + 1 < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
            out.write(p.body(body).toBytes());
            return waitFor(module + ":" + method, p.seq);
        }
        ImPacket waitFor(String key, int seq) throws Exception {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                ImPacket p = in.poll(100, TimeUnit.MILLISECONDS);
                if (p != null && p.key().equals(key) && (seq < 0 || p.seq == seq)) return p;
            }
            fail("no " + key);
            return null;
        }
        void login(String account, String pw) throws Exception {
            assertEquals("200", req("user", "login", null, "account", account, "password", pw).get("code"));
            assertEquals("200", req("user", "login_ready", null).get("code"));
        }
    }

    ImServer im;

    @After public void tearDown() { im.close(); }

    @Test public void groupsFriendsOffline() throws Exception {
        im = new ImServer(0).start();
        ImServer.Account a = im.addAccount("a", "1", "A");
        ImServer.Account b = im.addAccount("b", "2", "B");
        ImServer.Account c3 = im.addAccount("c", "3", "C");
        Client ca = new Client(im.getPort());
        Client cb = new Client(im.getPort());
        ca.login("a", "1");
        cb.login("b", "2");
        assertEquals("402", ca.req("user", "login", null, "account", "a", "password", "x").get("code"));

        // friend request and acceptance
        assertEquals("200", ca.req("friend", "add", null, "imid", b.imid, "text", "hi").get("code"));
        ImPacket addN = cb.waitFor("friend:add_notify", -1);
        assertEquals(String.valueOf(a.imid), addN.get("from"));
        assertEquals("200", cb.req("friend", "reply", null, "imid", a.imid, "agree", 1).get("code"));
        assertEquals("1", ca.waitFor("friend:ack_notify", -1).get("agree"));
        assertTrue(ca.waitFor("friend:friend_change", -1).body.contains("status=\"2\""));
        assertTrue(a.friends.containsKey(b.imid) && b.friends.containsKey(a.imid));
        assertTrue(ca.req("contact", "query", null).body.contains("account=\"b\""));
        assertTrue(ca.req("friend", "get_team", null).body.contains("total=\"1\" online=\"1\""));

        // group with b; add c; messages to the group
        ImPacket created = ca.req("hchat", "create", "<group><group_info name=\"g1\"/><add_member><member imid=\"" + b.imid + "\"/></add_member></group>");
        long gid = Long.parseLong(created.get("gid"));
        assertTrue(cb.waitFor("hchat:create_notify", -1).body.contains("gid=\"" + gid + "\""));
        assertEquals("200", ca.req("hchat", "add_member", "<add_member><member imid=\"" + c3.imid + "\"/></add_member>", "gid", gid).get("code"));
        assertTrue(cb.waitFor("hchat:add_member_notify", -1).body.contains("imid=\"" + c3.imid + "\""));
        assertTrue(cb.req("hchat", "get_list", null).body.contains("ids=\"" + gid + "\""));
        assertTrue(cb.req("hchat", "batch_get", "<group_set><group gid=\"" + gid + "\" timestamp=\"0\"/></group_set>").body.contains("name=\"g1\""));
        assertTrue(cb.req("hchat", "get_member", null, "gid", gid).body.contains("imid=\"" + c3.imid + "\""));
        assertEquals("200", ca.req("msg", "msg_request", "<msg><text c=\"to group\"/></msg>", "type", 2, "to", gid).get("code"));
        assertEquals("<msg><text c=\"to group\"/></msg>", cb.waitFor("msg:msg_notify", -1).body);

        // c was off line: offline messages then ack
        Client cc = new Client(im.getPort());
        cc.login("c", "3");
        ImPacket off = cc.req("query", "get_offline_msg", null, "start_time", "0", "start_id", "0");
        assertEquals("200", off.get("code"));
        String b64 = off.body.replaceAll(".*body=\"([^\"]+)\".*", "$1");
        String nested = new String(Base64.getDecoder().decode(b64), "UTF-8");
        assertTrue(nested, nested.startsWith("msg 1.0 N ") && nested.contains("to group"));
        ImServer.Message m = im.messages().get(0);
        cc.req("msg", "msg_ack", "<acks><ack id=\"1\" s_basemsgid=\"" + m.sBaseMsgId + "\" s_msgid2=\"0\"/></acks>");
        assertFalse(cc.req("query", "get_offline_msg", null, "start_time", "0", "start_id", "0").body.contains("body="));

        // quit, set info, disband
        assertEquals("200", cc.req("hchat", "quit", null, "gid", gid).get("code"));
        assertEquals(String.valueOf(c3.imid), cb.waitFor("hchat:quit_notify", -1).get("uid"));
        assertEquals("200", ca.req("hchat", "set_info", "<group name=\"g2\"/>", "gid", gid).get("code"));
        assertTrue(cb.waitFor("hchat:set_info_notify", -1).body.contains("gid=\"" + gid + "\""));
        assertEquals("g2", im.group(gid).name);
        assertEquals("403", cb.req("hchat", "disband", null, "gid", gid).get("code"));
        assertEquals("200", ca.req("hchat", "disband", null, "gid", gid).get("code"));
        cb.waitFor("hchat:disband_notify", -1);

        // kick out: a second device of b kicks the first
        Client cb2 = new Client(im.getPort());
        cb2.login("b", "2");
        assertEquals("200", cb2.req("user", "kick_out", null, "platform", "8").get("code"));
        cb.waitFor("user:kick_out_notify", -1);
    }
}
