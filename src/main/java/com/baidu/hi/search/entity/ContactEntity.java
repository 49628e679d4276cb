/*
 * Holds one staff search hit: user id, name, department, email, the hi field, mobile and phone
 * numbers, seat number, user name and avatar URL, each a plain property with a getter and setter.
 * HighlightUtil.toStaffResults keeps only hits whose uid is above 0, and
 * HighlightUtil.parseHighlight is the way to turn the marked strings into coloured text.
 */
package com.baidu.hi.search.entity;

/** A colleague found by the staff search; text fields may carry <em> highlight marks. */
public class ContactEntity {

    /**
     * A uid of 0 or below means the hit cannot be shown, and toStaffResults drops it.
     */
    private long uid;
    /**
     * This and the other text fields may still contain em marks, so pass them through
     * HighlightUtil.parseHighlight instead of showing them directly.
     */
    private String name;
    private String dept;
    private String email;
    private String hi;
    private String mobile;
    private String phone;
    private String seatNumber;
    private String userName;
    /**
     * Kept exactly as the answer sent it; it stays null when the answer has no value for it.
     */
    private String headUrl;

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

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHi() {
        return hi;
    }

    public void setHi(String hi) {
        this.hi = hi;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public void setSeatNumber(String seatNumber) {
        this.seatNumber = seatNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }
}
