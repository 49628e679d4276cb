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

        void onEntityChanged(ChatInformation information, boolean pause);

        void onEntityTimer(boolean showTimer, long duration);
    }

    /**
     * Inherits onMember from MemberCallback in addition to the member and conference events below.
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

        void onConfResume(CallSession callSession);

        void onConfMute(CallSession callSession);

        void onConfUnmute(CallSession callSession);

        void onStatusNotify(StatusNotify status);

        void onMemberStatus(ConferenceMember member);
    }

    public interface MemberCallback {

        void onMember(CallSession callSession);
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
     * 各种消息的回调
     */
    public interface CallActionCallback {

        void onCallStarted(long conferenceId, long userId, String conferenceName, String conferenceLogId,
                Conference mConference);

        /**
         * 本人收到（对方）{@code PeerCallRequest}消息时的回调
         *
         * @param request {@link PeerCallRequest}
         * @param tag     audio/video
         */
        void onOutgoing(PeerCallRequest request, String tag);

        /**
         * 本人收到（对方）{@code GroupCallRequest}消息时的回调
         *
         * @param request {@link GroupCallRequest}
         * @param tag     audio/video
         */
        void onIncoming(GroupCallRequest request, String tag);

        /**
         * 在本人发起{@code GroupCallRequest}消息的时候，如果对方已经在
         * 通话中，则会收到此回调
         *
         * @param conference {@link Conference}
         * @param request    {@link GroupCallRequest}
         * @param tag        audio/video
         */
        void onConfCall(Conference conference, GroupCallRequest request, String tag);

        /**
         * 有人加入或者退出的时候，会收到该回调（包括本人）
         *
         * @param conference 会议
         * @param tag        audio/video
         */
        void onConfAction(Conference conference, String tag);

        /**
         * 有人加入时会收到该回调
         *
         * @param callSession {@link CallSession}
         * @param tag     audio/video
         */
        void onEntityAction(CallSession callSession, String tag);

        /**
         * 视频通话生命周期起始标志
         */
        void onCallReady();

        /**
         * 如果对方拒绝或者取消，则会收到此回调
         *
         * @param request {@link PeerCallRequest}
         * @param tag     audio/video
         */
        void onOutgoingEnd(PeerCallRequest request, String tag);

        /**
         * 如果是群聊，但只剩下自己在会议中，或者会议duration<=0
         * 则收到此回调
         *
         * @param conference {@link Conference}
         * @param tag        audio/video
         */
        void onConfEnd(Conference conference, String tag);

        /**
         * 获得文本消息
         *
         * @param length 长度
         */
        void onTextMessage(String length);
    }

    public interface ConfCallback {

        void onRetry();
    }

    public interface StatusCallback {

        void onStatusChanged();
    }
}
