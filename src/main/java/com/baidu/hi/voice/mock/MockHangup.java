/*
 * Fakes the server's answers to a hangup and lets named mock actions push leave notifications on
 * demand. respond sends a code 200 leave answer and then a leave_notify, both echoing the
 * command's type, id, cid and reason. The constructor registers three MockAction entries with this
 * object as handler. onAction maps their names to builders that describe a peer leaving a
 * two-party call, a member leaving a multi-party call, or a conference ending. Those builders read
 * the current call, or the conference set, through CallHandler.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ActionProvider;
import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MsgIdGenerator;
import com.baidu.hi.voice.callprotocol.HangupCommand;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.MemberInfoProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton whose actions list is filled once in the private constructor.
 */
public class MockHangup extends MessageSender implements ActionProvider {
    private static volatile MockHangup instance = null;
    private final List<MockAction> actions = new ArrayList<>();
    private ConferenceMember peerMember;

    /**
     * Double-checked locking on the class object; volatile on instance lets the unlocked first
     * check see a fully built object.
     */
    public static MockHangup getInstance() {
        if (instance == null) {
            synchronized (MockHangup.class) {
                if (instance == null) {
                    instance = new MockHangup();
                }
            }
        }
        return instance;
    }

    /**
     * Each action's name must match a case in onAction, or triggering it sends nothing.
     */
    private MockHangup() {
        MockAction action1 = new MockAction();
        action1.setHandler(this);
        action1.setAction("double_hangup_by_peer");
        actions.add(action1);

        MockAction action2 = new MockAction();
        action2.setHandler(this);
        action2.setAction("multi_hangup_by_peer");
        actions.add(action2);

        MockAction action3 = new MockAction();
        action3.setHandler(this);
        action3.setAction("multi_call_over");
        actions.add(action3);
    }

    /**
     * The leave answer is sent before the leave_notify, each as its own message.
     */
    public void respond(HangupCommand hangupCommand) {
        String leaveReply = buildLeaveReply(hangupCommand);
        sendMessage(leaveReply);

        String leaveNotify = buildLeaveNotify(hangupCommand);
        sendMessage(leaveNotify);
    }

    /**
     * Echoing hangupCommand.seq ties this answer to the request; plat android and keepalive 0 are
     * fixed values.
     */
    private String buildLeaveReply(HangupCommand hangupCommand) {
        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 A ").append(hangupCommand.seq).append("\r\n");
        response.append("method:leave").append("\r\n");
        response.append("code:200").append("\r\n");
        response.append("type:").append(hangupCommand.type).append("\r\n");
        response.append("id:").append(hangupCommand.id).append("\r\n");
        response.append("cid:").append(hangupCommand.cid).append("\r\n");
        response.append("reason:").append(hangupCommand.reason).append("\r\n");
        response.append("plat:android").append("\r\n");
        response.append("keepalive:0").append("\r\n");
        return response.toString();
    }

    /**
     * Being a notification, this takes a new sequence from NetworkManager instead of the request's
     * seq. uid is the local member and alive_num is fixed at 1.
     */
    private String buildLeaveNotify(HangupCommand hangupCommand) {
        ConferenceMember local = MemberInfoProvider.getInstance().getLocalMember();

        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 N ").append(NetworkManager.nextSequence()).append("\r\n");
        response.append("method:leave_notify").append("\r\n");
        response.append("uid:").append(local.imid).append("\r\n");
        response.append("s_basemsgid:").append(MsgIdGenerator.nextBaseMsgId()).append("\r\n");
        response.append("type:").append(hangupCommand.type).append("\r\n");
        response.append("id:").append(hangupCommand.id).append("\r\n");
        response.append("cid:").append(hangupCommand.cid).append("\r\n");
        response.append("alive_num:").append(1).append("\r\n");
        response.append("reason:").append(hangupCommand.reason).append("\r\n");
        response.append("plat:android").append("\r\n");
        response.append("keepalive:0").append("\r\n");
        return response.toString();
    }

    /**
     * Reports the call's main member as having left with reason 1, taking type, id and cid from
     * the current call.
     */
    private String buildPeerHangupNotify() {
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();
        ConferenceMember local = currentCall.getMainMember();

        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 N ").append(NetworkManager.nextSequence()).append("\r\n");
        response.append("method:leave_notify").append("\r\n");
        response.append("uid:").append(local.imid).append("\r\n");
        response.append("s_basemsgid:").append(MsgIdGenerator.nextBaseMsgId()).append("\r\n");
        response.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        response.append("id:").append(currentCall.getId()).append("\r\n");
        response.append("cid:").append(currentCall.getCid()).append("\r\n");
        response.append("alive_num:").append(1).append("\r\n");
        response.append("reason:").append(1).append("\r\n");
        response.append("plat:mac").append("\r\n");
        response.append("keepalive:0").append("\r\n");
        return response.toString();
    }

    /**
     * Same layout as buildPeerHangupNotify, but uid is the given member's imid, so peer must be
     * non-null.
     */
    private String buildMemberHangupNotify(ConferenceMember peer) {
        CallSession currentCall = CallHandler.getInstance().getCurrentCall();

        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 N ").append(NetworkManager.nextSequence()).append("\r\n");
        response.append("method:leave_notify").append("\r\n");
        response.append("uid:").append(peer.imid).append("\r\n");
        response.append("s_basemsgid:").append(MsgIdGenerator.nextBaseMsgId()).append("\r\n");
        response.append("type:").append(currentCall.getConfType().value()).append("\r\n");
        response.append("id:").append(currentCall.getId()).append("\r\n");
        response.append("cid:").append(currentCall.getCid()).append("\r\n");
        response.append("alive_num:").append(1).append("\r\n");
        response.append("reason:").append(1).append("\r\n");
        response.append("plat:mac").append("\r\n");
        response.append("keepalive:0").append("\r\n");
        return response.toString();
    }

    /**
     * Reports the conference as over, with alive_num 0 and type 0, and with id and cid taken from
     * a conference picked out of the interactor's set. An empty set throws.
     */
    private String buildConferenceOverNotify(ConferenceMember member) {
        HashSet<Conference> conferences = CallHandler.getInstance().getCallInteractor().getConferences();
        // Uses the last conference in iteration order
        Conference targetConf = null;
        // HashSet iteration order is unspecified, so when the set holds more than one conference
        // the chosen one is not predictable.
        for (Conference conf : conferences) {
            targetConf = conf;
        }
        if (targetConf == null) {
            throw new RuntimeException("conf is null");
        }
        StringBuilder response = new StringBuilder();
        response.append("multimedia 1.0 N ").append(NetworkManager.nextSequence()).append("\r\n");
        response.append("method:leave_notify").append("\r\n");
        response.append("uid:").append(member.imid).append("\r\n");
        response.append("s_basemsgid:").append(MsgIdGenerator.nextBaseMsgId()).append("\r\n");
        response.append("type:").append(0).append("\r\n");
        response.append("id:").append(targetConf.id).append("\r\n");
        response.append("cid:").append(targetConf.cid).append("\r\n");
        response.append("alive_num:").append(0).append("\r\n");
        response.append("reason:").append(1).append("\r\n");
        response.append("plat:mac").append("\r\n");
        response.append("keepalive:0").append("\r\n");
        return response.toString();
    }

    @Override
    public List<MockAction> getActions() {
        return actions;
    }

    /**
     * Unknown action names leave notify empty, and the isEmpty check then skips sending.
     */
    @Override
    public void onAction(MockAction mockAction) {
        String notify = "";
        switch (mockAction.getAction()) {
            case "double_hangup_by_peer":
                notify = buildPeerHangupNotify();
                break;
            case "multi_hangup_by_peer":
                notify = buildMemberHangupNotify(peerMember);
                break;
            case "multi_call_over":
                notify = buildConferenceOverNotify(peerMember);
                break;
            default:
                break;
        }
        if (!notify.isEmpty()) {
            sendMessage(notify);
        }
    }
}
