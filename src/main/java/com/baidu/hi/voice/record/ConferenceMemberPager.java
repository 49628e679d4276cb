/*
 * Adapts a list of member grid fragments, one per conference and matched by cid, to the pages of a
 * ViewPager. The list is copied when the pager is built, so later changes reach it only through
 * removeConference and updateMembers.
 */
package com.baidu.hi.voice.record;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.record.notification.VoipMemberGridFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the voip bar: one member grid per ongoing conference.
 */
public class ConferenceMemberPager extends FragmentStatePagerAdapter {

    private final List<VoipMemberGridFragment> pages;

    public ConferenceMemberPager(FragmentManager manager, List<VoipMemberGridFragment> pages) {
        super(manager);
        // Copying keeps later changes to the caller's list from changing the page set behind the
        // adapter's back.
        this.pages = new ArrayList<>(pages);
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A fragment that is no longer in the list gets POSITION_NONE, so the pager destroys its
        // page after notifyDataSetChanged.
        final int position = pages.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }

    /**
     * Only the first page with this cid is removed. Returning right after the removal stops the
     * for-each loop before it reads the changed list, which would throw
     * ConcurrentModificationException.
     */
    public void removeConference(long cid) {
        for (VoipMemberGridFragment page : pages) {
            if (page.getCid() == cid) {
                pages.remove(page);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Every page with this cid gets the new members. The page count does not change, so the
     * adapter is not notified.
     */
    public void updateMembers(long cid, List<ConferenceMember> members) {
        for (VoipMemberGridFragment page : pages) {
            if (page.getCid() == cid) {
                page.setMembers(members);
            }
        }
    }
}
