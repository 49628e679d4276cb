/*
 * Callback contract for voice conference events. It covers SDK command results, protocol messages
 * such as member updates, call events, invites and queries, and local audio and video changes such
 * as mic, speaker, ring, mute and video. The interface has package-private access, so only types
 * in this package can implement it or name it.
 */
package com.baidu.hi.voice.interactor;

import com.baidu.hi.voice.callprotocol.ConferenceDetail;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.MemberListHolder;
import com.baidu.hi.voice.callprotocol.SessionHolder;
import com.baidu.hi.voice.callprotocol.StatusNotify;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

interface ConferenceListener {

    /**
     * The SDK command comes in as a plain Object, here and in onSdkSuccess, so an implementation
     * has to test its runtime type before using it.
     */
    public void onSdkError(Object interphoneCommand);

    public void onSdkSuccess(Object interphoneCommand);

    public void onErrorReport(String action, int code);

    public void onMemberUpdate(long cid, ConferenceState3 conferenceState3);

    public void onCallEvent(ConferenceState conferenceState);

    public void onConfStatus(MemberListHolder memberListHolder);

    public void onMemberTimeout(ConferenceQuery query, long cid);

    public void onOutgoingCall(ConferenceQuery query, PeerCallRequest peerCallRequest);

    public void onIncomingCall(ConferenceQuery query, GroupCallRequest groupCallRequest);

    /**
     * The request type is written with its full name because the imported ConferenceInfo is the
     * callprotocol one that onQuery takes, and the two are different classes.
     */
    public void onHangupCall(ConferenceQuery query, com.baidu.hi.voice.callrequest.ConferenceInfo request);

    public void onCallRequest(ConferenceQuery query, String tag, boolean isDouble, boolean ring);

    public void onCallFlag(ConferenceQuery query, boolean ring);

    public void onMemberEvent(SessionHolder entity);

    public void onInvite(ConferenceDetail conferenceDetail);

    public void onQuery(ConferenceInfo conferenceInfo);

    public void onConfTimer(boolean pause, long startTime, long duration);

    /**
     * Added and removed conferences arrive as two separate lists alongside the pause flag.
     */
    public void onConfListChanged(boolean pause, List<Conference> added, List<Conference> removed);

    public void onMicOpened();

    public void onMicClosed();

    public void onSpeakerOn();

    public void onSpeakerOff();

    public void onCallConnected();

    public void onCallEnded();

    public void onRingStart();

    public void onRingStop();

    public void onMuteAll();

    public void onUnmuteAll();

    public void onHandsFree();

    public void onVideoOn();

    public void onVideoOff();

    /**
     * Overloaded: one form takes a protocol ConferenceState and the other a CallSession entity,
     * and onCallAnswered has the same pair.
     */
    public void onCallCancelled(ConferenceState conferenceState);

    public void onCallCancelled(CallSession callSession);

    public void onConfLeft(boolean isDown, long duration);

    public void onInviteCancelled(ConferenceDetail conferenceDetail);

    public void onCallRejected(GroupCallRequest incomingRequest);

    public void onCallAnswered(ConferenceState conferenceState);

    public void onCallAnswered(CallSession callSession);

    public void onMembersChanged(boolean pause, List<ConferenceMember> members);

    public void onMemberListChanged(List<ConferenceMember> members);

    /**
     * The annotation limits the int to the ConferenceMember.MuteType values, and lint tools check
     * this at call sites.
     */
    public void onMuteChanged(boolean pause, @ConferenceMember.MuteType int mute);

    public void onMemberJoined(ConferenceMember member);

    public void onMemberLeft(ConferenceMember member);

    public void onStatusNotify(StatusNotify notify);

    public void onMemberSpoke(ConferenceMember member);

    public void onMemberMuted(ConferenceMember member);
}
