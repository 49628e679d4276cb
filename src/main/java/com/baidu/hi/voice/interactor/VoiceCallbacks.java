package com.baidu.hi.voice.interactor;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callprotocol.SessionHolder;
import com.baidu.hi.voice.callprotocol.StatusNotify;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

/**
 * Groups the callback contracts. VoiceService extends all of them, so a single object receives
 * every event.
 */
public interface VoiceCallbacks {

    public interface CallRequestCallback {

        void onRequestAccepted();

        void onRequestResult(ConferenceInfo conferenceInfo);
    }

    /**
     * Extends ConfStateCallback, so implementers must also handle onConfState.
     */
    public interface ConfExtCallback extends ConfStateCallback {

        void onCallLogChanged(ChatInformation information, boolean pause);

        void onTopicOngoingChanged(boolean showTimer, long duration);
    }

    /**
     * Inherits onCallStateChanged from MemberCallback in addition to the member and conference events below.
     */
    public interface ConfMemberCallback extends MemberCallback {

        void onMemberEvent(SessionHolder sessionEntity);

        void onStart();

        void onStop();

        void onAllReady();

        void onMemberAdded(CallSession callSession, ConferenceMember member);

        void onMemberRemoved(CallSession callSession, ConferenceMember member);

        void onMemberUpdated(CallSession callSession, ConferenceMember member);

        void onMemberListUpdated(List<ConferenceMember> members);

        void onMuteAllChanged(boolean show);

        void onConfStart(CallSession callSession);

        void onConfStop(CallSession callSession);

        void onConfPause(CallSession callSession);

        /**
         * speakerOff is a raw int, and its allowed values are not defined here.
         */
        void onSpeakerChanged(int speakerOff);

        void onIncomingCall(CallSession callSession);

        void onCallDataChanged(CallSession callSession);

        void onMicStateChanged(CallSession callSession);

        void onStatusNotify(StatusNotify status);

        void onMemberStatus(ConferenceMember member);
    }

    public interface MemberCallback {

        void onCallStateChanged(CallSession callSession);
    }

    public interface ConfStateCallback {

        void onConfState(CallSession callSession, boolean pause, long startTime, long duration);
    }

    public interface ConfListCallback {

        void onConfListLoaded(List<Conference> conferenceList);

        void onConfListUpdated(List<Conference> conferenceList);

        /**
         * Each list arrives with the id of the conference it belongs to, so loads for different
         * conferences can be told apart.
         */
        void onMembersLoaded(long conferenceId, List<ConferenceMember> conferenceMembers);
    }

    /**
     * Warnings raised while a call is being placed or joined; desc is the text to show, and each
     * one lets the user confirm going on with the request.
     */
    public interface CallActionCallback {

        /** the peer is in a double call with one of my other clients: take it over here */
        void warnTransCurrentClient(long oppositeUid, long cid, String confKey, String desc,
                Conference conference);

        /** a double call is already going on */
        void warnDoubleCallOngoing(PeerCallRequest request, String desc);

        /** one of my other clients is in this group call */
        void warnOtherClientMulti(GroupCallRequest request, String desc);

        /** the group already has a call going on */
        void warnMultiCallOngoing(Conference conference, GroupCallRequest request, String desc);

        /** one of my other clients is in this conference: join it here */
        void warnOtherClientJoin(Conference conference, String desc);

        /** the call was answered on one of my other clients */
        void warnOtherClientAccept(CallSession callSession, String desc);

        /** the query of my conferences got no answer */
        void onQueryTimeout();

        /** one of my other clients is in a double call with the peer */
        void warnOtherClientDouble(PeerCallRequest request, String desc);

        /** I am in another call */
        void warnInCallOngoing(Conference conference, String desc);

        /** the request cannot be served by this client */
        void showUnsupported(String message);
    }

    public interface ConfCallback {

        void onRetry();
    }

    public interface StatusCallback {

        void onKickOut();
    }
}
