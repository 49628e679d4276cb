/*
 * Fakes the server side of a conference create request. respond picks a reply builder from the
 * action field, sends the answer through the inherited sendMessage and, for some actions, follows
 * it with a create_notify. Every builder reads the current call from CallHandler, and most also
 * read the local member from MemberInfoProvider, so a current call must exist before respond runs.
 * Answers echo the request's seq so they pair with it, while notifications take a fresh sequence
 * from NetworkManager and a fresh base message id from MsgIdGenerator. With the default action of
 * 1 the client gets a code 200 answer and then a create_notify listing the peer.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ActionProvider;
import com.baidu.hi.utils.ClipboardUtil;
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
 * One shared instance per process; MessageSender supplies sendMessage, and ActionProvider requires
 * getActions and onAction.
 */
public class MockConferenceCreate extends MessageSender implements ActionProvider {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile MockConferenceCreate instance = null;
    // Selects which mocked server reply is produced
    private int action = 1;
    private final List<MockAction> actions = new ArrayList<>();

    private MockConferenceCreate() {
    }

    /**
     * The first null check avoids locking once the instance exists; the second, under the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static MockConferenceCreate getInstance() {
        if (instance == null) {
            synchronized (MockConferenceCreate.class) {
                if (instance == null) {
                    instance = new MockConferenceCreate();
                }
            }
        }
        return instance;
    }

    /**
     * Sends exactly one answer, then at most one notify, always in that order. For example, action
     * 2 sends the 281 member-set answer and then a create_notify with the peer in state 3.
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
                // Each of these eleven values maps to its own error code in buildErrorReply.
                answerXml = buildErrorReply((MultimediaCommand) cmd);
                break;
            case 41:
            case 61:
                // Both 41 and 61 yield the same code 467 reply; buildMemberReply chooses between
                // the peer and the member list from cmd.type, not from action.
                answerXml = buildMemberReply((MultimediaCommand) cmd);
                break;
            case 1:
            case 4:
                answerXml = buildCreateAnswer(cmd);
                break;
            case 2:
            case 5:
                answerXml = buildMemberSetXml(cmd);
                break;
            default:
                break;
        }

        // Any action outside the listed cases, for example 3, leaves answerXml null, so the method
        // throws before anything is sent.
        if (answerXml == null) {
            throw new RuntimeException("mock create answer xml is null");
        }
        sendMessage(answerXml);

        // Only the plain create answers (actions 1 and 4) are followed by a create_notify built
        // from cmd.
        if (action == 1 || action == 4) {
            String createNotifyXml = buildCreateNotify(cmd);
            sendMessage(createNotifyXml);
        }

        // Actions 2 and 5 follow the 281 answer with a notify whose member states match that
        // answer.
        if (action == 2 || action == 5) {
            String memberNotifyXml = buildMemberNotify(cmd);
            sendMessage(memberNotifyXml);
        }
    }

    /**
     * Code 200 answer that echoes seq, orderConf and id from the request, reports fixed cid 123
     * and relay_id 12345, and names the local member as uid. Every header ends with CRLF and there
     * is no body, so no content-length is written.
     */
    private String buildCreateAnswer(CreateCommand cmd) {
        ConferenceMember local = MemberInfoProvider.getInstance().getLocalMember();
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        StringBuilder sb = new StringBuilder();
        sb.append("multimedia 1.0 A ").append(cmd.seq).append("\r\n");
        sb.append("method:create\r\n");
        sb.append("code:200\r\n");
        sb.append("cid:123").append("\r\n");
        sb.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        sb.append("relay_id:").append(12345).append("\r\n");
        sb.append("order_conf:").append(cmd.orderConf).append("\r\n");
        sb.append("id:").append(cmd.id).append("\r\n");
        sb.append("uid:").append(local.imid).append("\r\n");
        sb.append("plat:").append("android").append("\r\n");
        return sb.toString();
    }

    /**
     * Code 281 answer carrying a member_set body. Action 2 lists only cmd.peer in state 3. Any
     * other action walks cmd.members, marking index 0 with state 1 and the rest with state 0. For
     * example, members A, B, C give A=1, B=0, C=0, and an empty list gives an empty member_set.
     */
    private String buildMemberSetXml(CreateCommand cmd) {
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        StringBuilder member = new StringBuilder();
        member.append("<member_set>\r\n");
        if (action == 2) {
            member.append("    <member imid=\"").append(cmd.peer.imid).append("\" state=\"3\" />\r\n");
        } else {
            List<ConferenceMember> members = cmd.members;
            for (int i = 0; i < members.size(); i++) {
                if (i == 0) {
                    member.append("    <member imid=\"").append(members.get(i).imid).append("\" state=\"1\" />\r\n");
                } else {
                    member.append("    <member imid=\"").append(members.get(i).imid).append("\" state=\"0\" />\r\n");
                }
            }
        }
        member.append("</member_set>");
        String memberXml = member.toString();

        StringBuilder answer = new StringBuilder();
        answer.append("multimedia 1.0 A ").append(cmd.seq).append("\r\n");
        answer.append("method:create\r\n");
        answer.append("code:281\r\n");
        answer.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        answer.append("cid:123").append("\r\n");
        answer.append("relay_id:").append(12345).append("\r\n");
        answer.append("order_conf:").append(cmd.orderConf).append("\r\n");
        answer.append("content-type:").append("text").append("\r\n");
        // content-length is memberXml.length(), a count of Java chars; the extra CRLF leaves the
        // blank line that ends the headers before the body.
        answer.append("content-length:").append(memberXml.length()).append("\r\n\r\n");
        answer.append(memberXml);
        return answer.toString();
    }

    /**
     * Notification sent after the 200 answer. Its header carries a new sequence, the current
     * call's type and id, cid 123, ring 1 and a fresh base message id. Its body names the local
     * member as inviter, escaping the nickname with ClipboardUtil.escapeXml.
     */
    private String buildCreateNotify(CreateCommand cmd) {
        ConferenceMember local = MemberInfoProvider.getInstance().getLocalMember();
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();

        StringBuilder innerXml = new StringBuilder();
        innerXml.append("<conference>\r\n");
        innerXml.append("    <inviter imid=\"")
                .append(local.imid).append("\" lid=\"")
                .append(local.lid).append("\" name=\"")
                .append(ClipboardUtil.escapeXml(local.nickname)).append("\" />\r\n");
        innerXml.append("    <member_set>\r\n");
        // Action 1 lists the single peer; the other caller, action 4, lists every entry of
        // cmd.members, each with lid, escaped name and state 0.
        if (action == 1) {
            ConferenceMember peer = cmd.peer;
            innerXml.append("        <member imid=\"")
                    .append(peer.imid).append("\" lid=\"")
                    .append(peer.lid).append("\" name=\"")
                    .append(ClipboardUtil.escapeXml(peer.nickname)).append("\" state=\"0\" />\r\n");
        } else {
            List<ConferenceMember> memberList = cmd.members;
            for (ConferenceMember member : memberList) {
                innerXml.append("        <member imid=\"")
                        .append(member.imid).append("\" lid=\"")
                        .append(member.lid).append("\" name=\"")
                        .append(ClipboardUtil.escapeXml(member.nickname)).append("\" state=\"0\" />\r\n");
            }
        }
        innerXml.append("    </member_set>\r\n");
        innerXml.append("</conference>");

        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 N ").append(NetworkManager.nextSequence()).append("\r\n");
        response.append("method:create_notify").append("\r\n");
        response.append("uid:").append(local.imid).append("\r\n");
        response.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        response.append("id:").append(currentCall.getId()).append("\r\n");
        response.append("cid:").append(123).append("\r\n");
        response.append("ring:").append(1).append("\r\n");
        response.append("s_basemsgid:").append(MsgIdGenerator.nextBaseMsgId()).append("\r\n");
        response.append("content-type:text").append("\r\n");
        response.append("content-length:").append(innerXml.length()).append("\r\n\r\n");
        response.append(innerXml.toString());
        return response.toString();
    }

    /**
     * Notify that follows the 281 answer; its header uses the same create_notify layout as
     * buildCreateNotify, and only the member_set differs.
     */
    private String buildMemberNotify(CreateCommand cmd) {
        ConferenceMember local = MemberInfoProvider.getInstance().getLocalMember();
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();

        StringBuilder innerXml = new StringBuilder();
        innerXml.append("<conference>\r\n");
        innerXml.append("    <inviter imid=\"")
                .append(local.imid).append("\" lid=\"")
                .append(local.lid).append("\" name=\"")
                .append(ClipboardUtil.escapeXml(local.nickname)).append("\" />\r\n");
        innerXml.append("    <member_set>\r\n");
        // Action 2 gives the peer state 3 with lid and name. Action 5 repeats the 281 answer's
        // states, first member 1 and the rest 0, with only imid and state on each line.
        if (action == 2) {
            ConferenceMember peer = cmd.peer;
            innerXml.append("        <member imid=\"")
                    .append(peer.imid).append("\" lid=\"")
                    .append(peer.lid).append("\" name=\"")
                    .append(ClipboardUtil.escapeXml(peer.nickname)).append("\" state=\"3\" />\r\n");
        } else {
            List<ConferenceMember> members = cmd.members;
            for (int i = 0; i < members.size(); i++) {
                if (i == 0) {
                    innerXml.append("    <member imid=\"").append(members.get(i).imid).append("\" state=\"1\" />\r\n");
                } else {
                    innerXml.append("    <member imid=\"").append(members.get(i).imid).append("\" state=\"0\" />\r\n");
                }
            }
        }
        innerXml.append("    </member_set>\r\n");
        innerXml.append("</conference>");

        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 N ").append(NetworkManager.nextSequence()).append("\r\n");
        response.append("method:create_notify").append("\r\n");
        response.append("uid:").append(local.imid).append("\r\n");
        response.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        response.append("id:").append(currentCall.getId()).append("\r\n");
        response.append("cid:").append(123).append("\r\n");
        response.append("ring:").append(1).append("\r\n");
        response.append("s_basemsgid:").append(MsgIdGenerator.nextBaseMsgId()).append("\r\n");
        response.append("content-type:text").append("\r\n");
        response.append("content-length:").append(innerXml.length()).append("\r\n\r\n");
        response.append(innerXml.toString());
        return response.toString();
    }

    /**
     * Builds a header-only error answer whose code comes from the action: 21 gives 400, 22 gives
     * 466, 23 gives 475, 24 gives 506, 25 gives 525, 26 gives 500, 27 gives 888, 42 gives 471, 43
     * gives 472, 44 gives 473 and 45 gives 474. respond calls this only with those eleven values.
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
     * Code 467 answer whose member_set sets state 1 on each listed member. It casts back to
     * CreateCommand to read type: type 1 lists only the peer, and any other type lists all of
     * cmd.members. content-length counts the chars of the member_set text.
     */
    private String buildMemberReply(MultimediaCommand cmd) {
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        StringBuilder innerXml = new StringBuilder();
        innerXml.append("<member_set>\r\n");
        CreateCommand createCmd = (CreateCommand) cmd;
        if (createCmd.type == 1) {
            ConferenceMember peer = createCmd.peer;
            innerXml.append("    <member imid=\"").append(peer.imid).append("\" state=\"1\" />\r\n");
        } else {
            List<ConferenceMember> memberList = createCmd.members;
            for (ConferenceMember member : memberList) {
                innerXml.append("    <member imid=\"").append(member.imid).append("\" state=\"1\" />\r\n");
            }
        }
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
     * Returns the internal list itself, so changes a caller makes to it are visible here.
     */
    @Override
    public List<MockAction> getActions() {
        return actions;
    }

    @Override
    public void onAction(MockAction mockAction) {

    }
}
