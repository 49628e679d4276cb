package com.baidu.hi.entity;

// CORE-DATA skeleton
public class ChatCompactInfo {

    public String avatarUrl;

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
