/*
 * Public group fields for subclasses: group id and name, send time, update, sync and read times,
 * and an unread count.
 */
package com.baidu.hi.entity;

/**
 * 消息基类，其他需要消息基类属性的mo继承即可.
 *
 */
public class BaseEntity {
    public long gid;   //group id
    public String groupName; //组名
    public long sendTime;   //发消息时间
    public long lastUpdate;
    public long lastSyncTime;
    public long lastRead;
    public long groupContactLastRead;
    public int groupContactUnreadCount;

}
