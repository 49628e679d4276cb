/*
 * Holds a meeting's ids, name, location and phone number in public fields; the getters return them
 * unchanged.
 */
package com.baidu.hi.entity;

public class MeetingEntity {

    public long id;
    public long imid;
    public String name;
    public String location;
    public String meetingTel;

    public long getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getMeetingTel() {
        return meetingTel;
    }

    public String getName() {
        return name;
    }
}
