package com.baidu.hi.voice.record.notification;

import android.support.annotation.Nullable;

import com.baidu.hi.voice.entities.Conference;

import java.util.ArrayList;
import java.util.List;

/**
 * The conferences still going on that the user has left (the voip bar's content).
 */
public class VoipBarData {

    private final List<Conference> conferences;

    VoipBarData(List<Conference> conferences) {
        this.conferences = new ArrayList<>(conferences);
    }

    /** The live list: removing from it removes the conference from the bar. */
    public List<Conference> getConferences() {
        return conferences;
    }

    @Nullable
    public Conference getConferenceById(long cid) {
        synchronized (conferences) {
            for (Conference conference : conferences) {
                if (conference.cid == cid) {
                    return conference;
                }
            }
        }
        return null;
    }
}
