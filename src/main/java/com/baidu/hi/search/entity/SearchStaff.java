/*
 * Holds one colleague found by the voice assistant: user id, name, department, email and avatar.
 * Each is a plain property with a getter and setter and no checks, so any field the answer leaves
 * out stays 0 or null.
 */
package com.baidu.hi.search.entity;

/** A colleague the voice assistant found. */
public class SearchStaff {

    private long uid;
    private String name;
    private String dept;
    private String email;
    private String avatar;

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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
