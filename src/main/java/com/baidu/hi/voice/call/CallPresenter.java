package com.baidu.hi.voice.call;

import com.baidu.hi.voice.callrequest.ConferenceAction;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.view.CallView;

import java.util.Collections;
import java.util.List;

/**
 * Presenter of the conference member grid: the actions offered on one member.
 */
public class CallPresenter extends PresenterFactory {

    public interface PresenterView extends CallView {
        void updateMembers(List<ConferenceMember> members, boolean done);

        void showOnlySelfHint();

        void setMemberTimeout(long imid);

        void refreshMembers();

        void setMute(@ConferenceMember.MuteType int mute);

        void showMuteWarning(CallSession session);
    }

    /** invites the member again */
    public void A(ConferenceMember member) {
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

    private void act(String action, ConferenceMember member) {
        CallSession call = InCallPresenter.getInstance().getCall();
        if (call != null) {
            CallHandler.getInstance().manageMember(new ConferenceAction(call.getConfType(), call.getId(),
                    call.getCid(), call.getConfKey(), action, Collections.singletonList(member)));
        }
    }
}
