package com.baidu.hi.voicecontrol.entity;

/**
 * A meeting of the voice assistant's meeting list: its title and when it takes place, as shown.
 */
public class MeetingInfo {
    private final String title;
    private final String date;
    private final String time;

    public MeetingInfo(String title, String date, String time) {
        this.title = title;
        this.date = date;
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
