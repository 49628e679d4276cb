package com.baidu.hi.stubs.im;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The replacement IM server's voice signalling: a two-party call (create, ring, join, leave), a
 * multi-party call (add, remove, reject) and the hibox relay to the account's other client.
 */
public class ImServerVoiceTest {

    ImServer im;

    @After public void tearDown() { im.close(); }

    @Test public void calls() throws Exception {
        im = new ImServer(0).start();
        ImServer.Account a = im.addAccount("a", "1", "A");
        ImServer.Account b = im.addAccount("b", "2", "B");
        ImServer.Account c = im.addAccount("c", "3", "C");
        ImServerFlowsTest.Client ca = new ImServerFlowsTest.Client(im.getPort());
        ImServerFlowsTest.Client cb = new ImServerFlowsTest.Client(im.getPort());
        ImServerFlowsTest.Client cc = new ImServerFlowsTest.Client(im.getPort());
        ca.login("a", "1");
        cb.login("b", "2");
        cc.login("c", "3");

        // two-party: b rings, answers, hangs up
        ImPacket created = ca.req("multimedia", "create", null, "type", 1, "id", b.imid);
        assertEquals("200", created.get("code"));
        String cid = created.get("cid");
        ImPacket ring = cb.waitFor("multimedia:create_notify", -1);
        assertEquals(cid, ring.get("cid"));
        assertEquals(String.valueOf(a.imid), ring.get("id"));
        assertTrue(ring.body.contains("<inviter imid=\"" + a.imid + "\""));
        assertEquals("200", cb.req("multimedia", "join", null, "type", 1, "cid", cid).get("code"));
        assertEquals(String.valueOf(b.imid), ca.waitFor("multimedia:join_notify", -1).get("uid"));
        assertTrue(ca.req("multimedia", "query_usrconf", null).body.contains("cid=\"" + cid + "\""));
        assertEquals("200", cb.req("multimedia", "leave", null, "type", 1, "cid", cid, "reason", 0).get("code"));
        assertEquals(String.valueOf(b.imid), ca.waitFor("multimedia:leave_notify", -1).get("uid"));
        assertTrue(ca.req("multimedia", "query_confsta", "<conflist><conf cid=\"" + cid + "\"/></conflist>")
                .body.contains("status=\"6\""));

        // multi-party: b and c invited, c rejects, b is removed by the host
        ImPacket multi = ca.req("multimedia", "create", "<create_multimedia><member_set><member imid=\"" + b.imid
                + "\"/></member_set></create_multimedia>", "type", 0, "id", 0);
        String mcid = multi.get("cid");
        cb.waitFor("multimedia:create_notify", -1);
        assertEquals("200", ca.req("multimedia", "add_member", "<add_member><member imid=\"" + c.imid + "\"/></add_member>",
                "type", 0, "cid", mcid).get("code"));
        assertTrue(cc.waitFor("multimedia:add_member_notify", -1).body.contains("imid=\"" + c.imid + "\""));
        assertEquals("200", cc.req("multimedia", "reject", null, "type", 0, "cid", mcid, "reason", 3).get("code"));
        assertEquals(String.valueOf(c.imid), ca.waitFor("multimedia:reject_notify", -1).get("uid"));
        assertEquals("200", ca.req("multimedia", "member_action", "<member_set><member imid=\"" + b.imid + "\"/></member_set>",
                "type", 0, "cid", mcid, "action", "remove_member").get("code"));
        ImPacket removed = cb.waitFor("multimedia:member_action_notify", -1);
        assertEquals("remove_member", removed.get("action"));
        assertTrue(removed.body.contains("imid=\"" + b.imid + "\" code=\"0\""));

        // hibox_call goes to the account's other client
        ImServerFlowsTest.Client ca2 = new ImServerFlowsTest.Client(im.getPort());
        ca2.login("a", "1");
        assertEquals("200", ca.req("user", "hibox_call", "<call/>").get("code"));
        assertEquals("<call/>", ca2.waitFor("user:hibox_call", -1).body);
    }
}
