package com.baidu.hi.eapp.entity.json;

/** A medal on an employee's card: its picture, what it is and why it was given. */
public class MedalsEntity {

    private String icon_detail;
    private String desc;
    private String reason;

    public String getIcon_detail() {
        return icon_detail;
    }

    public void setIcon_detail(String icon_detail) {
        this.icon_detail = icon_detail;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
