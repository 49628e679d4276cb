package com.baidu.hi.voice.interactor;

import android.text.TextUtils;

import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callprotocol.QueryIdAllocResponse;
import com.baidu.hi.voice.callrequest.ConferenceInfo;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.MeetingCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.callrequest.PhoneContact;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.IdAllocEntry;
import com.baidu.hi.voice.utils.ContactLookup;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceThreadManager;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * 电话管理类
 *
 */
public class CallInteractor implements SpeechSpilVoip.CallCallback{

    /**
     * 呼叫会话实体。
     */
    CallSession currentCall;

    /**
     * 联系人缓存。
     */
    final ContactLookup memberCache = MemberInfoProvider.getInstance();

    /**
     * Work message ids. Each kind is cancelled by id through removeWorkMessages once its result
     * arrives.
     */
    private static final int WORK_CID_REFRESH_INCALL_MEMBER = 38;

    private static final int WORK_CID_APPEND_GROUPJOIN = 40;

    private static final int WORK_QUERYIDALLOC_META = 48;

    private static final int WORK_FORCE_RELEASE = 51;

    /**
     * 通话中的会话列表刷新，
     */
    final ListenerList<AckListener> memberListeners = new ListenerList<>();

    /**
     * 通道创建结果返回后的动作，会根据不同的行为动态修改。
     */
    final ListenerList<ResponseHandler> pendingResultCallbacks = new ListenerList<>();

    /**
     * 联系人查询结果监听。
     */
    final ListenerList<ContactQueryCallback> callbackQueue = new ListenerList<>();

    /**
     * 号码分配查询结果监听。
     */
    final ListenerList<BgResultListener> bgTasks = new ListenerList<>();

    /**
     * The result handlers dereference this without a null check, so it must be set before any
     * response is delivered.
     */
    ConferenceListener listener;

    /***********************************************************************************************
     * 通道创建结果返回后的动作，会根据不同的行为动态修改。
     */
    public class CallRequestHandler extends ResponseHandler {

        private final PeerCallRequest request;

        CallRequestHandler(int seq, PeerCallRequest request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onResponse(ConferenceQuery r) {
            // A result with another seq belongs to a different request. It is logged and this
            // handler stays registered.
            if (!matchesSeq(r.seq)) {
                LogUtil.voipError("CallInteractor", r.seq + "---" + seq);
            }else {
                // Cancels every pending WORK_CID_APPEND_GROUPJOIN message, not only the one for
                // this request. The handler then unregisters itself after notifying.
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_APPEND_GROUPJOIN);
                listener.onOutgoingCall(r, request);
                pendingResultCallbacks.remove(this);
            }
        }
    }


    protected class GroupResultCallback extends ResponseHandler {

        private final ConferenceInfo request;

        GroupResultCallback(int seq, ConferenceInfo callInfo) {
            super(seq);
            this.request = callInfo;
        }

        @Override
        protected void onResponse(ConferenceQuery r) {
            if (!matchesSeq(r.seq)) {
                LogUtil.voipError("CallInteractor", r.seq + "---" + seq);
            }else {
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_APPEND_GROUPJOIN);
                listener.onHangupCall(r, request);
                pendingResultCallbacks.remove(this);
            }
        }
    }

    protected class MultiJoinRequest extends ResponseHandler {

        private final String sid;

        private final boolean isRing, isOrderConf;

        MultiJoinRequest(int seq, String sid, boolean isRing, boolean isOrderConf) {
            super(seq);
            this.isRing = isRing;
            this.sid = sid;
            this.isOrderConf = isOrderConf;
        }

        @Override
        public void onResponse(ConferenceQuery r) {
            if (!matchesSeq(r.seq)) {
                LogUtil.voipError("CallInteractor", r.seq + "---" + seq);
            }else {
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_APPEND_GROUPJOIN);
                listener.onCallRequest(r, sid, isRing, isOrderConf);
                pendingResultCallbacks.remove(this);
            }
        }
    }

    protected class OppositeJoinRequest extends ResponseHandler {

        private final long oppositeUid;

        OppositeJoinRequest(int seq, long cid) {
            super(seq);
            this.oppositeUid = cid;
        }

        @Override
        public void onResponse(ConferenceQuery r) {
            if (!matchesSeq(r.seq)) {
                LogUtil.voipError("CallInteractor", r.seq + "---" + seq);
            }else {
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_APPEND_GROUPJOIN);
                listener.onMemberTimeout(r, oppositeUid);
                pendingResultCallbacks.remove(this);
            }
        }
    }

    protected class BooleanResultCallback extends ResponseHandler {

        private final boolean flagValue;

        BooleanResultCallback(int seq, boolean flagValue) {
            super(seq);
            this.flagValue = flagValue;
        }

        @Override
        protected void onResponse(ConferenceQuery r) {
            if (!matchesSeq(r.seq)) {
                LogUtil.voipError("CallInteractor", r.seq + "---" + seq);
            }else {
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_APPEND_GROUPJOIN);
                listener.onCallFlag(r, flagValue);
                pendingResultCallbacks.remove(this);
            }
        }
    }

    public class EndpointProbeHandler extends ResponseHandler {
        private final GroupCallRequest endpoint;

        EndpointProbeHandler(int seq, GroupCallRequest endpoint) {
            super(seq);
            this.endpoint = endpoint;
        }

        @Override
        public void onResponse(ConferenceQuery r) {
            if (!matchesSeq(r.seq)) {
                LogUtil.voipError("CallInteractor", r.seq + "---" + seq);
            }else {
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_APPEND_GROUPJOIN);
                listener.onIncomingCall(r, endpoint);
                pendingResultCallbacks.remove(this);
            }
        }
    }

    public class EntityQueryCallback extends SeqRequest implements BgResultListener {

        private final GroupCallRequest endpoint;

        EntityQueryCallback(int seq, GroupCallRequest endpoint) {
            super(seq);
            this.endpoint = endpoint;
        }

        @Override
        public void onAck(QueryIdAllocResponse resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            bgTasks.remove(this);
            // Cancels every pending WORK_QUERYIDALLOC_META timeout, including ones posted for
            // other allocation queries.
            VoiceDaemon.getInstance().removeWorkMessages(WORK_QUERYIDALLOC_META);
            List<ConferenceMember> contacts = new ArrayList<>();
            for (PhoneContact p : endpoint.getContacts()) {
                ConferenceMember c = new ConferenceMember();
                IdAllocEntry entry = resp.getAllocation(p.getPhone());
                c.phoneNumber = p.getPhone();
                if (entry != null) {
                    c.imid = entry.getUid();
                    if (c.imid != 0) {
                        if (entry.getUserType() == 0) {
                            // 设置真实电话号码
                            if (p.isSelected() && !TextUtils.isEmpty(entry.getBoundPhone())) {
                                c.originalPhone = p.getPhone();
                                c.phoneNumber = entry.getBoundPhone();
                            }
                            contacts.add(c);
                        }
                        else {
                            // A phone that maps to an account of another user type joins by uid
                            // instead. Its uid is appended to the request's member list, so this
                            // loop must run before the member loop below, which resolves those
                            // uids.
                            endpoint.getMembers().add(c.imid);
                        }
                        continue;
                    }
                }
                // Any phone with no allocation entry or a zero uid ends the whole callback here:
                // no conference is created, the member loop below is skipped and no listener is
                // told.
                return;
            }

            List<Long> remains = new ArrayList<>();
            for (Long u : endpoint.getMembers()) {
                Contact2 con = FriendCache.getInstance().getFriend(u);
                if (con != null) {
                    ConferenceMember c = new ConferenceMember();
                    c.imid = con.imId;
                    c.baiduId = con.baiduId;
                    contacts.add(c);
                } else {
                    remains.add(u);
                }
            }

            // Uids missing from FriendCache are queried from the server. The call is created later
            // by EndpointMemberQueryHandler rather than here.
            if (!remains.isEmpty()) {
                final int seq = queryContacts(remains);
                ContactQueryCallback cb = new EndpointMemberQueryHandler(seq, endpoint, contacts);
                callbackQueue.add(cb);
                // After 3000 ms this clears every pending contact query, not just this one, and
                // reports cb through onSdkError.
                VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbackQueue.clear();
                        listener.onSdkError(cb);
                    }
                }, 3000L);
                return;
            }
            createMulti(endpoint, contacts);
        }
    }

    public class CallEndListener extends SeqRequest implements AckListener {

        private final long cid;

        CallEndListener(int seq, long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(ConferenceState3 resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            else {
                memberListeners.remove(this);
                // Cancels all pending WORK_CID_REFRESH_INCALL_MEMBER messages, not only this
                // request's.
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_REFRESH_INCALL_MEMBER);
                // The listener hears only muted results. Other results still unregister this
                // callback and cancel the refresh timeout.
                if (resp.isMuted()) {
                    listener.onMemberUpdate(cid, resp);
                }
            }
        }
    }

    public class RefreshMemberCallback extends SeqRequest implements AckListener {

        RefreshMemberCallback(int seq) {
            super(seq);
        }

        /**
         * synchronized locks this callback object, not the interactor, so it only serializes
         * repeated results delivered to the same callback.
         */
        @Override
        public synchronized void onMemberResult(ConferenceState3 resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            else {
                memberListeners.remove(this);
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_REFRESH_INCALL_MEMBER);

                if (resp.isMuted()) {
                    currentCall.setCreateTime(resp.getTimestamp());
                    List<ConferenceMember> members = resp.getMembers();
                    LogUtil.voip("CallInteractor", "RefreshInCallMemberGetMemberCallback member size: " + (members != null ? members.size() : 0));
                    if (members != null && members.size() > 0) {

                        List<ConferenceMember> members1 = new ArrayList<>();
                        for (ConferenceMember member : resp.getMembers()) {
                            // Status 100 is rewritten to 10001 in place before members are matched
                            // against the local member.
                            if (member.getCallStatus() == 100) {
                                member.setCallStatus(10001);
                            }
                            members1.add(member);
                        }
                        final ConferenceMember local = memberCache.getLocalMember();
                        final ConferenceMember remote = currentCall.takeMatchingMember(local, members1);
                        currentCall.setRemoteMember(resp.getInviter());
                        if (currentCall.getConfType() == CallSession.ConfType.multi){
                            if (currentCall.getState() == CallSession.CallState.active) {
                                listener.onSpeakerOn();
                                listener.onMuteChanged(false, remote.getMute());
                            }
                        }
                    }
                }
                else {
                    // Any result that is not muted ends the call. Only session types 54, 63, 64,
                    // 65 and 68 record a disconnect reason, and other types leave it unchanged.
                    // Only 54 also clears the in-call topics.
                    currentCall.setState(CallSession.CallState.disconnected);
                    if(resp.getSessionType() == 54) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_CONF_RELEASE");
                        currentCall.setDisconnectReason(54);
                        clearInCallTopics();
                    } else if(resp.getSessionType() == 63) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_SERVER_TIMEOUT");
                        currentCall.setDisconnectReason(63);
                    } else if(resp.getSessionType() == 64) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_VOICE_SERVER_ERROR");
                        currentCall.setDisconnectReason(64);
                    } else if(resp.getSessionType() == 65) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_SERVER_ERROR");
                        currentCall.setDisconnectReason(65);
                    } else if(resp.getSessionType() == 68) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_ERROR_UNKNOWN");
                        currentCall.setDisconnectReason(68);
                    }
                    listener.onMicClosed();
                    // The forced release reads currentCall when it runs 2000 ms later, not when it
                    // is posted.
                    VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(WORK_FORCE_RELEASE) {
                        @Override
                        public void run() {
                            release(currentCall.getSessionIndex());
                        }
                    }, 2000L);
                }
            }
        }
    }

    /**
     * 加入会话后获取成员列表的回调。
     */
    public class JoinMemberCallback extends SeqRequest implements AckListener {

        JoinMemberCallback(int seq) {
            super(seq);
        }

        /**
         * The lock is on this callback instance, so other callbacks touching currentCall are not
         * excluded.
         */
        @Override
        public synchronized void onMemberResult(ConferenceState3 resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            else {

                memberListeners.remove(this);
                VoiceDaemon.getInstance().removeWorkMessages(WORK_CID_REFRESH_INCALL_MEMBER);
                if (resp.isMuted()) {
                    currentCall.setCreateTime(resp.getTimestamp());
                    List<ConferenceMember> members = resp.getMembers();
                    LogUtil.voip("CallInteractor", "JoinResponseGetMemberCallback member size: " + (members != null ? members.size() : 0));
                    if (members != null && members.size() > 0) {

                        final ConferenceMember local = memberCache.getLocalMember();
                        final ConferenceMember remote = currentCall.takeMatchingMember(local, members);
                        currentCall.setRemoteMember(resp.getInviter());

                        if (currentCall.getConfType() == CallSession.ConfType.multi) {
                            // When a multi conference has exactly one other member, the call is
                            // marked outgoing-pending, and the mic is closed if the call is
                            // already active.
                            if (currentCall.countOtherMembers() == 1) {
                                currentCall.setOutgoingPending(true);
                                if (currentCall.getState() == CallSession.CallState.active) {
                                    listener.onMicClosed();
                                }
                            }
                        }
                        if (currentCall.getConfType() == CallSession.ConfType.multi) {

                            if (currentCall.getState() == CallSession.CallState.active) {
                                listener.onSpeakerOn();
                                listener.onMuteChanged(false, remote.getMute());
                            }
                        }
                    }
                }
                else {
                    // Same disconnect handling as the refresh callback: the reason is recorded for
                    // the listed session types only, then the mic is closed and a release follows
                    // after 2000 ms.
                    currentCall.setState(CallSession.CallState.disconnected);
                    if(resp.getSessionType() == 54) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_CONF_RELEASE");
                        currentCall.setDisconnectReason(54);
                        clearInCallTopics();
                    } else if(resp.getSessionType() == 63) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_SERVER_TIMEOUT");
                        currentCall.setDisconnectReason(63);
                    } else if(resp.getSessionType() == 64) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_VOICE_SERVER_ERROR");
                        currentCall.setDisconnectReason(64);
                    } else if(resp.getSessionType() == 65) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_SERVER_ERROR");
                        currentCall.setDisconnectReason(65);
                    } else if(resp.getSessionType() == 68) {
                        LogUtil.voip("CallInteractor", "State.Disconnected: RESPONSE_ERROR_UNKNOWN");
                        currentCall.setDisconnectReason(68);
                    }
                    listener.onMicClosed();
                    VoiceDaemon.getInstance().postTaskDelayed(new VoiceThreadManager.MessageTask(WORK_FORCE_RELEASE) {
                        @Override
                        public void run() {
                            release(currentCall.getSessionIndex());
                        }
                    }, 2000L);
                }
            }
        }
    }

    public class BatchQueryCallback2 extends SeqRequest implements BgResultListener {

        private final MeetingCallRequest callRequest;

        BatchQueryCallback2(int seq, MeetingCallRequest req) {
            super(seq);
            callRequest = req;
        }

        @Override
        public void onAck(QueryIdAllocResponse resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            bgTasks.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(WORK_QUERYIDALLOC_META);
            List<ConferenceMember> contacts = new ArrayList<>();
            for (PhoneContact p : callRequest.getContacts()) {
                ConferenceMember c = new ConferenceMember();
                c.phoneNumber = p.getPhone();
                IdAllocEntry entry = resp.getAllocation(p.getPhone());
                if (entry != null) {
                    c.imid = entry.getUid();
                    if (c.imid != 0) {
                        if (entry.getUserType() == 0) {
                            // 设置真实电话号码
                            if (p.isSelected() && !TextUtils.isEmpty(entry.getBoundPhone())) {
                                c.originalPhone = p.getPhone();
                                c.phoneNumber = entry.getBoundPhone();
                            }
                            contacts.add(c);
                        }
                        else {
                            // This uid is resolved in the member loop below, so that loop must
                            // stay after this one.
                            callRequest.getMembers().add(c.imid);
                        }
                        continue;
                    }
                }
                // Same rule as the endpoint path: one phone without a usable uid abandons the
                // whole add and nothing is reported.
                return;
            }

            List<Long> remains = new ArrayList<>();
            for (Long u : callRequest.getMembers()) {
                // Members here come from memberCache rather than FriendCache. Only the misses go
                // to the server.
                ConferenceMember con = memberCache.findMember(u);
                if (con != null) {
                    contacts.add(con);
                } else {
                    remains.add(u);
                }
            }

            if (!remains.isEmpty()) {
                // 向服务器查询缓存中没有的用户数据
                final int seq = queryContacts(remains);
                ContactQueryCallback cb = new ContactMembersHandler(seq, callRequest, contacts);
                callbackQueue.add(cb);
                // The timeout clears the whole contact query queue after 3000 ms, including
                // queries made by other requests.
                VoiceDaemon.getInstance().postWorkDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbackQueue.clear();
                        listener.onSdkError(cb);
                    }
                }, 3000L);
                return;
            }
            addMembers(callRequest.getTid(), contacts, callRequest.isVoiceOnly(), callRequest.isForceCall());
        }
    }

    public class SingleQueryCallback extends SeqRequest implements BgResultListener {

        private final PhoneContact contact;

        SingleQueryCallback(int seq, PhoneContact contact) {
            super(seq);
            this.contact = contact;
        }

        @Override
        public void onAck(QueryIdAllocResponse resp) {
            if (!matchesSeq(resp.seq)) {
                LogUtil.voipError("CallInteractor", resp.seq + "---" + seq);
                return;
            }
            bgTasks.remove(this);
            VoiceDaemon.getInstance().removeWorkMessages(WORK_QUERYIDALLOC_META);
            IdAllocEntry entry = resp.getAllocation(contact.getPhone());
            // Unlike the batch paths, only a missing entry stops this one. A zero uid still goes
            // on to createDoubleConf.
            if (entry == null) {
                LogUtil.voipError("CallInteractor", "QueryIdAllocCreateStrange:uid is empty. number-->" + contact);
                return;
            }
            LogUtil.voip("CallInteractor", "onQueryAllocIdFinished: " + entry.toString());
            ConferenceMember member = new ConferenceMember();
            member.imid = entry.getUid();
            // For other user types phoneNumber is left unset and the member is identified by imid
            // and nickname only.
            if (entry.getUserType() == 0) {
                // 设置真实号码
                if (contact.isSelected() && !TextUtils.isEmpty(entry.getBoundPhone())) {
                    member.originalPhone = contact.getPhone();
                    member.phoneNumber = entry.getBoundPhone();
                } else {
                    member.phoneNumber = contact.getPhone();
                }
            }
            member.nickname = entry.getName();

            createDoubleConf(member);
        }
    }

    private interface BatchQueryCallback {
        void onEvent(ConferenceListResponse r);
    }

    private interface ContactQueryCallback {
        void onContactQuery(ContactListResponse co);
    }

    private interface BgResultListener {
        void onAck(QueryIdAllocResponse r);
    }

    private interface AckListener {
        void onMemberResult(ConferenceState3 r);
    }

    /**
     * Base for requests answered asynchronously. A response is accepted only when its seq equals
     * the one the request was sent with.
     */
    private class SeqRequest {
        final int seq;

        SeqRequest(int seq) {
            this.seq = seq;
        }

        boolean matchesSeq(int seq) {
            return this.seq == seq;
        }
    }

    /**
     * A callback for conference query results. It is kept in pendingResultCallbacks until a
     * response with its seq arrives.
     */
    private abstract class ResponseHandler extends SeqRequest {

        ResponseHandler(int seq) {
            super(seq);
        }

        protected abstract void onResponse(ConferenceQuery r);
    }

    /**
     * SOURCE retention drops this annotation at compile time, so it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface NetworkProbeType {}

}
