/*
 * Keeps the conference member grid in step with the current call. attachView stores the view and
 * registers this presenter with the InCallPresenter singleton for member events, and detachView
 * removes those registrations. Every member event leads to refreshMembers, which reads the call
 * from InCallPresenter again and pushes a fresh copy of its members to the view. The member
 * actions also read the current call when they are used and hand the request to CallHandler; they
 * do nothing when there is no call.
 */
package com.baidu.hi.voice.call;

import com.baidu.hi.voice.callrequest.ConferenceAction;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.view.CallView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presenter of the conference member grid: hands the grid the call's members once it is shown and
 * again at each join, leave or change of a member; the actions offered on one member.
 */
public class CallPresenter extends PresenterFactory implements ConferenceListeners.MemberJoinListener,
        ConferenceListeners.MemberLeaveListener, ConferenceListeners.MembersRefreshListener,
        ConferenceListeners.MemberStateListener, ConferenceListeners.MemberRejectListener {

    public interface PresenterView extends CallView {
        void updateMembers(List<ConferenceMember> members, boolean done);

        void showOnlySelfHint();

        void setMemberTimeout(long imid);

        void refreshMembers();

        void setMute(@ConferenceMember.MuteType int mute);

        void showMuteWarning(CallSession session);
    }

    @Override
    public void attachView(CallView view) {
        // The view is stored first so that refreshMembers at the end already sees it through getUi
        // and fills the grid at once.
        super.attachView(view);
        InCallPresenter calls = InCallPresenter.getInstance();
        calls.addMemberJoinListener(this);
        calls.addMemberLeaveListener(this);
        calls.addMembersRefreshListener(this);
        calls.addMemberStateListener(this);
        calls.addMemberChangeListener(this);
        refreshMembers();
    }

    @Override
    public void detachView(CallView view) {
        // The listeners are removed before the base class clears the view. The base class clears
        // it only when the same view is passed in.
        InCallPresenter calls = InCallPresenter.getInstance();
        calls.removeMemberJoinListener(this);
        calls.removeMemberLeaveListener(this);
        calls.removeMembersRefreshListener(this);
        calls.removeMemberStateListener(this);
        calls.removeMemberChangeListener(this);
        super.detachView(view);
    }

    /** The grid sorts a copy of the call's members (it puts its own tile first in the list it is given). */
    private void refreshMembers() {
        CallSession call = InCallPresenter.getInstance().getCall();
        // With no view or no current call the update is skipped. The attached view has to
        // implement PresenterView for the cast below to work.
        if (getUi() != null && call != null) {
            ((PresenterView) getUi()).updateMembers(new ArrayList<>(call.getMembers()), false);
        }
    }

    /**
     * This callback and the other member callbacks below ignore their arguments and resend the
     * whole list.
     */
    @Override
    public void onMemberJoined(CallSession call, ConferenceMember member) {
        refreshMembers();
    }

    @Override
    public void onMemberLeaved(CallSession call, ConferenceMember member) {
        refreshMembers();
    }

    @Override
    public void onMembersRefreshed(CallSession call) {
        refreshMembers();
    }

    @Override
    public void onMemberUpdated(CallSession call, ConferenceMember member) {
        refreshMembers();
    }

    @Override
    public void onAddMemberFinished(CallSession call) {
        refreshMembers();
    }

    @Override
    public void onMemberRejected(CallSession call, ConferenceMember member) {
        refreshMembers();
    }

    /** invites the member again */
    public void A(ConferenceMember member) {
        // recallMember takes the session index and the call id rather than the fields act sends,
        // and nothing goes out while there is no call.
        CallSession call = InCallPresenter.getInstance().getCall();
        if (call != null) {
            CallHandler.getInstance().recallMember(call.getSessionIndex(), call.getId(), member);
        }
    }

    /** withdraws the member's invite */
    public void B(ConferenceMember member) {
        act("cancel_add", member);
    }

    /** lets the member speak again */
    public void C(ConferenceMember member) {
        act("unmute", member);
    }

    /** mutes the member */
    public void D(ConferenceMember member) {
        act("mute", member);
    }

    /** removes the member from the call */
    public void E(ConferenceMember member) {
        act("remove_member", member);
    }

    /**
     * Sends one action for one member: the request carries the current call's type, id, cid and
     * conf key, the action name, and the member wrapped in a fixed one-element list.
     */
    private void act(String action, ConferenceMember member) {
        CallSession call = InCallPresenter.getInstance().getCall();
        if (call != null) {
            CallHandler.getInstance().manageMember(new ConferenceAction(call.getConfType(), call.getId(),
                    call.getCid(), call.getConfKey(), action, Collections.singletonList(member)));
        }
    }
}
