/*
 * Carries a notification's title, content text and the id of its message.
 */
package com.baidu.hi.entity;

public class MessageNotification {

    public String title;
    public String content;
    public long msgId;
}
