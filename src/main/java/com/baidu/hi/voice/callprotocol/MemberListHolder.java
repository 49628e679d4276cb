/*
 * Collects conference info entries across calls to addEntries, together with an active flag and a
 * group flag that is fixed at construction.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.ConferenceInfo;

import java.util.ArrayList;
import java.util.List;

public class MemberListHolder {
    /**
     * Final and created once, so the list grows with each addEntries call, and getEntries returns
     * this live list rather than a copy.
     */
    private final List<ConferenceInfo> entries = new ArrayList<>();
    private boolean active;
    private final boolean group;

    public MemberListHolder(boolean group) {
        this.group = group;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<ConferenceInfo> getEntries() {
        return entries;
    }

    /**
     * Appends rather than replaces; passing null throws from addAll.
     */
    public void addEntries(List<ConferenceInfo> conferences) {
        entries.addAll(conferences);
    }

}
