package com.baidu.hi.voice.interactor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ConferenceUpdate;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.CallSession.CallState;
import com.baidu.hi.voice.entities.CallSession.ConfType;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.record.logic.CallRecordLogger;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceTasks.MessageTask;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import java.util.ArrayList;
import java.util.List;

public class CallInteractor implements SpeechSpilVoip.CallCallback {

    /**
     * May be null. The create-conference response then only logs and records the failed call.
     */
    CallSession currentCall;

    // UI
    ConferenceListener listener;

    // 内部状态
    private boolean ready = true;

    /**
     * Holds the presence handlers created after contact queries. Each one is keyed by the sequence
     * number returned by its query.
     */
    final ListenerList<ContactQueryCallback> callbackQueue
            = new ListenerList<>();

    private interface BatchQueryCallback {
        void onEvent(ConferenceListResponse event);
    }

    private interface ContactQueryCallback {
        void onContactQuery(ContactListResponse event);
    }

    /**
     * Binds a request to the sequence number it was sent with. Responses are accepted only when
     * their seq equals this value.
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
     * Base for handlers that consume a conference query response matched by seq.
     */
    private abstract class ResponseHandler extends SeqRequest {

        ResponseHandler(int seq) {
            super(seq);
        }

        protected abstract void onResponse(ConferenceQuery event);
    }

    /**
     * Completes an outgoing peer call. If the seq does not match, the handler only logs both
     * numbers and stays registered for a later response. On a match it cancels work message 40,
     * notifies the listener, and then unregisters itself.
     */
    public class CallRequestHandler extends ResponseHandler {

        private final PeerCallRequest request;

        CallRequestHandler(int seq, PeerCallRequest request) {
            super(seq);
            this.request = request;
        }

        @Override
        public void onResponse(ConferenceQuery event) {
            if (!matchesSeq(event.seq)) {
                LogUtil.voipError("CallInteractor", event.seq + "---" + seq);
            } else {
                VoiceDaemon.getInstance().removeWorkMessages(40);
                listener.onOutgoingCall(event, request);
                pendingResultCallbacks.remove(this);
            }
        }
    }

    /**
     * Waits for the member result that follows ending a call. A seq mismatch is logged and the
     * listener stays registered. A match unregisters it and cancels work message 38, and the UI is
     * told only when the event reports muted.
     */
    public class CallEndListener extends SeqRequest implements AckListener {

        private final long cid;

        CallEndListener(int seq, long cid) {
            super(seq);
            this.cid = cid;
        }

        @Override
        public void onMemberResult(ConferenceState3 event) {
            if (!matchesSeq(event.seq)) {
                LogUtil.voipError("CallInteractor", event.seq + "---" + seq);
            } else {
                memberListeners.remove(this);
                VoiceDaemon.getInstance().removeWorkMessages(38);
                // A matching but unmuted result still cancels message 38 and unregisters this
                // listener, without telling the UI.
                if (event.isMuted()) {
                    listener.onMemberUpdate(cid, event);
                }
            }
        }
    }

    /**
     * Handles the server reply to creating a conference. It is synchronized, so it never overlaps
     * other synchronized calls on this interactor. processFailedCall runs even when there is no
     * current call. When currentCall is null, nothing else happens.
     */
    public synchronized void onCreateConferenceResponse(ConferenceUpdate event) {
        LogUtil.voip("CallInteractor", "onCreateConferenceResponse->confType:" + event.getConfType() + " cid:" + event.getCid() + " relayId:" + event.getRelayId());
        CallRecordLogger.processFailedCall(event);
        if (currentCall != null) {
            currentCall.getStatistics().setResponseCode(event.getCode());
            currentCall.setUpgrade(event.getUpgrade());
            VoiceDaemon.getInstance().removeWorkMessages(31);
            // Ignores a double-party response that echoes our own member while an incoming call is
            // still ringing. The response code and upgrade are already recorded, and work message
            // 31 is already cancelled, so even an ignored response stops that timer.
            if (currentCall.getState() == CallState.incomingRinging
                    && currentCall.isDouble()
                    && event.getConfType() == ConfType.doubleParty
                    && currentCall.getMainMember().imid == event.getSelfMember().imid) {
                return;
            }

            if (event.getConfType() == ConfType.doubleParty) {
                if (event.isReady()) {
                    ready = true;
                    currentCall.setRelayId(event.getRelayId());
                    currentCall.setCid(event.getCid());
                    currentCall.setConfKey(event.getSessionId());
                    currentCall.setNetQuality(event.getStateCode());// 网络质量
                    currentCall.setState(CallState.connected);
                    ConferenceMember responder = event.getRejecter();
                    ConferenceMember self = event.getSelfMember();
                    // Our own member takes over the responder's state and version.
                    self.setState(responder.getState());
                    self.version = responder.version;
                    listener.onMicClosed();
                    if (responder.phoneType != -1) {
                        currentCall.getOutgoingMember().phoneType = responder.phoneType;
                        currentCall.getOutgoingMember().phoneNumber = responder.phoneNumber;
                        // The call was set to connected above. Process 3 is recorded only if the
                        // state is still connected after the listener call, and it must be read
                        // before the state changes to redirectedPstn below.
                        if (currentCall.getState() == CallState.connected) {
                            currentCall.getStatistics().setProcess(3);
                        }
                        currentCall.setState(CallState.redirectedPstn);
                        currentCall.getStatistics().setWay(2);
                        currentCall.getStatistics().setRedirected(true);
                        // The responder state selects the video mode: state 1 gives 2, state 2
                        // gives 3, any other state gives 4.
                        if (responder.getState() == 1) {
                            currentCall.setVideoMode(2);
                        } else if (responder.getState() == 2) {
                            currentCall.setVideoMode(3);
                        } else {
                            currentCall.setVideoMode(4);
                        }
                        listener.onMicClosed();
                        // Any earlier message 32 is removed first, so only one remote-no-join
                        // timeout is pending for this call.
                        VoiceDaemon.getInstance().removeWorkMessages(32);
                        VoiceDaemon.getInstance().postWorkMessage(
                                new MessageTask(32) {
                                    @Override
                                    public void run() {
                                        onRemoteNoJoinTimeout();
                                    }
                                },
                                VoipTimeouts.pstnOutcomingTimeout);
                    } else if (currentCall.getOutgoingMember().getPresenceType() == 1) {
                        VoiceDaemon.getInstance().postWorkMessage(
                                new MessageTask(44) {
                                    @Override
                                    public void run() {
                                        refreshUi(false);
                                    }
                                }, VoipTimeouts.waitCallingReceiptTimeout);
                        // The sequence number returned by the query is given to the handler, and
                        // the handler is queued in callbackQueue so the later contact response can
                        // be matched to it.
                        int seq = queryContactByImid(event.getSelfMember().imid);
                        ContactPresenceHandler h = new ContactPresenceHandler(seq);
                        callbackQueue.add(h);
                    }
                    // Runs syncIfJoined 10000 ms (10 s) later. It is posted for every ready
                    // double-party response, including the PSTN-redirect case.
                    VoiceDaemon.getInstance().postWorkMessage(
                            new MessageTask(46) {

                                @Override
                                public void run() {
                                    syncIfJoined();
                                }

                            },
                            10000L);
                    // Called last, after cid, relay id, state and timers for the call are set.
                    onConferenceReady();
                } else {
                    // The sleep runs while this object's monitor is held, so other synchronized
                    // methods on this instance wait the full second. An interrupt is only printed,
                    // and processing of the error code continues.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int code = event.getMode();
                    // Code 52 does not disconnect or release the call and leaves ready unchanged.
                    // It marks the call invalid and re-sends a peer call request with the same
                    // call id.
                    if (code == 52) {
                        currentCall.setState(CallState.invalid);
                        LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ERROR_MEETING_ON");
                        sendEvent(new PeerCallRequest(currentCall.getId()));
                    } else {// 对于其他错误码，统一处理
                        // Every error code except 52 clears ready and disconnects the call before
                        // the code-specific statistics are filled in.
                        ready = false;
                        currentCall.setState(CallState.disconnected);
                        // 协议解析异常RESPONSE_PROTOCOL_ERROR
                        if (code == 51) {
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_PROTOCOL_ERROR");
                            currentCall.setDisconnectReason(51);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(51);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_PROTOCOL_ERROR");
                        } else if (code == 55) {// 逻辑处理失败RESPONSE_ERROR_LOGIC_PRO_FAIL
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                            currentCall.setDisconnectReason(55);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(55);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                        } else if (code == 56) {// 呼叫所有人员失败RESPONSE_ERROR_ALL_FAIL
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ERROR_ALL_FAIL");
                            ConferenceMember responder = event.getRejecter();
                            ConferenceMember self = event.getSelfMember();
                            self.setState(responder.getState());
                            currentCall.setDisconnectReason(56);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(56);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_ERROR_ALL_FAIL");
                            // Status 4 and the generic message set above are overwritten according
                            // to the self state. State 1 gives 3, state 2 gives 2 and state 4
                            // gives 14. Any other state keeps status 4.
                            if (self.getState() == 1) {// 所有人都离线
                                currentCall.getStatistics().setStatus(3);
                                currentCall.getStatistics().setErrorMessage("all members is offline");
                            } else if (self.getState() == 2) {
                                currentCall.getStatistics().setStatus(2);
                                currentCall.getStatistics().setErrorMessage("all members is no ability");
                            } else if (self.getState() == 4) {// 所有人都在通话中
                                currentCall.getStatistics().setStatus(14);
                                currentCall.getStatistics().setErrorMessage("all members is pstn busy");
                            }
                        } else if (code == 57) {// 主动通话时，没有电话号码RESPONSE_NO_PHONE_NUMBER
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_NO_PHONE_NUMBER");
                            currentCall.setDisconnectReason(57);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(57);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_NO_PHONE_NUMBER");
                        } else if (code == 58) {// 电话号码有误RESPONSE_NUMBER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_NUMBER_ERROR");
                            currentCall.setDisconnectReason(58);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(58);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_NUMBER_ERROR");
                        } else if (code == 59) {// 电话号码被禁止直拨RESPONSE_NUMBER_FORBIDDEN_DAIL
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_NUMBER_FORBIDDEN_DAIL");
                            currentCall.setDisconnectReason(59);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(59);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_NUMBER_FORBIDDEN_DAIL");
                        } else if (code == 60) {// 电话号码被禁止国际拨号RESPONSE_NUMBER_FORBIDDEN_INTERNATIONAL
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_NUMBER_FORBIDDEN_INTERNATIONAL");
                            currentCall.setDisconnectReason(60);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(60);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_NUMBER_FORBIDDEN_INTERNATIONAL");
                        } else if (code == 61) {// 禁止创建会议RESPONSE_FORBIDDEN_CREATE
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                            currentCall.setDisconnectReason(61);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(61);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                        } else if (code == 63) {// 处理超时RESPONSE_SERVER_TIMEOUT
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_SERVER_TIMEOUT");
                            currentCall.setDisconnectReason(63);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(63);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_SERVER_TIMEOUT");
                        } else if (code == 64) {// 呼叫服务不可用RESPONSE_VOICE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_VOICE_SERVER_ERROR");
                            currentCall.setDisconnectReason(64);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(64);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_VOICE_SERVER_ERROR");
                        } else if (code == 65) {// 服务异常RESPONSE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_SERVER_ERROR");
                            currentCall.setDisconnectReason(65);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(65);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_SERVER_ERROR");
                        } else if (code == 66) {// 服务无法连接语音服务器RESPONSE_CONNECT_VOICE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                            currentCall.setDisconnectReason(66);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(66);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                        } else if (code == 67) {// redis服务异常RESPONSE_ACCESS_REDIS_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                            currentCall.setDisconnectReason(67);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(67);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                        } else if (code == 70) {// 低版本
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_LOW_VERSION");
                            currentCall.setDisconnectReason(70);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(70);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_LOW_VERSION");
                        } else if (code == 68) {// 未知错误
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ERROR_UNKNOWN");
                            currentCall.setDisconnectReason(68);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(68);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_ERROR_UNKNOWN");
                        }
                        // A code that matches none of the branches above (for example 62) still
                        // leaves the call disconnected and released, but sets no disconnect
                        // reason, status or error message.
                        listener.onMicClosed();
                        releaseAfterDelay(currentCall);
                    }
                }
            } else if (event.getConfType() == ConfType.multi) {
                if (event.isReady()) {
                    ready = true;
                    currentCall.setRelayId(event.getRelayId());
                    currentCall.setCid(event.getCid());
                    currentCall.setConfKey(event.getSessionId());
                    currentCall.setState(CallState.connected);
                    // Each invitee in the response is matched against the full member list by
                    // imid.
                    List<ConferenceMember> rejecters = event.getInvitees();
                    List<ConferenceMember> originals = event.getMemberList();
                    List<Long> ids = new ArrayList<>();
                    List<ConferenceMember> openLightAppMsg = new ArrayList<>();
                    List<ConferenceMember> updates = new ArrayList<>();
                    // Invitee state 0 counts as a pending invite. States 1, 2, 4 and 5 drop the
                    // uid from joinedUids. Any other state leaves joinedUids unchanged.
                    for (ConferenceMember rejecter : rejecters) {
                        if (rejecter.getState() == 0) {
                            int count = currentCall.getStatistics().getInvitingCount();
                            currentCall.getStatistics().setInvitingCount(count + 1);
                        } else if (rejecter.getState() == 1 || rejecter.getState() == 2
                                || rejecter.getState() == 4 || rejecter.getState() == 5) {
                            currentCall.joinedUids.remove(rejecter.imid);
                        }
                        // 倒序遍历，删除成员后不会漏判下一个
                        for (int i = originals.size() - 1; i >= 0; i--) {
                            ConferenceMember original = originals.get(i);
                            if (original.imid == rejecter.imid) {
                                original.setState(rejecter.getState());
                                original.version = rejecter.version;
                                original.phoneType = rejecter.phoneType;
                                original.phoneNumber = rejecter.phoneNumber;
                                if (rejecter.getState() != 0) {// 将响应的成员返回给UI去处理
                                    updates.add(original);
                                    // A state-8 member is removed from the member list only after
                                    // it was added to updates, so the listener still receives it.
                                    if (original.getState() == 8) {
                                        originals.remove(original);
                                    }
                                }
                                // Only members in state 0 or 3 whose presence is still unknown are
                                // queued. They are stamped with the current time as their invite
                                // time and later passed to the presence query.
                                if (rejecter.getState() == 0 || rejecter.getState() == 3) {
                                    if (!rejecter.isPresenceKnown()) {
                                        ids.add(rejecter.imid);
                                        original.setInviteTime(System.currentTimeMillis());
                                        openLightAppMsg.add(original);
                                    }
                                }
                                // Each invitee updates at most one entry of the member list.
                                break;
                            }
                        }
                    }
                    // A forced response makes the call visible and does not pass updates to the
                    // listener. Only a non-forced response reports the changed members.
                    if (event.isForced()) {
                        currentCall.setVisible(true);
                    } else {
                        currentCall.setVisible(false);
                        listener.onMemberListChanged(updates);
                    }
                    listener.onMicClosed();
                    // This must run after setCid above, because the topic is registered with the
                    // cid from this response.
                    addInCallTopic(currentCall.getId(), currentCall.getCid());
                    if (!ids.isEmpty()) {
                        // Final so the anonymous task below can capture it. It holds only linked
                        // members, not the queued members themselves.
                        final List<ConferenceMember> outList = new ArrayList<>();
                        for (ConferenceMember member : openLightAppMsg) {
                            ConferenceMember m = member.getLinkedMember();
                            if (m != null) {
                                outList.add(m);
                            }
                        }
                        // The presence query is sent only when at least one queued member has a
                        // linked member. If ids is non-empty but no linked member exists, no query
                        // is sent and nothing is added to callbackQueue.
                        if (!outList.isEmpty()) {
                            VoiceDaemon.getInstance().postWorkMessage(
                                    new MessageTask(44) {
                                        @Override
                                        public void run() {
                                            refreshMembers(outList);
                                        }
                                    }, VoipTimeouts.forwardPstnWaitTimeoutDuo);
                            // 向服务器查询这些成员的在线状态
                            int seq = queryContacts(ids);
                            ContactPresenceHandler h = new ContactPresenceHandler(seq, openLightAppMsg);
                            callbackQueue.add(h);
                        }
                    }
                    onConferenceReady();
                } else {
                    // Same one-second pause as the double-party branch, also taken while holding
                    // this instance's lock.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int code = event.getMode();
                    // Code 52 retries the multi conference using the call's active members minus
                    // the current account. The call is not released here.
                    if (code == 52) {
                        currentCall.setState(CallState.invalid);
                        LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_MEETING_ON");
                        List<ConferenceMember> members = currentCall
                                .getActiveMembers();
                        List<Long> ids = new ArrayList<Long>();
                        for (ConferenceMember m : members) {
                            // The current account is left out, so the retried request lists only
                            // the other participants.
                            if (AccountManager.getInstance().getCurrentImid() != m.imid) {
                                ids.add(m.imid);
                            }
                        }
                        startMultiConf(new GroupCallRequest(currentCall.getId(),
                                ids, null, currentCall.getNetQuality() != 0,
                                currentCall.isEnded()));
                    } else {// 对于其他错误码，统一处理
                        ready = false;
                        currentCall.setState(CallState.disconnected);
                        // 协议解析异常RESPONSE_PROTOCOL_ERROR
                        if (code == 51) {
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_PROTOCOL_ERROR");
                            currentCall.setDisconnectReason(51);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(51);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_PROTOCOL_ERROR");
                        } else if (code == 55) {// 逻辑处理失败RESPONSE_ERROR_LOGIC_PRO_FAIL
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                            currentCall.setDisconnectReason(55);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(55);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_ERROR_LOGIC_PRO_FAIL");
                        } else if (code == 56) {// 呼叫所有人员失败RESPONSE_ERROR_ALL_FAIL
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_ALL_FAIL");
                            List<ConferenceMember> updates = event.getInvitees();
                            List<ConferenceMember> alls = event.getMemberList();
                            // Copies each invitee's state onto the first member-list entry with
                            // the same imid. The whole member list, not only the changed entries,
                            // is then sent to the listener.
                            for (ConferenceMember update : updates) {
                                for (ConferenceMember all : alls) {
                                    if (all.imid == update.imid) {
                                        all.setState(update.getState());
                                        break;
                                    }
                                }
                            }
                            listener.onMemberListChanged(alls);
                            currentCall.setDisconnectReason(56);
                            // Only this error code removes the in-call topic before the call is
                            // released.
                            removeInCallTopic(currentCall.getId());
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(56);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_ERROR_ALL_FAIL");
                        } else if (code == 53) {// 超过会议成员上限RESPONSE_ERROR_EXCEED_MEMBER
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_EXCEED_MEMBER");
                            currentCall.setDisconnectReason(53);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(53);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_ERROR_EXCEED_MEMBER");
                        } else if (code == 61) {// 禁止创建会议RESPONSE_FORBIDDEN_CREATE
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                            currentCall.setDisconnectReason(61);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(61);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_FORBIDDEN_CREATE");
                        } else if (code == 63) {// 处理超时RESPONSE_SERVER_TIMEOUT
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_SERVER_TIMEOUT");
                            currentCall.setDisconnectReason(63);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(63);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_SERVER_TIMEOUT");
                        } else if (code == 64) {// 呼叫服务不可用RESPONSE_VOICE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_VOICE_SERVER_ERROR");
                            currentCall.setDisconnectReason(64);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(64);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_VOICE_SERVER_ERROR");
                        } else if (code == 65) {// 服务异常RESPONSE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_SERVER_ERROR");
                            currentCall.setDisconnectReason(65);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(65);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_SERVER_ERROR");
                        } else if (code == 66) {// 服务无法连接语音服务器RESPONSE_CONNECT_VOICE_SERVER_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                            currentCall.setDisconnectReason(66);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(66);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_CONNECT_VOICE_SERVER_ERROR");
                        } else if (code == 67) {// redis服务异常RESPONSE_ACCESS_REDIS_ERROR
                            LogUtil.voip("CallInteractor", "create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                            currentCall.setDisconnectReason(67);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(67);
                            currentCall.getStatistics().setErrorMessage("create double conf response error: RESPONSE_ACCESS_REDIS_ERROR");
                        } else if (code == 70) {// 低版本
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_LOW_VERSION");
                            currentCall.setDisconnectReason(70);
                            currentCall.getStatistics().setStatus(4);
                            currentCall.getStatistics().setErrorCode(70);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_LOW_VERSION");
                        } else if (code == 68) {// 未知错误
                            LogUtil.voip("CallInteractor", "create multi conf response error: RESPONSE_ERROR_UNKNOWN");
                            currentCall.setDisconnectReason(68);
                            currentCall.getStatistics().setStatus(5);
                            currentCall.getStatistics().setErrorCode(68);
                            currentCall.getStatistics().setErrorMessage("create multi conf response error: RESPONSE_ERROR_UNKNOWN");
                        }
                        listener.onMicClosed();
                        releaseAfterDelay(currentCall);
                    }
                }
            }
        }
    }
}
