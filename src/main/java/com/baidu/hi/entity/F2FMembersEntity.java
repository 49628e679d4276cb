package com.baidu.hi.entity;

public class F2FMembersEntity {

    public long uid;
    public String username;
    public String avatarMd5;

    public String getAvatarMd5() {
        return avatarMd5;
    }

    public long getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }
}
