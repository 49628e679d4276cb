/*
 * Holds only an avatar url, returned as-is by getAvatarUrl.
 */
package com.baidu.hi.entity;

public class ChatCompactInfo {

    public String avatarUrl;

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
