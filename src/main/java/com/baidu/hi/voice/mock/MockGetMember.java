/*
 * Fakes the server's get_member reply: it lists every member of the current call, each with state
 * 1 and status 1, and sends the reply through MessageSender. The reply echoes the request's seq,
 * type and id. It reports a timestamp one greater than the request's.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.voice.callprotocol.GetMemberCommand;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;

/**
 * Answers get_member commands with the members of the current call, all in the call.
 */
public class MockGetMember extends MessageSender {
    private static final MockGetMember INSTANCE = new MockGetMember();

    public static MockGetMember getInstance() {
        return INSTANCE;
    }

    private MockGetMember() {
    }

    public void respond(GetMemberCommand command) {
        // The body is built first so its length can fill content-length. With no current call the
        // set is empty, but the reply is still sent.
        StringBuilder body = new StringBuilder("<member_set>\r\n");
        CallSession call = CallHandler.getInstance().getCurrentCall();
        if (call != null) {
            for (ConferenceMember member : call.getMembers()) {
                body.append("<member imid=\"").append(member.imid).append("\" lid=\"")
                        .append(member.lid == null ? "" : member.lid).append("\" state=\"1\" status=\"1\"/>\r\n");
            }
        }
        body.append("</member_set>\r\n");
        sendMessage("multimedia 1.0 A " + command.seq + "\r\n"
                + "method:get_member\r\n"
                + "code:200\r\n"
                + "type:" + command.confType + "\r\n"
                + "id:" + command.id + "\r\n"
                + "timestamp:" + (command.timestamp + 1) + "\r\n"
                + "content-type:text\r\n"
                + "content-length:" + body.length() + "\r\n"
                + "\r\n" + body);
    }
}
