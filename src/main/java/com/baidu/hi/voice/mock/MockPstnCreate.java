/*
 * Fakes the server side of a phone-call create request, following the same pattern as
 * MockConferenceCreate. respond picks a reply from the action field, sends it and, for action 1,
 * adds a create_pstn_notify. The success answer and notify use fixed cid 127622, relay_id 72916
 * and fixed from and to numbers, with type taken from the current call and uid from the local
 * member. Error replies reuse the same action-to-code table, and action 41 gives a 467 answer
 * listing only the peer. Every builder reads the current call from CallHandler, so one must exist
 * before respond runs.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ActionProvider;
import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MsgIdGenerator;
import com.baidu.hi.voice.callprotocol.CreateCommand;
import com.baidu.hi.voice.callprotocol.MultimediaCommand;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.MemberInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that sends its replies through MessageSender.sendMessage.
 */
public class MockPstnCreate extends MessageSender implements ActionProvider {
    private static volatile MockPstnCreate instance = null;
    // Selects which mocked server reply is produced
    private int action = 1;
    private final List<MockAction> actions = new ArrayList<>();

    private MockPstnCreate() {
    }

    /**
     * Double-checked locking; volatile on instance makes the unlocked first check see a fully
     * built object.
     */
    public static MockPstnCreate getInstance() {
        if (instance == null) {
            synchronized (MockPstnCreate.class) {
                if (instance == null) {
                    instance = new MockPstnCreate();
                }
            }
        }
        return instance;
    }

    /**
     * Accepts fewer actions than MockConferenceCreate: only 1, 41 and the eleven error values.
     * Anything else, such as 2 or 61, throws before sending.
     */
    public void respond(CreateCommand cmd) {
        String answerXml = null;
        switch (action) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 42:
            case 43:
            case 44:
            case 45:
                answerXml = buildErrorReply(cmd);
                break;
            case 41:
                answerXml = buildMemberReply(cmd);
                break;
            case 1:
                answerXml = buildCreatePstnAnswer(cmd);
                break;
            default:
                break;
        }

        if (answerXml == null) {
            throw new RuntimeException("mock create answer xml is null");
        }
        sendMessage(answerXml);

        // Only the success answer is followed by a notify.
        if (action == 1) {
            String createNotifyXml = buildPstnNotify(cmd);
            sendMessage(createNotifyXml);
        }
    }

    /**
     * Code 200 answer for method create_pstn. Apart from seq, type and uid, every field is a fixed
     * value, and no id line is written.
     */
    private String buildCreatePstnAnswer(CreateCommand cmd) {
        ConferenceMember local = MemberInfoProvider.getInstance().getLocalMember();
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();

        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 A ").append(cmd.seq).append("\r\n");
        response.append("method:create_pstn\r\n");
        response.append("cid:127622\r\n");
        response.append("code:200\r\n");
        response.append("from:+86 10 12345678\r\n");
        response.append("from_type:0\r\n");
        response.append("order_conf:0\r\n");
        response.append("plat:android\r\n");
        response.append("relay_id:72916\r\n");
        response.append("to:+86 13800000000\r\n");
        response.append("to_type:1\r\n");
        response.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        response.append("uid:").append(local.imid).append("\r\n");
        return response.toString();
    }

    /**
     * Notification with a new sequence and base message id. Its body names the local member as
     * inviter and cmd.peer as the sole member in state 0, so cmd.peer must be set.
     */
    private String buildPstnNotify(CreateCommand cmd) {
        ConferenceMember local = MemberInfoProvider.getInstance().getLocalMember();
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        ConferenceMember peer = cmd.peer;

        StringBuilder innerXml = new StringBuilder();
        innerXml.append("<conference>\r\n");
        innerXml.append("    <inviter imid=\"")
                .append(local.imid).append("\" lid=\"")
                .append(local.lid).append("\" name=\"")
                .append(local.nickname).append("\" />\r\n");
        innerXml.append("    <member_set>\r\n");
        innerXml.append("        <member imid=\"")
                .append(peer.imid).append("\" lid=\"")
                .append(peer.lid).append("\" name=\"")
                .append(peer.nickname).append("\" state=\"0\" />\r\n");
        innerXml.append("    </member_set>\r\n");
        innerXml.append("</conference>");

        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 N ").append(NetworkManager.nextSequence()).append("\r\n");
        response.append("method:create_pstn_notify").append("\r\n");
        response.append("uid:").append(local.imid).append("\r\n");
        response.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        response.append("id:").append(currentCall.getId()).append("\r\n");
        response.append("cid:127622\r\n");
        response.append("from:+86 10 12345678\r\n");
        response.append("from_type:0\r\n");
        response.append("to:+86 13800000000\r\n");
        response.append("to_type:1\r\n");
        response.append("ring:1\r\n");
        response.append("plat:android\r\n");
        response.append("s_basemsgid:").append(MsgIdGenerator.nextBaseMsgId()).append("\r\n");
        response.append("content-type:text").append("\r\n");
        // content-length counts the chars of the conference XML, and the following blank line
        // separates headers from body.
        response.append("content-length:").append(innerXml.length()).append("\r\n\r\n");
        response.append(innerXml.toString());
        return response.toString();
    }

    /**
     * Uses the same code table as MockConferenceCreate.buildErrorReply; for example, action 23
     * gives code 475. The answer has no body.
     */
    private String buildErrorReply(MultimediaCommand cmd) {
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        StringBuilder sb = new StringBuilder();
        sb.append("multimedia 1.0 A ").append(cmd.seq).append("\r\n");
        sb.append("method:create\r\n");

        if (action == 21) {
            sb.append("code:").append(400).append("\r\n");
        } else if (action == 22) {
            sb.append("code:").append(466).append("\r\n");
        } else if (action == 23) {
            sb.append("code:").append(475).append("\r\n");
        } else if (action == 24) {
            sb.append("code:").append(506).append("\r\n");
        } else if (action == 25) {
            sb.append("code:").append(525).append("\r\n");
        } else if (action == 26) {
            sb.append("code:").append(500).append("\r\n");
        } else if (action == 27) {
            sb.append("code:").append(888).append("\r\n");
        } else if (action == 42) {
            sb.append("code:").append(471).append("\r\n");
        } else if (action == 43) {
            sb.append("code:").append(472).append("\r\n");
        } else if (action == 44) {
            sb.append("code:").append(473).append("\r\n");
        } else if (action == 45) {
            sb.append("code:").append(474).append("\r\n");
        }

        sb.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        sb.append("id:").append(currentCall.getId());
        return sb.toString();
    }

    /**
     * Code 467 answer whose member_set holds only cmd.peer in state 1, whatever cmd.type is.
     */
    private String buildMemberReply(CreateCommand cmd) {
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        StringBuilder innerXml = new StringBuilder();
        innerXml.append("<member_set>\r\n");
        ConferenceMember peer = cmd.peer;
        innerXml.append("    <member imid=\"").append(peer.imid).append("\" state=\"1\" />\r\n");
        innerXml.append("</member_set>");

        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 A ").append(cmd.seq).append("\r\n");
        response.append("method:create\r\n");
        response.append("code:467").append("\r\n");
        response.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        response.append("id:").append(currentCall.getId()).append("\r\n");
        response.append("content-type:text").append("\r\n");
        response.append("content-length:").append(innerXml.length()).append("\r\n\r\n");
        response.append(innerXml.toString());
        return response.toString();
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    @Override
    public List<MockAction> getActions() {
        return actions;
    }

    @Override
    public void onAction(MockAction mockAction) {

    }
}
