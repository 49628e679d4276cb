/*
 * Builds voice and conference call commands, sends them through NetworkManager or, when
 * VoipTimeouts.getConnected() returns true, hands most of them to mock responder singletons, and
 * turns the matching responses and server notifications into result objects for a CallInteractor.
 * Commands whose replies need request data are kept in pendingCommands under their seq and removed
 * when the reply is handled. onResponse picks a build method by response class. Those methods map
 * status codes to flags and mode numbers and drop a notification that repeats the last baseMsgId.
 * Results reach callInteractor directly or through VoiceDaemon, and are not delivered while no
 * interactor is set.
 */
package com.baidu.hi.voice.callprotocol;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.callrequest.PhoneContact;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.RegisterInfo;
import com.baidu.hi.voice.interactor.CallInteractor;
import com.baidu.hi.voice.mock.AcceptAddedMemberMock;
import com.baidu.hi.voice.mock.CancelCallMock;
import com.baidu.hi.voice.mock.MockConferenceCreate;
import com.baidu.hi.voice.mock.MockGetMember;
import com.baidu.hi.voice.mock.MockHangup;
import com.baidu.hi.voice.mock.MockJoin;
import com.baidu.hi.voice.mock.MockPstnCreate;
import com.baidu.hi.voice.mock.MockQuery;
import com.baidu.hi.voice.mock.MockReject;
import com.baidu.hi.voice.utils.ContactLookup;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * As a CommandListener, getCommandNames lists the actions it subscribes to and onResponse receives
 * their replies. The public send methods, plus the paging step inside onResponse, are the only
 * places that add to pendingCommands.
 */
public class CallProtocolChannel implements CommandListener {
    private static final String TAG = "CallProtocolChannel";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built object.
     */
    private static volatile CallProtocolChannel instance = null;
    /**
     * Receives every built result; package-visible and nullable. While it is null, onResponse
     * still builds results and updates the dedupe and timing fields, but delivers nothing.
     */
    @Nullable
    CallInteractor callInteractor;
    /**
     * 暂存等待响应的发送指令
     */
    private final SparseArray<BaseCommand3> pendingCommands = new SparseArray<>();
    /**
     * Source of the local member. The notify builders compare a uid or from field with
     * getLocalMember().imid to decide whether the event came from this account.
     */
    private final ContactLookup accountManager;
    /**
     * Each of the five last*BaseMsgId fields holds the baseMsgId of the last notification of one
     * kind. A notification whose id equals it yields a null result and is not delivered. Only an
     * immediate repeat is caught: for ids 7, 8, 7 the second 7 is processed again. The fields
     * start at 0, so a first notification carrying baseMsgId 0 is also dropped.
     */
    private long lastMemberBaseMsgId;
    private long lastCreateBaseMsgId;
    private long lastCancelBaseMsgId;
    private long lastEndBaseMsgId;
    private long lastConferenceBaseMsgId;
    /**
     * Holds the SystemClock.uptimeMillis value of the last create notification, pushed forward by
     * each cancel notification. It is the time handed to VoiceDaemon.postWorkAtTime so that a
     * cancel runs after the create it follows.
     */
    private long notifyTime;

    /**
     * Private so that instances come only from getInstance. The contact lookup is bound once here
     * and, being final, is never replaced.
     */
    private CallProtocolChannel() {
        accountManager = MemberInfoProvider.getInstance();
    }

    /**
     * Lazily creates the single instance. The outer null check skips locking once the instance
     * exists, and the inner one stops two threads that both saw null from creating two instances.
     */
    public static CallProtocolChannel getInstance() {
        if (instance == null) {
            synchronized (CallProtocolChannel.class) {
                if (instance == null) {
                    instance = new CallProtocolChannel();
                }
            }
        }

        return instance;
    }

    /**
     * Copies every field of the RegisterInfo into a RegisterRequest and sends it over the network
     * on every call. Unlike the call commands it has no mock path and is not kept in
     * pendingCommands, so the returned command is the caller's only handle on it.
     */
    public BaseCommand3 reportNetworkStatus(RegisterInfo info) {
        String action = info.getAction();
        String ip = info.getIp();
        String netType = info.getNetType();
        String status = info.getStatus();
        String sdkVersion = info.getSdkVersion();
        String voipVersion = info.getVersion();
        int enablePstn = info.getEnableTransPstn();
        String pstnStatus = info.getPstn();
        RegisterRequest req = new RegisterRequest(action, ip, netType, status, sdkVersion, voipVersion, enablePstn, pstnStatus);
        NetworkManager.getInstance().send(req);
        return req;
    }

    /**
     * Always goes to the network. The command is stored so that onResponse can tell its
     * ContactQueryResponse apart; a contact response whose seq is not pending here is ignored by
     * this channel.
     */
    public BaseCommand3 queryContacts(List<Long> contactIds) {
        LogUtil.voip(TAG, "contactQuery: " + contactIds);
        ContactQueryCommand contactQuery = new ContactQueryCommand(contactIds, true);
        pendingCommands.put(contactQuery.seq, contactQuery);
        NetworkManager.getInstance().send(contactQuery);
        // Records level 8 for this seq in ContactLogic's shared map. onResponse removes the entry
        // and copies it into the ContactListResponse, falling back to -1 when the entry is gone.
        ContactLogic.getInstance().seqLevel.put(contactQuery.seq, 8);
        return contactQuery;
    }

    /**
     * Two-party create. The callee goes into the CreateCommand, and buildDoubleCreateEvent later
     * reads its peer back from pendingCommands and writes the server-assigned uid into it.
     */
    public BaseCommand3 createDoubleConference(int userBoxId, int userBoxFlag, int userBoxCallType,
                                               int sessionType, long sessionId,
                                               String sourceId, ConferenceMember callee,
                                               int multimediaState) {
        LogUtil.voip(TAG, "createDoubleConference->type: " + sessionType + " id: " + sessionId + " callee: " + callee.getUid());
        BaseCommand3 command = new CreateCommand(userBoxId, userBoxFlag, userBoxCallType, sessionType, sessionId, sourceId,
                callee, multimediaState);
        // Stored before dispatch so the entry exists whichever path produces the reply, including
        // the mock responder called right below.
        pendingCommands.put(command.seq, command);
        // When getConnected() returns false the command goes to NetworkManager; when true,
        // MockConferenceCreate answers it, and its reply consumes the same pendingCommands entry.
        // Most send methods below use this same switch, each with its own mock class.
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        } else {
            MockConferenceCreate.getInstance().respond((CreateCommand) command);
        }
        return command;
    }

    /**
     * Multi-party create with a member list and a priority. buildDoubleCreateEvent copies
     * command.members into the result when the reply has confType 0.
     */
    public BaseCommand3 createMultiConference(int userBoxId, int userBoxFlag, int userBoxCallType,
                                              int sessionType, long sessionId,
                                              String sourceId, List<ConferenceMember> members,
                                              int multimediaState, int priority) {
        LogUtil.voip(TAG, "createMultiConference->type: " + sessionType + " id: " + sessionId + " confName: " + sourceId);
        BaseCommand3 command = new CreateCommand(userBoxId, userBoxFlag, userBoxCallType, sessionType, sessionId, sourceId,
                members, multimediaState, priority);
        pendingCommands.put(command.seq, command);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        } else {
            MockConferenceCreate.getInstance().respond((CreateCommand) command);
        }
        return command;
    }

    /**
     * PSTN variant of the two-party create that also carries a token. Its mock path uses
     * MockPstnCreate rather than MockConferenceCreate, while the reply still goes through
     * buildDoubleCreateEvent.
     */
    public BaseCommand3 createDoublePstn(int userBoxId, int userBoxFlag, int userBoxCallType,
                                         int sessionType, long sessionId,
                                         String sourceId, ConferenceMember callee,
                                         int multimediaState, int priority, String token) {
        LogUtil.voip(TAG, "createDoublePstn->type: " + sessionType + " id: " + sessionId + " callee: " + callee.getUid());
        BaseCommand3 command = new CreateCommand(userBoxId, userBoxFlag, userBoxCallType, sessionType, sessionId, sourceId,
                callee, multimediaState, token);
        pendingCommands.put(command.seq, command);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        } else {
            MockPstnCreate.getInstance().respond((CreateCommand) command);
        }
        return command;
    }

    /**
     * Not stored in pendingCommands: buildCancelResponse fills its result from the CancelResponse
     * alone. The returned command lets the caller keep its seq.
     */
    public BaseCommand3 cancelCall(int sessionType, long sessionId, long cid, String sourceId, int reason) {
        LogUtil.voip(TAG, "cancel->type: " + sessionType + " id: " + sessionId + " cid: " + cid + " reason: " + reason);
        BaseCommand3 command = new CancelCommand(sessionType, sessionId, cid, sourceId, reason);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        } else {
            CancelCallMock.getInstance().onCreateRequest((CancelCommand) command);
        }
        return command;
    }

    /**
     * Like cancelCall, the reject is not stored. Its RejectResponse becomes a ConferenceFlags
     * carrying only a success flag.
     */
    public BaseCommand3 rejectCall(int sessionType, long sessionId, long cid, int reason, String sourceId) {
        LogUtil.voip(TAG, "reject->type: " + sessionType + " id: " + sessionId + " cid: " + cid + " reason: " + reason + " sid" + sourceId);
        BaseCommand3 command = new RejectMessage(sessionType, sessionId, cid, reason, sourceId);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        } else {
            MockReject.getInstance().respond((RejectMessage) command);
        }
        return command;
    }

    /**
     * Returns nothing, so callers cannot track the seq. The isDouble flag is passed through to
     * HangupCommand unchanged.
     */
    public void hangupCall(int sessionType, long sessionId, long cid, String sourceId, int reason, boolean isDouble) {
        LogUtil.voip(TAG, "hangup->type: " + sessionType + " id: " + sessionId + " cid: " + cid + " sid:" + sourceId + " reason: " + reason);
        BaseCommand3 command = new HangupCommand(sessionType, sessionId, cid, sourceId, reason, isDouble);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        } else {
            MockHangup.getInstance().respond((HangupCommand) command);
        }
    }

    /**
     * Sends a JoinCommand built from the session. The reply is handled by buildHangupResult, and
     * its result goes to onJoinResponse.
     */
    public void acceptCall(int userBoxId, int callType, int fromQrCode, int sessionType, CallSession session, boolean pushNotify) {
        LogUtil.voip(TAG, "accept->type: " + sessionType + " id: " + session.getId() + " cid: " + session.getCid() + " keepalive: " + pushNotify);
        BaseCommand3 command = new JoinCommand(userBoxId, callType, fromQrCode, sessionType, session, pushNotify);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        } else {
            MockJoin.getInstance().respond((JoinCommand) command);
        }
    }

    /**
     * The AddMemberResponse handler reads this request's members back from pendingCommands. On the
     * network path the request is therefore stored before it is sent; the mock path passes it to
     * AcceptAddedMemberMock without storing it.
     */
    public void addMembers(int sessionType, long sessionId, long cid, String sourceId, List<ConferenceMember> members, boolean isPstn) {
        LogUtil.voip(TAG, "addMembers->type: " + sessionType + " id: " + sessionId + " cid: " + cid);
        AddMemberRequest addReq = new AddMemberRequest(sessionType, sessionId, cid, sourceId, members, isPstn);
        if (!VoipTimeouts.getConnected()) {
            pendingCommands.put(addReq.seq, addReq);
            NetworkManager.getInstance().send(addReq);
        } else {
            AcceptAddedMemberMock.getInstance().onAcceptRequest(addReq);
        }
    }

    /**
     * Returns the request's seq. buildUserConfResult copies the reply's seq into the
     * ConferenceListResponse, so the caller can pair the two.
     */
    public int queryConferences(List<Conference> confMatch) {
        QueryConfStateRequest req = new QueryConfStateRequest(confMatch);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(req);
        } else {
            MockQuery.getInstance().onConfStatusQuery(req);
        }
        return req.seq;
    }

    /**
     * Returns the seq so the caller can match a later result to this query.
     */
    public int queryUserConference() {
        LogUtil.voip(TAG, "queryUsrConf");
        UserConfQuery req = new UserConfQuery();
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(req);
        } else {
            MockQuery.getInstance().onUserConfQuery(req);
        }
        return req.seq;
    }

    /**
     * Sends a GetMemberCommand carrying the caller's last known version, state and timestamp. The
     * network path stores it so buildTimestampResult can compare the stored timestamp with the one
     * in the reply. The returned seq matches ConferenceState3.seq.
     */
    public int updateConference(int sessionType, long sessionId, long cid, String sourceId,
                                int version, int state, long timestamp) {
        GetMemberCommand req = new GetMemberCommand(sessionType, sessionId, cid, sourceId,
                version, state, timestamp);
        if (!VoipTimeouts.getConnected()) {
            pendingCommands.put(req.seq, req);
            NetworkManager.getInstance().send(req);
        } else {
            MockGetMember.getInstance().respond(req);
        }
        return req.seq;
    }

    /**
     * Builds a TransferMessage but sends it only when getConnected() returns false. When it
     * returns true, nothing is sent and no mock answers.
     */
    public void transferCall(long boxId, long boxCallType, long callerBoxId, String sourceId) {
        LogUtil.voip(TAG, "transfer->boxid: " + boxId + " tid: " + callerBoxId + " cid: " + boxCallType);
        BaseCommand3 command = new TransferMessage(boxId, boxCallType, callerBoxId, sourceId);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        }
    }

    /**
     * Always sent over the network. The stored StatusMessage is how buildAbilityResult gets the
     * ability value for the matching SignalAckResponse.
     */
    public void sendAbilityQuery(long from, String token, int status, int ability) {
        BaseCommand3 command = new StatusMessage(from, token, status, ability);
        pendingCommands.put(command.seq, command);
        NetworkManager.getInstance().send(command);
    }

    /**
     * Starts a paged call-status query. The MemberListHolder travels inside the command and is
     * reused for every follow-up page, so entries from all pages collect in one holder.
     */
    public void sendCallStatusQuery(long uid, long time, int callType, int offset, MemberListHolder holder) {
        BaseCommand3 command = new CallStatusQueryCommand(uid, time, callType, offset, holder);
        pendingCommands.put(command.seq, command);
        if (!VoipTimeouts.getConnected()) {
            NetworkManager.getInstance().send(command);
        } else {
            MockQuery.getInstance().onConfListQuery((CallStatusQueryCommand) command);
        }
    }

    /**
     * Always sent over the network and not stored. The returned seq is copied into
     * QueryIdAllocResponse.seq, which is how the caller matches the phone map.
     */
    public int sendCallRequest(int called, long boxId, List<PhoneContact> phoneList) {
        BaseCommand3 command = new IdAllocCommand(called, boxId, phoneList);
        NetworkManager.getInstance().send(command);
        return command.seq;
    }

    /**
     * Nothing is stored and nothing is returned.
     */
    public void sendMemberAction(int sessionType, long sessionId, long cid, String token, String action, List<ConferenceMember> members) {
        BaseCommand3 command = new MemberActionCommand(sessionType, sessionId, cid, token, action, members);
        NetworkManager.getInstance().send(command);
    }

    /**
     * Replaces the interactor used for every later delivery. Runnables already posted to
     * VoiceDaemon read this field when they run, so they reach whichever interactor is set at that
     * moment.
     */
    public void setCallInteractor(CallInteractor callInteractor) {
        this.callInteractor = callInteractor;
    }

    /**
     * Lists the 25 command keys this listener registers for, one or two per command class (request
     * and notify). The list is sized to exactly that count.
     */
    @Override
    public List<String> getCommandNames() {
        List<String> list = new ArrayList<String>(25);
        list.add(ContactQueryCommand.getCommandKey());

        list.add(CreateCommand.createAction());
        list.add(CreateCommand.createNotifyAction());

        list.add(CancelCommand.cancelAction());
        list.add(CancelCommand.cancelNotifyAction());

        list.add(AddMemberRequest.getAddMemberCommand());
        list.add(AddMemberRequest.getAddMemberNotifyCommand());

        list.add(JoinCommand.joinAction());
        list.add(JoinCommand.joinNotifyAction());

        list.add(HangupCommand.hangupAction());
        list.add(HangupCommand.hangupNotifyAction());

        list.add(RejectMessage.getAction());
        list.add(RejectMessage.getNotifyAction());

        list.add(QueryConfStateRequest.getQueryConfStateCommand());

        list.add(GetMemberCommand.getMemberAction());

        list.add(TransferMessage.getAction());

        list.add(StatusMessage.getAction());
        list.add(StatusMessage.getNotifyAction());

        list.add(CallStatusQueryCommand.callStatusQueryAction());

        list.add(UserConfQuery.userConfQueryAction());

        list.add(IdAllocCommand.idAllocAction());

        list.add(MemberActionCommand.memberAction());
        list.add(MemberActionCommand.memberNotifyAction());

        list.add(RegisterRequest.getRegisterCommand());
        list.add(RegisterRequest.getRegisterNotifyCommand());
        return list;
    }

    /**
     * Nothing to do when a command leaves; all bookkeeping happens before sending and in
     * onResponse.
     */
    @Override
    public void onCommandSent(BaseCommand3 command) {

    }

    /**
     * Dispatches by response class. A ContactQueryResponse is checked first. Every other response
     * is handled only when its type is "multimedia", and then the first matching branch wins, so
     * the order of the instanceof tests decides which builder runs.
     */
    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        LogUtil.d(TAG, response.getClass().getSimpleName());
        LogUtil.d(TAG, response.toString());
        if (response instanceof ContactQueryResponse) {
            ContactQueryResponse resp = (ContactQueryResponse) response;
            // SparseArray.get returns null for a seq this channel did not store, and the response
            // is then skipped, leaving ContactLogic's seqLevel entry in place.
            ContactQueryCommand contactQuery = (ContactQueryCommand) pendingCommands.get(resp.seq);
            if (contactQuery != null) {
                pendingCommands.remove(resp.seq);
                // Default level when ContactLogic has no entry for this seq.
                int level = -1;
                if (ContactLogic.getInstance().seqLevel.containsKey(response.seq)) {
                    level = ContactLogic.getInstance().seqLevel.remove(response.seq);
                }
                LogUtil.voip(TAG, "ContactQueryResponse");
                ContactListResponse result = new ContactListResponse();
                result.seq = resp.seq;
                // Only a 200 reply carries contacts and the level; any other code yields an
                // inactive result with neither.
                if (response.code == 200) {
                    result.setActive(true);
                    result.setContacts(resp.contacts);
                    result.setLevel(level);
                } else {
                    result.setActive(false);
                }
                if (callInteractor != null) {
                    callInteractor.onContactQueryFinished(result);
                }
            }
        } else if (response.type.equals("multimedia")) {
            if (response instanceof CreateResponse) {
                // A null result comes from a confType other than 0 or 1, or from a two-party 467
                // reply without members. Such replies are not delivered, although their pending
                // entry has already been removed.
                final ConferenceUpdate result = buildDoubleCreateEvent((CreateResponse) response);
                if (callInteractor != null && result != null) {
                    callInteractor.onCreateConferenceResponse(result);
                }
            } else if (response instanceof ConferenceCreateNotify) {
                ConferenceDetail detail = buildCreateConferenceNotify((ConferenceCreateNotify) response);
                if (detail != null) {
                    // Records, in uptime milliseconds, when this create notify was seen; the
                    // cancel branch schedules relative to it. Only notifications that pass the
                    // baseMsgId check reset it.
                    notifyTime = SystemClock.uptimeMillis();
                    LogUtil.voip(TAG, "createNotify atTime: " + notifyTime);
                    if (callInteractor != null) {
                        callInteractor.queryOfflineConfList(detail);
                    }
                }
            } else if (response instanceof CancelResponse) {
                SessionHolder result = buildCancelResponse((CancelResponse) response);
                if (callInteractor != null) {
                    callInteractor.onCancelResponse(result);
                }
            } else if (response instanceof ConferenceRejectResponse) {
                final ConferenceEvent result = buildCancelNotify((ConferenceRejectResponse) response);
                if (result != null) {
                    // 取消通知至少晚于上一次创建通知一秒处理
                    notifyTime += 1000;
                    long currentTime = SystemClock.uptimeMillis();
                    // Worked example: a create notify at 5000 ms sets notifyTime to 5000. A cancel
                    // at 5300 makes it 6000, which is still ahead, so the cancel runs at 6000. A
                    // cancel arriving at 7200 first makes it 6000, then 8200 here. Back-to-back
                    // cancels each add another 1000.
                    if (notifyTime <= currentTime) {
                        notifyTime = currentTime + 1000;
                    }
                    LogUtil.voip(TAG, "cancelNotify atTime: " + notifyTime);
                    if (callInteractor != null) {
                        // postWorkAtTime is given the absolute notifyTime rather than a delay. The
                        // runnable captures result but reads callInteractor again when it runs.
                        VoiceDaemon.getInstance().postWorkAtTime(new Runnable() {
                            @Override
                            public void run() {
                                callInteractor.onCancelNotify(result);
                            }
                        }, notifyTime);
                    }
                }
            } else if (response instanceof AddMemberResponse) {
                // Delivered directly from onResponse, unlike the add-member notify that follows,
                // which is posted to VoiceDaemon.
                final ConferenceState2 result = buildAddMemberResult((AddMemberResponse) response);
                if (callInteractor != null) {
                    callInteractor.onAddMemberResponse(result);
                }
            } else if (response instanceof AddMemberNotify) {
                final ConferenceState result = buildConferenceNotify((AddMemberNotify) response);
                if (result != null && callInteractor != null) {
                    // Posted rather than called inline. The result is built, and the dedupe field
                    // updated, before posting.
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onAddMemberNotify(result);
                        }
                    });
                }
            } else if (response instanceof JoinResponse) {
                // A JoinResponse is turned into a ConferenceRelay by buildHangupResult and
                // delivered through onJoinResponse.
                final ConferenceRelay result = buildHangupResult((JoinResponse) response);
                if (result != null && callInteractor != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onJoinResponse(result);
                        }
                    });
                }
            } else if (response instanceof JoinNotify) {
                // JoinNotify goes through the lastMemberBaseMsgId check, so a repeated notify
                // gives null and nothing is posted.
                final ConferenceSession result = buildMemberNotify((JoinNotify) response);
                if (result != null && callInteractor != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onJoinNotify(result);
                        }
                    });
                }
            } else if (response.command.equals("leave")) {
                // Matched by command name rather than by class, then cast to LeaveResponse.
                // Because it sits after the earlier class checks, a response of any of those
                // classes never reaches it.
                ConferenceFlags2 result = buildLeaveResult((LeaveResponse) response);
                if (callInteractor != null) {
                    callInteractor.onLeaveResponse(result);
                }
            } else if (response instanceof ConnectNotify) {
                // A ConnectNotify becomes a ConferenceCallInfo delivered through onLeaveNotify. It
                // has no baseMsgId check, so repeats are delivered each time.
                final ConferenceCallInfo result = buildJoinNotify((ConnectNotify) response);
                if (result != null && callInteractor != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onLeaveNotify(result);
                        }
                    });
                }
            } else if (response instanceof RejectResponse) {
                // Success is the only information delivered for a reject reply.
                ConferenceFlags result = buildEndResult((RejectResponse) response);
                if (callInteractor != null) {
                    callInteractor.onRejectResponse(result);
                }
            } else if (response instanceof CallEndNotify) {
                // CallEndNotify is deduplicated on lastEndBaseMsgId and delivered as a
                // RejectNotify through onRejectNotify.
                final RejectNotify result = buildCallEndNotify((CallEndNotify) response);
                if (result != null && callInteractor != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onRejectNotify(result);
                        }
                    });
                }
            } else if (response instanceof QueryConfStateResponse) {
                // buildUserConfResult never returns null, so the result is posted whenever an
                // interactor is set, including for failed queries.
                final ConferenceListResponse result = buildUserConfResult((QueryConfStateResponse) response);
                if (callInteractor != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onBatchQueryConfStateResponse(result);
                        }
                    });
                }
            } else if (response instanceof GetMemberResponse) {
                // The reply is read against the GetMemberCommand stored by updateConference. The
                // result, whether success or failure, is posted whenever an interactor is set.
                final ConferenceState3 result = buildTimestampResult((GetMemberResponse) response);
                if (callInteractor != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onGetMemberResponse(result);
                        }
                    });
                }
            } else if (response instanceof ResultResponse) {
                // A ResultResponse is delivered through onTransferResponse as a seq plus a success
                // flag.
                SeqFlagHolder result = buildAckResult((ResultResponse) response);
                if (callInteractor != null) {
                    callInteractor.onTransferResponse(result);
                }
            } else if (response instanceof SignalAckResponse) {
                // buildAbilityResult returns null when no StatusMessage is pending for the seq,
                // and that null is still passed to onStatusResponse.
                AbilityHolder result = buildAbilityResult((SignalAckResponse) response);
                if (callInteractor != null) {
                    callInteractor.onStatusResponse(result);
                }
            } else if (response instanceof MultimediaStatusNotify) {
                StatusNotify result = buildStatusNotify((MultimediaStatusNotify) response);
                if (callInteractor != null && result != null) {
                    callInteractor.onStatusNotify(result);
                }
            } else if (response instanceof CallStatusResponse) {
                CallStatusResponse resp = (CallStatusResponse) response;
                // Only replies to a query this channel stored are handled. The stored command
                // supplies the holder and the paging values for a follow-up request.
                CallStatusQueryCommand query = (CallStatusQueryCommand) pendingCommands.get(resp.seq);
                if (query != null) {
                    pendingCommands.remove(resp.seq);
                    // buildCallStatusResult fills and returns the holder taken from the query, so
                    // result is that same shared holder.
                    MemberListHolder result = buildCallStatusResult(resp, query.memberHolder);
                    if (result != null) {
                        // Outcome order: a failed page (code neither 200 nor 210) is reported at
                        // once as inactive. A 200 page finishes the list when the holder has at
                        // least one accumulated entry, and a 210 page asks for the next one. A 200
                        // reply whose holder is still empty ends with no callback and no further
                        // request.
                        if (callInteractor != null && !result.isActive()) {
                            callInteractor.onOfflineConfListFinished(result);
                        } else if (callInteractor != null && resp.code == 200 && result.getEntries().size() > 0) {
                            callInteractor.onOfflineConfListFinished(result);
                        } else if (resp.code == 210) {
                            // 还有更多数据，继续查询下一页
                            CallStatusQueryCommand nextPage = new CallStatusQueryCommand(query.uid, query.time, resp.state, query.limit, query.memberHolder);
                            // The follow-up page is stored under its own seq and sent straight to
                            // NetworkManager, without the VoipTimeouts check. It is built from the
                            // stored query's uid, time, limit and holder, plus the reply's state,
                            // in the constructor positions shown.
                            pendingCommands.put(nextPage.seq, nextPage);
                            NetworkManager.getInstance().send(nextPage);
                        }
                    }
                }
            } else if (response instanceof StatusResponse) {
                // buildStatusResult always returns an object, so the result is posted for success
                // and failure alike.
                final ConferenceQuery result = buildStatusResult((StatusResponse) response);
                if (result != null) {
                    {
                        if (callInteractor != null) {
                            VoiceDaemon.getInstance().postWork(new Runnable() {
                                @Override
                                public void run() {
                                    callInteractor.onQueryUsrConfResponse(result);
                                }
                            });
                        }
                    }
                } else {
                    LogUtil.voip(TAG, "response: " + result);
                }
            } else if (response instanceof IdAllocResponse) {
                // buildIdAllocResult copies seq and the phone map without looking at the response
                // code. The interactor null check happens inside the runnable, when it runs.
                final QueryIdAllocResponse idAllocResponse = buildIdAllocResult((IdAllocResponse) response);
                if (idAllocResponse != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            if (callInteractor != null) {
                                callInteractor.onQueryIdAllocResponse(idAllocResponse);
                            }
                        }
                    });
                } else {
                    LogUtil.voip(TAG, "idAllocResponse: " + idAllocResponse);
                }
            } else if (response instanceof ManageResponse) {
                // Manage replies are posted only when the build step yields a result and an
                // interactor is set.
                final ConferenceAction result = buildManageResult((ManageResponse) response);
                if (result != null && callInteractor != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onManageResponse(result);
                        }
                    });
                }
            } else if (response instanceof MemberListNotify) {
                // MemberListNotify has no baseMsgId check, so every notification is posted.
                final ConferenceUpdate2 result = buildMemberListNotify((MemberListNotify) response);
                if (result != null && callInteractor != null) {
                    VoiceDaemon.getInstance().postWork(new Runnable() {
                        @Override
                        public void run() {
                            callInteractor.onManageNotify(result);
                        }
                    });
                }
            }
        }
    }

    /**
     * 处理创建会议响应，错误码映射为本地错误类型
     */
    private ConferenceUpdate buildDoubleCreateEvent(CreateResponse response) {
        // The pending CreateCommand is looked up and removed first, so one reply consumes it
        // whatever the outcome. confType 1 takes the two-party branch and 0 the multi branch; any
        // other confType returns null. In both branches, 200 and 281 set ready along with cid, sid
        // and relayId, while other codes set ready false and map the code to a mode.
        ConferenceUpdate state = new ConferenceUpdate();
        CreateCommand command = (CreateCommand) pendingCommands.get(response.seq);
        pendingCommands.remove(response.seq);
        state.setCode(response.code);
        state.setStateCode(response.ring);
        state.setUpgrade(response.upgrade);
        // The ConfType set here depends only on confType 0 versus every other value. The branches
        // below decide whether the result is kept at all.
        if (response.confType == 0) {
            state.setConfType(CallSession.ConfType.multi);
        } else {
            state.setConfType(CallSession.ConfType.doubleParty);
        }
        if (response.confType == 1) {
            state.setSelfMember(command.peer);
            // Both 200 and 281 count as success in the two-party branch, and the first returned
            // member is taken as the peer.
            if (response.code == 200 || response.code == 281) {
                List<ConferenceMember> members = response.getMembers();
                ConferenceMember member = members.get(0);
                // Writes the returned uid into the stored command's peer, the same object passed
                // to setSelfMember above.
                command.peer.imid = member.getUid();
                state.setRejecter(member);
                state.setCid(response.cid);
                state.setSessionId(response.sid);
                state.setRelayId(response.relayId);
                state.setReady(true);
            } else {
                LogUtil.voip(TAG, "double create Response code: " + response.code);
                state.setReady(false);
                // Each failure code maps to one mode number: for example, a 463 reply sets mode 52
                // and 480 sets 70. Codes 471 to 474 appear only in this two-party table, and any
                // code not listed falls to 68.
                if (response.code == 400) {
                    state.setMode(51);
                } else if (response.code == 466) {
                    state.setMode(55);
                } else if (response.code == 463) {
                    state.setMode(52);
                } else if (response.code == 467) {
                    List<ConferenceMember> members = response.getMembers();
                    // A 467 reply must name at least one member, used as the rejecter. With a null
                    // or empty list the whole result becomes null and is not delivered.
                    if (members == null || members.size() < 1) {
                        state = null;
                    } else {
                        state.setRejecter(members.get(0));
                        state.setMode(56);
                    }
                } else if (response.code == 471) {
                    state.setMode(57);
                } else if (response.code == 472) {
                    state.setMode(58);
                } else if (response.code == 473) {
                    state.setMode(59);
                } else if (response.code == 474) {
                    state.setMode(60);
                } else if (response.code == 475) {
                    state.setMode(61);
                } else if (response.code == 506) {
                    state.setMode(63);
                } else if (response.code == 525) {
                    state.setMode(64);
                } else if (response.code == 500) {
                    state.setMode(65);
                } else if (response.code == 565) {
                    state.setMode(66);
                } else if (response.code == 566) {
                    state.setMode(67);
                } else if (response.code == 480) {
                    state.setMode(70);
                } else {
                    state.setMode(68);
                }
            }
        } else if (response.confType == 0) {
            // In the multi branch the result keeps the member list that was sent, taken from the
            // stored command, while the invitees come from the reply.
            state.setMemberList(command.members);
            if (response.code == 200) {
                state.setInvitees(response.getMembers());
                state.setCid(response.cid);
                state.setSessionId(response.sid);
                state.setRelayId(response.relayId);
                state.setReady(true);
                // 200 and 281 differ only in this flag: forced is true for 200 and false for 281.
                state.setForced(true);
            } else if (response.code == 281) {
                state.setInvitees(response.getMembers());
                state.setCid(response.cid);
                state.setSessionId(response.sid);
                state.setRelayId(response.relayId);
                state.setReady(true);
                state.setForced(false);
            } else {
                LogUtil.voip(TAG, "multi create Response code: " + response.code);
                state.setReady(false);
                state.setForced(false);
                // Shared codes map as in the two-party table. Here 464 maps to 53, 467 also keeps
                // the reply's members as invitees, and unlisted codes fall to 68.
                if (response.code == 400) {
                    state.setMode(51);
                } else if (response.code == 463) {
                    state.setMode(52);
                } else if (response.code == 464) {
                    state.setMode(53);
                } else if (response.code == 466) {
                    state.setMode(55);
                } else if (response.code == 467) {
                    state.setInvitees(response.getMembers());
                    state.setMode(56);
                } else if (response.code == 475) {
                    state.setMode(61);
                } else if (response.code == 506) {
                    state.setMode(63);
                } else if (response.code == 525) {
                    state.setMode(64);
                } else if (response.code == 500) {
                    state.setMode(65);
                } else if (response.code == 565) {
                    state.setMode(66);
                } else if (response.code == 566) {
                    state.setMode(67);
                } else if (response.code == 480) {
                    state.setMode(70);
                } else {
                    state.setMode(68);
                }
            }
        } else {
            // Unknown confType: no result, so onResponse delivers nothing for this reply.
            state = null;
        }
        return state;
    }

    /**
     * 处理创建通知
     */
    private ConferenceDetail buildCreateConferenceNotify(ConferenceCreateNotify response) {
        // Returns null for a repeat of the last create notify, which also stops onResponse from
        // resetting notifyTime.
        LogUtil.voip(TAG, "processCreateConferenceNotify");
        ConferenceDetail detail = null;
        if (lastCreateBaseMsgId == response.baseMsgId) {

        } else {
            lastCreateBaseMsgId = response.baseMsgId;
            detail = new ConferenceDetail();
            detail.setUpgradeLevel(response.upgrade);
            // callType -1 marks the result as locked; any other value leaves it unlocked.
            detail.setLocked(response.callType == -1);
            detail.setBaseMsgId(response.baseMsgId);
            // hasSelf is true when the notify's uid is the local member's imid.
            if (response.uid == accountManager.getLocalMember().imid) {
                detail.setHasSelf(true);
            } else {
                detail.setHasSelf(false);
            }
            // For confType 0 the full member list is kept; for any other value only the first
            // member is used, as selfMember.
            if (response.confType == 0) {
                detail.setConnType(CallSession.ConfType.multi);
                detail.setMemberList(response.members);
            } else {
                detail.setConnType(CallSession.ConfType.doubleParty);
                detail.setSelfMember(response.members.get(0));
            }
            detail.setId(response.id);
            detail.setCid(response.cid);
            detail.setSessionId(response.sid);
            detail.setOwnerMember(response.inviter);
            detail.setInviter(response.inviter);
            detail.setVersion(response.version);
            detail.setSessionId(response.sid);
            // ring 1 sets muted; every other ring value clears it.
            if (response.ring == 1) {
                detail.setMuted(true);
            } else {
                detail.setMuted(false);
            }
        }
        return detail;
    }

    private SessionHolder buildCancelResponse(CancelResponse response) {
        LogUtil.voip(TAG, "processCancelResponse");
        // Never null: seq and cid are copied, and the flag is true only for code 200.
        SessionHolder result = new SessionHolder(response);
        result.setSeq(response.seq);
        result.setCid(response.cid);
        if (response.code != 200) {
            result.setFlag(false);
        } else {
            result.setFlag(true);
        }

        return result;
    }

    private ConferenceEvent buildCancelNotify(ConferenceRejectResponse response) {
        LogUtil.voip(TAG, "processCancelNotify");
        ConferenceEvent event = null;
        // Returns null for a repeat of the last cancel notify, so onResponse neither shifts
        // notifyTime nor schedules anything.
        if (lastCancelBaseMsgId == response.baseMsgId) {

        } else {
            lastCancelBaseMsgId = response.baseMsgId;
            event = new ConferenceEvent();
            // notified is true when the cancel came from the local member's uid.
            if (response.uid == accountManager.getLocalMember().imid) {
                event.setNotified(true);
            } else {
                event.setNotified(false);
            }
            if (response.confType == 0) {
                event.setConfType(CallSession.ConfType.multi);
            } else {
                event.setConfType(CallSession.ConfType.doubleParty);
            }
            event.setUpdateTime(response.uid);
            event.setId(response.id);
            event.setCid(response.cid);
            event.setReason(response.reason);
        }
        return event;
    }

    private ConferenceState2 buildAddMemberResult(AddMemberResponse response) {
        // The stored AddMemberRequest supplies the member list that was asked for, and its entry
        // is removed on every outcome.
        AddMemberRequest addReq = (AddMemberRequest) pendingCommands.get(response.seq);
        pendingCommands.remove(response.seq);
        ConferenceState2 state = new ConferenceState2();
        state.setMembers(addReq.members);
        state.setUpgrade(response.upgrade);
        // 200 sets both started and ended. 281 sets started only and keeps the reply's members as
        // invitees. Any other code clears both and maps to a mode, for example 464 to 53 and
        // unlisted codes to 68.
        if (response.code == 200) {
            state.setStarted(true);
            state.setEnded(true);
        } else if (response.code == 281) {
            state.setInvitees(response.getMembers());
            state.setStarted(true);
            state.setEnded(false);
        } else {
            LogUtil.voip(TAG, "Add member Response code: " + response.code);
            state.setStarted(false);
            state.setEnded(false);
            if (response.code == 400) {
                state.setMode(51);
            } else if (response.code == 464) {
                state.setMode(53);
            } else if (response.code == 466) {
                state.setMode(55);
            } else if (response.code == 467) {
                state.setInvitees(response.getMembers());
                state.setMode(56);
            } else if (response.code == 506) {
                state.setMode(63);
            } else if (response.code == 525) {
                state.setMode(64);
            } else if (response.code == 500) {
                state.setMode(65);
            } else if (response.code == 480) {
                state.setMode(70);
            } else {
                state.setMode(68);
            }
        }
        return state;
    }

    private ConferenceState buildConferenceNotify(AddMemberNotify response) {
        ConferenceState notify = null;
        // Returns null for a repeat of the last add-member notify, so nothing is posted.
        if (lastConferenceBaseMsgId == response.baseMsgId) {

        } else {
            lastConferenceBaseMsgId = response.baseMsgId;
            notify = new ConferenceState();
            notify.setBaseMsgId(response.baseMsgId);
            // the user's own add_member comes back locked: the members are already in the call
            if (response.uid == accountManager.getLocalMember().imid) {
                notify.setLocked(true);
            } else {
                notify.setLocked(false);
            }
            // confType 0, 1 and 2 map to multi, doubleParty and doubleToMulti; any other value
            // leaves the connection type unset on the result.
            if (response.confType == 0) {
                notify.setConnType(CallSession.ConfType.multi);
            } else if (response.confType == 1) {
                notify.setConnType(CallSession.ConfType.doubleParty);
            } else if (response.confType == 2) {
                notify.setConnType(CallSession.ConfType.doubleToMulti);
            }
            notify.setId(response.id);
            notify.setCid(response.cid);
            notify.setSessionId(response.sessionId);
            notify.setInviter(response.inviter);
            notify.setMembers(response.members);
            notify.setOtherMembers(response.peers);
            notify.setScene(response.scene);
            notify.setUpgradeLevel(response.upgrade);
        }
        return notify;
    }

    private ConferenceRelay buildHangupResult(JoinResponse response) {
        // Builds a ConferenceRelay from a JoinResponse. The connection type and code are set for
        // every reply; cid, sid and relayId are copied only for 200, together with transferred
        // true.
        ConferenceRelay state = new ConferenceRelay();
        if (response.confType == 0) {
            state.setConnType(CallSession.ConfType.multi);
        } else {
            state.setConnType(CallSession.ConfType.doubleParty);
        }
        state.setCode(response.code);
        if (response.code == 200) {
            state.setCid(response.cid);
            state.setSessionId(response.sid);
            state.setTransferred(true);
            state.setRelayId(response.relayId);
        } else {
            LogUtil.voip(TAG, "Response code: " + response.code);
            state.setTransferred(false);
            // Failure codes are stored through setSessionType: for example, 465 becomes 54 and 477
            // becomes 69, and unlisted codes become 68.
            if (response.code == 400) {
                state.setSessionType(51);
            } else if (response.code == 466) {
                state.setSessionType(55);
            } else if (response.code == 465) {
                state.setSessionType(54);
            } else if (response.code == 476) {
                state.setSessionType(62);
            } else if (response.code == 477) {
                state.setSessionType(69);
            } else if (response.code == 480) {
                state.setSessionType(70);
            } else if (response.code == 506) {
                state.setSessionType(63);
            } else if (response.code == 525) {
                state.setSessionType(64);
            } else if (response.code == 500) {
                state.setSessionType(65);
            } else {
                state.setSessionType(68);
            }
        }
        return state;
    }

    private ConferenceSession buildMemberNotify(JoinNotify response) {
        ConferenceSession detail = null;
        // Returns null for a repeat of the last join notify.
        if (lastMemberBaseMsgId == response.baseMsgId) {

        } else {
            lastMemberBaseMsgId = response.baseMsgId;
            detail = new ConferenceSession();
            // A join by the local member from plat "android" sets locked, and from any other plat
            // sets ended. Joins by other members set neither.
            if (response.uid == accountManager.getLocalMember().imid) {
                if (response.plat.equals("android")) {
                    detail.setLocked(true);
                } else {
                    detail.setEnded(true);
                }
            }
            if (response.confType == 0) {
                detail.setConnType(CallSession.ConfType.multi);
            } else {
                detail.setConnType(CallSession.ConfType.doubleParty);
            }
            detail.setId(response.id);
            detail.setCid(response.cid);
            detail.setHost(response.member);
            detail.setScene(response.scene);
        }
        return detail;
    }

    private ConferenceFlags2 buildLeaveResult(LeaveResponse response) {
        ConferenceFlags2 flag = new ConferenceFlags2();
        // dirty is true only for code 200.
        if (response.code != 200) {
            flag.setDirty(false);
        } else {
            flag.setDirty(true);
        }
        return flag;
    }

    private ConferenceCallInfo buildJoinNotify(ConnectNotify response) {
        // Builds a ConferenceCallInfo from a ConnectNotify on every call, with no duplicate check.
        ConferenceCallInfo info = new ConferenceCallInfo();
        if (response.confType == 0) {
            info.setConnType(CallSession.ConfType.multi);
        } else {
            info.setConnType(CallSession.ConfType.doubleParty);
        }
        // Same local-member test as the join notify: plat "android" sets enabled, and any other
        // plat sets paused.
        if (response.uid == accountManager.getLocalMember().imid) {
            if (response.plat.equals("android")) {
                info.setEnabled(true);
            } else {
                info.setPaused(true);
            }
        }
        // description and title are copied only when VoiceUtils.isPstnPort accepts the plat and
        // reason pair, which also sets encrypted.
        if (VoiceUtils.isPstnPort(response.plat, response.reason)) {
            info.setEncrypted(true);
            info.setDescription(response.description);
            info.setTitle(response.title);
        }
        info.setId(response.id);
        info.setCid(response.cid);
        info.setDuration(response.uid);
        info.setPriority(response.priority);
        info.setRetryCount(response.reason);
        info.setKeepAlive(response.keepAlive);
        info.setSessionId(response.sessionId);
        // A scene of "transfer" is renamed to "transfer_inviter"; null and every other scene pass
        // through unchanged.
        if (response.scene != null && response.scene.equals("transfer")) {
            info.setScene("transfer_inviter");
        } else {
            info.setScene(response.scene);
        }
        return info;
    }

    private ConferenceFlags buildEndResult(RejectResponse response) {
        // selfFlag is true only for code 200.
        ConferenceFlags flags = new ConferenceFlags();
        if (response.code != 200) {
            flags.setSelfFlag(false);
        } else {
            flags.setSelfFlag(true);
        }
        return flags;
    }

    private RejectNotify buildCallEndNotify(CallEndNotify response) {
        RejectNotify notify = null;
        // Returns null for a repeat of the last call-end notify.
        if (lastEndBaseMsgId == response.baseMsgId) {

        } else {
            lastEndBaseMsgId = response.baseMsgId;
            notify = new RejectNotify();
            // An end by the local member from plat "android" sets selfReject, and from another
            // plat sets selfOtherClientReject. Ends by other members set neither.
            if (response.uid == accountManager.getLocalMember().imid) {
                if (response.plat.equals("android")) {
                    notify.setSelfReject(true);
                } else {
                    notify.setSelfOtherClientReject(true);
                }
            }
            if (response.confType == 0) {
                notify.setConfType(CallSession.ConfType.multi);
            } else {
                notify.setConfType(CallSession.ConfType.doubleParty);
            }
            // Source id and name are copied only for notifications that VoiceUtils.isPstnPort
            // accepts, which also marks the result notified.
            if (VoiceUtils.isPstnPort(response.plat, response.reason)) {
                notify.setNotified(true);
                notify.setSourceId(response.sourceId);
                notify.setSourceName(response.sourceName);
            }
            notify.setId(response.id);
            notify.setCid(response.cid);
            notify.setRejecter(response.member);
            notify.setRejectReason(response.reason);
            notify.setSessionId(response.sessionId);
        }
        return notify;
    }

    private ConferenceListResponse buildUserConfResult(QueryConfStateResponse response) {
        // Never null: seq and uid are copied for every code. Conferences are copied only when the
        // code is 200, which also marks the result active.
        ConferenceListResponse detail = new ConferenceListResponse();
        detail.seq = response.seq;
        detail.setUid(response.uid);
        if (response.code == 200) {
            detail.setActive(true);
            detail.setConferences(response.conferences);
        } else {
            detail.setActive(false);
        }
        return detail;
    }

    private QueryIdAllocResponse buildIdAllocResult(IdAllocResponse response) {
        // No code check: the seq and phoneMap are copied as they arrive, so a failed reply yields
        // a result holding whatever map it carries.
        QueryIdAllocResponse idAllocResponse = new QueryIdAllocResponse();
        idAllocResponse.seq = response.seq;
        idAllocResponse.setIdAllocMap(response.phoneMap);
        return idAllocResponse;
    }

    private ConferenceAction buildManageResult(ManageResponse response) {
        // The action and connection type are copied for every code.
        ConferenceAction action = new ConferenceAction();
        action.setAction(response.action);
        if (response.confType == 0) {
            action.setConnType(CallSession.ConfType.multi);
        } else {
            action.setConnType(CallSession.ConfType.doubleParty);
        }
        // 200 sets started and finished. 281 sets started only and keeps the reply's
        // manageEntities. Other codes clear both.
        if (response.code == 200) {
            action.setStarted(true);
            action.setFinished(true);
        } else if (response.code == 281) {
            action.setManageEntities(response.manageEntities);
            action.setStarted(true);
            action.setFinished(false);
        } else {
            LogUtil.voip(TAG, "processManageResponse Response code: " + response.code);
            action.setStarted(false);
            action.setFinished(false);
            // On failure only 467 and 480 carry manageEntities, and they set sessionType to 56 and
            // 70; any other failure code leaves sessionType unset.
            if (response.code == 467) {
                action.setManageEntities(response.manageEntities);
                action.setSessionType(56);
            } else if (response.code == 480) {
                action.setManageEntities(response.manageEntities);
                action.setSessionType(70);
            }
        }
        return action;
    }

    private ConferenceUpdate2 buildMemberListNotify(MemberListNotify response) {
        // Copies every field on each call. self is true when the notify's uid is the local
        // member's imid.
        ConferenceUpdate2 event = new ConferenceUpdate2();
        event.setAction(response.action);
        event.setManageEntities(response.manageEntities);
        event.setMemberList(response.members);
        event.setUid(response.uid);
        event.setCid(response.cid);
        event.setSelf(response.uid == accountManager.getLocalMember().imid);
        if (response.confType == 0) {
            event.setConnType(CallSession.ConfType.multi);
        } else {
            event.setConnType(CallSession.ConfType.doubleParty);
        }
        return event;
    }

    private ConferenceQuery buildStatusResult(StatusResponse response) {
        // seq is always copied. conferences are copied, and active is set, only for code 200.
        ConferenceQuery query = new ConferenceQuery();
        query.seq = response.seq;
        if (response.code != 200) {
            query.setActive(false);
        } else {
            query.setActive(true);
            query.setConferences(response.conferences);
        }
        return query;
    }

    private ConferenceState3 buildTimestampResult(GetMemberResponse response) {
        // The stored GetMemberCommand is read and its entry removed before the code is checked.
        GetMemberCommand getMemberRequest = (GetMemberCommand) pendingCommands.get(response.seq);
        pendingCommands.remove(response.seq);
        ConferenceState3 state = new ConferenceState3();
        state.seq = response.seq;
        if (response.code == 200) {
            state.setMuted(true);
            // speaking reports whether the server timestamp moved: a request timestamp of 1200 and
            // a reply timestamp of 1200 give false, while a reply of 1350 gives true. muted true
            // marks a successful reply here.
            if (getMemberRequest.timestamp == response.timestamp) {
                state.setSpeaking(false);
            } else {
                state.setSpeaking(true);
            }
            state.setTimestamp(response.timestamp);
            state.setMembers(response.getMembers());
            state.setInviter(response.getCreator());
        } else {
            LogUtil.voip(TAG, "Response code: " + response.code);
            state.setMuted(false);
            // Failure codes go through setSessionType: 465 to 54, 506 to 63, 525 to 64, 500 to 65,
            // and anything else to 68.
            if (response.code == 465) {
                state.setSessionType(54);
            } else if (response.code == 506) {
                state.setSessionType(63);
            } else if (response.code == 525) {
                state.setSessionType(64);
            } else if (response.code == 500) {
                state.setSessionType(65);
            } else {
                state.setSessionType(68);
            }
        }
        return state;
    }

    private SeqFlagHolder buildAckResult(ResultResponse response) {
        // Carries the reply's seq so the caller can match it to the transfer it sent. The flag is
        // true only for 200.
        SeqFlagHolder seqFlag = new SeqFlagHolder();
        seqFlag.setSeq(response.seq);
        if (response.code != 200) {
            seqFlag.setFlag(false);
        } else {
            seqFlag.setFlag(true);
        }
        return seqFlag;
    }

    private AbilityHolder buildAbilityResult(SignalAckResponse response) {
        AbilityHolder ability = new AbilityHolder();
        StatusMessage command = (StatusMessage) pendingCommands.get(response.seq);
        // Without a pending StatusMessage for this seq the method returns null. Otherwise it
        // removes the entry and takes the ability value from the sent command, not from the reply.
        if (command == null) {
            ability = null;
        } else {
            pendingCommands.remove(response.seq);
            ability.setAbility(command.ability);
            if (response.code != 200) {
                ability.setFlag(false);
            } else {
                ability.setFlag(true);
            }
        }
        return ability;
    }

    private StatusNotify buildStatusNotify(MultimediaStatusNotify response) {
        // Never null. flag is true when from is the local member's imid, and the network fields
        // are copied as they arrive.
        StatusNotify data = new StatusNotify();
        if (response.from == accountManager.getLocalMember().imid) {
            data.setFlag(true);
        } else {
            data.setFlag(false);
        }
        data.setFrom(response.from);
        data.setCid(response.cid);
        data.setStatus(response.status);
        data.setNetStatus(response.netStatus);
        data.setCodecType(response.codecType);
        data.setLostRate(response.lostRate);
        data.setAbility(response.ability);
        return data;
    }

    private MemberListHolder buildCallStatusResult(CallStatusResponse response, MemberListHolder resp) {
        // Codes 200 and 210 both count as active and append this page's entries to the holder; any
        // other code marks it inactive and adds nothing. The same holder object is returned.
        if (response.code != 200 && response.code != 210) {
            resp.setActive(false);
        } else {
            resp.setActive(true);
            resp.addEntries(response.getEntries());
        }
        return resp;
    }

    @Override
    public String toString() {
        // Returns a fixed label, not any state of the channel.
        return "com.baidu.hi.voice.interactor.CallProtocolChannel";
    }
}
