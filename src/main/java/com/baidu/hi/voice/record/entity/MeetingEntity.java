package com.baidu.hi.voice.record.entity;

/**
 * A meeting-room device that took part in a recorded call: its imid, its room and the platform it
 * runs on. Kept in a record's room id string as "imid:roomIdXp:plat:name" items joined by ";".
 */
public class MeetingEntity {

    private final String imid;
    private final String roomIdXp;
    private final String plat;
    private final String displayName;

    public MeetingEntity(String imid, String roomIdXp, String plat, String displayName) {
        this.imid = imid;
        this.roomIdXp = roomIdXp;
        this.plat = plat;
        this.displayName = displayName;
    }

    /** Parses one item of a room id string; null when it has too few parts. */
    public static MeetingEntity parse(String item) {
        String[] parts = item.split(":", 4);
        return parts.length < 4 ? null : new MeetingEntity(parts[0], parts[1], parts[2], parts[3]);
    }

    @Override
    public String toString() {
        return imid + ":" + roomIdXp + ":" + plat + ":" + displayName;
    }

    public String getImid() {
        return imid;
    }

    public String getRoomIdXp() {
        return roomIdXp;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The meeting-room box ("vhbox", the platform ContactsWithMeeting gives such devices). */
    public boolean isHiboxDevice() {
        return "vhbox".equals(plat);
    }
}
