package com.baidu.hi.entity;

// CORE-DATA skeleton
public class MessageNotification {

    public String title;
    public String content;
    public long msgId;
}
