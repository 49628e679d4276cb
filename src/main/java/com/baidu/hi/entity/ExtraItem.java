package com.baidu.hi.entity;

// CORE-DATA skeleton
public class ExtraItem {

    public boolean like;
    public boolean likeLuckyMoney;
    public String message;
    public long senderId;
    public String senderName;
    public String imageUrl;
    public long uid;
    public String nickname;
    public String headImage;

    public boolean isLike() {
        return like;
    }

    public boolean isLikeLuckyMoney() {
        return likeLuckyMoney;
    }
}
