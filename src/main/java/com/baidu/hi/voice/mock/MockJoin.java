/*
 * Fakes a successful join reply for the current call. Type, cid and sid come from that call,
 * relay_id is fixed at 1 and plat is android. Only seq is taken from the command.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.voice.callprotocol.JoinCommand;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.interactor.CallHandler;

/**
 * Answers join commands with success for the current call.
 */
public class MockJoin extends MessageSender {
    private static final MockJoin INSTANCE = new MockJoin();

    public static MockJoin getInstance() {
        return INSTANCE;
    }

    private MockJoin() {
    }

    public void respond(JoinCommand command) {
        CallSession call = CallHandler.getInstance().getCurrentCall();
        // With no current call nothing is sent, so the join request gets no reply from here.
        if (call == null) {
            return;
        }
        sendMessage("multimedia 1.0 A " + command.seq + "\r\n"
                + "method:join\r\n"
                + "code:200\r\n"
                + "type:" + call.getConfType().value() + "\r\n"
                + "cid:" + call.getCid() + "\r\n"
                + "sid:" + call.getConfKey() + "\r\n"
                + "relay_id:1\r\n"
                + "plat:android\r\n");
    }
}
