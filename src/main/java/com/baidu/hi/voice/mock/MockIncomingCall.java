/*
 * Simulates incoming-call notifications on demand. The constructor registers three named actions
 * with this object as handler, and onAction builds the matching message and sends it. The
 * two-party and multi-party notices share buildIncomingNotify. That method looks up the inviter by
 * memberUid through MemberInfoProvider and lists either the local member or the group members of
 * topicId. Each notice gets a fresh sequence and base message id, fixed cid 12345, ring 1 and plat
 * mac.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ActionProvider;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MsgIdGenerator;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.MemberInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class MockIncomingCall extends MessageSender implements ActionProvider {
    private static volatile MockIncomingCall instance = null;
    private final List<MockAction> actions = new ArrayList<>();

    /**
     * topicId is both the id of a multi-party notice and the group whose members it lists;
     * memberUid is the uid looked up as inviter.
     */
    private long topicId;
    private long memberUid;

    /**
     * Double-checked locking: the class lock is taken only while instance is still null, and the
     * second check prevents two instances.
     */
    public static MockIncomingCall getInstance() {
        if (instance == null) {
            synchronized (MockIncomingCall.class) {
                if (instance == null) {
                    instance = new MockIncomingCall();
                }
            }
        }
        return instance;
    }

    private MockIncomingCall() {
        MockAction action1 = new MockAction();
        action1.setHandler(this);
        action1.setAction("double_incoming_call");
        actions.add(action1);

        MockAction action2 = new MockAction();
        action2.setHandler(this);
        action2.setAction("multi_incoming_call");
        actions.add(action2);

        MockAction action3 = new MockAction();
        action3.setHandler(this);
        action3.setAction("add_member_incoming_call");
        actions.add(action3);
    }

    /**
     * Throws before building anything when no member matches memberUid. isPeer true gives type 1,
     * with the local imid as id and the local member as sole invitee. isPeer false gives type 0,
     * with topicId as id and every group member listed, each in state 0.
     */
    private String buildIncomingNotify(boolean isPeer) {
        ConferenceMember inviter = MemberInfoProvider.getInstance().findMember(memberUid);
        if (inviter == null) {
            throw new RuntimeException("get conference member error by uid: " + memberUid);
        }
        ConferenceMember local = MemberInfoProvider.getInstance().getLocalMember();

        StringBuilder inner = new StringBuilder();
        inner.append("<conference>\r\n");
        inner.append("    <inviter imid=\"").append(inviter.imid)
                .append("\" lid=\"").append(inviter.lid)
                .append("\" name=\"").append(ClipboardUtil.escapeXml(inviter.nickname)).append("\" />\r\n");
        inner.append("    <member_set>\r\n");
        if (isPeer) {
            inner.append("        <member imid=\"").append(local.imid)
                    .append("\" lid=\"").append(local.lid)
                    .append("\" name=\"").append(ClipboardUtil.escapeXml(local.nickname))
                    .append("\" state=\"0\" />\r\n");
        } else {
            for (ConferenceMember member : MemberInfoProvider.getInstance().getGroupMembers(topicId)) {
                inner.append("        <member imid=\"").append(member.imid)
                        .append("\" lid=\"").append(member.lid)
                        .append("\" name=\"").append(ClipboardUtil.escapeXml(member.nickname))
                        .append("\" state=\"0\" />\r\n");
            }
        }
        inner.append("    </member_set>\r\n");
        inner.append("</conference>");

        StringBuilder outer = new StringBuilder();
        outer.append("multimedia 1.0 N ").append(NetworkManager.nextSequence()).append("\r\n");
        outer.append("method:create_notify").append("\r\n");
        outer.append("uid:").append(inviter.imid).append("\r\n");
        outer.append("s_basemsgid:").append(MsgIdGenerator.nextBaseMsgId()).append("\r\n");
        if (isPeer) {
            outer.append("type:").append(1).append("\r\n");
            outer.append("id:").append(local.imid).append("\r\n");
        } else {
            outer.append("type:").append(0).append("\r\n");
            outer.append("id:").append(topicId).append("\r\n");
        }
        outer.append("cid:").append(12345).append("\r\n");
        outer.append("ring:").append(1).append("\r\n");
        outer.append("plat:mac").append("\r\n");
        outer.append("content-type:text").append("\r\n");
        // content-length counts the chars of the conference XML, and the blank line after it ends
        // the header block.
        outer.append("content-length:").append(inner.length()).append("\r\n\r\n");
        outer.append(inner.toString());
        return outer.toString();
    }

    private String buildDoubleIncomingCall() {
        return buildIncomingNotify(true);
    }

    private String buildMultiIncomingCall() {
        return buildIncomingNotify(false);
    }

    private String buildAddMemberIncomingCall() {
        return " ";
    }

    @Override
    public List<MockAction> getActions() {
        return actions;
    }

    /**
     * Logs the action name first; an unrecognised name leaves xml empty, so nothing is sent.
     */
    @Override
    public void onAction(MockAction mockAction) {
        LogUtil.d("MockIncoming", "action: " + mockAction.getAction());
        String xml = "";
        switch (mockAction.getAction()) {
            case "double_incoming_call":
                xml = buildDoubleIncomingCall();
                break;
            case "multi_incoming_call":
                xml = buildMultiIncomingCall();
                break;
            case "add_member_incoming_call":
                xml = buildAddMemberIncomingCall();
                break;
            default:
                break;
        }
        if (!xml.isEmpty()) {
            sendMessage(xml);
        }
    }
}
