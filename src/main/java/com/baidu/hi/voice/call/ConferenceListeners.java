/*
 * Declares the callback interfaces that carry call events, each about one kind of change. Each one
 * declares a single method except AudioRouteListener, which has three, and MemberRejectListener,
 * which inherits a second. The callbacks pass the CallSession, member, list or flag that changed,
 * so a listener implements only the interfaces it needs.
 */
package com.baidu.hi.voice.call;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

/**
 * The events InCallPresenter passes on to the call screens, the ringer and the notification bar.
 */
public interface ConferenceListeners {

    interface CallStateListener {
        void onStateChange(CallSession call);
    }

    interface IncomingCallListener {
        void onIncomingCall(CallSession call);
    }

    /** the peer's reachability on a double call: wait hint, calling hint, receipt result */
    interface AudioRouteListener {
        void onMuteAllChanged(boolean enable);

        void onStop();

        void onAllReady();
    }

    interface MemberJoinListener {
        void onMemberJoined(CallSession call, ConferenceMember member);
    }

    interface MemberLeaveListener {
        void onMemberLeaved(CallSession call, ConferenceMember member);
    }

    interface MembersRefreshListener {
        void onMembersRefreshed(CallSession call);
    }

    interface MemberStateListener {
        void onMemberUpdated(CallSession call, ConferenceMember member);
    }

    interface MemberChangeListener {
        void onAddMemberFinished(CallSession call);
    }

    /**
     * Because it extends MemberChangeListener, any implementer must also handle
     * onAddMemberFinished, as CallPresenter does.
     */
    interface MemberRejectListener extends MemberChangeListener {
        void onMemberRejected(CallSession call, ConferenceMember member);
    }

    interface CalleeListener {
        void onMembersStateChanged(List<ConferenceMember> callees);
    }

    interface DoubleToMultiListener {
        void onDoubleToMulti(CallSession call);
    }

    interface MultiToDoubleListener {
        void onMultiToDouble(CallSession call);
    }

    interface MultiCallOverListener {
        void onMultiCallOver(long tid);
    }

    interface MicListener {
        void onMicStateChanged(boolean micOn);
    }

    interface FreeDataListener {
        /**
         * Besides the call direction, the callback gets a flag for whether a toast should be
         * shown.
         */
        void onFreeDataChanged(boolean showToast, CallSession.CallDirection direction);
    }

    interface CallDataListener {
        void onCallDataChanged(CallSession call);
    }

    interface CallLogListener {
        void onCallLogChanged(ChatInformation callLog, boolean updateList);
    }

    interface TopicOngoingListener {
        void onTopicOngoingChanged(boolean start, long startTime);
    }

    interface ConferenceQueryListener {
        void onOfflineAliveConfs(List<Conference> conferences);
    }

    /**
     * The conference id comes with the list, so one listener can tell apart loads for different
     * conferences.
     */
    interface ConferenceMemberListener {
        void onMembersLoaded(long conferenceId, List<ConferenceMember> members);
    }
}
