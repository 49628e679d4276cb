/*
 * Sequenced response carrying a list of conferences, an active flag and a uid, along with the
 * public seq field inherited from SeqResponse.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.Conference;

import java.util.List;

public class ConferenceListResponse extends SeqResponse {
    private boolean active;
    private List<Conference> conferences;
    private long uid;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<Conference> getConferences() {
        return conferences;
    }

    public void setConferences(List<Conference> conferences) {
        this.conferences = conferences;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
}
