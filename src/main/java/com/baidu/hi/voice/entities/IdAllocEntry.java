package com.baidu.hi.voice.entities;

/**
 * An id the server allocated for a phone number (multimedia:id_alloc): the uid standing for the
 * number, the name known for it, the user type (0 an employee) and the phone bound to that user.
 */
public class IdAllocEntry {
    private long uid;
    private String name;
    private int userType;
    private String boundPhone;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getBoundPhone() {
        return boundPhone;
    }

    public void setBoundPhone(String boundPhone) {
        this.boundPhone = boundPhone;
    }
}
