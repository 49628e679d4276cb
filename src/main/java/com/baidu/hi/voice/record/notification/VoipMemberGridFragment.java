/*
 * Shows one conference's members in a grid. newInstance stores the session id and conference id as
 * fragment arguments. Each time the page resumes it looks the conference up through
 * VoipBarPresenter and, if found, asks CallHandler for its members. The member list arrives
 * through setMembers, which turns each ConferenceMember into a grid Member and titles the grid
 * with their count.
 */
package com.baidu.hi.voice.record.notification;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;
import com.baidu.hi.voice.callrequest.CallInfo;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.record.widget.VoipMemberGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the voip bar's pager: the members of one ongoing conference, asked from the server
 * when the page is shown.
 */
public class VoipMemberGridFragment extends Fragment {

    private VoipMemberGridView gridView;

    public static VoipMemberGridFragment newInstance(String sid, long cid) {
        final VoipMemberGridFragment fragment = new VoipMemberGridFragment();
        final Bundle args = new Bundle();
        args.putString("sid", sid);
        args.putLong("cid", cid);
        fragment.setArguments(args);
        return fragment;
    }

    public long getCid() {
        // With no arguments the id is 0.
        return getArguments() == null ? 0 : getArguments().getLong("cid");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new VoipMemberGridView(inflater.getContext());
        return gridView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request repeats on every resume, so a page that comes back into view asks again for
        // its members.
        final Conference conference = VoipBarPresenter.getInstance().getConference(getCid());
        // A conference the presenter no longer knows sends no request, and the grid keeps what it
        // last showed.
        if (conference != null) {
            CallHandler.getInstance().getMemberByCid(
                    new CallInfo(conference.confType, conference.id, getArguments().getString("sid"), getCid()));
        }
    }

    public void setMembers(List<ConferenceMember> members) {
        // Members that arrive before onCreateView has made the grid are dropped, not kept for
        // later.
        if (gridView == null) {
            return;
        }
        final List<Member> list = new ArrayList<>();
        for (ConferenceMember member : members) {
            // A phone member is shown by its show name and number only. Any other member also
            // carries its imid and avatar and uses its display name.
            list.add(member.isPhoneMember() ? new Member(member.getShowName(), member.phoneNumber)
                    : new Member(member.imid, member.avatar, member.getDisplayName(), member.phoneNumber));
        }
        // The title counts the members given, e.g. 5 members put 5 into the string's placeholder.
        gridView.setTitle(gridView.getContext().getString(R.string.void_record_dialog_title, members.size()));
        gridView.setList(list);
    }
}
