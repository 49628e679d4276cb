/*
 * Fakes a successful reject reply that echoes the request's seq, type and cid, with plat android.
 * It needs no current call, so every call to respond sends a reply.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.voice.callprotocol.RejectMessage;

/**
 * Answers reject commands with success.
 */
public class MockReject extends MessageSender {
    private static final MockReject INSTANCE = new MockReject();

    public static MockReject getInstance() {
        return INSTANCE;
    }

    private MockReject() {
    }

    public void respond(RejectMessage command) {
        sendMessage("multimedia 1.0 A " + command.seq + "\r\n"
                + "method:reject\r\n"
                + "code:200\r\n"
                + "type:" + command.type + "\r\n"
                + "cid:" + command.cid + "\r\n"
                + "plat:android\r\n");
    }
}
