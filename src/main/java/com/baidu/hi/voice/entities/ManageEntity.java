package com.baidu.hi.voice.entities;

/**
 * The result of a member_action for one member: its imid, the result code (0 done) and, for a
 * transfer to phone, the phone it is now reached at.
 */
public class ManageEntity {
    private final long imid;
    private final int code;
    private final int phoneType;
    private final String phone;

    public ManageEntity(long imid, int code, int phoneType, String phone) {
        this.imid = imid;
        this.code = code;
        this.phoneType = phoneType;
        this.phone = phone;
    }

    public long getImid() {
        return imid;
    }

    public int getCode() {
        return code;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public String getPhone() {
        return phone;
    }
}
