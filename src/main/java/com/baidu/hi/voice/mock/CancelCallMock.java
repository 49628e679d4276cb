/*
 * Mock singleton that answers a cancel command with a canned protocol reply and then a
 * cancel_notify, both built from the current call in CallHandler and the local member. The same
 * notify can also be fired on its own through the cancel_call action.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ActionProvider;
import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MsgIdGenerator;
import com.baidu.hi.voice.callprotocol.CancelCommand;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.MemberInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class CancelCallMock extends MessageSender implements ActionProvider {

    private static volatile CancelCallMock instance;

    private final List<MockAction> actions = new ArrayList<>();

    /**
     * Selects the reply scenario for onCreateRequest; only 1 builds an answer, and any other value
     * leads to an exception.
     */
    private int action = 1;

    private CancelCallMock() {
        MockAction cancelCallAction = new MockAction();
        cancelCallAction.setHandler(this);
        cancelCallAction.setAction("cancel_call");
        actions.add(cancelCallAction);
    }

    public static CancelCallMock getInstance() {
        if (instance == null) {
            synchronized (CancelCallMock.class) {
                if (instance == null) {
                    instance = new CancelCallMock();
                }
            }
        }
        return instance;
    }

    public void onCreateRequest(CancelCommand command) {
        String answerXml = null;
        switch (action) {
            case 1:
                answerXml = buildCreateAnswer(command);
                break;
            default:
                break;
        }
        // When no answer is built, the mock throws instead of sending nothing, so a wrong scenario
        // shows up at once.
        if (answerXml == null) {
            throw new RuntimeException("mock create answer xml is null");
        }
        sendMessage(answerXml);
        // The notify is sent after the answer, so the receiver handles the 200 reply to its cancel
        // before the cancel_notify.
        if (action == 1) {
            sendMessage(buildCancelNotify());
        }
    }

    private String buildCreateAnswer(CancelCommand command) {
        ConferenceMember member = MemberInfoProvider.getInstance().getLocalMember();
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        ConferenceMember caller;
        // The caller is the local member in a double call and the remote member otherwise; its
        // plat fills the plat header, while uid is always the local member's imid.
        if (currentCall.isDouble()) {
            caller = currentCall.getLocalMember();
        } else {
            caller = currentCall.getRemoteMember();
        }
        if (caller == null) {
            throw new RuntimeException("prepareCancelAnswerXml200-> caller is null");
        }
        // The reply echoes the request's seq, and cid is fixed at 123 rather than taken from the
        // call.
        String result = "multimedia 1.0 A " + command.seq + "\r\n" +
                "method:cancel\r\n" +
                "code:200\r\n" +
                "cid:123\r\n" +
                "type:" + currentCall.getConfType().value() + "\r\n" +
                "plat:" + caller.plat + "\r\n" +
                "uid:" + member.imid + "\r\n";
        return result;
    }

    private String buildCancelNotify() {
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        long sendFrom;
        ConferenceMember caller;
        if (currentCall.isDouble()) {
            sendFrom = currentCall.getLocalMember().imid;
            caller = currentCall.getLocalMember();
        } else {
            sendFrom = currentCall.getRemoteMember().imid;
            caller = currentCall.getRemoteMember();
        }
        // Unlike the answer, the notify takes a fresh sequence and base message id and carries the
        // call's real cid and id. Its uid and plat come from the caller chosen the same way as in
        // the answer, so in a double call the notify carries the local member's uid.
        String message = "multimedia 1.0 N " + NetworkManager.nextSequence() + "\r\n" +
                "method:cancel_notify\r\n" +
                "uid:" + sendFrom + "\r\n" +
                "s_basemsgid:" + MsgIdGenerator.nextBaseMsgId() + "\r\n" +
                "type:" + currentCall.getConfType().value() + "\r\n" +
                "cid:" + currentCall.getCid() + "\r\n" +
                "id:" + currentCall.getId() + "\r\n" +
                "plat:" + caller.plat + "\r\n";
        return message;
    }

    @Override
    public void onAction(MockAction action) {
        String message = "";
        if (action.getAction().equals("cancel_call")) {
            message = buildCancelNotify();
        }
        if (!message.isEmpty()) {
            sendMessage(message);
        }
    }

    @Override
    public List<MockAction> getActions() {
        return actions;
    }
}
